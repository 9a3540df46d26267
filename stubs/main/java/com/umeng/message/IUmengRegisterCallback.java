/*
 * Stand-in for UMeng push's registration callback (the push SDK can't run here).
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorDesc);
}
