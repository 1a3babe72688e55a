// Stand-in for React Native's bridge (the host): an array that JS hands to native code.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    int getInt(int index);
}
