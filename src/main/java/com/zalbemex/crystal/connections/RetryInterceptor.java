/*
 * An OkHttp interceptor that sends the same request again after a socket timeout or socket error,
 * and gives up after a fixed number of attempts by rethrowing the last exception. A call that is
 * already canceled fails at once with an IOException and is not retried.
 */
package com.zalbemex.crystal.connections;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int tryCount = 0;
        while (true) {
            try {
                if (chain.call().isCanceled()) {
                    throw new IOException("Canceled");
                }

                return chain.proceed(request);
            } catch (SocketTimeoutException | SocketException e) {
                if (chain.call().isCanceled()) {
                    throw new IOException("Canceled");
                }

                Timber.e(e, String.format(Locale.ENGLISH, "caught socket exception. retry %d/%d (canceled: %b)", tryCount, MAX_RETRY, chain.call().isCanceled()));

                Timber.d("Request is not successful - " + tryCount);
                tryCount++;

                // With MAX_RETRY at 3, failures raise tryCount to 1, 2 and then 3, and the third
                // failure rethrows, so at most three attempts are made in all.
                if (tryCount >= MAX_RETRY) {
                    throw e;
                }
            }
        }
    }

    private static final int MAX_RETRY = 3;
}
