/*
 * Fetches pages with OkHttp through a 20 MB disk cache and hands the text to a callback on the
 * main thread. Two interceptors make responses cacheable for an hour and, when there is no
 * network, make each request accept a cached copy of any age. An offline-mode setting forces
 * cache-only reads as well. A result is dropped if the callback reports it is paused when the
 * result is delivered.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import xyz.lc1997.scp.fragment.SettingFragment;
import xyz.lc1997.scp.myInterface.OnHttpFetchCallback;

public class HttpLoad {

    private OkHttpClient okHttpClient;
    private Context context;
    Handler mHandler;

    HttpLoad(Context context) {
        // The cache sits at cache/scp_cache under the app's data folder and is capped at 1024 *
        // 1024 * 20 = 20,971,520 bytes.
        File cacheFile = new File(context.getApplicationInfo().dataDir, "/cache/scp_cache");
        this.context = context;
        final Interceptor netCacheInterceptor = chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", "public, max-age=" + 3600)
                    .build();
        };
        // As an application interceptor, this runs before the cache is consulted; with no network,
        // only-if-cached with a max-stale of Integer.MAX_VALUE accepts a cached copy of any age.
        final Interceptor offlineCacheInterceptor = chain -> {
            Request request = chain.request();
            if (!Util.isNetWorkEnable(context)) {
                request = request.newBuilder()
                        .header("Cache-Control",
                                "public, only-if-cached, max-stale=" + Integer.MAX_VALUE)
                        .build();
            }
            return chain.proceed(request);
        };

        okHttpClient = new OkHttpClient().newBuilder()
                .cache(new Cache(cacheFile, 1024 * 1024 * 20))
                .addNetworkInterceptor(netCacheInterceptor)
                .addInterceptor(offlineCacheInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).build();
        mHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Hands the result to the main thread. Whether the page is paused is read there, where it is
     * set: a page that started a load while paused and was resumed before the reply came gets it.
     */
    private void post(OnHttpFetchCallback callback, Runnable result) {
        mHandler.post(() -> {
            if (!callback.isPause()) result.run();
        });
    }

    public void load(String url, OnHttpFetchCallback callback) {
        new Thread(() -> {
            Request request;
            // The offline setting asks for the cache only, even when a network exists.
            if (SettingUtil.getOfflineMode() == SettingFragment.OFFLINE) {
                //强制使用缓存
                request = new Request.Builder()
                        .cacheControl(new CacheControl.Builder()
                                .onlyIfCached()
                                .build())
                        .get()
                        .url(url)
                        .build();
            } else {
                request = new Request.Builder()
                        .get()
                        .url(url)
                        .build();
            }
            // enqueue runs the call on OkHttp's own threads, and both callbacks pass their outcome
            // through post.
            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback == null) return;
                    // Timeouts and refused connections get their own codes; any other I/O failure
                    // is reported as unknown.
                    if (e instanceof SocketTimeoutException)
                        post(callback, () -> callback.onHttpLoadFailure(url, OnHttpFetchCallback.NETWORK_ERROR_TIMEOUT));
                    else if (e instanceof ConnectException)
                        post(callback, () -> callback.onHttpLoadFailure(url, OnHttpFetchCallback.NETWORK_ERROR_CONNECT));
                    else
                        post(callback, () -> callback.onHttpLoadFailure(url, OnHttpFetchCallback.NETWORK_ERROR_UNKNOWN));

                }

                @Override
                public void onResponse(Call call, Response response){
                    if (callback == null) return;
                    //网络请求成功后，判断是否从缓存数据读取
                    int status = OnHttpFetchCallback.NETWORK_SUCCESS_RESPONSE_UNKNOWN;
                    // A response with a network part counts as coming from the network, even when
                    // a cached copy was only validated. If only-if-cached finds nothing, OkHttp
                    // answers with a 504 that has neither part, so it arrives here with the
                    // unknown status.
                    if (response.networkResponse() != null) {
                        status = OnHttpFetchCallback.NETWORK_SUCCESS_RESPONSE_NETWORK;
                    } else if (response.cacheResponse() != null) {
                        status = OnHttpFetchCallback.NETWORK_SUCCESS_RESPONSE_CACHE;
                    }
                    int finalStatus = status;

                    try {
                        // string() reads the whole body before posting, so the callback gets the
                        // text; a failed read reports an unknown error instead.
                        String data = Objects.requireNonNull(response.body()).string();
                        post(callback, () -> callback.onHttpLoadSuccess(url, data, finalStatus));
                    } catch (Exception e) {
                        post(callback, () -> callback.onHttpLoadFailure(url, OnHttpFetchCallback.NETWORK_ERROR_UNKNOWN));
                    }

                }
            });
        }).start();
    }

}
