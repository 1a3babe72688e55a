// Stand-in for React Native's bridge (the host): a module that JS calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
