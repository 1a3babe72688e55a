/*
 * Lets JS name Android key codes to block and lets native code ask whether a code is among them.
 * Each JS call writes a fresh set, and native callers reach the module through a static reference
 * that every construction overwrites, so getInstance returns the module from the latest
 * createNativeModules call.
 */
package com.alberio;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JKeyEventModule extends ReactContextBaseJavaModule {

    static final String TAG = "JKeyEventModule";

    private static JKeyEventModule sInstance;

    /** Key codes kept from the WebView. Each call from JS replaces the whole set. */
    private volatile Set<Integer> blockedKeyCodes = Collections.emptySet();

    public JKeyEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sInstance = this;
    }

    /** The module that the package created last. */
    public static JKeyEventModule getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "JKeyEvent";
    }

    @ReactMethod
    public void setBlockedKeyCodes(ReadableArray keyCodes) {
        // A new set is filled and then published in one volatile write, so shouldBlockKey sees
        // either the old set or the new one whole, never one half filled; duplicates collapse, so
        // [4, 4] becomes {4}.
        Set<Integer> codes = new HashSet<>();
        for (int i = 0; i < keyCodes.size(); i++) {
            codes.add(keyCodes.getInt(i));
        }
        Log.i(TAG, "Blocking key codes " + codes);
        blockedKeyCodes = codes;
    }

    public boolean shouldBlockKey(int keyCode) {
        return blockedKeyCodes.contains(keyCode);
    }
}
