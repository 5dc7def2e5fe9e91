package com.zalbemex.crystal;

import c.b.a.g.h_2;
import c.b.a.g.i_2;
import c.b.a.g.k_2;
import c.b.a.g.l;
import c.b.a.g.m;
import c.b.a.g.n;
import c.b.a.g.o;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GetPagesQuery implements i_2<GetPagesQuery.Data, c.b.a.g.r.d_2<GetPagesQuery.Data>, GetPagesQuery.Variables> {
    public static final h_2 OPERATION_NAME = new h_2() {
        @Override
        public String a() {
            return "getPages";
        }
    };

    private final Variables variables;

    public GetPagesQuery(c.b.a.g.c_2<Object> shortId, c.b.a.g.c_2<Object> versionShortId) {
        c.b.a.g.r.g_2.b(shortId, "shortId == null");
        c.b.a.g.r.g_2.b(versionShortId, "versionShortId == null");
        variables = new GetPagesQuery.Variables(shortId, versionShortId);
    }

    @Override
    public h_2 a() {
        return OPERATION_NAME;
    }

    @Override
    public String d() {
        return "query getPages($shortId: ShortId, $versionShortId: ShortId) {\n"
                + "  share(shortId: $shortId) {\n"
                + "    __typename\n"
                + "    id\n"
                + "    shortId\n"
                + "    commentsEnabled\n"
                + "    version(shortId: $versionShortId) {\n"
                + "      __typename\n"
                + "      id\n"
                + "      shortId\n"
                + "      document {\n"
                + "        __typename\n"
                + "        id\n"
                + "        name\n"
                + "        url\n"
                + "        sketchVariant\n"
                + "        sketchVersion\n"
                + "        pageCount\n"
                + "        artboardCount\n"
                + "      }\n"
                + "    }\n"
                + "  }\n"
                + "}";
    }

    @Override
    public String b(){
        return "5d197b95ee10232a2500f153ebf4cec02af3a921bda98c1268ff0b976556b373";
    }

    @Override
    public l<GetPagesQuery.Data> c() {
        return new GetPagesQuery.Data.DataMapper();
    }

    @Override
    public c.b.a.g.r.d_2<Data> e(Data data) {
        return c.b.a.g.r.d_2.d(data);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Variables f() {
        return variables;
    }

    public static final class Variables extends c.b.a.g.g_2.b_2 {
        private final transient Map<String, Object> variableValues;

        private final c.b.a.g.c_2<Object> shortId;

        private final c.b.a.g.c_2<Object> versionShortId;

        Variables(c.b.a.g.c_2<Object> shortId, c.b.a.g.c_2<Object> versionShortId) {
            this.variableValues = new LinkedHashMap<>();
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            if (shortId.b) {
                this.variableValues.put("shortId", shortId.a);
            }
            if (versionShortId.b) {
                this.variableValues.put("versionShortId", versionShortId.a);
            }
        }

        @Override public c.b.a.g.d_2 a() {
            return new c.b.a.g.d_2() {
                @Override
                public void a(c.b.a.g.e_2 writer) {
                    if (shortId.b) {
                        writer.a("shortId", com.zalbemex.crystal.x0.b_2.SHORTID, shortId.a != null ? shortId.a : null);
                    }
                    if (versionShortId.b) {
                        writer.a("versionShortId", com.zalbemex.crystal.x0.b_2.SHORTID, versionShortId.a != null ? versionShortId.a : null);
                    }
                }
            };
        }

        @Override public Map<String, Object> b() {
            return Collections.unmodifiableMap(variableValues);
        }
    }

    public static class Data implements c.b.a.g.g_2.a_2 {
        static final k_2[] FIELDS;

        static {
            k_2[] fields = new k_2[1];
            c.b.a.g.r.f_2 arguments = new c.b.a.g.r.f_2<>(1);
            c.b.a.g.r.f_2 variable = new c.b.a.g.r.f_2<>(2);
            variable.b("kind", "Variable");
            variable.b("variableName", "shortId");
            arguments.b("shortId", variable.a());
            fields[0] = k_2.i("share", "share", arguments.a(), true, Collections.emptyList());
            FIELDS = fields;
        }

        final c.b.a.g.r.d_2<Share> share;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Data(Share share) {
            this.share = c.b.a.g.r.d_2.d(share);
        }

        @Override public m a() {
            return new m() {
                @Override
                public void a(o writer) {
                    writer.g(FIELDS[0], share.f() ? share.e().marshaller() : null);
                }
            };
        }

        public c.b.a.g.r.d_2<Share> getShare() {
            return share;
        }

        @Override
        public String toString() {
            if (stringCache == null) {
                stringCache = "Data{"
                        + "share=" + share
                        + "}";
            }
            return stringCache;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof GetPagesQuery.Data) {
                GetPagesQuery.Data that = (GetPagesQuery.Data) o;
                return this.share.equals(that.share);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= share.hashCode();
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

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
        static final k_2[] FIELDS;

        static {
            k_2[] fields = new k_2[5];
            fields[0] = k_2.j("__typename", "__typename", null, false, Collections.emptyList());
            fields[1] = k_2.j("id", "id", null, true, Collections.emptyList());
            fields[2] = k_2.e("shortId", "shortId", null, false, com.zalbemex.crystal.x0.b_2.SHORTID, Collections.emptyList());
            fields[3] = k_2.d("commentsEnabled", "commentsEnabled", null, true, Collections.emptyList());
            c.b.a.g.r.f_2 arguments = new c.b.a.g.r.f_2<>(1);
            c.b.a.g.r.f_2 variable = new c.b.a.g.r.f_2<>(2);
            variable.b("kind", "Variable");
            variable.b("variableName", "versionShortId");
            arguments.b("shortId", variable.a());
            fields[4] = k_2.i("version", "version", arguments.a(), true, Collections.emptyList());
            FIELDS = fields;
        }

        final String typename;

        @Deprecated
        final c.b.a.g.r.d_2<String> id;

        final Object shortId;

        final c.b.a.g.r.d_2<Boolean> commentsEnabled;

        final c.b.a.g.r.d_2<Version> version;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Share(String typename, String id, Object shortId, Boolean commentsEnabled, Version version) {
            c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.typename = typename;
            this.id = c.b.a.g.r.d_2.d(id);
            c.b.a.g.r.g_2.b(shortId, "shortId == null");
            this.shortId = shortId;
            this.commentsEnabled = c.b.a.g.r.d_2.d(commentsEnabled);
            this.version = c.b.a.g.r.d_2.d(version);
        }

        public c.b.a.g.r.d_2<Version> getVersion() {
            return version;
        }

        public m marshaller() {
            return new m() {
                @Override
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.e(FIELDS[1], id.f() ? id.e() : null);
                    writer.b((k_2.c_2) FIELDS[2], shortId);
                    writer.d(FIELDS[3], commentsEnabled.f() ? commentsEnabled.e() : null);
                    writer.g(FIELDS[4], version.f() ? version.e().marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if (stringCache == null) {
                stringCache = "Share{"
                        + "__typename=" + typename + ", "
                        + "id=" + id + ", "
                        + "shortId=" + shortId + ", "
                        + "commentsEnabled=" + commentsEnabled + ", "
                        + "version=" + version
                        + "}";
            }
            return stringCache;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof GetPagesQuery.Share) {
                GetPagesQuery.Share that = (GetPagesQuery.Share) o;
                return this.typename.equals(that.typename)
                        && this.id.equals(that.id)
                        && this.shortId.equals(that.shortId)
                        && this.commentsEnabled.equals(that.commentsEnabled)
                        && this.version.equals(that.version);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= shortId.hashCode();
                h *= 1000003;
                h ^= commentsEnabled.hashCode();
                h *= 1000003;
                h ^= version.hashCode();
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class ShareMapper implements l<Share> {
            final GetPagesQuery.Version.VersionMapper versionMapper = new GetPagesQuery.Version.VersionMapper();

            @Override
            public Share a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final String id = reader.e(FIELDS[1]);
                final Object shortId = reader.a((k_2.c_2) FIELDS[2]);
                final Boolean commentsEnabled = reader.f(FIELDS[3]);
                final Version version = reader.b(FIELDS[4], new n.c_2<Version>() {
                    @Override
                    public Version a(n reader) {
                        return versionMapper.a(reader);
                    }
                });
                return new Share(typename, id, shortId, commentsEnabled, version);
            }
        }
    }

    public static class Version {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
                k_2.j("id", "id", null, true, Collections.emptyList()),
                k_2.e("shortId", "shortId", null, false, com.zalbemex.crystal.x0.b_2.SHORTID, Collections.emptyList()),
                k_2.i("document", "document", null, true, Collections.emptyList())
        };

        final String typename;

        @Deprecated
        final c.b.a.g.r.d_2<String> id;

        final Object shortId;

        final c.b.a.g.r.d_2<Document> document;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Version(String typename, String id, Object shortId, Document document) {
            c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.typename = typename;
            this.id = c.b.a.g.r.d_2.d(id);
            c.b.a.g.r.g_2.b(shortId, "shortId == null");
            this.shortId = shortId;
            this.document = c.b.a.g.r.d_2.d(document);
        }

        @Deprecated
        public c.b.a.g.r.d_2<String> getId() {
            return this.id;
        }

        public Object getShortId() {
            return this.shortId;
        }

        public c.b.a.g.r.d_2<Document> getDocument() {
            return this.document;
        }

        public m marshaller() {
            return new m() {
                @Override
                public void a(o writer) {
                    writer.e(Version.FIELDS[0], typename);
                    writer.e(Version.FIELDS[1], id.f() ? id.e() : null);
                    writer.b((k_2.c_2) Version.FIELDS[2], shortId);
                    writer.g(Version.FIELDS[3], document.f() ? document.e().marshaller() : null);
                }
            };
        }

        @Override
        public String toString() {
            if (stringCache == null) {
                stringCache = "Version{"
                        + "__typename=" + typename + ", "
                        + "id=" + id + ", "
                        + "shortId=" + shortId + ", "
                        + "document=" + document
                        + "}";
            }
            return stringCache;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof GetPagesQuery.Version) {
                GetPagesQuery.Version that = (GetPagesQuery.Version) o;
                return this.typename.equals(that.typename)
                        && this.id.equals(that.id)
                        && this.shortId.equals(that.shortId)
                        && this.document.equals(that.document);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= shortId.hashCode();
                h *= 1000003;
                h ^= document.hashCode();
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class VersionMapper implements l<Version> {
            final Document.DocumentMapper documentMapper = new Document.DocumentMapper();

            @Override
            public Version a(n reader) {
                final String typename = reader.e(Version.FIELDS[0]);
                final String id = reader.e(Version.FIELDS[1]);
                final Object shortId = reader.a((k_2.c_2) Version.FIELDS[2]);
                final Document document = reader.b(Version.FIELDS[3], new n.c_2<Document>() {
                    @Override
                    public Document a(n reader) {
                        return documentMapper.a(reader);
                    }
                });
                return new Version(typename, id, shortId, document);
            }
        }
    }

    public static class Document {
        static final k_2[] FIELDS = new k_2[] {
                k_2.j("__typename", "__typename", null, false, Collections.emptyList()),
                k_2.j("id", "id", null, false, Collections.emptyList()),
                k_2.j("name", "name", null, false, Collections.emptyList()),
                k_2.j("url", "url", null, true, Collections.emptyList()),
                k_2.j("sketchVariant", "sketchVariant", null, true, Collections.emptyList()),
                k_2.j("sketchVersion", "sketchVersion", null, true, Collections.emptyList()),
                k_2.g("pageCount", "pageCount", null, false, Collections.emptyList()),
                k_2.g("artboardCount", "artboardCount", null, false, Collections.emptyList())
        };

        final String typename;

        @Deprecated
        final String id;

        final String name;

        final c.b.a.g.r.d_2<String> url;

        final c.b.a.g.r.d_2<String> sketchVariant;

        final c.b.a.g.r.d_2<String> sketchVersion;

        final int pageCount;

        final int artboardCount;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        public Document(String typename, @Deprecated String id, String name, String url, String sketchVariant, String sketchVersion, int pageCount, int artboardCount) {
            c.b.a.g.r.g_2.b(typename, "__typename == null");
            this.typename = typename;
            c.b.a.g.r.g_2.b(id, "id == null");
            this.id = id;
            c.b.a.g.r.g_2.b(name, "name == null");
            this.name = name;
            this.url = c.b.a.g.r.d_2.d(url);
            this.sketchVariant = c.b.a.g.r.d_2.d(sketchVariant);
            this.sketchVersion = c.b.a.g.r.d_2.d(sketchVersion);
            this.pageCount = pageCount;
            this.artboardCount = artboardCount;
        }

        @Deprecated
        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public int getPageCount() {
            return this.pageCount;
        }

        public int getArtboardCount() {
            return this.artboardCount;
        }

        public m marshaller() {
            return new m() {
                @Override
                public void a(o writer) {
                    writer.e(FIELDS[0], typename);
                    writer.e(FIELDS[1], id);
                    writer.e(FIELDS[2], name);
                    writer.e(FIELDS[3], url.f() ? url.e() : null);
                    writer.e(FIELDS[4], sketchVariant.f() ? sketchVariant.e() : null);
                    writer.e(FIELDS[5], sketchVersion.f() ? sketchVersion.e() : null);
                    writer.a(FIELDS[6], pageCount);
                    writer.a(FIELDS[7], artboardCount);
                }
            };
        }

        @Override
        public String toString() {
            if (stringCache == null) {
                stringCache = "Document{"
                        + "__typename=" + typename + ", "
                        + "id=" + id + ", "
                        + "name=" + name + ", "
                        + "url=" + url + ", "
                        + "sketchVariant=" + sketchVariant + ", "
                        + "sketchVersion=" + sketchVersion + ", "
                        + "pageCount=" + pageCount + ", "
                        + "artboardCount=" + artboardCount
                        + "}";
            }
            return stringCache;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof GetPagesQuery.Document) {
                GetPagesQuery.Document that = (GetPagesQuery.Document) o;
                return this.typename.equals(that.typename)
                        && this.id.equals(that.id)
                        && this.name.equals(that.name)
                        && this.url.equals(that.url)
                        && this.sketchVariant.equals(that.sketchVariant)
                        && this.sketchVersion.equals(that.sketchVersion)
                        && this.pageCount == that.pageCount
                        && this.artboardCount == that.artboardCount;
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                int h = 1;
                h *= 1000003;
                h ^= typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= name.hashCode();
                h *= 1000003;
                h ^= url.hashCode();
                h *= 1000003;
                h ^= sketchVariant.hashCode();
                h *= 1000003;
                h ^= sketchVersion.hashCode();
                h *= 1000003;
                h ^= pageCount;
                h *= 1000003;
                h ^= artboardCount;
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class DocumentMapper implements l<Document> {
            @Override
            public Document a(n reader) {
                final String typename = reader.e(FIELDS[0]);
                final String id = reader.e(FIELDS[1]);
                final String name = reader.e(FIELDS[2]);
                final String url = reader.e(FIELDS[3]);
                final String sketchVariant = reader.e(FIELDS[4]);
                final String sketchVersion = reader.e(FIELDS[5]);
                final int pageCount = reader.c(FIELDS[6]);
                final int artboardCount = reader.c(FIELDS[7]);
                return new Document(typename, id, name, url, sketchVariant, sketchVersion, pageCount, artboardCount);
            }
        }
    }

    public static final class Builder {
        private c.b.a.g.c_2<Object> shortId = c.b.a.g.c_2.a();

        private c.b.a.g.c_2<Object> versionShortId = c.b.a.g.c_2.a();

        Builder() {
        }

        public Builder shortId(Object shortId) {
            this.shortId = c.b.a.g.c_2.b(shortId);
            return this;
        }

        public GetPagesQuery build() {
            return new GetPagesQuery(shortId, versionShortId);
        }
    }
}
