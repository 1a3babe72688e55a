// Stand-in for React Native's bridge (the host): an interface that the JS side implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
