// Stand-in for androidx.webkit, which no registry here serves; it stands for the device's WebView.
package androidx.webkit;

import java.util.HashSet;
import java.util.Set;

public class WebViewFeature {

    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";

    /** The features that this device's WebView has. */
    public static final Set<String> SUPPORTED_FEATURES = new HashSet<>(Set.of(PROXY_OVERRIDE));

    public static boolean isFeatureSupported(String feature) {
        return SUPPORTED_FEATURES.contains(feature);
    }
}
