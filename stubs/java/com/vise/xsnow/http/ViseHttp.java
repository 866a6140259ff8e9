// Stand-in for XSnow's ViseHttp: global HTTP config (base URL, timeouts, retries, Retrofit factories, interceptors,
// in-memory cookies), GET request entry point and cancellation of in-flight requests by tag.
package com.vise.xsnow.http;

import android.content.Context;

import com.vise.xsnow.http.request.GetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import retrofit2.CallAdapter;
import retrofit2.Converter;

public final class ViseHttp {
    private static Context context;
    private static Config config = new Config();
    private static final Map<Object, CompositeDisposable> TAGS = new HashMap<>();

    private ViseHttp() {
    }

    /** Resets the global config (the app configures it right after) and cancels anything still in flight. */
    public static void init(Context appContext) {
        context = appContext == null ? null : appContext.getApplicationContext();
        config = new Config();
        synchronized (TAGS) {
            for (CompositeDisposable c : TAGS.values()) c.dispose();
            TAGS.clear();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Config CONFIG() {
        return config;
    }

    public static GetRequest GET(String url) {
        return new GetRequest(url);
    }

    public static void addDisposable(Object tag, Disposable d) {
        if (tag == null) return;
        synchronized (TAGS) {
            CompositeDisposable c = TAGS.get(tag);
            if (c == null) TAGS.put(tag, c = new CompositeDisposable());
            c.add(d);
        }
    }

    public static void removeDisposable(Object tag, Disposable d) {
        if (tag == null) return;
        synchronized (TAGS) {
            CompositeDisposable c = TAGS.get(tag);
            if (c != null) c.delete(d);
        }
    }

    public static void cancelTag(Object tag) {
        CompositeDisposable c;
        synchronized (TAGS) {
            c = TAGS.remove(tag);
        }
        if (c != null) c.dispose();
    }

    /** Global settings; read at each request, so changes (e.g. baseUrl) apply to the next request. */
    public static final class Config {
        private String baseUrl;
        private CookieJar cookieJar;
        private long readTimeout = 60, writeTimeout = 60, connectTimeout = 60;
        private int retryCount, retryDelayMillis = 1000;
        private Converter.Factory converterFactory;
        private CallAdapter.Factory callAdapterFactory;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Config baseUrl(String url) { baseUrl = url; return this; }
        public Config setCookie(boolean on) { cookieJar = on ? (cookieJar != null ? cookieJar : new MemoryCookieJar()) : null; return this; }
        public Config readTimeout(long seconds) { readTimeout = seconds; return this; }
        public Config writeTimeout(long seconds) { writeTimeout = seconds; return this; }
        public Config connectTimeout(long seconds) { connectTimeout = seconds; return this; }
        public Config retryCount(int count) { retryCount = count; return this; }
        public Config retryDelayMillis(int millis) { retryDelayMillis = millis; return this; }
        public Config converterFactory(Converter.Factory f) { converterFactory = f; return this; }
        public Config callAdapterFactory(CallAdapter.Factory f) { callAdapterFactory = f; return this; }
        public Config interceptor(Interceptor i) { if (i != null && !interceptors.contains(i)) interceptors.add(i); return this; }

        public String getBaseUrl() { return baseUrl; }
        public CookieJar getCookieJar() { return cookieJar; }
        public long getReadTimeout() { return readTimeout; }
        public long getWriteTimeout() { return writeTimeout; }
        public long getConnectTimeout() { return connectTimeout; }
        public int getRetryCount() { return retryCount; }
        public int getRetryDelayMillis() { return retryDelayMillis; }
        public Converter.Factory getConverterFactory() { return converterFactory; }
        public CallAdapter.Factory getCallAdapterFactory() { return callAdapterFactory; }
        public List<Interceptor> getInterceptors() { return new ArrayList<>(interceptors); }
    }

    /** Keeps cookies in memory, by host and name. */
    private static final class MemoryCookieJar implements CookieJar {
        private final Map<String, Map<String, Cookie>> store = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Map<String, Cookie> m = store.get(url.host());
            if (m == null) store.put(url.host(), m = new HashMap<>());
            for (Cookie c : cookies) m.put(c.name() + ";" + c.domain() + ";" + c.path(), c);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> out = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map<String, Cookie> m : store.values())
                for (Cookie c : m.values()) if (c.expiresAt() > now && c.matches(url)) out.add(c);
            return out;
        }
    }
}
