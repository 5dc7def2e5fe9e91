package com.zalbemex.crystal;

import c.b.a.g.k_2;
import c.b.a.g.l;
import c.b.a.g.m;
import c.b.a.g.n;
import c.b.a.g.o;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DocumentPagesQuery implements c.b.a.g.i_2<DocumentPagesQuery.Data, c.b.a.g.r.d_2<DocumentPagesQuery.Data>, DocumentPagesQuery.Variables> {
    public static final c.b.a.g.h_2 OPERATION_NAME = new c.b.a.g.h_2() {
        public String a() {
            return "getDocumentPages";
        }
    };

    private final DocumentPagesQuery.Variables variables;

    public DocumentPagesQuery(c.b.a.g.c_2<Object> shortId, c.b.a.g.c_2<Object> versionShortId,
                              c.b.a.g.c_2<String> after) {
        c.b.a.g.r.g_2.b(shortId, "shortId == null");
        c.b.a.g.r.g_2.b(versionShortId, "versionShortId == null");
        c.b.a.g.r.g_2.b(after, "after == null");
        variables = new DocumentPagesQuery.Variables(shortId, versionShortId, after);
    }

    public static DocumentPagesQuery.Builder builder() {
        return new DocumentPagesQuery.Builder();
    }

    public c.b.a.g.h_2 a() {
        return OPERATION_NAME;
    }

    public l<DocumentPagesQuery.Data> c() {
        return new DocumentPagesQuery.Data.DataMapper();
    }

    public DocumentPagesQuery.Variables f() {
        return variables;
    }

    public c.b.a.g.r.d_2<DocumentPagesQuery.Data> e(DocumentPagesQuery.Data data) {
        return c.b.a.g.r.d_2.d(data);
    }

    public String b() {
        return "83db584b004d3bcc3d194be7dfc3dc940fb0f551cb85006a8ee95e23d30cb959";
    }

    public String d() {
        return "query getDocumentPages($shortId: ShortId, $versionShortId: ShortId, $after: String) {\n"
            + "  share(shortId: $shortId) {\n"
            + "    __typename\n"
            + "    version(shortId: $versionShortId) {\n"
            + "      __typename\n"
            + "      document {\n"
            + "        __typename\n"
            + "        pages(after: $after) {\n"
            + "          __typename\n"
            + "          meta {\n"
            + "            __typename\n"
            + "            after\n"
            + "            totalCount\n"
            + "          }\n"
            + "          entries {\n"
            + "            __typename\n"
            + "            id\n"
            + "            slug\n"
            + "            name\n"
            + "          }\n"
            + "        }\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}";
    }

    public static final class Builder {
        private c.b.a.g.c_2<Object> shortId = c.b.a.g.c_2.a();

        private c.b.a.g.c_2<Object> versionShortId = c.b.a.g.c_2.a();

        private c.b.a.g.c_2<String> after = c.b.a.g.c_2.a();

        Builder() {
        }

        public DocumentPagesQuery.Builder setShortId(Object shortId) {
            this.shortId = c.b.a.g.c_2.b(shortId);
            return this;
        }

        public DocumentPagesQuery.Builder setAfter(String after) {
            this.after = c.b.a.g.c_2.b(after);
            return this;
        }

        public DocumentPagesQuery build() {
            return new DocumentPagesQuery(shortId, versionShortId, after);
        }
    }

    public static class Pages {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.i("meta", "meta", null, false, Collections.emptyList()), 
                k_2.h("entries", "entries", null, false, Collections.emptyList())
                };

        final String typename;

        final DocumentPagesQuery.Meta meta;

        final List<DocumentPagesQuery.Entry> entries;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Pages(String typename, DocumentPagesQuery.Meta meta,
                     List<DocumentPagesQuery.Entry> entries) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.meta = c.b.a.g.r.g_2.b(meta, "meta == null");
            this.entries = c.b.a.g.r.g_2.b(entries, "entries == null");
        }

        public DocumentPagesQuery.Meta meta() {
            return this.meta;
        }

        public List<DocumentPagesQuery.Entry> entries() {
            return this.entries;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.g(FIELDS[1], meta.marshaller());
                    writer.c(FIELDS[2], entries, new o.b_2() {
                        public void a(List items, o.a_2 listItemWriter) {
                            for (Entry entries : (List<Entry>) items) {
                                listItemWriter.a(entries.marshaller());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Pages) {
                Pages that = (Pages) o;
                return this.typename.equals(that.typename) && this.meta.equals(that.meta)
                        && this.entries.equals(that.entries);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= meta.hashCode();
                h *= 1000003;
                h ^= entries.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Pages{"
                    + "__typename=" + typename + ", "
                    + "meta=" + meta + ", "
                    + "entries=" + entries
                    + "}";
            }
            return cachedString;
        }

        public static final class PagesMapper implements l<Pages> {
            final DocumentPagesQuery.Meta.MetaMapper metaMapper = new DocumentPagesQuery.Meta.MetaMapper();

            final DocumentPagesQuery.Entry.EntryMapper entryMapper = new DocumentPagesQuery.Entry.EntryMapper();

            public Pages a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final DocumentPagesQuery.Meta meta = reader.b(FIELDS[1], new n.c_2<DocumentPagesQuery.Meta>() {
                    public DocumentPagesQuery.Meta a(n reader) {
                        return metaMapper.a(reader);
                    }
                });
                final List<DocumentPagesQuery.Entry> entries = reader.d(FIELDS[2], new n.b_2<DocumentPagesQuery.Entry>() {
                    public DocumentPagesQuery.Entry a(n.a_2 reader) {
                        return reader.a(new n.c_2<DocumentPagesQuery.Entry>() {
                            public DocumentPagesQuery.Entry a(n reader) {
                                return entryMapper.a(reader);
                            }
                        });
                    }
                });
                return new Pages(typename, meta, entries);
            }
        }
    }

    public static class Meta {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.j("after", "after", null, true, Collections.emptyList()), 
                k_2.g("totalCount", "totalCount", null, false, Collections.emptyList())
                };

        final String typename;

        final c.b.a.g.r.d_2<String> after;

        final int totalCount;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Meta(String typename, String after, int totalCount) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.after = c.b.a.g.r.d_2.d(after);
            this.totalCount = totalCount;
        }

        public c.b.a.g.r.d_2<String> after() {
            return this.after;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.e(FIELDS[1], after.f() ? after.e() : null);
                    writer.a(FIELDS[2], totalCount);
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Meta) {
                Meta that = (Meta) o;
                return this.typename.equals(that.typename) && this.after.equals(that.after)
                        && this.totalCount == that.totalCount;
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= after.hashCode();
                h *= 1000003;
                h ^= totalCount;
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Meta{"
                    + "__typename=" + typename + ", "
                    + "after=" + after + ", "
                    + "totalCount=" + totalCount
                    + "}";
            }
            return cachedString;
        }

        public static final class MetaMapper implements l<Meta> {
            public Meta a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final String after = reader.e(FIELDS[1]);
                final int totalCount = reader.c(FIELDS[2]);
                return new Meta(typename, after, totalCount);
            }
        }
    }

    public static class Entry {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.j("id", "id", null, true, Collections.emptyList()), 
                k_2.j("slug", "slug", null, true, Collections.emptyList()), 
                k_2.j("name", "name", null, true, Collections.emptyList())
                };

        final String typename;

        @Deprecated
        final c.b.a.g.r.d_2<String> id;

        final c.b.a.g.r.d_2<String> slug;

        final c.b.a.g.r.d_2<String> name;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Entry(String typename, String id, String slug, String name) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.id = c.b.a.g.r.d_2.d(id);
            this.slug = c.b.a.g.r.d_2.d(slug);
            this.name = c.b.a.g.r.d_2.d(name);
        }

        @Deprecated
        public c.b.a.g.r.d_2<String> id() {
            return this.id;
        }

        public c.b.a.g.r.d_2<String> slug() {
            return this.slug;
        }

        public c.b.a.g.r.d_2<String> name() {
            return this.name;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.e(FIELDS[1], id.f() ? id.e() : null);
                    writer.e(FIELDS[2], slug.f() ? slug.e() : null);
                    writer.e(FIELDS[3], name.f() ? name.e() : null);
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Entry) {
                Entry that = (Entry) o;
                return this.typename.equals(that.typename) && this.id.equals(that.id)
                        && this.slug.equals(that.slug)
                        && this.name.equals(that.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= slug.hashCode();
                h *= 1000003;
                h ^= name.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Entry{"
                    + "__typename=" + typename + ", "
                    + "id=" + id + ", "
                    + "slug=" + slug + ", "
                    + "name=" + name
                    + "}";
            }
            return cachedString;
        }

        public static final class EntryMapper implements l<Entry> {
            public Entry a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final String id = reader.e(FIELDS[1]);
                final String slug = reader.e(FIELDS[2]);
                final String name = reader.e(FIELDS[3]);
                return new Entry(typename, id, slug, name);
            }
        }
    }

    public static class Version {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.i("document", "document", null, true, Collections.emptyList())
                };

        final String typename;

        final c.b.a.g.r.d_2<DocumentPagesQuery.Document> document;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Version(String typename, DocumentPagesQuery.Document document) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.document = c.b.a.g.r.d_2.d(document);
        }

        public c.b.a.g.r.d_2<DocumentPagesQuery.Document> document() {
            return this.document;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.g(FIELDS[1], document.f() ? document.e().marshaller() : null);
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Version) {
                Version that = (Version) o;
                return this.typename.equals(that.typename) && this.document.equals(that.document);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= document.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Version{"
                    + "__typename=" + typename + ", "
                    + "document=" + document
                    + "}";
            }
            return cachedString;
        }

        public static final class VersionMapper implements l<Version> {
            final DocumentPagesQuery.Document.DocumentMapper documentMapper = new DocumentPagesQuery.Document.DocumentMapper();

            public Version a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final DocumentPagesQuery.Document document = reader.b(FIELDS[1], new n.c_2<DocumentPagesQuery.Document>() {
                    public DocumentPagesQuery.Document a(n reader) {
                        return documentMapper.a(reader);
                    }
                });
                return new Version(typename, document);
            }
        }
    }

    public static class Share {
        static final k_2[] FIELDS;

        static {
            // version(shortId: $versionShortId)
            c.b.a.g.r.f_2 shortIdArguments = new c.b.a.g.r.f_2<>(1);
            c.b.a.g.r.f_2 shortIdVariableArguments = new c.b.a.g.r.f_2<>(2);
            shortIdVariableArguments.b("kind", "Variable");
            shortIdVariableArguments.b("variableName", "versionShortId");
            shortIdArguments.b("shortId", shortIdVariableArguments.a());
            FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.i("version", "version", shortIdArguments.a(), true, Collections.emptyList())
            };
        }

        final String typename;

        final c.b.a.g.r.d_2<DocumentPagesQuery.Version> version;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Share(String typename, DocumentPagesQuery.Version version) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.version = c.b.a.g.r.d_2.d(version);
        }

        public c.b.a.g.r.d_2<DocumentPagesQuery.Version> version() {
            return this.version;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.g(FIELDS[1], version.f() ? version.e().marshaller() : null);
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Share) {
                Share that = (Share) o;
                return this.typename.equals(that.typename) && this.version.equals(that.version);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= version.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Share{"
                    + "__typename=" + typename + ", "
                    + "version=" + version
                    + "}";
            }
            return cachedString;
        }

        public static final class ShareMapper implements l<Share> {
            final DocumentPagesQuery.Version.VersionMapper versionMapper = new DocumentPagesQuery.Version.VersionMapper();

            public Share a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final DocumentPagesQuery.Version version = reader.b(FIELDS[1], new n.c_2<DocumentPagesQuery.Version>() {
                    public DocumentPagesQuery.Version a(n reader) {
                        return versionMapper.a(reader);
                    }
                });
                return new Share(typename, version);
            }
        }
    }

    public static class Document {
        static final k_2[] FIELDS;

        static {
            // pages(after: $after)
            c.b.a.g.r.f_2 afterArguments = new c.b.a.g.r.f_2<>(1);
            c.b.a.g.r.f_2 afterVariableArguments = new c.b.a.g.r.f_2<>(2);
            afterVariableArguments.b("kind", "Variable");
            afterVariableArguments.b("variableName", "after");
            afterArguments.b("after", afterVariableArguments.a());
            FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()), 
                k_2.i("pages", "pages", afterArguments.a(), true, Collections.emptyList())
            };
        }

        final String typename;

        final c.b.a.g.r.d_2<DocumentPagesQuery.Pages> pages;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Document(String typename, DocumentPagesQuery.Pages pages) {
            this.typename = c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.pages = c.b.a.g.r.d_2.d(pages);
        }

        public c.b.a.g.r.d_2<DocumentPagesQuery.Pages> pages() {
            return this.pages;
        }

        public m marshaller() {
            return new m() {
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.g(FIELDS[1], pages.f() ? pages.e().marshaller() : null);
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Document) {
                Document that = (Document) o;
                return this.typename.equals(that.typename) && this.pages.equals(that.pages);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= pages.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Document{"
                    + "__typename=" + typename + ", "
                    + "pages=" + pages
                    + "}";
            }
            return cachedString;
        }

        public static final class DocumentMapper implements l<Document> {
            final DocumentPagesQuery.Pages.PagesMapper pagesMapper = new DocumentPagesQuery.Pages.PagesMapper();

            public Document a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final DocumentPagesQuery.Pages pages = reader.b(FIELDS[1], new n.c_2<DocumentPagesQuery.Pages>() {
                    public DocumentPagesQuery.Pages a(n reader) {
                        return pagesMapper.a(reader);
                    }
                });
                return new Document(typename, pages);
            }
        }
    }

    public static class Data implements c.b.a.g.g_2.a_2 {
        static final k_2[] FIELDS;

        static {
            // share(shortId: $shortId)
            c.b.a.g.r.f_2 shortIdArguments = new c.b.a.g.r.f_2<>(1);
            c.b.a.g.r.f_2 shortIdVariableArguments = new c.b.a.g.r.f_2<>(2);
            shortIdVariableArguments.b("kind", "Variable");
            shortIdVariableArguments.b("variableName", "shortId");
            shortIdArguments.b("shortId", shortIdVariableArguments.a());
            FIELDS = new k_2[] {
                k_2.i("share", "share", shortIdArguments.a(), true, Collections.emptyList())
            };
        }

        final c.b.a.g.r.d_2<DocumentPagesQuery.Share> share;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Data(DocumentPagesQuery.Share share) {
            this.share = c.b.a.g.r.d_2.d(share);
        }

        public c.b.a.g.r.d_2<DocumentPagesQuery.Share> share() {
            return this.share;
        }

        public m a() {
            return new m() {
                public void a(o writer) {
                    writer.g(FIELDS[0], share.f() ? share.e().marshaller() : null);
                }
            };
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
            if (!hashCodeCalculated) {
                int h = 1;
                h *= 1000003;
                h ^= share.hashCode();
                cachedHashCode = h;
                hashCodeCalculated = true;
            }
            return cachedHashCode;
        }

        @Override
        public String toString() {
            if (cachedString == null) {
                cachedString = "Data{"
                    + "share=" + share
                    + "}";
            }
            return cachedString;
        }

        public static final class DataMapper implements l<Data> {
            final DocumentPagesQuery.Share.ShareMapper shareMapper = new DocumentPagesQuery.Share.ShareMapper();

            public Data a(n reader) {
                final DocumentPagesQuery.Share share = reader.b(FIELDS[0], new n.c_2<DocumentPagesQuery.Share>() {
                    public DocumentPagesQuery.Share a(n reader) {
                        return shareMapper.a(reader);
                    }
                });
                return new Data(share);
            }
        }
    }

    public static final class Variables extends c.b.a.g.g_2.b_2 {
        private final c.b.a.g.c_2<Object> shortId;

        private final c.b.a.g.c_2<Object> versionShortId;

        private final c.b.a.g.c_2<String> after;

        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(c.b.a.g.c_2<Object> shortId, c.b.a.g.c_2<Object> versionShortId,
                  c.b.a.g.c_2<String> after) {
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            this.after = after;
            if (shortId.b) {
                valueMap.put("shortId", shortId.a);
            }
            if (versionShortId.b) {
                valueMap.put("versionShortId", versionShortId.a);
            }
            if (after.b) {
                valueMap.put("after", after.a);
            }
        }

        public Map<String, Object> b() {
            return Collections.unmodifiableMap(valueMap);
        }

        public c.b.a.g.d_2 a() {
            return new c.b.a.g.d_2() {
                public void a(c.b.a.g.e_2 writer) {
                    if (shortId.b) {
                        writer.a("shortId", GraphQlTypes.CustomType.SHORTID, shortId.a != null ? shortId.a : null);
                    }
                    if (versionShortId.b) {
                        writer.a("versionShortId", GraphQlTypes.CustomType.SHORTID, versionShortId.a != null ? versionShortId.a : null);
                    }
                    if (after.b) {
                        writer.b("after", (String) after.a);
                    }
                }
            };
        }
    }
}
