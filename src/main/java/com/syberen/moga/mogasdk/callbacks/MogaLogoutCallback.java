/*
 * Logout result: a success message, an error code with its message, or exception text.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface MogaLogoutCallback {
    void success(String message);

    void error(int errorCode, String errorMessage);

    void exception(String exceptionMessage);
}
