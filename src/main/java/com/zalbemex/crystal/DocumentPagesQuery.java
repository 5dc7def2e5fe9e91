/*
 * Builds and reads a GraphQL query that asks a share, picked by short id, for one of its versions,
 * that version's document, and a slice of the document's pages starting after a cursor string. A
 * Builder collects the three optional inputs into Variables, and the query supplies its text,
 * identifier and variables so a request body can be composed. On the way back, parse hands the
 * response to a chain of mappers: Data, Share, Version, Document, Pages, and finally Meta and each
 * Entry. Every response class is an immutable value whose static FIELDS array describes its fields
 * by position. Its mapper reads them and its marshaller writes them in that same index order, so
 * the array, the mapper and the marshaller must change together.
 */
package com.zalbemex.crystal;

import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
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
 * Implements the Apollo Query contract with Data as the parsed result, Optional<Data> as the
 * wrapped result and Variables as the argument holder. An instance has no state beyond the final
 * variables field, so it does not change after construction.
 */
public final class DocumentPagesQuery implements Query<DocumentPagesQuery.Data, Optional<DocumentPagesQuery.Data>, DocumentPagesQuery.Variables> {
    /**
     * Constant returned by name(), kept equal to the operation name written at the head of the
     * query text in queryDocument.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        public String name() {
            return "getDocumentPages";
        }
    };

    /**
     * Built once in the constructor from the three inputs; the same instance is returned by
     * variables() on every call.
     */
    private final DocumentPagesQuery.Variables variables;

    /**
     * Each argument must be a non-null Input wrapper, though the wrapper may be absent or may
     * carry a null value. A null wrapper fails the checks below with the given message before any
     * Variables object is made.
     */
    public DocumentPagesQuery(Input<Object> shortId, Input<Object> versionShortId,
                              Input<String> after) {
        Utils.checkNotNull(shortId, "shortId == null");
        Utils.checkNotNull(versionShortId, "versionShortId == null");
        Utils.checkNotNull(after, "after == null");
        variables = new DocumentPagesQuery.Variables(shortId, versionShortId, after);
    }

    /**
     * Starts a Builder with all three inputs absent, so a query built without calling any setter
     * ends up with an empty variables map.
     */
    public static DocumentPagesQuery.Builder builder() {
        return new DocumentPagesQuery.Builder();
    }

    public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Returns a fresh DataMapper on each call, and that mapper builds its own Share, Version,
     * Document and Pages mappers, so no mapper state is shared between parses.
     */
    public ResponseFieldMapper<DocumentPagesQuery.Data> responseFieldMapper() {
        return new DocumentPagesQuery.Data.DataMapper();
    }

    public DocumentPagesQuery.Variables variables() {
        return variables;
    }

    /**
     * A null data becomes an absent Optional rather than a null reference, so callers always
     * receive an Optional.
     */
    public Optional<DocumentPagesQuery.Data> wrapData(DocumentPagesQuery.Data data) {
        return Optional.fromNullable(data);
    }

    /**
     * Returns a fixed identifier for this operation; unlike the variables, it is the same for
     * every instance of the query.
     */
    public String operationId() {
        return "83db584b004d3bcc3d194be7dfc3dc940fb0f551cb85006a8ee95e23d30cb959";
    }

