/*
 * Builds fresh instances of five native modules and one view manager each time the host asks.
 * Tests find a module by its position in the returned list, so the order here is part of what they
 * rely on.
 */
package com.alberio;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The start: React Native takes every module and view manager of this package from here. */
public class JReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new AppSignatureModule(reactContext),
                new JDNSModule(reactContext),
                new JProxyModule(reactContext),
                new JKeyEventModule(reactContext),
                new JWebViewModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new JWebViewManager());
    }
}
