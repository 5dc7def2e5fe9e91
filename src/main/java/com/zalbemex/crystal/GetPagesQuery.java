/*
 * Describes one GraphQL query that fetches a share by short id, one version of that share picked
 * by a second short id, and a summary of that version's document, then turns the JSON reply into
 * immutable Java objects. A caller builds the query through Builder or the constructor, and the
 * two Input values are packed into Variables, which both exposes them as a map and writes them
 * into the request as SHORTID custom scalars. composeRequestBody hands the query, its text and its
 * variables to the library composer. The parse methods send the reply through
 * SimpleOperationResponseParser, which starts at Data.DataMapper and nests down through Share,
 * Version and Document, each mapper reading its static FIELDS array in index order. Each
 * marshaller writes the same fields back in the same order, and the value classes cache their
 * toString and hashCode results after first use.
 */
package com.zalbemex.crystal;

import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.Optional;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.zalbemex.crystal.type.CustomType;
import java.io.IOException;
import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * The generic arguments tie the raw Data result to the Optional wrapper produced by wrapData and
 * to the Variables type returned by variables().
 */
public final class GetPagesQuery implements Query<GetPagesQuery.Data, Optional<GetPagesQuery.Data>, GetPagesQuery.Variables> {
    /**
     * Shared constant returned by name(); its string matches the operation name written in
     * queryDocument.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "getPages";
        }
    };

    /**
     * Built once in the constructor and never replaced, so a query object's variables are fixed
     * for its lifetime.
     */
    private final Variables variables;

    public GetPagesQuery(Input<Object> shortId, Input<Object> versionShortId) {
        // Both Inputs must be non-null objects and the checks throw otherwise; an omitted variable
        // is represented by Input.absent() rather than by null, which is what Builder passes when
        // a setter was never called.
        Utils.checkNotNull(shortId, "shortId == null");
        Utils.checkNotNull(versionShortId, "versionShortId == null");
        variables = new GetPagesQuery.Variables(shortId, versionShortId);
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @Override
    public String queryDocument() {
        // Every nested selection asks for __typename. The fields listed here must stay in step
        // with the FIELDS arrays of Data, Share, Version and Document, because the mappers use
        // those arrays to pick values out of the reply. $shortId selects the share, and
        // $versionShortId selects the version inside it.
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
    public String operationId(){
        // Fixed identifier string returned as is for this operation; it is not computed from
        // queryDocument at run time, so editing the query text leaves it unchanged.
        return "5d197b95ee10232a2500f153ebf4cec02af3a921bda98c1268ff0b976556b373";
    }

    @Override
    public ResponseFieldMapper<GetPagesQuery.Data> responseFieldMapper() {
        // Returns a fresh mapper on each call, and DataMapper in turn creates the Share, Version
        // and Document mappers it nests into.
        return new GetPagesQuery.Data.DataMapper();
    }

    @Override
    public Optional<Data> wrapData(Data data) {
        // A null data object becomes an empty Optional rather than null, so callers of the parsed
        // response never see a null here.
        return Optional.fromNullable(data);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Variables variables() {
        return variables;
    }

    /**
     * Holds the two query variables in two forms: the Input objects, used when writing the
     * request, and a map keyed by variable name, returned by valueMap().
     */
    public static final class Variables extends Operation.Variables {
        /**
         * Marked transient, so it takes no part in Java serialization; it is filled only in the
         * constructor.
         */
        private final transient Map<String, Object> variableValues;

        private final Input<Object> shortId;

        private final Input<Object> versionShortId;

        Variables(Input<Object> shortId, Input<Object> versionShortId) {
            this.variableValues = new LinkedHashMap<>();
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            // Only defined inputs enter the map, so a variable left absent in Builder has no key
            // at all. LinkedHashMap keeps shortId ahead of versionShortId in iteration order.
            if (shortId.defined) {
                this.variableValues.put("shortId", shortId.value);
            }
            if (versionShortId.defined) {
                this.variableValues.put("versionShortId", versionShortId.value);
            }
        }

        @Override public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    if (shortId.defined) {
                        writer.writeCustom("shortId", CustomType.SHORTID, shortId.value != null ? shortId.value : null);
                    }
                    if (versionShortId.defined) {
                        writer.writeCustom("versionShortId", CustomType.SHORTID, versionShortId.value != null ? versionShortId.value : null);
                    }
                }
            };
        }

        @Override public Map<String, Object> valueMap() {
            // Returns a read-only view over the live map; callers cannot add or remove variables
            // through it.
            return Collections.unmodifiableMap(variableValues);
        }
    }

