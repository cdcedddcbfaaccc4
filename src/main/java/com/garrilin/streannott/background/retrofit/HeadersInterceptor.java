/*
 * Adds identifying headers to every outgoing OkHttp request: the app package name, a fixed
 * "android" platform, the app version, the OS release and a device id taken from
 * Helper.getMacAdress. header() replaces any value already set under the same name.
 */
package com.garrilin.streannott.background.retrofit;

import android.os.Build;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.util.Helper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeadersInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request original = chain.request();
        String device = Helper.getMacAdress(AppController.getInstance());

        // Reusing the original method and body leaves the request otherwise unchanged.
        Request.Builder requestBuilder = original.newBuilder()
                .header("x-app-name", Helper.getApplicationPackageName(AppController.getInstance()))
                .header("x-app-platform", "android")
                .header("x-app-version", Helper.getApplicationVersion(AppController.getInstance()))
                .header("x-os-version", Build.VERSION.RELEASE)
                .header("x-device-id", device)
                .method(original.method(), original.body());

        return chain.proceed(requestBuilder.build());
    }

}
