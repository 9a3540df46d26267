/*
 * Outcome of a web login: token, user id, token expiry, name and email, or an error, or exception
 * text.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface LoginAccountWebBridge {
    void success(String userToken, String userId, String userTokenExpired, String userName, String userEmail);

    void error(int errorCode, String errorMessage);

    void exception(String errorMessage);
}
