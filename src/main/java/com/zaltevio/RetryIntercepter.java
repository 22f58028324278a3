package com.zaltevio;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tries a call again, up to maxRetry more times, while it fails with an IOException or answers
 * with an unsuccessful code. The last answer (or failure) is what the caller gets.
 */
public class RetryIntercepter implements Interceptor {

    public int maxRetry;

    public RetryIntercepter(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        IOException failure = null;
        for (int retryNum = 0; retryNum <= maxRetry; retryNum++) {
            if (response != null) {
                response.close();
            }
            try {
                response = chain.proceed(request);
                failure = null;
            } catch (IOException e) {
                response = null;
                failure = e;
            }
            if (response != null && response.isSuccessful()) {
                break;
            }
        }
        if (response == null) {
            throw failure;
        }
        return response;
    }
}
