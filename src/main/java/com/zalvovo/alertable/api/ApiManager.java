/*
 * Single shared holder of the Retrofit ApiService. It is created on first use against
 * Globals.getServerUrl(), with Moshi for JSON and every asynchronous callback posted to the main
 * thread.
 */
package com.zalvovo.alertable.api;

import android.os.Handler;
import android.os.Looper;

import com.zalvovo.alertable.Globals;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * One Retrofit client on the server address from Globals. Callbacks run on the main thread.
 */
public class ApiManager {
    private static ApiManager instance;
    private final ApiService service;

    public static ApiManager getInstance() {
        // The base address is read once, here, so a later change to the alertable.server property
        // does not affect calls.
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    private ApiManager() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globals.getServerUrl())
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
        service = retrofit.create(ApiService.class);
    }

    public ApiService getService() {
        return service;
    }
}
