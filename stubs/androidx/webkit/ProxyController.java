// Stand-in for androidx.webkit, which no registry here serves: the device WebView's one proxy
// controller. It keeps the override in force and tells the listener through the given executor.
package androidx.webkit;

import java.util.concurrent.Executor;

public class ProxyController {

    private static final ProxyController INSTANCE = new ProxyController();

    private volatile ProxyConfig proxyOverride;

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    /** The override in force, or null when the WebView uses the system's proxy. */
    public ProxyConfig getProxyOverride() {
        return proxyOverride;
    }

    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        proxyOverride = proxyConfig;
        executor.execute(listener);
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        proxyOverride = null;
        executor.execute(listener);
    }
}
