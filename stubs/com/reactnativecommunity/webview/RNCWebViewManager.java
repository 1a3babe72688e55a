// Stand-in for react-native-webview 11's view manager, whose source needs androidx libraries that
// no registry here serves, and React Native's host. Only what JWebViewManager builds on.
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Map;

/**
 * Only the surface that subclasses build on: unlike the library's manager, this one applies no
 * view settings or props.
 */
public class RNCWebViewManager extends ViewManager<WebView> {

    @Override
    public String getName() {
        return "RNCWebView";
    }

    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new RNCWebView(reactContext);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        return createRNCWebViewInstance(reactContext);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new RNCWebViewClient());
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> export = MapBuilder.of("topLoadingProgress", MapBuilder.of("registrationName", "onLoadingProgress"));
        export.put("topHttpError", MapBuilder.of("registrationName", "onHttpError"));
        return export;
    }

    public static class RNCWebView extends WebView {

        protected RNCWebViewClient mRNCWebViewClient;

        public RNCWebView(ThemedReactContext reactContext) {
            super(reactContext);
        }

        @Override
        public void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            if (client instanceof RNCWebViewClient) {
                mRNCWebViewClient = (RNCWebViewClient) client;
            }
        }

        public void setIgnoreErrFailedForThisURL(String url) {
            if (mRNCWebViewClient != null) {
                mRNCWebViewClient.setIgnoreErrFailedForThisURL(url);
            }
        }
    }

    public static class RNCWebViewClient extends WebViewClient {

        protected String ignoreErrFailedForThisURL;

        public void setIgnoreErrFailedForThisURL(String url) {
            // The URL is only stored here, while the library's client checks it when a page load
            // fails.
            ignoreErrFailedForThisURL = url;
        }
    }
}