    /**
     * Root of the reply, holding only the optional share object.
     */
    public static class Data implements Operation.Data {
        static final ResponseField[] FIELDS;

        static {
            // Builds a single entry for the share field, marked nullable by the true flag. Its
            // shortId argument is described through the kind/variableName map as a reference to
            // the $shortId variable rather than as a literal value, and this map must stay in step
            // with queryDocument.
            ResponseField[] fields = new ResponseField[1];
            UnmodifiableMapBuilder arguments = new UnmodifiableMapBuilder<>(1);
            UnmodifiableMapBuilder variable = new UnmodifiableMapBuilder<>(2);
            variable.put("kind", "Variable");
            variable.put("variableName", "shortId");
            arguments.put("shortId", variable.build());
            fields[0] = ResponseField.forObject("share", "share", arguments.build(), true, Collections.emptyList());
            FIELDS = fields;
        }

        /**
         * Empty when the reply's share is null, for example when no share matches the given short
         * id.
         */
        final Optional<Share> share;

        /**
         * Filled on the first toString call and reused afterwards; because the fields are final, a
         * race can only make two threads build the same string.
         */
        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        /**
         * Written after hashCodeCache, and since both are volatile, a thread that sees true here
         * also sees the stored hash.
         */
        private transient volatile boolean hashCodeComputed;

        public Data(Share share) {
            this.share = Optional.fromNullable(share);
        }

