// Stand-in for React Native (the registry does not serve react-android): the answer of an asynchronous method; every reject form
// ends in the four-argument one.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable, WritableMap userInfo);

    default void reject(String code, String message) {
        reject(code, message, null, null);
    }

    default void reject(String code, Throwable throwable) {
        reject(code, throwable == null ? null : throwable.getMessage(), throwable, null);
    }

    default void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    default void reject(Throwable throwable) {
        reject(null, throwable == null ? null : throwable.getMessage(), throwable, null);
    }

    default void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, throwable == null ? null : throwable.getMessage(), throwable, userInfo);
    }

    default void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    default void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, throwable == null ? null : throwable.getMessage(), throwable, userInfo);
    }

    default void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Deprecated
    default void reject(String message) {
        reject(null, message, null, null);
    }
}
