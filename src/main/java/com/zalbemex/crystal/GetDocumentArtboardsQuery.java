package com.zalbemex.crystal;

import c.b.a.g.c_2;
import c.b.a.g.e_2;
import c.b.a.g.h_2;
import c.b.a.g.i_2;
import c.b.a.g.k_2;
import c.b.a.g.l;
import c.b.a.g.m;
import c.b.a.g.n;
import c.b.a.g.o;
import c.b.a.g.r.d_2;
import c.b.a.g.r.f_2;
import c.b.a.g.r.g_2;
import com.zalbemex.crystal.type.AnimationType;
import com.zalbemex.crystal.type.CustomType;
import com.zalbemex.crystal.type.FileType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GetDocumentArtboardsQuery implements i_2<GetDocumentArtboardsQuery.Data, d_2<GetDocumentArtboardsQuery.Data>, GetDocumentArtboardsQuery.Variables> {
  public static final String OPERATION_DEFINITION = "query getDocumentArtboards($shortId: ShortId, $versionShortId: ShortId, $after: String) {\n"
      + "  share(shortId: $shortId) {\n"
      + "    __typename\n"
      + "    version(shortId: $versionShortId) {\n"
      + "      __typename\n"
      + "      document {\n"
      + "        __typename\n"
      + "        artboards(after: $after) {\n"
      + "          __typename\n"
      + "          meta {\n"
      + "            __typename\n"
      + "            after\n"
      + "            totalCount\n"
      + "          }\n"
      + "          entries {\n"
      + "            __typename\n"
      + "            id\n"
      + "            name\n"
      + "            slug\n"
      + "            width\n"
      + "            height\n"
      + "            shortId\n"
      + "            permanentArtboardShortId\n"
      + "            page {\n"
      + "              __typename\n"
      + "              id\n"
      + "            }\n"
      + "            viewport {\n"
      + "              __typename\n"
      + "              width\n"
      + "              height\n"
      + "              scale\n"
      + "            }\n"
      + "            layers {\n"
      + "              __typename\n"
      + "              boundingrect {\n"
      + "                __typename\n"
      + "                boundingRectWidth\n"
      + "                boundingRectHeight\n"
      + "                boundingRectX\n"
      + "                boundingRectY\n"
      + "              }\n"
      + "              flow {\n"
      + "                __typename\n"
      + "                destinationArtboardId\n"
      + "                isBackAction\n"
      + "                maintainScrollPosition\n"
      + "                animationType\n"
      + "                id\n"
      + "              }\n"
      + "              id\n"
      + "              isFixedToViewport\n"
      + "              name\n"
      + "            }\n"
      + "            files {\n"
      + "              __typename\n"
      + "              url\n"
      + "              type\n"
      + "              scale\n"
      + "            }\n"
      + "            backgroundColor {\n"
      + "              __typename\n"
      + "              alpha\n"
      + "              blue\n"
      + "              green\n"
      + "              red\n"
      + "            }\n"
      + "          }\n"
      + "        }\n"
      + "      }\n"
      + "    }\n"
      + "  }\n"
      + "}";

  // Identifier of this operation
  private static final String OPERATION_ID = "333a38ddea228bf3dfb35ab38e92d19019787291f65fc83e68ddc7b343ddb3f0";

  public static final h_2 OPERATION_NAME = new h_2() {
    @Override
    public String a() {
      return "getDocumentArtboards";
    }
  };

  private final Variables variables;

  public GetDocumentArtboardsQuery(c_2<Object> shortId, c_2<Object> versionShortId,
      c_2<String> after) {
    g_2.b(shortId, "shortId == null");
    g_2.b(versionShortId, "versionShortId == null");
    g_2.b(after, "after == null");
    variables = new Variables(shortId, versionShortId, after);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String b() {
    return OPERATION_ID;
  }

  @Override
  public d_2<Data> e(Data data) {
    return d_2.d(data);
  }

  @Override
  public h_2 a() {
    return OPERATION_NAME;
  }

  @Override
  public String d() {
    return OPERATION_DEFINITION;
  }

  @Override
  public l<Data> c() {
    return new Data.DataMapper();
  }

  @Override
  public Variables f() {
    return variables;
  }

  public static final class Builder {
    private c_2<Object> shortId = c_2.a();

    private c_2<Object> versionShortId = c_2.a();

    private c_2<String> after = c_2.a();

    Builder() {
    }

    public Builder setShortId(Object shortId) {
      this.shortId = c_2.b(shortId);
      return this;
    }

    public Builder setAfter(String after) {
      this.after = c_2.b(after);
      return this;
    }

    public GetDocumentArtboardsQuery build() {
      return new GetDocumentArtboardsQuery(shortId, versionShortId, after);
    }
  }

  
    public static final class Variables extends c.b.a.g.g_2.b_2 {
        private final c_2<Object> shortId;
        private final c_2<Object> versionShortId;
        private final c_2<String> after;
        private final transient Map<String, Object> variableValues = new LinkedHashMap<>();

        Variables(c_2<Object> shortId, c_2<Object> versionShortId, c_2<String> after) {
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            this.after = after;
            // only inputs that were explicitly set are included
            if (shortId.b) {
                this.variableValues.put("shortId", shortId.a);
            }
            if (versionShortId.b) {
                this.variableValues.put("versionShortId", versionShortId.a);
            }
            if (after.b) {
                this.variableValues.put("after", after.a);
            }
        }
          @Override

        public c.b.a.g.d_2 a() {
            return new c.b.a.g.d_2() {
                @Override
                public void a(e_2 writer) {
                    if (shortId.b) {
                        writer.a("shortId", CustomType.SHORTID, shortId.a != null ? shortId.a : null);
                    }
                    if (versionShortId.b) {
                        writer.a("versionShortId", CustomType.SHORTID, versionShortId.a != null ? versionShortId.a : null);
                    }
                    if (after.b) {
                        writer.b("after", (String) after.a);
                    }
                }
            };
        }

        @Override
        public Map<String, Object> b() {
            return Collections.unmodifiableMap(variableValues);
        }
    }

  public static class Data implements c.b.a.g.g_2.a_2 {
    static final k_2[] FIELDS = new k_2[] {
      k_2.i("share", "share", new f_2<String, Object>(1)
      .b("shortId", new f_2<String, Object>(2)
      .b("kind", "Variable")
      .b("variableName", "shortId")
      .a()).a(), true, Collections.emptyList())
    };

    final d_2<Share> share;

    public Data(Share share) {
      this.share = d_2.d(share);
    }

    @Override
    public m a() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.g(FIELDS[0], share.f() ? share.e().marshaller() : null);
        }
      };
    }

    public d_2<Share> getShare() {
      return this.share;
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Data{"
          + "share=" + share
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return this.share.equals(that.share);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= share.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class DataMapper implements l<Data> {
      final Share.ShareMapper shareMapper = new Share.ShareMapper();

      @Override
      public Data a(n reader) {
        final Share share = reader.b(FIELDS[0], new n.c_2<Share>() {
          @Override
          public Share a(n reader) {
            return shareMapper.a(reader);
          }
        });
        return new Data(share);
      }
    }
  }

  public static class Share {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.i("version", "version", new f_2<String, Object>(1)
      .b("shortId", new f_2<String, Object>(2)
      .b("kind", "Variable")
      .b("variableName", "versionShortId")
      .a()).a(), true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Version> version;

    public Share(java.lang.String __typename, Version version) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.version = d_2.d(version);
    }

    public d_2<Version> getVersion() {
      return this.version;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.g(FIELDS[1], version.f() ? version.e().marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Share{"
          + "__typename=" + __typename + ", "
          + "version=" + version
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Share) {
        Share that = (Share) o;
        return this.__typename.equals(that.__typename)
         && this.version.equals(that.version);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class ShareMapper implements l<Share> {
      final Version.VersionMapper versionMapper = new Version.VersionMapper();

      @Override
      public Share a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Version version = reader.b(FIELDS[1], new n.c_2<Version>() {
          @Override
          public Version a(n reader) {
            return versionMapper.a(reader);
          }
        });
        return new Share(__typename, version);
      }
    }
  }

  public static class Version {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.i("document", "document", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Document> document;

    public Version(java.lang.String __typename, Document document) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.document = d_2.d(document);
    }

    public d_2<Document> getDocument() {
      return this.document;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.g(FIELDS[1], document.f() ? document.e().marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Version{"
          + "__typename=" + __typename + ", "
          + "document=" + document
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Version) {
        Version that = (Version) o;
        return this.__typename.equals(that.__typename)
         && this.document.equals(that.document);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= document.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class VersionMapper implements l<Version> {
      final Document.DocumentMapper documentMapper = new Document.DocumentMapper();

      @Override
      public Version a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Document document = reader.b(FIELDS[1], new n.c_2<Document>() {
          @Override
          public Document a(n reader) {
            return documentMapper.a(reader);
          }
        });
        return new Version(__typename, document);
      }
    }
  }

  public static class Document {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.i("artboards", "artboards", new f_2<String, Object>(1)
      .b("after", new f_2<String, Object>(2)
      .b("kind", "Variable")
      .b("variableName", "after")
      .a()).a(), true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Artboards> artboards;

    public Document(java.lang.String __typename, Artboards artboards) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.artboards = d_2.d(artboards);
    }

    public d_2<Artboards> getArtboards() {
      return this.artboards;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.g(FIELDS[1], artboards.f() ? artboards.e().marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Document{"
          + "__typename=" + __typename + ", "
          + "artboards=" + artboards
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Document) {
        Document that = (Document) o;
        return this.__typename.equals(that.__typename)
         && this.artboards.equals(that.artboards);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= artboards.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class DocumentMapper implements l<Document> {
      final Artboards.ArtboardsMapper artboardsMapper = new Artboards.ArtboardsMapper();

      @Override
      public Document a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Artboards artboards = reader.b(FIELDS[1], new n.c_2<Artboards>() {
          @Override
          public Artboards a(n reader) {
            return artboardsMapper.a(reader);
          }
        });
        return new Document(__typename, artboards);
      }
    }
  }

  public static class Artboards {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.i("meta", "meta", null, false, Collections.emptyList()),
      k_2.h("entries", "entries", null, false, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Meta meta;

    final java.util.List<Entry> entries;

    public Artboards(java.lang.String __typename, Meta meta, java.util.List<Entry> entries) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      g_2.b(meta, "meta == null");
      this.meta = meta;
      g_2.b(entries, "entries == null");
      this.entries = entries;
    }

    public Meta getMeta() {
      return this.meta;
    }

    public java.util.List<Entry> getEntries() {
      return this.entries;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.g(FIELDS[1], meta.marshaller());
          writer.c(FIELDS[2], entries, new o.b_2() {
            @Override
            public void a(java.util.List items, o.a_2 listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.a(((Entry) item__).marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Artboards{"
          + "__typename=" + __typename + ", "
          + "meta=" + meta + ", "
          + "entries=" + entries
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Artboards) {
        Artboards that = (Artboards) o;
        return this.__typename.equals(that.__typename)
         && this.meta.equals(that.meta)
         && this.entries.equals(that.entries);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= meta.hashCode();
        h *= 1000003;
        h ^= entries.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class ArtboardsMapper implements l<Artboards> {
      final Meta.MetaMapper metaMapper = new Meta.MetaMapper();

      final Entry.EntryMapper entryMapper = new Entry.EntryMapper();

      @Override
      public Artboards a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Meta meta = reader.b(FIELDS[1], new n.c_2<Meta>() {
          @Override
          public Meta a(n reader) {
            return metaMapper.a(reader);
          }
        });
        final java.util.List<Entry> entries = reader.d(FIELDS[2], new n.b_2<Entry>() {
          @Override
          public Entry a(n.a_2 listItemReader) {
            return listItemReader.a(new n.c_2<Entry>() {
              @Override
              public Entry a(n reader) {
                return entryMapper.a(reader);
              }
            });
          }
        });
        return new Artboards(__typename, meta, entries);
      }
    }
  }

  public static class Meta {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.j("after", "after", null, true, Collections.emptyList()),
      k_2.g("totalCount", "totalCount", null, false, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<java.lang.String> after;

    final int totalCount;

    public Meta(java.lang.String __typename, java.lang.String after, int totalCount) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.after = d_2.d(after);
      this.totalCount = totalCount;
    }

    public d_2<java.lang.String> getAfter() {
      return this.after;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.e(FIELDS[1], after.f() ? after.e() : null);
          writer.a(FIELDS[2], totalCount);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Meta{"
          + "__typename=" + __typename + ", "
          + "after=" + after + ", "
          + "totalCount=" + totalCount
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Meta) {
        Meta that = (Meta) o;
        return this.__typename.equals(that.__typename)
         && this.after.equals(that.after)
         && this.totalCount == that.totalCount;
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= after.hashCode();
        h *= 1000003;
        h ^= totalCount;
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class MetaMapper implements l<Meta> {
      @Override
      public Meta a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final java.lang.String after = reader.e(FIELDS[1]);
        final int totalCount = reader.c(FIELDS[2]);
        return new Meta(__typename, after, totalCount);
      }
    }
  }

  public static class Entry {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.e("id", "id", null, false, CustomType.UUID, Collections.emptyList()),
      k_2.j("name", "name", null, false, Collections.emptyList()),
      k_2.j("slug", "slug", null, true, Collections.emptyList()),
      k_2.f("width", "width", null, true, Collections.emptyList()),
      k_2.f("height", "height", null, true, Collections.emptyList()),
      k_2.e("shortId", "shortId", null, false, CustomType.SHORTID, Collections.emptyList()),
      k_2.e("permanentArtboardShortId", "permanentArtboardShortId", null, true, CustomType.SHORTID, Collections.emptyList()),
      k_2.i("page", "page", null, true, Collections.emptyList()),
      k_2.i("viewport", "viewport", null, true, Collections.emptyList()),
      k_2.h("layers", "layers", null, false, Collections.emptyList()),
      k_2.h("files", "files", null, false, Collections.emptyList()),
      k_2.i("backgroundColor", "backgroundColor", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    @Deprecated
    final java.lang.String id;

    final java.lang.String name;

    @Deprecated
    final d_2<java.lang.String> slug;

    final d_2<Double> width;

    final d_2<Double> height;

    final java.lang.Object shortId;

    final d_2<java.lang.Object> permanentArtboardShortId;

    final d_2<Page> page;

    final d_2<Viewport> viewport;

    final java.util.List<Layer> layers;

    final java.util.List<File> files;

    final d_2<BackgroundColor> backgroundColor;

    public Entry(java.lang.String __typename, @Deprecated java.lang.String id, java.lang.String name,
        java.lang.String slug, Double width, Double height,
        java.lang.Object shortId, java.lang.Object permanentArtboardShortId, Page page,
        Viewport viewport, java.util.List<Layer> layers, java.util.List<File> files,
        BackgroundColor backgroundColor) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      g_2.b(id, "id == null");
      this.id = id;
      g_2.b(name, "name == null");
      this.name = name;
      this.slug = d_2.d(slug);
      this.width = d_2.d(width);
      this.height = d_2.d(height);
      g_2.b(shortId, "shortId == null");
      this.shortId = shortId;
      this.permanentArtboardShortId = d_2.d(permanentArtboardShortId);
      this.page = d_2.d(page);
      this.viewport = d_2.d(viewport);
      g_2.b(layers, "layers == null");
      this.layers = layers;
      g_2.b(files, "files == null");
      this.files = files;
      this.backgroundColor = d_2.d(backgroundColor);
    }

    @Deprecated
    public java.lang.String getId() {
      return this.id;
    }

    public java.lang.String getName() {
      return this.name;
    }

    @Deprecated
    public d_2<java.lang.String> getSlug() {
      return this.slug;
    }

    public d_2<Double> getWidth() {
      return this.width;
    }

    public d_2<Double> getHeight() {
      return this.height;
    }

    public d_2<Page> getPage() {
      return this.page;
    }

    public d_2<Viewport> getViewport() {
      return this.viewport;
    }

    public java.util.List<Layer> getLayers() {
      return this.layers;
    }

    public java.util.List<File> getFiles() {
      return this.files;
    }

    public d_2<BackgroundColor> getBackgroundColor() {
      return this.backgroundColor;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.b((k_2.c_2) FIELDS[1], id);
          writer.e(FIELDS[2], name);
          writer.e(FIELDS[3], slug.f() ? slug.e() : null);
          writer.f(FIELDS[4], width.f() ? width.e() : null);
          writer.f(FIELDS[5], height.f() ? height.e() : null);
          writer.b((k_2.c_2) FIELDS[6], shortId);
          writer.b((k_2.c_2) FIELDS[7], permanentArtboardShortId.f() ? permanentArtboardShortId.e() : null);
          writer.g(FIELDS[8], page.f() ? page.e().marshaller() : null);
          writer.g(FIELDS[9], viewport.f() ? viewport.e().marshaller() : null);
          writer.c(FIELDS[10], layers, new o.b_2() {
            @Override
            public void a(java.util.List items, o.a_2 listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.a(((Layer) item__).marshaller());
              }
            }
          });
          writer.c(FIELDS[11], files, new o.b_2() {
            @Override
            public void a(java.util.List items, o.a_2 listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.a(((File) item__).marshaller());
              }
            }
          });
          writer.g(FIELDS[12], backgroundColor.f() ? backgroundColor.e().marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Entry{"
          + "__typename=" + __typename + ", "
          + "id=" + id + ", "
          + "name=" + name + ", "
          + "slug=" + slug + ", "
          + "width=" + width + ", "
          + "height=" + height + ", "
          + "shortId=" + shortId + ", "
          + "permanentArtboardShortId=" + permanentArtboardShortId + ", "
          + "page=" + page + ", "
          + "viewport=" + viewport + ", "
          + "layers=" + layers + ", "
          + "files=" + files + ", "
          + "backgroundColor=" + backgroundColor
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Entry) {
        Entry that = (Entry) o;
        return this.__typename.equals(that.__typename)
         && this.id.equals(that.id)
         && this.name.equals(that.name)
         && this.slug.equals(that.slug)
         && this.width.equals(that.width)
         && this.height.equals(that.height)
         && this.shortId.equals(that.shortId)
         && this.permanentArtboardShortId.equals(that.permanentArtboardShortId)
         && this.page.equals(that.page)
         && this.viewport.equals(that.viewport)
         && this.layers.equals(that.layers)
         && this.files.equals(that.files)
         && this.backgroundColor.equals(that.backgroundColor);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= slug.hashCode();
        h *= 1000003;
        h ^= width.hashCode();
        h *= 1000003;
        h ^= height.hashCode();
        h *= 1000003;
        h ^= shortId.hashCode();
        h *= 1000003;
        h ^= permanentArtboardShortId.hashCode();
        h *= 1000003;
        h ^= page.hashCode();
        h *= 1000003;
        h ^= viewport.hashCode();
        h *= 1000003;
        h ^= layers.hashCode();
        h *= 1000003;
        h ^= files.hashCode();
        h *= 1000003;
        h ^= backgroundColor.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class EntryMapper implements l<Entry> {
      final Page.PageMapper pageMapper = new Page.PageMapper();

      final Viewport.ViewportMapper viewportMapper = new Viewport.ViewportMapper();

      final Layer.LayerMapper layerMapper = new Layer.LayerMapper();

      final File.FileMapper fileMapper = new File.FileMapper();

      final BackgroundColor.BackgroundColorMapper backgroundColorMapper = new BackgroundColor.BackgroundColorMapper();

      @Override
      public Entry a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final java.lang.String id = reader.a((k_2.c_2) FIELDS[1]);
        final java.lang.String name = reader.e(FIELDS[2]);
        final java.lang.String slug = reader.e(FIELDS[3]);
        final Double width = reader.g(FIELDS[4]);
        final Double height = reader.g(FIELDS[5]);
        final java.lang.Object shortId = reader.a((k_2.c_2) FIELDS[6]);
        final java.lang.Object permanentArtboardShortId = reader.a((k_2.c_2) FIELDS[7]);
        final Page page = reader.b(FIELDS[8], new n.c_2<Page>() {
          @Override
          public Page a(n reader) {
            return pageMapper.a(reader);
          }
        });
        final Viewport viewport = reader.b(FIELDS[9], new n.c_2<Viewport>() {
          @Override
          public Viewport a(n reader) {
            return viewportMapper.a(reader);
          }
        });
        final java.util.List<Layer> layers = reader.d(FIELDS[10], new n.b_2<Layer>() {
          @Override
          public Layer a(n.a_2 listItemReader) {
            return listItemReader.a(new n.c_2<Layer>() {
              @Override
              public Layer a(n reader) {
                return layerMapper.a(reader);
              }
            });
          }
        });
        final java.util.List<File> files = reader.d(FIELDS[11], new n.b_2<File>() {
          @Override
          public File a(n.a_2 listItemReader) {
            return listItemReader.a(new n.c_2<File>() {
              @Override
              public File a(n reader) {
                return fileMapper.a(reader);
              }
            });
          }
        });
        final BackgroundColor backgroundColor = reader.b(FIELDS[12], new n.c_2<BackgroundColor>() {
          @Override
          public BackgroundColor a(n reader) {
            return backgroundColorMapper.a(reader);
          }
        });
        return new Entry(__typename, id, name, slug, width, height, shortId, permanentArtboardShortId, page, viewport, layers, files, backgroundColor);
      }
    }
  }

  public static class Page {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.j("id", "id", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    @Deprecated
    final d_2<java.lang.String> id;

    public Page(java.lang.String __typename, java.lang.String id) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.id = d_2.d(id);
    }

    @Deprecated
    public d_2<java.lang.String> getId() {
      return this.id;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.e(FIELDS[1], id.f() ? id.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Page{"
          + "__typename=" + __typename + ", "
          + "id=" + id
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Page) {
        Page that = (Page) o;
        return this.__typename.equals(that.__typename)
         && this.id.equals(that.id);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class PageMapper implements l<Page> {
      @Override
      public Page a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final java.lang.String id = reader.e(FIELDS[1]);
        return new Page(__typename, id);
      }
    }
  }

  public static class Viewport {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.f("width", "width", null, true, Collections.emptyList()),
      k_2.f("height", "height", null, true, Collections.emptyList()),
      k_2.f("scale", "scale", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Double> width;

    final d_2<Double> height;

    final d_2<Double> scale;

    public Viewport(java.lang.String __typename, Double width, Double height,
        Double scale) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.width = d_2.d(width);
      this.height = d_2.d(height);
      this.scale = d_2.d(scale);
    }

    public d_2<Double> getWidth() {
      return this.width;
    }

    public d_2<Double> getHeight() {
      return this.height;
    }

    public d_2<Double> getScale() {
      return this.scale;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.f(FIELDS[1], width.f() ? width.e() : null);
          writer.f(FIELDS[2], height.f() ? height.e() : null);
          writer.f(FIELDS[3], scale.f() ? scale.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Viewport{"
          + "__typename=" + __typename + ", "
          + "width=" + width + ", "
          + "height=" + height + ", "
          + "scale=" + scale
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Viewport) {
        Viewport that = (Viewport) o;
        return this.__typename.equals(that.__typename)
         && this.width.equals(that.width)
         && this.height.equals(that.height)
         && this.scale.equals(that.scale);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= width.hashCode();
        h *= 1000003;
        h ^= height.hashCode();
        h *= 1000003;
        h ^= scale.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class ViewportMapper implements l<Viewport> {
      @Override
      public Viewport a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Double width = reader.g(FIELDS[1]);
        final Double height = reader.g(FIELDS[2]);
        final Double scale = reader.g(FIELDS[3]);
        return new Viewport(__typename, width, height, scale);
      }
    }
  }

  public static class Layer {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.i("boundingrect", "boundingrect", null, true, Collections.emptyList()),
      k_2.i("flow", "flow", null, true, Collections.emptyList()),
      k_2.j("id", "id", null, true, Collections.emptyList()),
      k_2.d("isFixedToViewport", "isFixedToViewport", null, true, Collections.emptyList()),
      k_2.j("name", "name", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Boundingrect> boundingrect;

    final d_2<Flow> flow;

    @Deprecated
    final d_2<java.lang.String> id;

    final d_2<Boolean> isFixedToViewport;

    final d_2<java.lang.String> name;

    public Layer(java.lang.String __typename, Boundingrect boundingrect, Flow flow,
        java.lang.String id, Boolean isFixedToViewport, java.lang.String name) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.boundingrect = d_2.d(boundingrect);
      this.flow = d_2.d(flow);
      this.id = d_2.d(id);
      this.isFixedToViewport = d_2.d(isFixedToViewport);
      this.name = d_2.d(name);
    }

    public d_2<Boundingrect> getBoundingrect() {
      return this.boundingrect;
    }

    public d_2<Flow> getFlow() {
      return this.flow;
    }

    @Deprecated
    public d_2<java.lang.String> getId() {
      return this.id;
    }

    public d_2<Boolean> getIsFixedToViewport() {
      return this.isFixedToViewport;
    }

    public d_2<java.lang.String> getName() {
      return this.name;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.g(FIELDS[1], boundingrect.f() ? boundingrect.e().marshaller() : null);
          writer.g(FIELDS[2], flow.f() ? flow.e().marshaller() : null);
          writer.e(FIELDS[3], id.f() ? id.e() : null);
          writer.d(FIELDS[4], isFixedToViewport.f() ? isFixedToViewport.e() : null);
          writer.e(FIELDS[5], name.f() ? name.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Layer{"
          + "__typename=" + __typename + ", "
          + "boundingrect=" + boundingrect + ", "
          + "flow=" + flow + ", "
          + "id=" + id + ", "
          + "isFixedToViewport=" + isFixedToViewport + ", "
          + "name=" + name
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Layer) {
        Layer that = (Layer) o;
        return this.__typename.equals(that.__typename)
         && this.boundingrect.equals(that.boundingrect)
         && this.flow.equals(that.flow)
         && this.id.equals(that.id)
         && this.isFixedToViewport.equals(that.isFixedToViewport)
         && this.name.equals(that.name);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= boundingrect.hashCode();
        h *= 1000003;
        h ^= flow.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= isFixedToViewport.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class LayerMapper implements l<Layer> {
      final Boundingrect.BoundingrectMapper boundingrectMapper = new Boundingrect.BoundingrectMapper();

      final Flow.FlowMapper flowMapper = new Flow.FlowMapper();

      @Override
      public Layer a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Boundingrect boundingrect = reader.b(FIELDS[1], new n.c_2<Boundingrect>() {
          @Override
          public Boundingrect a(n reader) {
            return boundingrectMapper.a(reader);
          }
        });
        final Flow flow = reader.b(FIELDS[2], new n.c_2<Flow>() {
          @Override
          public Flow a(n reader) {
            return flowMapper.a(reader);
          }
        });
        final java.lang.String id = reader.e(FIELDS[3]);
        final Boolean isFixedToViewport = reader.f(FIELDS[4]);
        final java.lang.String name = reader.e(FIELDS[5]);
        return new Layer(__typename, boundingrect, flow, id, isFixedToViewport, name);
      }
    }
  }

  public static class Flow {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.j("destinationArtboardId", "destinationArtboardId", null, true, Collections.emptyList()),
      k_2.d("isBackAction", "isBackAction", null, true, Collections.emptyList()),
      k_2.d("maintainScrollPosition", "maintainScrollPosition", null, true, Collections.emptyList()),
      k_2.j("animationType", "animationType", null, true, Collections.emptyList()),
      k_2.j("id", "id", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<java.lang.String> destinationArtboardId;

    final d_2<Boolean> isBackAction;

    final d_2<Boolean> maintainScrollPosition;

    final d_2<AnimationType> animationType;

    @Deprecated
    final d_2<java.lang.String> id;

    public Flow(java.lang.String __typename, java.lang.String destinationArtboardId,
        Boolean isBackAction, Boolean maintainScrollPosition,
        AnimationType animationType, java.lang.String id) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.destinationArtboardId = d_2.d(destinationArtboardId);
      this.isBackAction = d_2.d(isBackAction);
      this.maintainScrollPosition = d_2.d(maintainScrollPosition);
      this.animationType = d_2.d(animationType);
      this.id = d_2.d(id);
    }

    public d_2<java.lang.String> getDestinationArtboardId() {
      return this.destinationArtboardId;
    }

    public d_2<Boolean> getIsBackAction() {
      return this.isBackAction;
    }

    public d_2<Boolean> getMaintainScrollPosition() {
      return this.maintainScrollPosition;
    }

    public d_2<AnimationType> getAnimationType() {
      return this.animationType;
    }

    @Deprecated
    public d_2<java.lang.String> getId() {
      return this.id;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.e(FIELDS[1], destinationArtboardId.f() ? destinationArtboardId.e() : null);
          writer.d(FIELDS[2], isBackAction.f() ? isBackAction.e() : null);
          writer.d(FIELDS[3], maintainScrollPosition.f() ? maintainScrollPosition.e() : null);
          writer.e(FIELDS[4], animationType.f() ? animationType.e().rawValue() : null);
          writer.e(FIELDS[5], id.f() ? id.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Flow{"
          + "__typename=" + __typename + ", "
          + "destinationArtboardId=" + destinationArtboardId + ", "
          + "isBackAction=" + isBackAction + ", "
          + "maintainScrollPosition=" + maintainScrollPosition + ", "
          + "animationType=" + animationType + ", "
          + "id=" + id
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Flow) {
        Flow that = (Flow) o;
        return this.__typename.equals(that.__typename)
         && this.destinationArtboardId.equals(that.destinationArtboardId)
         && this.isBackAction.equals(that.isBackAction)
         && this.maintainScrollPosition.equals(that.maintainScrollPosition)
         && this.animationType.equals(that.animationType)
         && this.id.equals(that.id);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= destinationArtboardId.hashCode();
        h *= 1000003;
        h ^= isBackAction.hashCode();
        h *= 1000003;
        h ^= maintainScrollPosition.hashCode();
        h *= 1000003;
        h ^= animationType.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class FlowMapper implements l<Flow> {
      @Override
      public Flow a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final java.lang.String destinationArtboardId = reader.e(FIELDS[1]);
        final Boolean isBackAction = reader.f(FIELDS[2]);
        final Boolean maintainScrollPosition = reader.f(FIELDS[3]);
        final AnimationType animationType;
        java.lang.String animationTypeStr = reader.e(FIELDS[4]);
        animationType = animationTypeStr != null ? AnimationType.safeValueOf(animationTypeStr) : null;
        final java.lang.String id = reader.e(FIELDS[5]);
        return new Flow(__typename, destinationArtboardId, isBackAction, maintainScrollPosition, animationType, id);
      }
    }
  }

  public static class Boundingrect {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.f("boundingRectWidth", "boundingRectWidth", null, true, Collections.emptyList()),
      k_2.f("boundingRectHeight", "boundingRectHeight", null, true, Collections.emptyList()),
      k_2.f("boundingRectX", "boundingRectX", null, true, Collections.emptyList()),
      k_2.f("boundingRectY", "boundingRectY", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Double> boundingRectWidth;

    final d_2<Double> boundingRectHeight;

    final d_2<Double> boundingRectX;

    final d_2<Double> boundingRectY;

    public Boundingrect(java.lang.String __typename, Double boundingRectWidth,
        Double boundingRectHeight, Double boundingRectX, Double boundingRectY) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.boundingRectWidth = d_2.d(boundingRectWidth);
      this.boundingRectHeight = d_2.d(boundingRectHeight);
      this.boundingRectX = d_2.d(boundingRectX);
      this.boundingRectY = d_2.d(boundingRectY);
    }

    public d_2<Double> getBoundingRectWidth() {
      return this.boundingRectWidth;
    }

    public d_2<Double> getBoundingRectHeight() {
      return this.boundingRectHeight;
    }

    public d_2<Double> getBoundingRectX() {
      return this.boundingRectX;
    }

    public d_2<Double> getBoundingRectY() {
      return this.boundingRectY;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.f(FIELDS[1], boundingRectWidth.f() ? boundingRectWidth.e() : null);
          writer.f(FIELDS[2], boundingRectHeight.f() ? boundingRectHeight.e() : null);
          writer.f(FIELDS[3], boundingRectX.f() ? boundingRectX.e() : null);
          writer.f(FIELDS[4], boundingRectY.f() ? boundingRectY.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "Boundingrect{"
          + "__typename=" + __typename + ", "
          + "boundingRectWidth=" + boundingRectWidth + ", "
          + "boundingRectHeight=" + boundingRectHeight + ", "
          + "boundingRectX=" + boundingRectX + ", "
          + "boundingRectY=" + boundingRectY
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Boundingrect) {
        Boundingrect that = (Boundingrect) o;
        return this.__typename.equals(that.__typename)
         && this.boundingRectWidth.equals(that.boundingRectWidth)
         && this.boundingRectHeight.equals(that.boundingRectHeight)
         && this.boundingRectX.equals(that.boundingRectX)
         && this.boundingRectY.equals(that.boundingRectY);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= boundingRectWidth.hashCode();
        h *= 1000003;
        h ^= boundingRectHeight.hashCode();
        h *= 1000003;
        h ^= boundingRectX.hashCode();
        h *= 1000003;
        h ^= boundingRectY.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class BoundingrectMapper implements l<Boundingrect> {
      @Override
      public Boundingrect a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Double boundingRectWidth = reader.g(FIELDS[1]);
        final Double boundingRectHeight = reader.g(FIELDS[2]);
        final Double boundingRectX = reader.g(FIELDS[3]);
        final Double boundingRectY = reader.g(FIELDS[4]);
        return new Boundingrect(__typename, boundingRectWidth, boundingRectHeight, boundingRectX, boundingRectY);
      }
    }
  }

  public static class File {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.j("url", "url", null, true, Collections.emptyList()),
      k_2.j("type", "type", null, true, Collections.emptyList()),
      k_2.g("scale", "scale", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<java.lang.String> url;

    final d_2<FileType> type;

    final d_2<Integer> scale;

    public File(java.lang.String __typename, java.lang.String url, FileType type,
        Integer scale) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.url = d_2.d(url);
      this.type = d_2.d(type);
      this.scale = d_2.d(scale);
    }

    public d_2<java.lang.String> getUrl() {
      return this.url;
    }

    public d_2<FileType> getType() {
      return this.type;
    }

    public d_2<Integer> getScale() {
      return this.scale;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.e(FIELDS[1], url.f() ? url.e() : null);
          writer.e(FIELDS[2], type.f() ? type.e().rawValue() : null);
          writer.a(FIELDS[3], scale.f() ? scale.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "File{"
          + "__typename=" + __typename + ", "
          + "url=" + url + ", "
          + "type=" + type + ", "
          + "scale=" + scale
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof File) {
        File that = (File) o;
        return this.__typename.equals(that.__typename)
         && this.url.equals(that.url)
         && this.type.equals(that.type)
         && this.scale.equals(that.scale);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= url.hashCode();
        h *= 1000003;
        h ^= type.hashCode();
        h *= 1000003;
        h ^= scale.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class FileMapper implements l<File> {
      @Override
      public File a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final java.lang.String url = reader.e(FIELDS[1]);
        final FileType type;
        java.lang.String typeStr = reader.e(FIELDS[2]);
        type = typeStr != null ? FileType.safeValueOf(typeStr) : null;
        final Integer scale = reader.c(FIELDS[3]);
        return new File(__typename, url, type, scale);
      }
    }
  }

  public static class BackgroundColor {
    static final k_2[] FIELDS = new k_2[] {
      k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
      k_2.f("alpha", "alpha", null, true, Collections.emptyList()),
      k_2.f("blue", "blue", null, true, Collections.emptyList()),
      k_2.f("green", "green", null, true, Collections.emptyList()),
      k_2.f("red", "red", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final d_2<Double> alpha;

    final d_2<Double> blue;

    final d_2<Double> green;

    final d_2<Double> red;

    public BackgroundColor(java.lang.String __typename, Double alpha, Double blue,
        Double green, Double red) {
      g_2.b(__typename, "__typename == null");
      this.__typename = __typename;
      this.alpha = d_2.d(alpha);
      this.blue = d_2.d(blue);
      this.green = d_2.d(green);
      this.red = d_2.d(red);
    }

    public d_2<Double> getAlpha() {
      return this.alpha;
    }

    public d_2<Double> getBlue() {
      return this.blue;
    }

    public d_2<Double> getGreen() {
      return this.green;
    }

    public d_2<Double> getRed() {
      return this.red;
    }

    public m marshaller() {
      return new m() {
        @Override
        public void a(o writer) {
          writer.e(FIELDS[0], __typename);
          writer.f(FIELDS[1], alpha.f() ? alpha.e() : null);
          writer.f(FIELDS[2], blue.f() ? blue.e() : null);
          writer.f(FIELDS[3], green.f() ? green.e() : null);
          writer.f(FIELDS[4], red.f() ? red.e() : null);
        }
      };
    }

    @Override
    public String toString() {
      if (this.$toString == null) {
        this.$toString = "BackgroundColor{"
          + "__typename=" + __typename + ", "
          + "alpha=" + alpha + ", "
          + "blue=" + blue + ", "
          + "green=" + green + ", "
          + "red=" + red
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof BackgroundColor) {
        BackgroundColor that = (BackgroundColor) o;
        return this.__typename.equals(that.__typename)
         && this.alpha.equals(that.alpha)
         && this.blue.equals(that.blue)
         && this.green.equals(that.green)
         && this.red.equals(that.red);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= alpha.hashCode();
        h *= 1000003;
        h ^= blue.hashCode();
        h *= 1000003;
        h ^= green.hashCode();
        h *= 1000003;
        h ^= red.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class BackgroundColorMapper implements l<BackgroundColor> {
      @Override
      public BackgroundColor a(n reader) {
        final java.lang.String __typename = reader.e(FIELDS[0]);
        final Double alpha = reader.g(FIELDS[1]);
        final Double blue = reader.g(FIELDS[2]);
        final Double green = reader.g(FIELDS[3]);
        final Double red = reader.g(FIELDS[4]);
        return new BackgroundColor(__typename, alpha, blue, green, red);
      }
    }
  }
}