    /**
     * The selection set here must stay in step with the FIELDS arrays of the nested classes:
     * __typename, meta, after, totalCount, entries, id, slug and name are read by position from
     * those arrays. The three $ variables are bound through the argument maps built in the static
     * blocks of Data, Share and Document.
     */
    public String queryDocument() {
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

    /**
     * Collects optional arguments before construction. Each setter replaces one Input with a
     * defined one, so calling the same setter twice keeps only the last value.
     */
    public static final class Builder {
        private Input<Object> shortId = Input.absent();

        private Input<Object> versionShortId = Input.absent();

        private Input<String> after = Input.absent();

        Builder() {
        }

        /**
         * Passing null still marks shortId as defined, through Input.fromNullable, so the variable
         * goes into valueMap with a null value; to leave it out, do not call this setter at all.
         */
        public DocumentPagesQuery.Builder setShortId(Object shortId) {
            this.shortId = Input.fromNullable(shortId);
            return this;
        }

        public DocumentPagesQuery.Builder setVersionShortId(Object versionShortId) {
            this.versionShortId = Input.fromNullable(versionShortId);
            return this;
        }

        /**
         * Follows the same null rule as the other setters: setAfter(null) puts after into the
         * variables as an explicit null, whereas skipping the call leaves it out.
         */
        public DocumentPagesQuery.Builder setAfter(String after) {
            this.after = Input.fromNullable(after);
            return this;
        }

        /**
         * Each call makes a new query from the current inputs. The setters assign new Input
         * objects instead of changing old ones, so later setter calls do not affect queries
         * already built.
         */
        public DocumentPagesQuery build() {
            return new DocumentPagesQuery(shortId, versionShortId, after);
        }
    }

    /**
     * One page of the pages connection, with required meta and a required list of entries, both
     * checked for null on construction.
     */
    public static class Pages {
        /**
         * Order matters: the mapper and marshaller address these as FIELDS[0] to FIELDS[2], so
         * inserting a field here shifts every index. The false flags mark all three as required,
         * matching the checkNotNull calls in the constructor.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forObject("meta", "meta", null, false, Collections.emptyList()), 
                ResponseField.forList("entries", "entries", null, false, Collections.emptyList())
                };

        final String typename;

        final DocumentPagesQuery.Meta meta;

        final List<DocumentPagesQuery.Entry> entries;

        /**
         * Filled lazily by toString. Transient keeps it out of serialized form, and volatile makes
         * a filled value visible to other threads.
         */
        private transient volatile String cachedString;

        /**
         * Paired with hashCodeCalculated, which is written after this value, so a thread that sees
         * the flag set also sees the stored hash.
         */
        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        /**
         * Rejects a null typename, meta or entries with an exception whose message names the
         * field; an empty entries list is accepted.
         */
        public Pages(String typename, DocumentPagesQuery.Meta meta,
                     List<DocumentPagesQuery.Entry> entries) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.meta = Utils.checkNotNull(meta, "meta == null");
            this.entries = Utils.checkNotNull(entries, "entries == null");
        }

        public DocumentPagesQuery.Meta meta() {
            return this.meta;
        }

        public List<DocumentPagesQuery.Entry> entries() {
            return this.entries;
        }

        /**
         * Returns the same objects as meta() and entries(); the two accessor styles are
         * interchangeable.
         */
        public DocumentPagesQuery.Meta getMeta() {
            return this.meta;
        }

        public List<DocumentPagesQuery.Entry> getEntries() {
            return this.entries;
        }

        /**
         * Writes the page back out in FIELDS order, handing meta and each entry to their own
         * marshallers; this is the reverse of PagesMapper.map.
         */
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    writer.writeObject(FIELDS[1], meta.marshaller());
                    writer.writeList(FIELDS[2], entries, new ResponseWriter.ListWriter() {
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            // The raw list is cast to List<Entry>, which holds because the list
                            // given to writeList just above is this page's entries field.
                            for (Entry entries : (List<Entry>) items) {
                                listItemWriter.writeObject(entries.marshaller());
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
                // Equality covers every field, including the entries list in order, so two pages
                // holding the same entries in a different order are not equal.
                return this.typename.equals(that.typename) && this.meta.equals(that.meta)
                        && this.entries.equals(that.entries);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Computed once, then cached; this relies on the fields never being reassigned. Each
            // step multiplies by 1000003 and XORs in one field's hash, with int overflow simply
            // wrapping. Starting from 1, the first round gives 1000003 ^ typename.hashCode(), and
            // meta and entries follow in two more rounds.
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
            // Built on the first call and reused afterwards; meta and entries are rendered through
            // their own toString.
            if (cachedString == null) {
                cachedString = "Pages{"
                    + "__typename=" + typename + ", "
                    + "meta=" + meta + ", "
                    + "entries=" + entries
                    + "}";
            }
            return cachedString;
        }

        /**
         * Holds one MetaMapper and one EntryMapper for the life of this mapper, so every element
         * of the entries list is read by the same EntryMapper instance.
         */
        public static final class PagesMapper implements ResponseFieldMapper<Pages> {
            final DocumentPagesQuery.Meta.MetaMapper metaMapper = new DocumentPagesQuery.Meta.MetaMapper();

            final DocumentPagesQuery.Entry.EntryMapper entryMapper = new DocumentPagesQuery.Entry.EntryMapper();

            public Pages map(ResponseReader reader) {
                // Fields are read in FIELDS order, and each read passes the matching descriptor to
                // the reader.
                final String typename = reader.readString(FIELDS[0]);
                final DocumentPagesQuery.Meta meta = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<DocumentPagesQuery.Meta>() {
                    public DocumentPagesQuery.Meta read(ResponseReader reader) {
                        return metaMapper.map(reader);
                    }
                });
                // readList calls this ListReader once per list element, and each element is read
                // as a nested object through entryMapper.
                final List<DocumentPagesQuery.Entry> entries = reader.readList(FIELDS[2], new ResponseReader.ListReader<DocumentPagesQuery.Entry>() {
                    public DocumentPagesQuery.Entry read(ResponseReader.ListItemReader reader) {
                        return reader.readObject(new ResponseReader.ObjectReader<DocumentPagesQuery.Entry>() {
                            public DocumentPagesQuery.Entry read(ResponseReader reader) {
                                return entryMapper.map(reader);
                            }
                        });
                    }
                });
                // A null meta or entries coming from the reader fails here, in the constructor,
                // rather than later when a caller uses the page.
                return new Pages(typename, meta, entries);
            }
        }
    }

    /**
     * Paging metadata, made of a required typename and count plus an optional after string.
     */
    public static class Meta {
        /**
         * Index 1 is the only optional field, marked by the true flag; totalCount is read and
         * written as an int.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forString("after", "after", null, true, Collections.emptyList()), 
                ResponseField.forInt("totalCount", "totalCount", null, false, Collections.emptyList())
                };

        final String typename;

        /**
         * Kept as an Optional so that a missing after is represented as absent rather than null;
         * the constructor wraps whatever string the reader returned.
         */
        final Optional<String> after;

        /**
         * A primitive int, so it has no absent state; its descriptor at FIELDS[2] marks it as
         * required.
         */
        final int totalCount;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        /**
         * Only typename is checked for null; a null after becomes Optional.absent().
         */
        public Meta(String typename, String after, int totalCount) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.after = Optional.fromNullable(after);
            this.totalCount = totalCount;
        }

        public Optional<String> after() {
            return this.after;
        }

        public Optional<String> getAfter() {
            return this.after;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    // Unwraps the Optional back to null, so an absent after is written as a null
                    // value, mirroring how MetaMapper reads it.
                    writer.writeString(FIELDS[1], after.isPresent() ? after.get() : null);
                    writer.writeInt(FIELDS[2], totalCount);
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
                // Optional.equals compares both presence and the contained value, so two metas
                // with absent after and equal other fields are equal.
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
                // totalCount is XORed in directly, since an int needs no separate hash. For
                // example, a totalCount of 0 leaves the preceding product unchanged at this step.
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

        /**
         * Holds no state of its own; it reads the three fields in FIELDS order and lets the Meta
         * constructor wrap after.
         */
        public static final class MetaMapper implements ResponseFieldMapper<Meta> {
            public Meta map(ResponseReader reader) {
                final String typename = reader.readString(FIELDS[0]);
                final String after = reader.readString(FIELDS[1]);
                final int totalCount = reader.readInt(FIELDS[2]);
                return new Meta(typename, after, totalCount);
            }
        }
    }

    /**
     * One listed page: a required typename plus optional id, slug and name strings.
     */
    public static class Entry {
        /**
         * FIELDS[1] to FIELDS[3] are optional strings. The mapper and marshaller use these exact
         * indexes, so the order id, slug, name cannot change without updating both.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forString("id", "id", null, true, Collections.emptyList()), 
                ResponseField.forString("slug", "slug", null, true, Collections.emptyList()), 
                ResponseField.forString("name", "name", null, true, Collections.emptyList())
                };

        final String typename;

        /**
         * id, slug and name each wrap a possibly null string, so callers test for presence instead
         * of checking for null.
         */
        @Deprecated
        final Optional<String> id;

        final Optional<String> slug;

        final Optional<String> name;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Entry(String typename, String id, String slug, String name) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.id = Optional.fromNullable(id);
            this.slug = Optional.fromNullable(slug);
            this.name = Optional.fromNullable(name);
        }

        @Deprecated
        public Optional<String> id() {
            return this.id;
        }

        public Optional<String> slug() {
            return this.slug;
        }

        public Optional<String> name() {
            return this.name;
        }

        public Optional<String> getId() {
            return this.id;
        }

        public Optional<String> getSlug() {
            return this.slug;
        }

        public Optional<String> getName() {
            return this.name;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    // Each optional string is unwrapped to null before writing, so absent values
                    // come out as nulls, in FIELDS order.
                    writer.writeString(FIELDS[1], id.isPresent() ? id.get() : null);
                    writer.writeString(FIELDS[2], slug.isPresent() ? slug.get() : null);
                    writer.writeString(FIELDS[3], name.isPresent() ? name.get() : null);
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
                // All four fields take part, so two entries that differ only in a present versus
                // an absent name are unequal.
                return this.typename.equals(that.typename) && this.id.equals(that.id)
                        && this.slug.equals(that.slug)
                        && this.name.equals(that.name);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Follows the same scheme as Pages.hashCode, over four fields: four multiply-and-XOR
            // rounds, one per field in declaration order, computed once and cached.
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

        /**
         * Reads typename, id, slug and name in FIELDS order; nulls in the last three become absent
         * Optionals in the Entry constructor.
         */
        public static final class EntryMapper implements ResponseFieldMapper<Entry> {
            public Entry map(ResponseReader reader) {
                final String typename = reader.readString(FIELDS[0]);
                final String id = reader.readString(FIELDS[1]);
                final String slug = reader.readString(FIELDS[2]);
                final String name = reader.readString(FIELDS[3]);
                return new Entry(typename, id, slug, name);
            }
        }
    }

    /**
     * Wraps a version's document, which is optional in the response.
     */
    public static class Version {
        /**
         * document is marked optional by the true flag, so a null in the response maps to an
         * absent Optional rather than a failure.
         */
        static final ResponseField[] FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forObject("document", "document", null, true, Collections.emptyList())
                };

        final String typename;

        final Optional<DocumentPagesQuery.Document> document;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Version(String typename, DocumentPagesQuery.Document document) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.document = Optional.fromNullable(document);
        }

