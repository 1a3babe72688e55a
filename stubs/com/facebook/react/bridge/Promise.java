// Stand-in for React Native's bridge (the host): the JS side of a promise that a native method settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);

    void reject(String code, String message);
}
