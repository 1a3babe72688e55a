/*
 * Prints rather than asserts, so a run shows what JS would receive: each call gets a JsPromise,
 * and print idles the main looper before reading it. Modules are taken by list positions 0 to 3
 * and the WebView manager from createViewManagers. The registered emitter prints any view event,
 * so the download started at the end shows up as a printed event line.
 */
package com.alberio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The example: plays the host and JS, takes everything from JReactPackage and calls each module once. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Idling first runs any task queued on the main looper, where a result may be delivered; join
     * then waits for the value, while a rejection prints only its code.
     */
    private static void print(String call, JsPromise promise) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + (promise.rejected() ? "rejected " + promise.code : promise.result.join()));
    }

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.registerJSModule(RCTEventEmitter.class, (tag, name, event) -> System.out.println("event " + name + " of view " + tag + ": " + event));
        JReactPackage reactPackage = new JReactPackage();
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        // A device installs the app signed; Robolectric's package has no signature until given one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("example".getBytes())};

        JsPromise signature = new JsPromise();
        ((AppSignatureModule) modules.get(0)).getAppSignature(signature);
        print("getAppSignature()", signature);
        JsPromise dns = new JsPromise();
        ((JDNSModule) modules.get(1)).setDNSServer("https://127.0.0.1/dns-query", dns);
        print("setDNSServer(https://127.0.0.1/dns-query)", dns);
        JProxyModule proxy = (JProxyModule) modules.get(2);
        JsPromise networking = new JsPromise();
        proxy.setNetworkingProxy("socks5://127.0.0.1:1080", networking);
        // get waits up to five seconds and throws if the setting is rejected, ending the run
        // before print, whose join has no time limit.
        networking.get();
        print("setNetworkingProxy(socks5://127.0.0.1:1080)", networking);
        JsPromise webview = new JsPromise();
        proxy.setWebviewProxy("DIRECT", webview);
        print("setWebviewProxy(DIRECT)", webview);
        System.out.println("isSupportedSync() -> " + proxy.isSupportedSync());
        JProxyModule.updateEnv("ALBERIO_EXAMPLE", "set");
        System.out.println("updateEnv(ALBERIO_EXAMPLE, set) -> " + System.getenv("ALBERIO_EXAMPLE"));
        ((JKeyEventModule) modules.get(3)).setBlockedKeyCodes(JavaOnlyArray.of(4));
        // getInstance gives the module made by the single createNativeModules call above, so the
        // set just sent is the one checked.
        System.out.println("setBlockedKeyCodes([4]) -> key 4 blocked: " + JKeyEventModule.getInstance().shouldBlockKey(4));

        JWebViewManager manager = (JWebViewManager) reactPackage.createViewManagers(context).get(0);
        shadowOf(manager.createView(1, new ThemedReactContext(context, context))).getDownloadListener()
                .onDownloadStart("https://app.test/file.zip", "agent", "attachment; filename=file.zip", "application/zip", 10);
    }
}
