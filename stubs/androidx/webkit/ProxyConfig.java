// Stand-in for androidx.webkit, which no registry here serves: the proxy rules for the WebView.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyConfig {

    private static final String DIRECT = "direct://";

    private final List<String> proxyRules;

    private ProxyConfig(List<String> proxyRules) {
        this.proxyRules = Collections.unmodifiableList(new ArrayList<>(proxyRules));
    }

    /** Each rule's proxy URL in order; a direct connection is "direct://". */
    public List<String> getProxyRules() {
        return proxyRules;
    }

    public static final class Builder {

        private final List<String> proxyRules = new ArrayList<>();

        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(proxyUrl);
            return this;
        }

        public Builder addDirect() {
            proxyRules.add(DIRECT);
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(proxyRules);
        }
    }
}
