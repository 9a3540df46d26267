/*
 * Login result for the app: user id, email and name, or an error, or exception text.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface MogaLoginCallback {
    void success(String userId, String userEmail, String userName);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