        @Override public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // An absent share writes null for the field instead of a nested object.
                    writer.writeObject(FIELDS[0], share.isPresent() ? share.get().marshaller() : null);
                }
            };
        }

        public Optional<Share> getShare() {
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
                // Optional equality compares the wrapped Share values, so two Data objects that
                // both lack a share are equal.
                return this.share.equals(that.share);
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (!hashCodeComputed) {
                // Worked example: h starts at 1, becomes 1000003 after the multiply, and is then
                // XORed with the share's hash, so a share hash of 5 gives 1000003 ^ 5 = 1000006.
                int h = 1;
                h *= 1000003;
                h ^= share.hashCode();
                hashCodeCache = h;
                hashCodeComputed = true;
            }
            return hashCodeCache;
        }

        public static final class DataMapper implements ResponseFieldMapper<Data> {
            /**
             * Created once per DataMapper and reused for every share it reads.
             */
            final Share.ShareMapper shareMapper = new Share.ShareMapper();

            @Override
            public Data map(ResponseReader reader) {
                // share may come back null when the reply has no share object, and the Data
                // constructor turns that into an empty Optional.
                final Share share = reader.readObject(FIELDS[0], new ResponseReader.ObjectReader<Share>() {
                    @Override
                    public Share read(ResponseReader reader) {
                        return shareMapper.map(reader);
                    }
                });
                return new Data(share);
            }
        }
    }

    /**
     * One share from the reply, carrying its identifiers, the comment flag and the optionally
     * selected version.
     */
    public static class Share {
        static final ResponseField[] FIELDS;

        static {
            // The order of these five entries is the order in which the mapper reads and the
            // marshaller writes, and indexes 0 to 4 are used directly below. __typename and
            // shortId are non-nullable (false), while id, commentsEnabled and version are
            // nullable.
            ResponseField[] fields = new ResponseField[5];
            fields[0] = ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList());
            fields[1] = ResponseField.forString("id", "id", null, true, Collections.emptyList());
            fields[2] = ResponseField.forCustomType("shortId", "shortId", null, false, CustomType.SHORTID, Collections.emptyList());
            fields[3] = ResponseField.forBoolean("commentsEnabled", "commentsEnabled", null, true, Collections.emptyList());
            UnmodifiableMapBuilder arguments = new UnmodifiableMapBuilder<>(1);
            UnmodifiableMapBuilder variable = new UnmodifiableMapBuilder<>(2);
            variable.put("kind", "Variable");
            variable.put("variableName", "versionShortId");
            // The version field's own argument is named shortId but is bound to the
            // $versionShortId variable, matching version(shortId: $versionShortId) in
            // queryDocument.
            arguments.put("shortId", variable.build());
            fields[4] = ResponseField.forObject("version", "version", arguments.build(), true, Collections.emptyList());
            FIELDS = fields;
        }

        final String typename;

        @Deprecated
        final Optional<String> id;

        /**
         * Typed as Object because SHORTID is a custom scalar, so its Java form depends on the
         * scalar adapter used while parsing.
         */
        final Object shortId;

        final Optional<Boolean> commentsEnabled;

        final Optional<Version> version;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        /**
         * typename and shortId must be non-null and the checks throw otherwise; id,
         * commentsEnabled and version may be null and become empty Optionals.
         */
        public Share(String typename, String id, Object shortId, Boolean commentsEnabled, Version version) {
            Utils.checkNotNull(typename, "__typename == null");
            this.typename = typename;
            this.id = Optional.fromNullable(id);
            Utils.checkNotNull(shortId, "shortId == null");
            this.shortId = shortId;
            this.commentsEnabled = Optional.fromNullable(commentsEnabled);
            this.version = Optional.fromNullable(version);
        }

        public Optional<Version> getVersion() {
            return version;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    writer.writeString(FIELDS[1], id.isPresent() ? id.get() : null);
                    // The cast holds because FIELDS[2] was built with forCustomType.
                    writer.writeCustom((ResponseField.CustomTypeField) FIELDS[2], shortId);
                    writer.writeBoolean(FIELDS[3], commentsEnabled.isPresent() ? commentsEnabled.get() : null);
                    writer.writeObject(FIELDS[4], version.isPresent() ? version.get().marshaller() : null);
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
                // All five fields take part, including the deprecated id, so two shares differing
                // only in id are unequal.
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
                // Uses the same multiply-then-XOR scheme as Data, repeated once per field in
                // declaration order; int overflow wraps as Java defines and does not throw.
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

        public static final class ShareMapper implements ResponseFieldMapper<Share> {
            /**
             * One VersionMapper per ShareMapper, reused for each version read.
             */
            final GetPagesQuery.Version.VersionMapper versionMapper = new GetPagesQuery.Version.VersionMapper();

            @Override
            public Share map(ResponseReader reader) {
                // Reads values in FIELDS index order; a missing __typename or shortId reaches the
                // constructor as null and makes it throw.
                final String typename = reader.readString(FIELDS[0]);
                final String id = reader.readString(FIELDS[1]);
                final Object shortId = reader.readCustomType((ResponseField.CustomTypeField) FIELDS[2]);
                final Boolean commentsEnabled = reader.readBoolean(FIELDS[3]);
                final Version version = reader.readObject(FIELDS[4], new ResponseReader.ObjectReader<Version>() {
                    @Override
                    public Version read(ResponseReader reader) {
                        return versionMapper.map(reader);
                    }
                });
                return new Share(typename, id, shortId, commentsEnabled, version);
            }
        }
    }

    /**
     * One version of the share, holding its identifiers and an optional document.
     */
    public static class Version {
        /**
         * Initialised inline because no entry takes arguments; index 3, document, is the only
         * nullable object field.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
                ResponseField.forString("id", "id", null, true, Collections.emptyList()),
                ResponseField.forCustomType("shortId", "shortId", null, false, CustomType.SHORTID, Collections.emptyList()),
                ResponseField.forObject("document", "document", null, true, Collections.emptyList())
        };

        final String typename;

        @Deprecated
        final Optional<String> id;

        final Object shortId;

        final Optional<Document> document;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        /**
         * Follows the same null rules as Share: typename and shortId are required, while id and
         * document are optional.
         */
        public Version(String typename, String id, Object shortId, Document document) {
            Utils.checkNotNull(typename, "__typename == null");
            this.typename = typename;
            this.id = Optional.fromNullable(id);
            Utils.checkNotNull(shortId, "shortId == null");
            this.shortId = shortId;
            this.document = Optional.fromNullable(document);
        }

        @Deprecated
        public Optional<String> getId() {
            return this.id;
        }

        public Object getShortId() {
            return this.shortId;
        }

        public Optional<Document> getDocument() {
            return this.document;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Writes the four fields in FIELDS index order, writing null where an Optional
                    // is empty.
                    writer.writeString(Version.FIELDS[0], typename);
                    writer.writeString(Version.FIELDS[1], id.isPresent() ? id.get() : null);
                    writer.writeCustom((ResponseField.CustomTypeField) Version.FIELDS[2], shortId);
                    writer.writeObject(Version.FIELDS[3], document.isPresent() ? document.get().marshaller() : null);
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
                // The deprecated id takes part here too, matching the hashCode below, so equal
                // versions always hash alike.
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

        public static final class VersionMapper implements ResponseFieldMapper<Version> {
            final Document.DocumentMapper documentMapper = new Document.DocumentMapper();

            @Override
            public Version map(ResponseReader reader) {
                // Reads in the same order as Version.FIELDS; document is null when the reply has
                // none and becomes an empty Optional.
                final String typename = reader.readString(Version.FIELDS[0]);
                final String id = reader.readString(Version.FIELDS[1]);
                final Object shortId = reader.readCustomType((ResponseField.CustomTypeField) Version.FIELDS[2]);
                final Document document = reader.readObject(Version.FIELDS[3], new ResponseReader.ObjectReader<Document>() {
                    @Override
                    public Document read(ResponseReader reader) {
                        return documentMapper.map(reader);
                    }
                });
                return new Version(typename, id, shortId, document);
            }
        }
    }

    /**
     * Summary of the document behind a version: its name, its url, two descriptive strings and two
     * counts.
     */
    public static class Document {
        /**
         * Holds eight fields. __typename, id, name, pageCount and artboardCount are non-nullable,
         * while url, sketchVariant and sketchVersion are nullable, which is why only those three
         * are held as Optional.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
                ResponseField.forString("id", "id", null, false, Collections.emptyList()),
                ResponseField.forString("name", "name", null, false, Collections.emptyList()),
                ResponseField.forString("url", "url", null, true, Collections.emptyList()),
                ResponseField.forString("sketchVariant", "sketchVariant", null, true, Collections.emptyList()),
                ResponseField.forString("sketchVersion", "sketchVersion", null, true, Collections.emptyList()),
                ResponseField.forInt("pageCount", "pageCount", null, false, Collections.emptyList()),
                ResponseField.forInt("artboardCount", "artboardCount", null, false, Collections.emptyList())
        };

        final String typename;

        @Deprecated
        final String id;

        final String name;

        final Optional<String> url;

        final Optional<String> sketchVariant;

        final Optional<String> sketchVersion;

        /**
         * Plain ints with no absent state; equals compares them with == rather than equals.
         */
        final int pageCount;

        final int artboardCount;

        private transient volatile String stringCache;

        private transient volatile int hashCodeCache;

        private transient volatile boolean hashCodeComputed;

        /**
         * id is required even though it is deprecated, and typename, id and name each throw if
         * null.
         */
        public Document(String typename, @Deprecated String id, String name, String url, String sketchVariant, String sketchVersion, int pageCount, int artboardCount) {
            Utils.checkNotNull(typename, "__typename == null");
            this.typename = typename;
            Utils.checkNotNull(id, "id == null");
            this.id = id;
            Utils.checkNotNull(name, "name == null");
            this.name = name;
            this.url = Optional.fromNullable(url);
            this.sketchVariant = Optional.fromNullable(sketchVariant);
            this.sketchVersion = Optional.fromNullable(sketchVersion);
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

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Writes the eight fields in FIELDS index order, unwrapping the three
                    // Optionals to null when they are empty.
                    writer.writeString(FIELDS[0], typename);
                    writer.writeString(FIELDS[1], id);
                    writer.writeString(FIELDS[2], name);
                    writer.writeString(FIELDS[3], url.isPresent() ? url.get() : null);
                    writer.writeString(FIELDS[4], sketchVariant.isPresent() ? sketchVariant.get() : null);
                    writer.writeString(FIELDS[5], sketchVersion.isPresent() ? sketchVersion.get() : null);
                    writer.writeInt(FIELDS[6], pageCount);
                    writer.writeInt(FIELDS[7], artboardCount);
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
                // The two ints are XORed in directly, which for an int is the same as its boxed
                // hashCode. For the last step, if h is 0 beforehand, h *= 1000003 keeps it 0, and
                // an artboardCount of 12 gives h = 12.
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

        public static final class DocumentMapper implements ResponseFieldMapper<Document> {
            @Override
            public Document map(ResponseReader reader) {
                // Reads fields by index in FIELDS order; a null typename, id or name makes the
                // constructor throw.
                final String typename = reader.readString(FIELDS[0]);
                final String id = reader.readString(FIELDS[1]);
                final String name = reader.readString(FIELDS[2]);
                final String url = reader.readString(FIELDS[3]);
                final String sketchVariant = reader.readString(FIELDS[4]);
                final String sketchVersion = reader.readString(FIELDS[5]);
                final int pageCount = reader.readInt(FIELDS[6]);
                final int artboardCount = reader.readInt(FIELDS[7]);
                return new Document(typename, id, name, url, sketchVariant, sketchVersion, pageCount, artboardCount);
            }
        }
    }

    /**
     * Collects the optional variables; each starts as Input.absent(), so a setter that is never
     * called leaves that variable out of both the request and valueMap().
     */
    public static final class Builder {
        private Input<Object> shortId = Input.absent();

        private Input<Object> versionShortId = Input.absent();

        Builder() {
        }

        public Builder shortId(Object shortId) {
            // Input.fromNullable wraps whatever is passed, and calling the setter again replaces
            // the earlier value.
            this.shortId = Input.fromNullable(shortId);
            return this;
        }

        public Builder versionShortId(Object versionShortId) {
            this.versionShortId = Input.fromNullable(versionShortId);
            return this;
        }

        public GetPagesQuery build() {
            // Each build creates a new query from the current inputs, so later setter calls do not
            // affect queries already built.
            return new GetPagesQuery(shortId, versionShortId);
        }
    }

    @Override
    public Response<Optional<Data>> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Every parse overload ends here; the parser uses this query's responseFieldMapper, and
        // the given adapters decide how SHORTID values are decoded.
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @Override
    public Response<Optional<Data>> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Copies the bytes into an okio Buffer so the BufferedSource overload can read them.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @Override
    public Response<Optional<Data>> parse(BufferedSource source) throws IOException {
        // Defaults to ScalarTypeAdapters.DEFAULT; use the two-argument form to control how custom
        // scalars are decoded.
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<Optional<Data>> parse(ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        // Both flags are passed through unchanged, and the composer uses them to choose which of
        // the query text and operationId to place in the body.
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        // The default body sets no automatic persisting and includes the full query text.
        return composeRequestBody(false, true, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody() {
        // The shortest form, chaining to the overload above with the default adapters.
        return composeRequestBody(ScalarTypeAdapters.DEFAULT);
    }
}
