/*
 * Describes one GraphQL query that walks share, then version, then document, then artboards, and
 * returns one page of artboard entries. Each entry carries its page, viewport, layers with
 * interaction flows, exported files and background colour. A caller fills the optional variables
 * through Builder, and the Apollo runtime takes the query text, the operation id and the Variables
 * marshaller from this class to compose a request body. On the way back, responseFieldMapper hands
 * out a Data.DataMapper whose nested mappers each own the mapper of the next level, so parsing
 * descends the same tree the query text spells out. Each nested model keeps a FIELDS array whose
 * index order its mapper and its marshaller share, and lazily memoises its toString and hashCode.
 */
package com.zalbemex.crystal;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.Optional;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.zalbemex.crystal.type.AnimationType;
import com.zalbemex.crystal.type.CustomType;
import com.zalbemex.crystal.type.FileType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import java.io.IOException;
import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Holds only the Variables chosen at construction, and everything else it returns is static. One
 * instance can therefore be parsed against or serialised any number of times. The parse and
 * composeRequestBody overloads at the end all funnel into a single library call each.
 */
public final class GetDocumentArtboardsQuery implements Query<GetDocumentArtboardsQuery.Data, Optional<GetDocumentArtboardsQuery.Data>, GetDocumentArtboardsQuery.Variables> {
  /**
   * The text sent to the server. Every selection set asks for __typename, which is why each nested
   * model's FIELDS begins with a non-optional __typename entry. The after variable feeds
   * artboards(after:), and meta.after comes back as a nullable String of the same type, so that
   * value can be handed to Builder.setAfter to request the following page. The names and nesting
   * here must stay in step with the FIELDS arrays below, because the mappers read only what those
   * arrays list.
   */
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

  /**
   * Constant returned by name(). The string it yields matches the operation name written at the
   * top of OPERATION_DEFINITION, so the two must change together.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "getDocumentArtboards";
    }
  };

  /**
   * Built once in the constructor and never reassigned, so every call to variables() returns the
   * same object for this query.
   */
  private final Variables variables;

  /**
   * Each argument must be a non-null Input. A variable that should be left out is passed as
   * Input.absent(), never as null; a plain null fails the matching checkNotNull before Variables
   * is built.
   */
  public GetDocumentArtboardsQuery(Input<Object> shortId, Input<Object> versionShortId,
      Input<String> after) {
    Utils.checkNotNull(shortId, "shortId == null");
    Utils.checkNotNull(versionShortId, "versionShortId == null");
    Utils.checkNotNull(after, "after == null");
    variables = new Variables(shortId, versionShortId, after);
  }

  /**
   * The builder starts with all three inputs absent, so build() with no setter calls yields a
   * query whose valueMap is empty and whose marshaller writes nothing.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  /**
   * A null Data becomes an absent Optional, which is the Optional<Data> shape the Query type
   * parameters promise to callers of parse.
   */
  @Override
  public Optional<Data> wrapData(Data data) {
    return Optional.fromNullable(data);
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public String queryDocument() {
    return OPERATION_DEFINITION;
  }

  /**
   * Returns a fresh mapper tree on each call. The mappers hold only other mappers and keep no
   * per-parse state, so one tree could also be reused.
   */
  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    return new Data.DataMapper();
  }

  @Override
  public Variables variables() {
    return variables;
  }

  /**
   * Collects the three optional variables. Every field starts absent and each setter replaces the
   * whole Input, so calling a setter twice keeps only the last value.
   */
  public static final class Builder {
    private Input<Object> shortId = Input.absent();

    private Input<Object> versionShortId = Input.absent();

    private Input<String> after = Input.absent();

    Builder() {
    }

    public Builder setShortId(Object shortId) {
      // Apollo's Input.fromNullable marks the input as defined even when the value is null.
      // setShortId(null) therefore sends an explicit null, and only never calling the setter keeps
      // the variable out of the request.
      this.shortId = Input.fromNullable(shortId);
      return this;
    }

    public Builder setVersionShortId(Object versionShortId) {
      this.versionShortId = Input.fromNullable(versionShortId);
      return this;
    }

    public Builder setAfter(String after) {
      // Same rule as the other setters. For example, setAfter(null) puts after mapped to null into
      // valueMap and makes the marshaller write a null after, while skipping the call leaves after
      // out of both.
      this.after = Input.fromNullable(after);
      return this;
    }

    /**
     * Passes the current Inputs straight to the constructor. The builder can be reused: later
     * setter calls assign new Inputs to its fields and do not touch a query that was already
     * built.
     */
    public GetDocumentArtboardsQuery build() {
      return new GetDocumentArtboardsQuery(shortId, versionShortId, after);
    }
  }

  
    /**
     * Carries the three Inputs and exposes them in two ways, valueMap for inspection and
     * marshaller for writing the request. Both consult the same defined flag, so a variable
     * appears in the map exactly when it is written to the body.
     */
    public static final class Variables extends Operation.Variables {
        private final Input<Object> shortId;
        private final Input<Object> versionShortId;
        private final Input<String> after;
        /**
         * Transient and filled once by the constructor. Being a LinkedHashMap, it keeps the
         * insertion order shortId, versionShortId, after.
         */
        private final transient Map<String, Object> variableValues = new LinkedHashMap<>();

