/*
 * Token check result: user id if valid, needlogin with a message, an error code, or exception
 * text.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface MogaValidateTokenCallback {
    void success(String userId);

    void needlogin(String message);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
