/*
 * Shows developer diagnostics only when MogaConfig reports a debug build and the caller marks the
 * message as internal; otherwise each method does nothing. Dialog output goes through
 * ZaitunUtils.showInfo, and toast output is also logged at error level under the DeviceDebug tag.
 */
package com.syberen.moga.mogasdk.utils;

import android.content.Context;

import com.syberen.moga.mogasdk.configs.MogaConfig;

public class DebugUtils {

    public static void showDeviceDebug(Context context, boolean isInternalMessage, String title, String message) {
        if (MogaConfig.isDebugVersion()) {
            if (isInternalMessage) {
                ZaitunUtils.showInfo(context, title, message);
            }
        }
    }

    public static void showToastDeviceDebug(Context context, boolean isInternalMessage, String message) {
        if (MogaConfig.isDebugVersion()) {
            if (isInternalMessage) {
                if (context != null) {
                    ZaitunUtils.LogE("DeviceDebug", message);
                    ZaitunUtils.showToast(context, message);
                }
            }
        }
    }

    /**
     * Skips a null context and adds a fixed title before delegating.
     */
    public static void showDeviceDebug(Context context, boolean isInternalMessage, String message) {
        if (context != null) {
            showDeviceDebug(context, isInternalMessage, "for developer only message", message);
        }
    }
}
