// Stand-in for XSnow's HttpLogInterceptor: OkHttp request/response logging to android.util.Log,
// handed on to okhttp3.logging.HttpLoggingInterceptor.
package com.vise.xsnow.http.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogInterceptor implements Interceptor {
    public enum Level { NONE, BASIC, HEADERS, BODY }

    private final HttpLoggingInterceptor delegate = new HttpLoggingInterceptor(message -> Log.d("ViseHttp", message));

    public HttpLogInterceptor() {
        delegate.setLevel(HttpLoggingInterceptor.Level.NONE);
    }

    public HttpLogInterceptor setLevel(Level level) {
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf((level == null ? Level.NONE : level).name()));
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
