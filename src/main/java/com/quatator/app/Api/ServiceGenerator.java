/*
 * Builds the Retrofit ApiInterface over an OkHttp client with 120-second connect and read
 * timeouts, and keeps one instance for BASE_URL. build has no access modifier, so
 * ServiceGeneratorNew, in the same package, can make its own instance with the same settings.
 */
package com.quatator.app.Api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {

    private static ApiInterface api;

    public static synchronized ApiInterface getApi() {
        // Built on first use under the class lock, so callers on different threads all get the
        // same instance.
        if (api == null) {
            api = build(Const.BASE_URL);
        }
        return api;
    }

    static ApiInterface build(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        // The handler is bound to the main looper whatever thread calls build, so every callback
        // is posted to the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Every @Body is a ready JSON string: scalars must come before gson.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views: deliver them on the main thread, as on a device.
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiInterface.class);
    }
}
