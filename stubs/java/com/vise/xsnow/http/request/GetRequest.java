// Stand-in for XSnow's GetRequest: a GET built with tag, query parameters, per-request timeouts and retries,
// sent through Retrofit + OkHttp (RxJava2) and delivered on the main thread to an ACallback parsed with Gson.
package com.vise.xsnow.http.request;

import android.os.Looper;

import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class GetRequest {
    public interface Service {
        @GET
        Observable<ResponseBody> get(@Url String url, @QueryMap Map<String, String> params);
    }

    private static final ConnectionPool POOL = new ConnectionPool();

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;
    private long readTimeOut = -1, writeTimeOut = -1, connectTimeOut = -1;
    private int retryCount = -1, retryDelayMillis = -1;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest tag(Object tag) { this.tag = tag; return this; }
    public GetRequest addParam(String key, String value) { if (key != null && value != null) params.put(key, value); return this; }
    public GetRequest readTimeOut(int seconds) { readTimeOut = seconds; return this; }
    public GetRequest writeTimeOut(int seconds) { writeTimeOut = seconds; return this; }
    public GetRequest connectTimeOut(int seconds) { connectTimeOut = seconds; return this; }
    public GetRequest retryCount(int count) { retryCount = count; return this; }
    public GetRequest retryDelayMillis(int millis) { retryDelayMillis = millis; return this; }

    @SuppressWarnings("unchecked")
    public <T> void request(final ACallback<T> callback) {
        final ViseHttp.Config cfg = ViseHttp.CONFIG();
        final Type type = resultType(callback);
        final int retries = retryCount >= 0 ? retryCount : cfg.getRetryCount();
        final long delay = retryDelayMillis >= 0 ? retryDelayMillis : cfg.getRetryDelayMillis();
        final int[] tried = {0};
        DisposableObserver<String> observer = new DisposableObserver<String>() {
            @Override
            public void onNext(String body) {
                ViseHttp.removeDisposable(tag, this);
                T result;
                try {
                    result = type == String.class ? (T) body : GsonUtil.gson().<T>fromJson(body, type);
                } catch (RuntimeException e) {
                    if (callback != null) callback.onFail(-1, "parse error: " + e.getMessage());
                    return;
                }
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable e) {
                ViseHttp.removeDisposable(tag, this);
                if (callback == null) return;
                if (e instanceof HttpException) callback.onFail(((HttpException) e).code(), e.getMessage());
                else callback.onFail(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onComplete() {
                ViseHttp.removeDisposable(tag, this);
            }
        };
        ViseHttp.addDisposable(tag, observer);
        Observable<String> call;
        try {
            String path = url.endsWith("?") ? url.substring(0, url.length() - 1) : url;
            call = service(cfg).get(path, new LinkedHashMap<>(params)).map(ResponseBody::string);
        } catch (RuntimeException e) { // bad base URL or Retrofit setup
            call = Observable.error(e);
        }
        call.retryWhen(errors -> errors.flatMap(e -> e instanceof IOException && tried[0]++ < retries
                        ? Observable.timer(delay, TimeUnit.MILLISECONDS) : Observable.<Long>error(e)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.from(Looper.getMainLooper()))
                .subscribe(observer);
    }

    private Service service(ViseHttp.Config cfg) {
        OkHttpClient.Builder b = new OkHttpClient.Builder().connectionPool(POOL)
                .readTimeout(readTimeOut >= 0 ? readTimeOut : cfg.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(writeTimeOut >= 0 ? writeTimeOut : cfg.getWriteTimeout(), TimeUnit.SECONDS)
                .connectTimeout(connectTimeOut >= 0 ? connectTimeOut : cfg.getConnectTimeout(), TimeUnit.SECONDS);
        if (cfg.getCookieJar() != null) b.cookieJar(cfg.getCookieJar());
        for (Interceptor i : cfg.getInterceptors()) b.addInterceptor(i);
        String base = cfg.getBaseUrl() == null ? "" : cfg.getBaseUrl();
        if (!base.endsWith("/")) base += "/";
        return new Retrofit.Builder().baseUrl(base).client(b.build())
                .addConverterFactory(cfg.getConverterFactory() != null ? cfg.getConverterFactory() : GsonConverterFactory.create())
                .addCallAdapterFactory(cfg.getCallAdapterFactory() != null ? cfg.getCallAdapterFactory() : RxJava2CallAdapterFactory.create())
                .build().create(Service.class);
    }

    /** T of the callback's (anonymous) subclass, e.g. DataResult<Object> or raw DataResult; Object if unknown. */
    private static Type resultType(ACallback<?> callback) {
        if (callback == null) return Object.class;
        Class<?> c = callback.getClass();
        while (c != null && c.getSuperclass() != ACallback.class) c = c.getSuperclass();
        if (c == null) return Object.class;
        Type t = c.getGenericSuperclass();
        if (!(t instanceof ParameterizedType)) return Object.class;
        Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
        return arg instanceof Class || arg instanceof ParameterizedType ? arg : Object.class;
    }
}
