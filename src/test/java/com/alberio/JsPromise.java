package com.alberio;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Plays JS's side of one promise: what the native method resolves or rejects it with. */
class JsPromise implements Promise {

    final CompletableFuture<Object> result = new CompletableFuture<>();
    volatile String code;

    @Override
    public void resolve(Object value) {
        result.complete(value);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        this.code = code;
        result.completeExceptionally(throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        result.completeExceptionally(throwable);
    }

    @Override
    public void reject(String code, String message) {
        reject(code, new Exception(message));
    }

    /** The resolved value; throws ExecutionException for a rejection. */
    Object get() throws Exception {
        return result.get(5, TimeUnit.SECONDS);
    }

    boolean rejected() {
        return result.isCompletedExceptionally();
    }
}