        public Optional<DocumentPagesQuery.Document> document() {
            return this.document;
        }

        public Optional<DocumentPagesQuery.Document> getDocument() {
            return this.document;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    // When document is absent, a null marshaller is passed and the field is
                    // written as null; otherwise the document writes its own subtree.
                    writer.writeObject(FIELDS[1], document.isPresent() ? document.get().marshaller() : null);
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

        /**
         * Reads the typename, then passes the nested document object to one DocumentMapper kept
         * for the life of this mapper.
         */
        public static final class VersionMapper implements ResponseFieldMapper<Version> {
            final DocumentPagesQuery.Document.DocumentMapper documentMapper = new DocumentPagesQuery.Document.DocumentMapper();

            public Version map(ResponseReader reader) {
                final String typename = reader.readString(FIELDS[0]);
                // The ObjectReader runs only when the response holds an object for document;
                // otherwise readObject returns null and the Version gets an absent document.
                final DocumentPagesQuery.Document document = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<DocumentPagesQuery.Document>() {
                    public DocumentPagesQuery.Document read(ResponseReader reader) {
                        return documentMapper.map(reader);
                    }
                });
                return new Version(typename, document);
            }
        }
    }

    /**
     * Share object at the top of the response, holding the optional version selected by the
     * versionShortId variable.
     */
    public static class Share {
        static final ResponseField[] FIELDS;

        static {
            // version(shortId: $versionShortId)
            UnmodifiableMapBuilder shortIdArguments = new UnmodifiableMapBuilder<>(1);
            // Describes the argument as a variable reference, with kind Variable and variableName
            // versionShortId, so its value comes from the query's variables rather than being
            // fixed here.
            UnmodifiableMapBuilder shortIdVariableArguments = new UnmodifiableMapBuilder<>(2);
            shortIdVariableArguments.put("kind", "Variable");
            shortIdVariableArguments.put("variableName", "versionShortId");
            // The outer map keys the argument by its GraphQL name, shortId, matching
            // version(shortId: ...) in queryDocument. The variable is named differently, which is
            // why both names are spelled out.
            shortIdArguments.put("shortId", shortIdVariableArguments.build());
            // Built last, because the version descriptor takes the finished argument map from
            // shortIdArguments.build().
            FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forObject("version", "version", shortIdArguments.build(), true, Collections.emptyList())
            };
        }

        final String typename;

        final Optional<DocumentPagesQuery.Version> version;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Share(String typename, DocumentPagesQuery.Version version) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            this.version = Optional.fromNullable(version);
        }

        public Optional<DocumentPagesQuery.Version> version() {
            return this.version;
        }

        public Optional<DocumentPagesQuery.Version> getVersion() {
            return this.version;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    // An absent version is written as null, mirroring how Version handles an
                    // absent document.
                    writer.writeObject(FIELDS[1], version.isPresent() ? version.get().marshaller() : null);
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

        /**
         * Reads the typename, then the optional version through one VersionMapper kept for the
         * life of this mapper.
         */
        public static final class ShareMapper implements ResponseFieldMapper<Share> {
            final DocumentPagesQuery.Version.VersionMapper versionMapper = new DocumentPagesQuery.Version.VersionMapper();

            public Share map(ResponseReader reader) {
                final String typename = reader.readString(FIELDS[0]);
                final DocumentPagesQuery.Version version = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<DocumentPagesQuery.Version>() {
                    public DocumentPagesQuery.Version read(ResponseReader reader) {
                        return versionMapper.map(reader);
                    }
                });
                return new Share(typename, version);
            }
        }
    }

    /**
     * Holds the optional pages connection, requested with the after variable.
     */
    public static class Document {
        static final ResponseField[] FIELDS;

        static {
            // pages(after: $after)
            UnmodifiableMapBuilder afterArguments = new UnmodifiableMapBuilder<>(1);
            // after is bound the same way as Share's version argument: a map with kind Variable
            // and variableName after, placed under the argument name after. Here the argument name
            // and the variable name happen to be the same.
            UnmodifiableMapBuilder afterVariableArguments = new UnmodifiableMapBuilder<>(2);
            afterVariableArguments.put("kind", "Variable");
            afterVariableArguments.put("variableName", "after");
            afterArguments.put("after", afterVariableArguments.build());
            FIELDS = new ResponseField[] {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), 
                ResponseField.forObject("pages", "pages", afterArguments.build(), true, Collections.emptyList())
            };
        }

        final String typename;

        final Optional<DocumentPagesQuery.Pages> pages;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        public Document(String typename, DocumentPagesQuery.Pages pages) {
            this.typename = Utils.checkNotNull(typename, "__typename == null");
            // A null pages becomes absent, so a document with no pages in the response is still a
            // valid Document.
            this.pages = Optional.fromNullable(pages);
        }

        public Optional<DocumentPagesQuery.Pages> pages() {
            return this.pages;
        }

        public Optional<DocumentPagesQuery.Pages> getPages() {
            return this.pages;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    writer.writeString(FIELDS[0], typename);
                    // An absent pages writes null; a present pages hands off to Pages.marshaller,
                    // which in turn writes meta and each entry.
                    writer.writeObject(FIELDS[1], pages.isPresent() ? pages.get().marshaller() : null);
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

        public static final class DocumentMapper implements ResponseFieldMapper<Document> {
            final DocumentPagesQuery.Pages.PagesMapper pagesMapper = new DocumentPagesQuery.Pages.PagesMapper();

            public Document map(ResponseReader reader) {
                final String typename = reader.readString(FIELDS[0]);
                final DocumentPagesQuery.Pages pages = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<DocumentPagesQuery.Pages>() {
                    public DocumentPagesQuery.Pages read(ResponseReader reader) {
                        return pagesMapper.map(reader);
                    }
                });
                return new Document(typename, pages);
            }
        }
    }

    /**
     * Root of the response, the operation's data object, with share as its only field. Every
     * nested value is reached through Optionals, so reading a page name means unwrapping share,
     * version, document and pages in turn.
     */
    public static class Data implements Operation.Data {
        static final ResponseField[] FIELDS;

        static {
            // share(shortId: $shortId)
            UnmodifiableMapBuilder shortIdArguments = new UnmodifiableMapBuilder<>(1);
            // share's shortId argument points at the shortId variable. Share's version argument
            // uses the same argument name but points at versionShortId, so the two ids are set
            // independently.
            UnmodifiableMapBuilder shortIdVariableArguments = new UnmodifiableMapBuilder<>(2);
            shortIdVariableArguments.put("kind", "Variable");
            shortIdVariableArguments.put("variableName", "shortId");
            shortIdArguments.put("shortId", shortIdVariableArguments.build());
            FIELDS = new ResponseField[] {
                ResponseField.forObject("share", "share", shortIdArguments.build(), true, Collections.emptyList())
            };
        }

        final Optional<DocumentPagesQuery.Share> share;

        private transient volatile String cachedString;

        private transient volatile int cachedHashCode;

        private transient volatile boolean hashCodeCalculated;

        /**
         * No null check here: share may be null and is then stored as absent.
         */
        public Data(DocumentPagesQuery.Share share) {
            this.share = Optional.fromNullable(share);
        }

        public Optional<DocumentPagesQuery.Share> share() {
            return this.share;
        }

        public Optional<DocumentPagesQuery.Share> getShare() {
            return this.share;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                public void marshal(ResponseWriter writer) {
                    // A Data with no share writes null for its single field.
                    writer.writeObject(FIELDS[0], share.isPresent() ? share.get().marshaller() : null);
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
            // With a single field the result is (1 * 1000003) ^ share.hashCode(), that is, 1000003
            // XOR the Optional's hash, computed once and cached.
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

        /**
         * Entry point of the read chain. One ShareMapper owns a VersionMapper, which owns a
         * DocumentMapper, and so on down to PagesMapper with its Meta and Entry mappers.
         */
        public static final class DataMapper implements ResponseFieldMapper<Data> {
            final DocumentPagesQuery.Share.ShareMapper shareMapper = new DocumentPagesQuery.Share.ShareMapper();

            public Data map(ResponseReader reader) {
                final DocumentPagesQuery.Share share = reader.readObject(FIELDS[0], new ResponseReader.ObjectReader<DocumentPagesQuery.Share>() {
                    public DocumentPagesQuery.Share read(ResponseReader reader) {
                        return shareMapper.map(reader);
                    }
                });
                return new Data(share);
            }
        }
    }

    /**
     * Holds the three inputs as given, plus a map of only the defined ones. valueMap and
     * marshaller both skip absent inputs, so the two views list the same variables.
     */
    public static final class Variables extends Operation.Variables {
        private final Input<Object> shortId;

        private final Input<Object> versionShortId;

        private final Input<String> after;

        /**
         * LinkedHashMap keeps insertion order, giving shortId, versionShortId, after; transient
         * keeps the map out of serialized form.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(Input<Object> shortId, Input<Object> versionShortId,
                  Input<String> after) {
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            this.after = after;
            // For example, a query built with only setAfter("x") has shortId and versionShortId
            // absent, so valueMap is {after=x}. Calling setShortId(null) as well would add
            // shortId=null, because a null set through the builder still counts as defined.
            if (shortId.defined) {
                valueMap.put("shortId", shortId.value);
            }
            if (versionShortId.defined) {
                valueMap.put("versionShortId", versionShortId.value);
            }
            if (after.defined) {
                valueMap.put("after", after.value);
            }
        }

        public Map<String, Object> valueMap() {
            // Returns a read-only view: callers cannot add or remove entries, but the view is
            // backed by the same map filled in the constructor.
            return Collections.unmodifiableMap(valueMap);
        }

        /**
         * Writes the defined variables in the same order as valueMap. The two ids go through the
         * SHORTID custom scalar, so their encoding depends on the scalar adapters in use, while
         * after is written as a plain string.
         */
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                public void marshal(InputFieldWriter writer) throws IOException {
                    if (shortId.defined) {
                        writer.writeCustom("shortId", CustomType.SHORTID, shortId.value != null ? shortId.value : null);
                    }
                    if (versionShortId.defined) {
                        writer.writeCustom("versionShortId", CustomType.SHORTID, versionShortId.value != null ? versionShortId.value : null);
                    }
                    if (after.defined) {
                        // The cast holds because after is an Input<String>, and a defined null is
                        // passed on as null.
                        writer.writeString("after", (String) after.value);
                    }
                }
            };
        }
    }

    /**
     * Main parse path, which hands the source to SimpleOperationResponseParser together with this
     * operation, so the operation's own mapper reads the data. The other three parse overloads all
     * end up here.
     */
    @Override
    public Response<Optional<Data>> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @Override
    public Response<Optional<Data>> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Writes the bytes into an okio Buffer so they can be read through the BufferedSource
        // overload.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @Override
    public Response<Optional<Data>> parse(BufferedSource source) throws IOException {
        // Uses the default scalar adapters when none are given.
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public Response<Optional<Data>> parse(ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    @Override
    public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        // Passes the two flags and the adapters on to OperationRequestBodyComposer; the shorter
        // overloads below funnel into this one.
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        // Defaults to no automatic persisted queries, with the full query document included.
        return composeRequestBody(false, true, scalarTypeAdapters);
    }

    @Override
    public ByteString composeRequestBody() {
        // Uses the default scalar adapters together with the defaults of the overload above.
        return composeRequestBody(ScalarTypeAdapters.DEFAULT);
    }
}
