// Stand-in for React Native's networking module (the host): the path that JS fetch goes through.
// Each request's client comes from one shared client's builder, with the custom hook applied.
package com.facebook.react.modules.network;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkingModule {

    public interface CustomClientBuilder {
        void apply(OkHttpClient.Builder builder);
    }

    private static final OkHttpClient sharedClient = new OkHttpClient();
    private static volatile CustomClientBuilder customClientBuilder;

    public static void setCustomClientBuilder(CustomClientBuilder ccb) {
        customClientBuilder = ccb;
    }

    /** The client that the next request is made with. */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = sharedClient.newBuilder();
        CustomClientBuilder hook = customClientBuilder;
        if (hook != null) {
            hook.apply(builder);
        }
        return builder.build();
    }

    public static Response sendRequest(Request request) throws IOException {
        return createClient().newCall(request).execute();
    }
}