        Variables(Input<Object> shortId, Input<Object> versionShortId, Input<String> after) {
            this.shortId = shortId;
            this.versionShortId = versionShortId;
            this.after = after;
            // only inputs that were explicitly set are included
            if (shortId.defined) {
                // Stores the raw value, which is null when the caller explicitly set this variable
                // to null.
                this.variableValues.put("shortId", shortId.value);
            }
            if (versionShortId.defined) {
                this.variableValues.put("versionShortId", versionShortId.value);
            }
            if (after.defined) {
                this.variableValues.put("after", after.value);
            }
        }
          /**
           * Writes each defined variable in the same order as valueMap. The two short id variables
           * go through writeCustom with CustomType.SHORTID, so the scalar adapters in use decide
           * their wire form, while after is written as a plain string.
           */
          @Override

        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(InputFieldWriter writer) throws IOException {
                    if (shortId.defined) {
                        writer.writeCustom("shortId", CustomType.SHORTID, shortId.value != null ? shortId.value : null);
                    }
                    if (versionShortId.defined) {
                        writer.writeCustom("versionShortId", CustomType.SHORTID, versionShortId.value != null ? versionShortId.value : null);
                    }
                    if (after.defined) {
                        // The cast matches after's declared Input<String> type. A defined null is
                        // written as a JSON null rather than being skipped.
                        writer.writeString("after", (String) after.value);
                    }
                }
            };
        }

        /**
         * Wraps the map in a read-only view on every call. Callers cannot add or remove variables,
         * and the view still reflects the underlying map.
         */
        @Override
        public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(variableValues);
        }
    }

  /**
   * Root of the response. share is nullable in the query, so it is held as an Optional, and an
   * absent share ends the tree at this level.
   */
  public static class Data implements Operation.Data {
    /**
     * Single entry for the share field, flagged optional. Its shortId argument refers to the
     * shortId operation variable rather than carrying a literal value.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forObject("share", "share", new UnmodifiableMapBuilder<String, Object>(1)
      .put("shortId", new UnmodifiableMapBuilder<String, Object>(2)
      .put("kind", "Variable")
      .put("variableName", "shortId")
      .build()).build(), true, Collections.emptyList())
    };

    final Optional<Share> share;

    /**
     * Accepts null and stores it as an absent Optional. There is no other check, so Data never
     * rejects a response by itself.
     */
    public Data(Share share) {
      this.share = Optional.fromNullable(share);
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // An absent share is written as a null object. That is the same form DataMapper reads
          // back and turns into an absent Optional again.
          writer.writeObject(FIELDS[0], share.isPresent() ? share.get().marshaller() : null);
        }
      };
    }

    public Optional<Share> getShare() {
      return this.share;
    }

    @Override
    public String toString() {
      // Builds the text once and caches it in the volatile field. The cached string captures the
      // nested objects' own toString output as it was on the first call.
      if (this.$toString == null) {
        this.$toString = "Data{"
          + "share=" + share
          + "}";
      }
      return this.$toString;
    }

    @Override
    public boolean equals(Object o) {
      // Compares only share through Optional.equals, so two Data objects that both lack a share
      // are equal.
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
      // Every model here uses the same scheme: start from 1, then for each field multiply by
      // 1000003 and xor in that field's hash. With one field this gives 1000003 ^
      // share.hashCode(). Int multiplication wraps silently on overflow. The result is cached
      // after the first call; two threads racing here compute the same value.
      if (!this.$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= share.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Lazily filled cache for toString. transient keeps it out of serialised form, and volatile
     * lets a value stored by one thread be seen by others.
     */
    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    /**
     * Kept separate from $hashCode because 0 is a legal hash value and so cannot mean "not yet
     * computed".
     */
    private transient volatile boolean $hashCodeMemoized;

    /**
     * Reads the root object. It keeps one ShareMapper for its whole lifetime and reuses it for
     * every response it maps.
     */
    public static final class DataMapper implements ResponseFieldMapper<Data> {
      final Share.ShareMapper shareMapper = new Share.ShareMapper();

      @Override
      public Data map(ResponseReader reader) {
        // The ObjectReader runs only when the response holds a share object. A null share comes
        // back as null here, and the Data constructor turns it into an absent Optional.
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
   * One level of the path. __typename is required, and version is nullable and selected by the
   * versionShortId variable.
   */
  public static class Share {
    /**
     * Index 0 is __typename and index 1 is version. The mapper and the marshaller both address
     * fields by these indexes, so reordering the array means changing both.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forObject("version", "version", new UnmodifiableMapBuilder<String, Object>(1)
      .put("shortId", new UnmodifiableMapBuilder<String, Object>(2)
      .put("kind", "Variable")
      .put("variableName", "versionShortId")
      .build()).build(), true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Version> version;

    /**
     * Throws with the message "__typename == null" when the type name is missing. version may be
     * null and becomes absent.
     */
    public Share(java.lang.String __typename, Version version) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.version = Optional.fromNullable(version);
    }

    public Optional<Version> getVersion() {
      return this.version;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // The nested marshaller is created only when version is present; otherwise a null object
          // is written for that field.
          writer.writeObject(FIELDS[1], version.isPresent() ? version.get().marshaller() : null);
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
        // Both fields must match. __typename can be compared directly because the constructor
        // guarantees it is non-null.
        return this.__typename.equals(that.__typename)
         && this.version.equals(that.version);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // With two fields the value is ((1000003 ^ __typename.hashCode()) * 1000003) ^
      // version.hashCode(), computed in wrapping int arithmetic and cached afterwards.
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

    /**
     * Reads __typename first and then version, following FIELDS order. The VersionMapper it holds
     * is its only link to the next level down.
     */
    public static final class ShareMapper implements ResponseFieldMapper<Share> {
      final Version.VersionMapper versionMapper = new Version.VersionMapper();

      @Override
      public Share map(ResponseReader reader) {
        // If readString yields null here, the Share constructor's checkNotNull throws for the
        // missing type name.
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Version version = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<Version>() {
          @Override
          public Version read(ResponseReader reader) {
            return versionMapper.map(reader);
          }
        });
        return new Share(__typename, version);
      }
    }
  }

  /**
   * Middle link between share and document. Unlike the levels above and below it, its document
   * field takes no argument.
   */
  public static class Version {
    /**
     * document has no arguments, so its argument map is null rather than an empty map. It is still
     * flagged optional, matching the Optional wrapper below.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forObject("document", "document", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Document> document;

    /**
     * Requires a non-null __typename. A missing document becomes an absent Optional.
     */
    public Version(java.lang.String __typename, Document document) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.document = Optional.fromNullable(document);
    }

    public Optional<Document> getDocument() {
      return this.document;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          writer.writeObject(FIELDS[1], document.isPresent() ? document.get().marshaller() : null);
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
      // Two versions are equal only when both the type name and the wrapped document, compared
      // through Optional.equals, match.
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

    /**
     * Holds a single DocumentMapper and delegates the document object to it after reading
     * __typename.
     */
    public static final class VersionMapper implements ResponseFieldMapper<Version> {
      final Document.DocumentMapper documentMapper = new Document.DocumentMapper();

      @Override
      public Version map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        // For a null document the reader returns null, which the Version constructor stores as
        // absent.
        final Document document = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<Document>() {
          @Override
          public Document read(ResponseReader reader) {
            return documentMapper.map(reader);
          }
        });
        return new Version(__typename, document);
      }
    }
  }

  /**
   * Holds the artboards page. Its artboards field is the one that receives the after cursor
   * variable.
   */
  public static class Document {
    /**
     * artboards is flagged optional, and its after argument points at the after operation
     * variable, so which page comes back depends on that variable's value.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forObject("artboards", "artboards", new UnmodifiableMapBuilder<String, Object>(1)
      .put("after", new UnmodifiableMapBuilder<String, Object>(2)
      .put("kind", "Variable")
      .put("variableName", "after")
      .build()).build(), true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Artboards> artboards;

    /**
     * Same null rules as the levels above: __typename is required and artboards is optional.
     */
    public Document(java.lang.String __typename, Artboards artboards) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.artboards = Optional.fromNullable(artboards);
    }

    public Optional<Artboards> getArtboards() {
      return this.artboards;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // When artboards is absent a null object is written, which the mapper reads back as
          // absent.
          writer.writeObject(FIELDS[1], artboards.isPresent() ? artboards.get().marshaller() : null);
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

    /**
     * Delegates the artboards object to a single ArtboardsMapper, which in turn owns the meta and
     * entry mappers.
     */
    public static final class DocumentMapper implements ResponseFieldMapper<Document> {
      final Artboards.ArtboardsMapper artboardsMapper = new Artboards.ArtboardsMapper();

      @Override
      public Document map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Artboards artboards = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<Artboards>() {
          @Override
          public Artboards read(ResponseReader reader) {
            return artboardsMapper.map(reader);
          }
        });
        return new Document(__typename, artboards);
      }
    }
  }

  /**
   * One page of results. Unlike the Optional wrappers on the levels above, meta and entries are
   * both required, so the constructor throws when either is null.
   */
  public static class Artboards {
    /**
     * meta is an object and entries a list, and both are flagged non-optional. An empty entries
     * list is allowed and simply means the page holds no artboards.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forObject("meta", "meta", null, false, Collections.emptyList()),
      ResponseField.forList("entries", "entries", null, false, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Meta meta;

    final java.util.List<Entry> entries;

    /**
     * Stores the entries list as given, without copying it, so callers must not change the list
     * afterwards. Changes would not reach the cached hashCode and toString.
     */
    public Artboards(java.lang.String __typename, Meta meta, java.util.List<Entry> entries) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      Utils.checkNotNull(meta, "meta == null");
      this.meta = meta;
      Utils.checkNotNull(entries, "entries == null");
      this.entries = entries;
    }

    public Meta getMeta() {
      return this.meta;
    }

    public java.util.List<Entry> getEntries() {
      return this.entries;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          writer.writeObject(FIELDS[1], meta.marshaller());
          // Casts each element back to Entry and writes it through that entry's own marshaller, so
          // the list must hold only non-null Entry objects.
          writer.writeList(FIELDS[2], entries, new ResponseWriter.ListWriter() {
            @Override
            public void write(java.util.List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.writeObject(((Entry) item__).marshaller());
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
        // Requires equal type name, equal meta and an equal entries list. List equality is element
        // by element and order-sensitive.
        return this.__typename.equals(that.__typename)
         && this.meta.equals(that.meta)
         && this.entries.equals(that.entries);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Three rounds of multiply and xor. For example, if all three field hashes were 0, the
      // result would be 1000003 * 1000003 * 1000003 in wrapping int arithmetic.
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

    /**
     * Owns the mapper for meta and the mapper for each entry. Both are reused across every element
     * and every call.
     */
    public static final class ArtboardsMapper implements ResponseFieldMapper<Artboards> {
      final Meta.MetaMapper metaMapper = new Meta.MetaMapper();

      final Entry.EntryMapper entryMapper = new Entry.EntryMapper();

      @Override
      public Artboards map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Meta meta = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<Meta>() {
          @Override
          public Meta read(ResponseReader reader) {
            return metaMapper.map(reader);
          }
        });
        // readList invokes the ListReader once per element. Each element is read as an object and
        // handed to the shared EntryMapper, so entries keep the order of the response.
        final java.util.List<Entry> entries = reader.readList(FIELDS[2], new ResponseReader.ListReader<Entry>() {
          @Override
          public Entry read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Entry>() {
              @Override
              public Entry read(ResponseReader reader) {
                return entryMapper.map(reader);
              }
            });
          }
        });
        return new Artboards(__typename, meta, entries);
      }
    }
  }

  /**
   * Paging data for the page: after is a nullable cursor string and totalCount a required count.
   */
  public static class Meta {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forString("after", "after", null, true, Collections.emptyList()),
      ResponseField.forInt("totalCount", "totalCount", null, false, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<java.lang.String> after;

    /**
     * A primitive int, so a present count can never be null once the object exists.
     */
    final int totalCount;

    /**
     * Only __typename is checked. A null after becomes an absent Optional, and totalCount is
     * stored as it was passed.
     */
    public Meta(java.lang.String __typename, java.lang.String after, int totalCount) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.after = Optional.fromNullable(after);
      this.totalCount = totalCount;
    }

    public Optional<java.lang.String> getAfter() {
      return this.after;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          writer.writeString(FIELDS[1], after.isPresent() ? after.get() : null);
          // The primitive int is auto-boxed for writeInt.
          writer.writeInt(FIELDS[2], totalCount);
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
        // totalCount is compared with == because it is a primitive. The string fields go through
        // equals.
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
        // The int is xored in directly without a hashCode call. For example, with totalCount 5 the
        // last step is h ^ 5.
        h ^= totalCount;
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile java.lang.String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public static final class MetaMapper implements ResponseFieldMapper<Meta> {
      @Override
      public Meta map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final java.lang.String after = reader.readString(FIELDS[1]);
        // readInt returns a boxed Integer that is unboxed into this int local. A null value would
        // throw NullPointerException here, before the constructor runs.
        final int totalCount = reader.readInt(FIELDS[2]);
        return new Meta(__typename, after, totalCount);
      }
    }
  }

  /**
   * One artboard: its identity fields, its size, the page it belongs to, its viewport, and its
   * layers, files and background colour. The required members are __typename, id, name, shortId,
   * layers and files; every other member is held as an Optional.
   */
  public static class Entry {
    /**
     * Thirteen entries, indexed 0 to 12. id uses the UUID custom scalar and the two short id
     * fields use SHORTID, so how they decode depends on the scalar adapters passed to parse.
     */
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forCustomType("id", "id", null, false, CustomType.UUID, Collections.emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.emptyList()),
      ResponseField.forString("slug", "slug", null, true, Collections.emptyList()),
      ResponseField.forDouble("width", "width", null, true, Collections.emptyList()),
      ResponseField.forDouble("height", "height", null, true, Collections.emptyList()),
      ResponseField.forCustomType("shortId", "shortId", null, false, CustomType.SHORTID, Collections.emptyList()),
      ResponseField.forCustomType("permanentArtboardShortId", "permanentArtboardShortId", null, true, CustomType.SHORTID, Collections.emptyList()),
      ResponseField.forObject("page", "page", null, true, Collections.emptyList()),
      ResponseField.forObject("viewport", "viewport", null, true, Collections.emptyList()),
      ResponseField.forList("layers", "layers", null, false, Collections.emptyList()),
      ResponseField.forList("files", "files", null, false, Collections.emptyList()),
      ResponseField.forObject("backgroundColor", "backgroundColor", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    @Deprecated
    final java.lang.String id;

    final java.lang.String name;

    @Deprecated
    final Optional<java.lang.String> slug;

    final Optional<Double> width;

    final Optional<Double> height;

    /**
     * Held as Object because its Java form comes from whichever adapter handles the SHORTID
     * scalar.
     */
    final java.lang.Object shortId;

    final Optional<java.lang.Object> permanentArtboardShortId;

    final Optional<Page> page;

    final Optional<Viewport> viewport;

    final java.util.List<Layer> layers;

    final java.util.List<File> files;

    final Optional<BackgroundColor> backgroundColor;

    /**
     * Enforces non-null for the six required members in declaration order, so the first null among
     * them decides the exception message. The layers and files lists are kept by reference, not
     * copied.
     */
    public Entry(java.lang.String __typename, @Deprecated java.lang.String id, java.lang.String name,
        java.lang.String slug, Double width, Double height,
        java.lang.Object shortId, java.lang.Object permanentArtboardShortId, Page page,
        Viewport viewport, java.util.List<Layer> layers, java.util.List<File> files,
        BackgroundColor backgroundColor) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      Utils.checkNotNull(id, "id == null");
      this.id = id;
      Utils.checkNotNull(name, "name == null");
      this.name = name;
      this.slug = Optional.fromNullable(slug);
      this.width = Optional.fromNullable(width);
      this.height = Optional.fromNullable(height);
      Utils.checkNotNull(shortId, "shortId == null");
      this.shortId = shortId;
      this.permanentArtboardShortId = Optional.fromNullable(permanentArtboardShortId);
      this.page = Optional.fromNullable(page);
      this.viewport = Optional.fromNullable(viewport);
      Utils.checkNotNull(layers, "layers == null");
      this.layers = layers;
      Utils.checkNotNull(files, "files == null");
      this.files = files;
      this.backgroundColor = Optional.fromNullable(backgroundColor);
    }

    @Deprecated
    public java.lang.String getId() {
      return this.id;
    }

    public java.lang.String getName() {
      return this.name;
    }

    @Deprecated
    public Optional<java.lang.String> getSlug() {
      return this.slug;
    }

    public Optional<Double> getWidth() {
      return this.width;
    }

    public Optional<Double> getHeight() {
      return this.height;
    }

    public Optional<Page> getPage() {
      return this.page;
    }

    public Optional<Viewport> getViewport() {
      return this.viewport;
    }

    public java.util.List<Layer> getLayers() {
      return this.layers;
    }

    public java.util.List<File> getFiles() {
      return this.files;
    }

    public Optional<BackgroundColor> getBackgroundColor() {
      return this.backgroundColor;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // The casts are needed because FIELDS is typed ResponseField[], while writeCustom
          // expects the CustomTypeField subtype that forCustomType created at indexes 1, 6 and 7.
          writer.writeCustom((ResponseField.CustomTypeField) FIELDS[1], id);
          writer.writeString(FIELDS[2], name);
          writer.writeString(FIELDS[3], slug.isPresent() ? slug.get() : null);
          writer.writeDouble(FIELDS[4], width.isPresent() ? width.get() : null);
          writer.writeDouble(FIELDS[5], height.isPresent() ? height.get() : null);
          writer.writeCustom((ResponseField.CustomTypeField) FIELDS[6], shortId);
          writer.writeCustom((ResponseField.CustomTypeField) FIELDS[7], permanentArtboardShortId.isPresent() ? permanentArtboardShortId.get() : null);
          writer.writeObject(FIELDS[8], page.isPresent() ? page.get().marshaller() : null);
          writer.writeObject(FIELDS[9], viewport.isPresent() ? viewport.get().marshaller() : null);
          // Writes each layer through its own marshaller in list order; the list must hold only
          // non-null Layer objects.
          writer.writeList(FIELDS[10], layers, new ResponseWriter.ListWriter() {
            @Override
            public void write(java.util.List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.writeObject(((Layer) item__).marshaller());
              }
            }
          });
          // Same pattern for files: each element is cast to File and written through its
          // marshaller.
          writer.writeList(FIELDS[11], files, new ResponseWriter.ListWriter() {
            @Override
            public void write(java.util.List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Object item__ : items) {
                listItemWriter.writeObject(((File) item__).marshaller());
              }
            }
          });
          writer.writeObject(FIELDS[12], backgroundColor.isPresent() ? backgroundColor.get().marshaller() : null);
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
        // All thirteen members must match. The list comparisons are order-sensitive, so the same
        // layers in a different order make two entries unequal.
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
      // Thirteen multiply-and-xor rounds in FIELDS order. Swapping any two fields' values changes
      // the result, because each earlier hash is multiplied again by every later round.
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

    /**
     * Holds one mapper per nested type and reads the thirteen fields strictly in FIELDS order,
     * passing them to the constructor in that same order.
     */
    public static final class EntryMapper implements ResponseFieldMapper<Entry> {
      final Page.PageMapper pageMapper = new Page.PageMapper();

      final Viewport.ViewportMapper viewportMapper = new Viewport.ViewportMapper();

      final Layer.LayerMapper layerMapper = new Layer.LayerMapper();

      final File.FileMapper fileMapper = new File.FileMapper();

      final BackgroundColor.BackgroundColorMapper backgroundColorMapper = new BackgroundColor.BackgroundColorMapper();

      @Override
      public Entry map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        // readCustomType is generic, so its result is assigned to String here and to Object for
        // the two short ids. The adapter in use for UUID must produce a String, or this assignment
        // fails with ClassCastException.
        final java.lang.String id = reader.readCustomType((ResponseField.CustomTypeField) FIELDS[1]);
        final java.lang.String name = reader.readString(FIELDS[2]);
        final java.lang.String slug = reader.readString(FIELDS[3]);
        final Double width = reader.readDouble(FIELDS[4]);
        final Double height = reader.readDouble(FIELDS[5]);
        final java.lang.Object shortId = reader.readCustomType((ResponseField.CustomTypeField) FIELDS[6]);
        final java.lang.Object permanentArtboardShortId = reader.readCustomType((ResponseField.CustomTypeField) FIELDS[7]);
        final Page page = reader.readObject(FIELDS[8], new ResponseReader.ObjectReader<Page>() {
          @Override
          public Page read(ResponseReader reader) {
            return pageMapper.map(reader);
          }
        });
        final Viewport viewport = reader.readObject(FIELDS[9], new ResponseReader.ObjectReader<Viewport>() {
          @Override
          public Viewport read(ResponseReader reader) {
            return viewportMapper.map(reader);
          }
        });
        // Each layer element is read as an object and mapped by the shared LayerMapper, keeping
        // the response's order.
        final java.util.List<Layer> layers = reader.readList(FIELDS[10], new ResponseReader.ListReader<Layer>() {
          @Override
          public Layer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<Layer>() {
              @Override
              public Layer read(ResponseReader reader) {
                return layerMapper.map(reader);
              }
            });
          }
        });
        final java.util.List<File> files = reader.readList(FIELDS[11], new ResponseReader.ListReader<File>() {
          @Override
          public File read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<File>() {
              @Override
              public File read(ResponseReader reader) {
                return fileMapper.map(reader);
              }
            });
          }
        });
        // backgroundColor is optional, so a null object yields null here, which the Entry
        // constructor stores as absent.
        final BackgroundColor backgroundColor = reader.readObject(FIELDS[12], new ResponseReader.ObjectReader<BackgroundColor>() {
          @Override
          public BackgroundColor read(ResponseReader reader) {
            return backgroundColorMapper.map(reader);
          }
        });
        // A null among the required values read above makes this constructor throw.
        return new Entry(__typename, id, name, slug, width, height, shortId, permanentArtboardShortId, page, viewport, layers, files, backgroundColor);
      }
    }
  }

  /**
   * Implements Page2 so code can read the page id through that interface. Only __typename and a
   * nullable id are fetched.
   */
  public static class Page implements Page2 {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forString("id", "id", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    @Deprecated
    final Optional<java.lang.String> id;

    /**
     * __typename is required; a null id becomes an absent Optional.
     */
    public Page(java.lang.String __typename, java.lang.String id) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.id = Optional.fromNullable(id);
    }

    @Deprecated
    public Optional<java.lang.String> getId() {
      return this.id;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // An absent id is written as null, matching how PageMapper reads it back.
          writer.writeString(FIELDS[1], id.isPresent() ? id.get() : null);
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

    /**
     * Reads the two string fields in FIELDS order; there is no nested object to delegate.
     */
    public static final class PageMapper implements ResponseFieldMapper<Page> {
      @Override
      public Page map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final java.lang.String id = reader.readString(FIELDS[1]);
        return new Page(__typename, id);
      }
    }
  }

  /**
   * Viewport of an artboard. width, height and scale are all nullable doubles, each independently
   * absent or present.
   */
  public static class Viewport implements Viewport2 {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forDouble("width", "width", null, true, Collections.emptyList()),
      ResponseField.forDouble("height", "height", null, true, Collections.emptyList()),
      ResponseField.forDouble("scale", "scale", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Double> width;

    final Optional<Double> height;

    final Optional<Double> scale;

    /**
     * Only __typename is checked. Each null dimension becomes an absent Optional.
     */
    public Viewport(java.lang.String __typename, Double width, Double height,
        Double scale) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.width = Optional.fromNullable(width);
      this.height = Optional.fromNullable(height);
      this.scale = Optional.fromNullable(scale);
    }

    public Optional<Double> getWidth() {
      return this.width;
    }

    public Optional<Double> getHeight() {
      return this.height;
    }

    public Optional<Double> getScale() {
      return this.scale;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // Each Optional<Double> is unwrapped to its Double, or to null when absent, because
          // writeDouble accepts a nullable value.
          writer.writeDouble(FIELDS[1], width.isPresent() ? width.get() : null);
          writer.writeDouble(FIELDS[2], height.isPresent() ? height.get() : null);
          writer.writeDouble(FIELDS[3], scale.isPresent() ? scale.get() : null);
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
        // Equality covers all four fields. An absent scale equals only another absent scale.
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

    /**
     * Reads the three doubles in FIELDS order. A missing value arrives as null and ends up absent.
     */
    public static final class ViewportMapper implements ResponseFieldMapper<Viewport> {
      @Override
      public Viewport map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Double width = reader.readDouble(FIELDS[1]);
        final Double height = reader.readDouble(FIELDS[2]);
        final Double scale = reader.readDouble(FIELDS[3]);
        return new Viewport(__typename, width, height, scale);
      }
    }
  }

  /**
   * One layer on an artboard: geometry through boundingrect, an optional interaction flow, and
   * display details. Every member except __typename may be absent.
   */
  public static class Layer implements Layer2 {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forObject("boundingrect", "boundingrect", null, true, Collections.emptyList()),
      ResponseField.forObject("flow", "flow", null, true, Collections.emptyList()),
      ResponseField.forString("id", "id", null, true, Collections.emptyList()),
      ResponseField.forBoolean("isFixedToViewport", "isFixedToViewport", null, true, Collections.emptyList()),
      ResponseField.forString("name", "name", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Boundingrect> boundingrect;

    final Optional<Flow> flow;

    @Deprecated
    final Optional<java.lang.String> id;

    final Optional<Boolean> isFixedToViewport;

    final Optional<java.lang.String> name;

    /**
     * Only __typename is checked; the other five arguments may each be null and are stored as
     * absent Optionals.
     */
    public Layer(java.lang.String __typename, Boundingrect boundingrect, Flow flow,
        java.lang.String id, Boolean isFixedToViewport, java.lang.String name) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.boundingrect = Optional.fromNullable(boundingrect);
      this.flow = Optional.fromNullable(flow);
      this.id = Optional.fromNullable(id);
      this.isFixedToViewport = Optional.fromNullable(isFixedToViewport);
      this.name = Optional.fromNullable(name);
    }

    public Optional<Boundingrect> getBoundingrect() {
      return this.boundingrect;
    }

    public Optional<Flow> getFlow() {
      return this.flow;
    }

    @Deprecated
    public Optional<java.lang.String> getId() {
      return this.id;
    }

    public Optional<Boolean> getIsFixedToViewport() {
      return this.isFixedToViewport;
    }

    public Optional<java.lang.String> getName() {
      return this.name;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // The nested objects are marshalled only when present; otherwise a null object is
          // written.
          writer.writeObject(FIELDS[1], boundingrect.isPresent() ? boundingrect.get().marshaller() : null);
          writer.writeObject(FIELDS[2], flow.isPresent() ? flow.get().marshaller() : null);
          writer.writeString(FIELDS[3], id.isPresent() ? id.get() : null);
          // An absent flag is written as null, not as false, so absent and false stay distinct
          // across a round trip.
          writer.writeBoolean(FIELDS[4], isFixedToViewport.isPresent() ? isFixedToViewport.get() : null);
          writer.writeString(FIELDS[5], name.isPresent() ? name.get() : null);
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

    /**
     * Holds the mappers for the two nested objects and reads them before the scalar fields,
     * following FIELDS order.
     */
    public static final class LayerMapper implements ResponseFieldMapper<Layer> {
      final Boundingrect.BoundingrectMapper boundingrectMapper = new Boundingrect.BoundingrectMapper();

      final Flow.FlowMapper flowMapper = new Flow.FlowMapper();

      @Override
      public Layer map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Boundingrect boundingrect = reader.readObject(FIELDS[1], new ResponseReader.ObjectReader<Boundingrect>() {
          @Override
          public Boundingrect read(ResponseReader reader) {
            return boundingrectMapper.map(reader);
          }
        });
        final Flow flow = reader.readObject(FIELDS[2], new ResponseReader.ObjectReader<Flow>() {
          @Override
          public Flow read(ResponseReader reader) {
            return flowMapper.map(reader);
          }
        });
        final java.lang.String id = reader.readString(FIELDS[3]);
        // readBoolean returns a boxed Boolean, so a missing value stays null and the constructor
        // stores it as absent.
        final Boolean isFixedToViewport = reader.readBoolean(FIELDS[4]);
        final java.lang.String name = reader.readString(FIELDS[5]);
        return new Layer(__typename, boundingrect, flow, id, isFixedToViewport, name);
      }
    }
  }

  /**
   * Interaction attached to a layer. Every member except __typename may be absent, and the
   * animation type is held as the AnimationType enum rather than a string.
   */
  public static class Flow implements Flow2 {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forString("destinationArtboardId", "destinationArtboardId", null, true, Collections.emptyList()),
      ResponseField.forBoolean("isBackAction", "isBackAction", null, true, Collections.emptyList()),
      ResponseField.forBoolean("maintainScrollPosition", "maintainScrollPosition", null, true, Collections.emptyList()),
      ResponseField.forString("animationType", "animationType", null, true, Collections.emptyList()),
      ResponseField.forString("id", "id", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<java.lang.String> destinationArtboardId;

    final Optional<Boolean> isBackAction;

    final Optional<Boolean> maintainScrollPosition;

    final Optional<AnimationType> animationType;

    @Deprecated
    final Optional<java.lang.String> id;

    /**
     * Only __typename is checked; every other argument may be null and becomes an absent Optional.
     */
    public Flow(java.lang.String __typename, java.lang.String destinationArtboardId,
        Boolean isBackAction, Boolean maintainScrollPosition,
        AnimationType animationType, java.lang.String id) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.destinationArtboardId = Optional.fromNullable(destinationArtboardId);
      this.isBackAction = Optional.fromNullable(isBackAction);
      this.maintainScrollPosition = Optional.fromNullable(maintainScrollPosition);
      this.animationType = Optional.fromNullable(animationType);
      this.id = Optional.fromNullable(id);
    }

    public Optional<java.lang.String> getDestinationArtboardId() {
      return this.destinationArtboardId;
    }

    public Optional<Boolean> getIsBackAction() {
      return this.isBackAction;
    }

    public Optional<Boolean> getMaintainScrollPosition() {
      return this.maintainScrollPosition;
    }

    public Optional<AnimationType> getAnimationType() {
      return this.animationType;
    }

    @Deprecated
    public Optional<java.lang.String> getId() {
      return this.id;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          writer.writeString(FIELDS[1], destinationArtboardId.isPresent() ? destinationArtboardId.get() : null);
          writer.writeBoolean(FIELDS[2], isBackAction.isPresent() ? isBackAction.get() : null);
          writer.writeBoolean(FIELDS[3], maintainScrollPosition.isPresent() ? maintainScrollPosition.get() : null);
          // The enum is written as its rawValue string, the same representation FlowMapper reads
          // back and converts.
          writer.writeString(FIELDS[4], animationType.isPresent() ? animationType.get().rawValue() : null);
          writer.writeString(FIELDS[5], id.isPresent() ? id.get() : null);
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
        // Equality covers all six fields, comparing the animation type through Optional equality
        // of the enum values.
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

    /**
     * Reads the six fields in FIELDS order and converts the animation type from its string form
     * before construction.
     */
    public static final class FlowMapper implements ResponseFieldMapper<Flow> {
      @Override
      public Flow map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final java.lang.String destinationArtboardId = reader.readString(FIELDS[1]);
        final Boolean isBackAction = reader.readBoolean(FIELDS[2]);
        final Boolean maintainScrollPosition = reader.readBoolean(FIELDS[3]);
        final AnimationType animationType;
        java.lang.String animationTypeStr = reader.readString(FIELDS[4]);
        // A null string stays null. Any other string goes through AnimationType.safeValueOf, so
        // the mapping from text to enum lives in that type.
        animationType = animationTypeStr != null ? AnimationType.safeValueOf(animationTypeStr) : null;
        final java.lang.String id = reader.readString(FIELDS[5]);
        return new Flow(__typename, destinationArtboardId, isBackAction, maintainScrollPosition, animationType, id);
      }
    }
  }

  /**
   * Bounding box of a layer. Its four coordinates are nullable doubles and may each be absent on
   * their own.
   */
  public static class Boundingrect {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forDouble("boundingRectWidth", "boundingRectWidth", null, true, Collections.emptyList()),
      ResponseField.forDouble("boundingRectHeight", "boundingRectHeight", null, true, Collections.emptyList()),
      ResponseField.forDouble("boundingRectX", "boundingRectX", null, true, Collections.emptyList()),
      ResponseField.forDouble("boundingRectY", "boundingRectY", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Double> boundingRectWidth;

    final Optional<Double> boundingRectHeight;

    final Optional<Double> boundingRectX;

    final Optional<Double> boundingRectY;

    /**
     * Only __typename is checked; each null coordinate becomes an absent Optional.
     */
    public Boundingrect(java.lang.String __typename, Double boundingRectWidth,
        Double boundingRectHeight, Double boundingRectX, Double boundingRectY) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.boundingRectWidth = Optional.fromNullable(boundingRectWidth);
      this.boundingRectHeight = Optional.fromNullable(boundingRectHeight);
      this.boundingRectX = Optional.fromNullable(boundingRectX);
      this.boundingRectY = Optional.fromNullable(boundingRectY);
    }

    public Optional<Double> getBoundingRectWidth() {
      return this.boundingRectWidth;
    }

    public Optional<Double> getBoundingRectHeight() {
      return this.boundingRectHeight;
    }

    public Optional<Double> getBoundingRectX() {
      return this.boundingRectX;
    }

    public Optional<Double> getBoundingRectY() {
      return this.boundingRectY;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // Each coordinate is unwrapped to a Double, or written as null when absent.
          writer.writeDouble(FIELDS[1], boundingRectWidth.isPresent() ? boundingRectWidth.get() : null);
          writer.writeDouble(FIELDS[2], boundingRectHeight.isPresent() ? boundingRectHeight.get() : null);
          writer.writeDouble(FIELDS[3], boundingRectX.isPresent() ? boundingRectX.get() : null);
          writer.writeDouble(FIELDS[4], boundingRectY.isPresent() ? boundingRectY.get() : null);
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

    /**
     * Reads width, height, x and y in FIELDS order and passes them to the constructor in that
     * order.
     */
    public static final class BoundingrectMapper implements ResponseFieldMapper<Boundingrect> {
      @Override
      public Boundingrect map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Double boundingRectWidth = reader.readDouble(FIELDS[1]);
        final Double boundingRectHeight = reader.readDouble(FIELDS[2]);
        final Double boundingRectX = reader.readDouble(FIELDS[3]);
        final Double boundingRectY = reader.readDouble(FIELDS[4]);
        return new Boundingrect(__typename, boundingRectWidth, boundingRectHeight, boundingRectX, boundingRectY);
      }
    }
  }

  /**
   * One exported file of an artboard. url is a nullable string, type a nullable FileType enum and
   * scale a nullable Integer.
   */
  public static class File implements File2 {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forString("url", "url", null, true, Collections.emptyList()),
      ResponseField.forString("type", "type", null, true, Collections.emptyList()),
      ResponseField.forInt("scale", "scale", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<java.lang.String> url;

    final Optional<FileType> type;

    final Optional<Integer> scale;

    /**
     * Only __typename is checked; url, type and scale may each be null and become absent.
     */
    public File(java.lang.String __typename, java.lang.String url, FileType type,
        Integer scale) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.url = Optional.fromNullable(url);
      this.type = Optional.fromNullable(type);
      this.scale = Optional.fromNullable(scale);
    }

    public Optional<java.lang.String> getUrl() {
      return this.url;
    }

    public Optional<FileType> getType() {
      return this.type;
    }

    public Optional<Integer> getScale() {
      return this.scale;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          writer.writeString(FIELDS[1], url.isPresent() ? url.get() : null);
          // The enum is written as its rawValue string, matching how FileMapper reads it back.
          writer.writeString(FIELDS[2], type.isPresent() ? type.get().rawValue() : null);
          // An absent scale is written as null; a present one is unboxed from Integer by writeInt.
          writer.writeInt(FIELDS[3], scale.isPresent() ? scale.get() : null);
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

    /**
     * Reads the four fields in FIELDS order and converts type from its string form.
     */
    public static final class FileMapper implements ResponseFieldMapper<File> {
      @Override
      public File map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final java.lang.String url = reader.readString(FIELDS[1]);
        final FileType type;
        java.lang.String typeStr = reader.readString(FIELDS[2]);
        // A null string stays null; any other string goes through FileType.safeValueOf.
        type = typeStr != null ? FileType.safeValueOf(typeStr) : null;
        final Integer scale = reader.readInt(FIELDS[3]);
        return new File(__typename, url, type, scale);
      }
    }
  }

  /**
   * Background colour of an artboard as four nullable doubles, declared and read in alpha, blue,
   * green, red order, the same order the query lists them.
   */
  public static class BackgroundColor {
    static final ResponseField[] FIELDS = new ResponseField[] {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forDouble("alpha", "alpha", null, true, Collections.emptyList()),
      ResponseField.forDouble("blue", "blue", null, true, Collections.emptyList()),
      ResponseField.forDouble("green", "green", null, true, Collections.emptyList()),
      ResponseField.forDouble("red", "red", null, true, Collections.emptyList())
    };

    final java.lang.String __typename;

    final Optional<Double> alpha;

    final Optional<Double> blue;

    final Optional<Double> green;

    final Optional<Double> red;

    /**
     * Only __typename is checked; each null channel becomes an absent Optional.
     */
    public BackgroundColor(java.lang.String __typename, Double alpha, Double blue,
        Double green, Double red) {
      Utils.checkNotNull(__typename, "__typename == null");
      this.__typename = __typename;
      this.alpha = Optional.fromNullable(alpha);
      this.blue = Optional.fromNullable(blue);
      this.green = Optional.fromNullable(green);
      this.red = Optional.fromNullable(red);
    }

    public Optional<Double> getAlpha() {
      return this.alpha;
    }

    public Optional<Double> getBlue() {
      return this.blue;
    }

    public Optional<Double> getGreen() {
      return this.green;
    }

    public Optional<Double> getRed() {
      return this.red;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString(FIELDS[0], __typename);
          // Each channel is unwrapped to a Double or written as null, in FIELDS order.
          writer.writeDouble(FIELDS[1], alpha.isPresent() ? alpha.get() : null);
          writer.writeDouble(FIELDS[2], blue.isPresent() ? blue.get() : null);
          writer.writeDouble(FIELDS[3], green.isPresent() ? green.get() : null);
          writer.writeDouble(FIELDS[4], red.isPresent() ? red.get() : null);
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

    /**
     * Reads the four channels in FIELDS order and passes them to the constructor in that same
     * order.
     */
    public static final class BackgroundColorMapper implements ResponseFieldMapper<BackgroundColor> {
      @Override
      public BackgroundColor map(ResponseReader reader) {
        final java.lang.String __typename = reader.readString(FIELDS[0]);
        final Double alpha = reader.readDouble(FIELDS[1]);
        final Double blue = reader.readDouble(FIELDS[2]);
        final Double green = reader.readDouble(FIELDS[3]);
        final Double red = reader.readDouble(FIELDS[4]);
        return new BackgroundColor(__typename, alpha, blue, green, red);
      }
    }
  }

  /**
   * Parses a whole response body from the source. The library uses this query's mapper tree from
   * responseFieldMapper, and the given adapters for custom scalars such as SHORTID and UUID.
   */
  @Override
  public Response<Optional<Data>> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
      return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<Optional<Data>> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
      // Copies the bytes into a fresh okio Buffer, which is a BufferedSource, and then takes the
      // source-based path.
      return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<Optional<Data>> parse(BufferedSource source) throws IOException {
      // Uses ScalarTypeAdapters.DEFAULT, so no caller-supplied adapters take part in decoding
      // custom scalars.
      return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<Optional<Data>> parse(ByteString byteString) throws IOException {
      // Chains through the ByteString overload above and then the BufferedSource one, ending in
      // the same library parse call.
      return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
      // Hands the query itself to the composer, which draws on operationId, queryDocument and the
      // Variables marshaller to build the request body.
      return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
      // Fixes autoPersistQueries to false and withQueryDocument to true, so the body carries the
      // full OPERATION_DEFINITION text.
      return composeRequestBody(false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
      // Uses the default scalar adapters, so the SHORTID variables are written without any
      // caller-supplied adapter.
      return composeRequestBody(ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Views of the nested types under the names the models use.
   */
  public interface Page2 {
    Optional<java.lang.String> getId();
  }

  /**
   * Implemented by Viewport. It exposes the three optional dimensions without the type name or the
   * marshaller.
   */
  public interface Viewport2 {
    Optional<Double> getWidth();

    Optional<Double> getHeight();

    Optional<Double> getScale();
  }

  /**
   * Implemented by Layer. The Boundingrect and Flow it returns are this class's concrete nested
   * types, not interfaces.
   */
  public interface Layer2 {
    Optional<java.lang.String> getId();

    Optional<java.lang.String> getName();

    Optional<Boolean> getIsFixedToViewport();

    Optional<Boundingrect> getBoundingrect();

    Optional<Flow> getFlow();
  }

  /**
   * Implemented by Flow. It gives read access to all of a flow's optional members except the type
   * name.
   */
  public interface Flow2 {
    Optional<java.lang.String> getDestinationArtboardId();

    Optional<java.lang.String> getId();

    Optional<AnimationType> getAnimationType();

    Optional<Boolean> getIsBackAction();

    Optional<Boolean> getMaintainScrollPosition();
  }

  /**
   * Implemented by File. The type is returned as the FileType enum and the scale as a boxed
   * Integer, both possibly absent.
   */
  public interface File2 {
    Optional<java.lang.String> getUrl();

    Optional<FileType> getType();

    Optional<Integer> getScale();
  }
}
