/*
 * Callback for a consume step: either a success message, or an error code with its message.
 */
package com.syberen.moga.mogasdk.callbacks;

public interface GoogleConsumeCallback {
    void success(String message);

    void error(int errorCode, String errorMessage);
}
