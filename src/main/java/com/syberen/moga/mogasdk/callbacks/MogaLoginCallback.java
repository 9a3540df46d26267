package com.syberen.moga.mogasdk.callbacks;

/**
 * Receives the outcome of a Moga login request.
 */
public interface MogaLoginCallback {
    void success(String expiredToken, String uid, String email);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
