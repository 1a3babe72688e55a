// Stand-in for React Native's bridge (the host): a map that native code fills for JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putNull(String key);

    void putMap(String key, ReadableMap value);
}
