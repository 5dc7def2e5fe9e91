/*
 * Opens a shared cloud document over a GraphQL API and downloads its artboard images over HTTP.
 * connect fetches a manifest with the expected page and artboard counts. Pages and then artboards
 * are requested in cursor-driven batches, and each callback chains the next request until the
 * counts are reached and listener.onOpen fires. The artboard entries fill a map from artboard id
 * to image kind to file URL, which send later uses to download images into local storage. Every
 * callback checks the shared active flag, so once performDisconnect clears it, late responses are
 * dropped and the pending HTTP calls are canceled.
 */
package com.zalbemex.crystal.connections;

import android.content.Context;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.internal.Optional;

import com.apollographql.apollo.exception.ApolloException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.DocumentPagesQuery;
import com.zalbemex.crystal.GetDocumentArtboardsQuery;
import com.zalbemex.crystal.GetPagesQuery;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.analytics.ConnectionManager;
import com.zalbemex.crystal.connections.ConnectionMessages.FixedKeyProvider;
import com.zalbemex.crystal.connections.ConnectionBase;
import com.zalbemex.crystal.connections.adapters.StringAdapter;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.AuthenticationResponse;
import com.zalbemex.crystal.models.CloudAuthentication;
import com.zalbemex.crystal.models.ConnectionContent;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.type.CustomScalar;
import com.zalbemex.crystal.type.CustomType;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class SketchCloudConnection extends ConnectionBase {

    private final Context context;
    private final ApolloClient apolloClient;
    private final OkHttpClient httpClient;

    /**
     * Built by fetchManifest; fetchDocumentPages appends pages to manifest.contents.pages and
     * fetchDocumentArtboards adds artboards into those pages.
     */
    private ManifestContent manifest;

    /**
     * Starts as the stored credential and is replaced after a successful sign-in;
     * addAuthorizationHeader reads it each time a request is sent.
     */
    private String authToken;

    /**
     * The two expected totals come from the manifest's document, and the batch loops stop once the
     * page list size or successfulArtboardRequests equals them. successfulArtboardRequests counts
     * only artboard entries that have both files and an id.
     */
    private int expectedPageCount, expectedArtboardCount, successfulArtboardRequests;
    /**
     * Set only by connect and cleared only by performDisconnect; every async callback checks it
     * first, so responses that arrive after a disconnect are ignored.
     */
    private boolean active;
    /**
     * Last path segment of the cloud URL, or null when splitting on slashes gives one element or
     * fewer; connect then fails immediately.
     */
    private final String documentShortId;
    /**
     * Maps artboard id to image kind to download URL. fetchDocumentArtboards fills it with scale-2
     * files only, and send reads it.
     */
    private Map<String, Map<ImageRequest.ImageKind, String>> artboardFileMaps = new HashMap<>();

    public SketchCloudConnection(Context context, String cloudUrl) {
        super();
        this.context = context;
        authToken = ConnectionManager.getStoredCredentials();

        // Allows up to ten concurrent requests per host instead of OkHttp's default of five.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(10);

        OkHttpClient.Builder userBuilder = new OkHttpClient.Builder();
        // Application interceptors run in the order they are added, so RetryInterceptor wraps the
        // authorization interceptor and each retry gets the header added again.
        userBuilder.addInterceptor(new RetryInterceptor());
        userBuilder.addInterceptor(this::addAuthorizationHeader);
        userBuilder.dispatcher(dispatcher);
        httpClient = userBuilder.build();

        ApolloClient.Builder apolloBuilder = ApolloClient.builder();
        // The endpoint can be overridden with a system property; otherwise the built-in default is
        // used.
        apolloBuilder.serverUrl(System.getProperty("crystal.sketchcloud.api", "https://graphql.sketch.cloud/api"));
        apolloBuilder.addCustomTypeAdapter(CustomType.SHORTID, new StringAdapter());
        // GraphQL calls share this client, so they go through the same interceptors and dispatcher
        // and are reached by performDisconnect's cancel loops.
        apolloBuilder.okHttpClient(httpClient);
        apolloClient = apolloBuilder.build();

        String[] pathData = cloudUrl.split("/");
        if (pathData.length <= 1) {
            this.documentShortId = null;
            return;
        }

        this.documentShortId = pathData[pathData.length - 1];
        Timber.d("documentShortId: " + this.documentShortId);
    }

    @Override
    public void disconnect() {
        // Passing null makes the listener receive onError(null), but only if connect had made the
        // connection active.
        performDisconnect(null);
    }

    @Override
    void connect() {
        // Guarded by active, so a second connect while the connection is active does nothing.
        if (!active) {
            active = true;
            if (this.documentShortId != null) {
                this.fetchManifest();
            } else {
                // active is set first so that performDisconnect is not skipped; with no document
                // id the connection fails with an UnknownHostException.
                performDisconnect(new UnknownHostException());
            }
        }
    }

    @Override
    public ExportOptions getState() {
        return new FixedKeyProvider();
    }

    @Override
    public void cancelImage(ImageRequest imageRequest) {

    }

    /**
     * This method will download the image of the request from the artboard's file URL and will trigger the
     * onImageDownloaded event or the onImageFailed one.
     *
     * @param imageRequest Parameters for the request.
     */
    @Override
    public void send(ImageRequest imageRequest) {
        // Artboards missing from the map, and kinds without a scale-2 URL, are skipped without any
        // listener callback.
        Map<ImageRequest.ImageKind, String> fileParts = artboardFileMaps.get(imageRequest.getArtboardId());
        Timber.d(String.format("artboardFileMaps[%s]: %s", imageRequest.getArtboardId(), fileParts));
        if (fileParts != null) {
            String fileUrl = fileParts.get(imageRequest.getKind());
            if (fileUrl != null) {
                Timber.d("Downloading: " + fileUrl);
                Request.Builder builder = new Request.Builder();
                builder.url(fileUrl);
                builder.tag(imageRequest.getImageId());
                Request request = builder.build();

                // If no storage file is available, the request is dropped silently.
                final File file = ImageHelper.getStorageFile(context, imageRequest.getImageId());
                if (file != null) {
                    httpClient.newCall(request).enqueue(new Callback() {
                       @Override
                       public void onFailure(Call call, IOException e) {
                           // Failures, including calls canceled by performDisconnect, report
                           // onImageFailed only while the connection is still active.
                           if (active) listener.onImageFailed(imageRequest.getImageId());
                       }

                       @Override
                       public void onResponse(Call call, Response response) {
                           if (active) {
                               try {
                                   ResponseBody responseBody = response.body();
                                   // A missing body is sent to the catch block, so it is reported
                                   // as onImageFailed.
                                   if (responseBody == null) throw new IOException("Empty response body");

                                   // The body is written to the file before the listener is given
                                   // the path, and the response is closed on every branch to
                                   // release the connection.
                                   ImageHelper.writeFileAtomically(context, file, responseBody.byteStream());
                                   response.close();

                                   listener.onImageDownloaded(imageRequest.getImageId(), file.getAbsolutePath());
                                   Timber.w("Image request complete: " + fileUrl);
                               } catch (IOException error) {
                                   response.close();
                                   listener.onImageFailed(imageRequest.getImageId());
                               }
                           } else {
                               response.close();
                           }
                       }
                   });
                }
            }
        }
    }

    // Required to authenticate to the Sketch Cloud service.
    public void authenticate(String username, String password) {
        // POSTs the username and password as JSON to the sign-in endpoint, which can be overridden
        // with a system property.
        Gson gson = new Gson();
        CloudAuthentication authentication = new CloudAuthentication(username, password);

        String data = gson.toJson(authentication);
        Timber.d("getAuthenticationToken");

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data);
        Request.Builder builder = new Request.Builder();
        builder.post(requestBody);
        builder.url(System.getProperty("crystal.sketchcloud.auth", "https://auth.sketch.cloud") + "/v1/signin");

        Request request = builder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both callbacks do nothing unless the connection is active, so authenticate only
                // has an effect after connect.
                if (active) {
                    Timber.d(e, "onFailure");
                    if (listener != null) listener.onAuthFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An inactive connection or a null body produces no listener callback at all.
                if (active && response.body() != null) {
                    String json = response.body().string();
                    Timber.d("onResponse");

                    Gson gson = new Gson();
                    AuthenticationResponse authResponse = gson.fromJson(json, AuthenticationResponse.class);
                    // A body that parses to null, or that has no token, is reported as
                    // onAuthFailed, and the stored token is left unchanged.
                    if (authResponse == null || authResponse.authToken == null) {
                        if (listener != null) listener.onAuthFailed();
                        return;
                    }

                    // onAuthenticated is reported first, then the token is saved in memory and in
                    // storage. Then fetchManifest starts the document load again, and
                    // addAuthorizationHeader picks up the new token.
                    if (listener != null) listener.onAuthenticated();

                    Timber.d("authResponse: " + authResponse);
                    authToken = authResponse.authToken;
                    ConnectionManager.storeCredentials(authToken);
                    fetchManifest();
                }
            }
        });
    }

    @Override
    public void sendText(String message) {
        // Only a message of type "device-info" is acted on: it triggers an async reply with the
        // connected and manifest messages. Any other type is ignored.
        JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
        String type = jsonObject.get("type").getAsString();

        switch (type) {
            case "device-info":
                sendConnectionStateAsync();
                break;
            default:
                break;
        }
    }

    // Pages are requested batch by batch until the expected page count is reached.
    private void fetchDocumentPages(String cursor) {
        Timber.d(String.format(Locale.ENGLISH, "getDocumentPages(%s) :: manifest.contents.pages.size(): %d, totalExpected: %d", cursor, manifest.contents.pages.size(), expectedPageCount));

        DocumentPagesQuery.Builder queryBuilder = DocumentPagesQuery.builder();
        queryBuilder.setShortId(documentShortId);
        // A null cursor asks for the first batch; later calls pass the previous batch's after
        // cursor.
        queryBuilder.setAfter(cursor);
        apolloClient.query(queryBuilder.build()).enqueue(new ApolloCall.Callback<Optional<DocumentPagesQuery.Data>>() {
            @Override
            public void onFailure(ApolloException e) {
                if (active) {
                    performDisconnect(e);
                }
            }

            @Override
            public void onResponse(com.apollographql.apollo.api.Response<Optional<DocumentPagesQuery.Data>> response) {
                // An inactive connection or empty data ends the chain quietly, and onOpen never
                // fires.
                if (!active || response.data() == null) {
                    return;
                }

                Timber.w(String.format("errors: %s", response.errors()));

                try {
                    // Each flatMap yields absent when its level is missing, and any missing level
                    // ends the chain without an error.
                    Optional<DocumentPagesQuery.Pages> pagesOptional = response.data()
                            .flatMap(DocumentPagesQuery.Data::getShare)
                            .flatMap(DocumentPagesQuery.Share::getVersion)
                            .flatMap(DocumentPagesQuery.Version::getDocument)
                            .flatMap(DocumentPagesQuery.Document::getPages);
                    if (!pagesOptional.isPresent()) {
                        return;
                    }

                    DocumentPagesQuery.Pages pages = pagesOptional.get();
                    for (DocumentPagesQuery.Entry entry : pages.getEntries()) {
                        Page page = new Page(entry);
                        manifest.contents.pages.add(page);
                    }

                    Timber.d(String.format(Locale.ENGLISH, "getDocumentPages block end manifest.contents.pages.size(): %d, totalExpectedPages: %d", manifest.contents.pages.size(), expectedPageCount));
                    // For example, with expectedPageCount 25 and batches of 10, sizes 10 and 20
                    // fetch again from the after cursor, and 25 moves on to the artboards. A size
                    // above the count matches neither branch, and no further request is made.
                    if (manifest.contents.pages.size() < expectedPageCount) {
                        fetchDocumentPages(pages.getMeta().getAfter().get());
                    } else if (manifest.contents.pages.size() == expectedPageCount) {
                        fetchDocumentArtboards(null);
                    }
                } catch (IllegalStateException error) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                    performDisconnect(error);
                }
            }
        });
    }

    // To fill the artboards inside the pages and the file associated with each artboard.
    private void fetchDocumentArtboards(String cursor) {
        // The artboard phase starts with a null cursor once all pages are loaded, because the
        // artboards are attached to those Page objects.
        Timber.d(String.format(Locale.ENGLISH, "getDocumentArtboards(%s) :: totalSuccessfulArtboardRequests: %d, totalExpected: %d", cursor, successfulArtboardRequests, expectedArtboardCount));

        GetDocumentArtboardsQuery.Builder queryBuilder = GetDocumentArtboardsQuery.builder();
        queryBuilder.setShortId(documentShortId);
        queryBuilder.setAfter(cursor);
        apolloClient.query(queryBuilder.build()).enqueue(new ApolloCall.Callback<Optional<GetDocumentArtboardsQuery.Data>>() {
            @Override
            public void onFailure(ApolloException e) {
                if (active) {
                    performDisconnect(e);
                }
            }

            @Override
            public void onResponse(com.apollographql.apollo.api.Response<Optional<GetDocumentArtboardsQuery.Data>> response) {
                if (!active || response.data() == null) {
                    return;
                }

                Timber.w(String.format("errors: %s", response.errors()));

                try {
                    Optional<GetDocumentArtboardsQuery.Artboards> artboardsOptional = response.data()
                            .flatMap(GetDocumentArtboardsQuery.Data::getShare)
                            .flatMap(GetDocumentArtboardsQuery.Share::getVersion)
                            .flatMap(GetDocumentArtboardsQuery.Version::getDocument)
                            .flatMap(GetDocumentArtboardsQuery.Document::getArtboards);
                    if (!artboardsOptional.isPresent()) {
                        return;
                    }

                    GetDocumentArtboardsQuery.Artboards artboards = artboardsOptional.get();
                    for (GetDocumentArtboardsQuery.Entry entry : artboards.getEntries()) {
                        Artboard artboard = new Artboard(entry);
                        // The artboard is added to every loaded page whose id matches its page
                        // fragment, before the files and id checks below.
                        for (Page page : manifest.contents.pages) {
                            GetDocumentArtboardsQuery.Page2 fragment = entry.getPage().get();
                            if (fragment != null && page.id.equals(fragment.getId().get())) {
                                page.artboards.add(artboard);
                            }
                        }

                        Map<ImageRequest.ImageKind, String> artboardFileMap = new HashMap<>();
                        List<? extends GetDocumentArtboardsQuery.File2> artboardFiles = entry.getFiles();
                        // Entries without files or an id stay in their page but are not mapped and
                        // do not raise successfulArtboardRequests.
                        if (artboardFiles == null) {
                            continue;
                        }

                        String imageId = entry.getId();
                        if (imageId == null) {
                            continue;
                        }

                        for (GetDocumentArtboardsQuery.File2 fileFragment : artboardFiles) {
                            Integer scale = fileFragment.getScale().get();
                            // Only scale-2 files are kept; if one entry has several scale-2 files
                            // of the same kind, the last one wins.
                            if (scale != null && scale == 2) {
                                CustomScalar type = fileFragment.getType().get();
                                String url = fileFragment.getUrl().get();
                                if (type != null && url != null) {
                                    artboardFileMap.put(ImageRequest.parseKind(type.getValue()), url);
                                }
                            }
                        }

                        artboardFileMaps.put(imageId, artboardFileMap);
                        successfulArtboardRequests++;
                    }

                    Timber.d(String.format(Locale.ENGLISH, "getDocumentArtboards block end totalSuccessfulArtboardRequests: %d, totalExpectedArtboards: %d", successfulArtboardRequests, expectedArtboardCount));
                    // For example, with 12 expected artboards, a batch that leaves the counter at
                    // 8 fetches the next cursor, and reaching exactly 12 calls listener.onOpen,
                    // which completes the connect. A counter above 12 matches neither branch.
                    if (successfulArtboardRequests < expectedArtboardCount) {
                        fetchDocumentArtboards(artboards.getMeta().getAfter().get());
                    } else if (successfulArtboardRequests == expectedArtboardCount) {
                        listener.onOpen();
                    }
                } catch (IllegalStateException error) {
                    FirebaseCrashlytics.getInstance().recordException(error);
                    performDisconnect(error);
                }
            }
        });
    }

    // Fetches the manifest and the expected page and artboard counts of the document.
    private void fetchManifest() {
        GetPagesQuery.Builder queryBuilder = GetPagesQuery.builder();
        queryBuilder.shortId(documentShortId);
        apolloClient.query(queryBuilder.build()).enqueue(new ApolloCall.Callback<Optional<GetPagesQuery.Data>>() {
            @Override
            public void onFailure(ApolloException e) {
                if (active) {
                    Timber.w(e, "request fail");
                    performDisconnect(e);
                }
            }

            @Override
            public void onResponse(com.apollographql.apollo.api.Response<Optional<GetPagesQuery.Data>> response) {
                if (!active || response.data() == null) {
                    return;
                }

                Timber.e("errors: " + response.errors());
                // Error attributes are read as untyped maps. A path, extensions or code of another
                // shape throws ClassCastException, which ends the connection with
                // IllegalArgumentException.
                if (response.hasErrors()) {
                    try {
                        for (com.apollographql.apollo.api.Error error : response.errors()) {
                            List<String> pathArray = (List<String>) error.customAttributes().get("path");
                            Timber.d("path: " + pathArray);

                            Map<String, Object> extensions = (Map<String, Object>) error.customAttributes().get("extensions");
                            if (extensions != null && pathArray != null) {
                                String code = (String) extensions.get("code");

                                // Only FORBIDDEN errors, and UNAUTHORIZED errors whose path has
                                // exactly one element, are handled. For example, UNAUTHORIZED with
                                // path ["share"] is handled, but with path ["share","version"] it
                                // is skipped.
                                if (!Objects.equals(code, "FORBIDDEN")
                                        && (!Objects.equals(code, "UNAUTHORIZED") || pathArray.size() != 1)) {
                                    continue;
                                }

                                // With a token present, the failure means the token was rejected:
                                // it is cleared from storage, onTokenRevoked is reported and the
                                // connection ends. Without a token, the connection stays active,
                                // so a later authenticate can call fetchManifest again.
                                if (authToken != null) {
                                    ConnectionManager.storeCredentials(null);
                                    if (listener != null) listener.onTokenRevoked();
                                    performDisconnect(new SecurityException());
                                } else {
                                    if (listener != null) listener.onUnauthorized();
                                }
                                return;
                            }

                            // This does not return, so the remaining errors and the share data
                            // below are still processed, while later callbacks find active
                            // cleared.
                            if (error.message() != null && error.message().contains("Argument \"shortId\" has invalid value")) {
                                performDisconnect(new SecurityException());
                            }
                        }
                    } catch (ClassCastException error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        performDisconnect(new IllegalArgumentException());
                        return;
                    }
                }

                // Errors that are not handled above fall through to here, so any share data
                // returned with them is still loaded.
                Optional<GetPagesQuery.Share> shareOptional = response.data().flatMap(GetPagesQuery.Data::getShare);
                if (shareOptional.isPresent()) {
                    try {
                        manifest = new ManifestContent(shareOptional.get());

                        Optional<GetPagesQuery.Document> documentOptional = shareOptional
                                .flatMap(GetPagesQuery.Share::getVersion)
                                .flatMap(GetPagesQuery.Version::getDocument);
                        if (documentOptional.isPresent()) {
                            // These counts drive the page and artboard batch loops, which begin
                            // with a null page cursor.
                            expectedPageCount = documentOptional.get().getPageCount();
                            expectedArtboardCount = documentOptional.get().getArtboardCount();
                            fetchDocumentPages(null);
                        }
                    } catch (IllegalStateException error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        performDisconnect(error);
                    }
                }
            }
        });
    }

    /**
     * Acts only once per active period: the active check turns repeated calls into no-ops. The
     * listener gets onError with the cause, which is null for a plain disconnect. Then every
     * queued and running call on the shared client is canceled, and their failure callbacks see
     * active already cleared.
     */
    private void performDisconnect(Exception e) {
        if (active) {
            Timber.d(e, "performDisconnect");
            active = false;

            if (listener != null) {
                listener.onError(e);
            }

            for (Call call : httpClient.dispatcher().queuedCalls()) {
                call.cancel();
            }

            for (Call call : httpClient.dispatcher().runningCalls()) {
                call.cancel();
            }
        }
    }

    private Response addAuthorizationHeader(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        requestBuilder.method(original.method(), original.body());

        // Requests sent before any token is known go out without the header. The token is read
        // when each request is sent, so one set by authenticate applies to later requests and
        // retries.
        if (authToken != null) {
            requestBuilder.header("Authorization", String.format(Locale.ENGLISH, "token %s", authToken));
        }

        return chain.proceed(requestBuilder.build());
    }

    private void sendConnectionStateAsync() {
        // Runs on a cached pool thread, so the reply does not come back on the caller's thread.
        ThreadPools.getCachedPool().execute(this::sendConnectionState);
    }

    private void sendConnectionState() {
        if (listener != null) {
            ConnectionContent connectionContent = new ConnectionContent();
            connectionContent.token = "offlinetoken";

            Gson gson = new Gson();
            String content = gson.toJson(connectionContent);
            String manifestContent = gson.toJson(manifest);
            // The connected message is sent first, then the manifest. The manifest is serialized
            // as is, so it becomes the JSON literal null if fetchManifest has not filled it yet.
            listener.onMessage("{\"type\": \"connected\", \"content\": " + content + "}");
            listener.onMessage("{\"type\": \"manifest\", \"content\": " + manifestContent + "}");
        }
    }
}
