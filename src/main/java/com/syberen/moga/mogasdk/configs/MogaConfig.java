/*
 * Holds static build-flavour and device-identity settings. buildVersion, compared without regard
 * to case, decides which of the debug, release-test and release checks is true. getModelNumber and
 * getMeid return fixed debug values only when the build is debug and the override flag is on;
 * otherwise they read the real device.
 */
package com.syberen.moga.mogasdk.configs;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.syberen.moga.mogasdk.utils.ZaitunUtils;

public final class MogaConfig {

    public static final String RELEASE_VERSION = "release";
    public static final String RELEASE_TEST_VERSION = "release-test";
    public static final String DEBUG_VERSION = "debug";
    public static final boolean isOverrideCompileVersion = true;
    /**
     * While this stays false, getModelNumber and getMeid return the real device values for every
     * buildVersion.
     */
    public static final boolean isOverrideModelAndMeidWhenDebugVersion = false;
    /**
     * Mutable and release by default; since the checks ignore case, "DEBUG" also counts as debug.
     */
    public static String buildVersion = RELEASE_VERSION;
    public static boolean IS_LOCKED_STATUS = true;
    public static final String debugVersionMeid = "00000";
    public static final String debugVersionModelNumber = "00000";


    public static boolean isLockedStatus(){
        return IS_LOCKED_STATUS;
    }

    public static boolean isDebugVersion() {
        return buildVersion.equalsIgnoreCase(DEBUG_VERSION);
    }

    public static boolean isReleaseTestVersion() {
        return buildVersion.equalsIgnoreCase(RELEASE_TEST_VERSION);
    }

    public static boolean isReleaseVersion(){
        return buildVersion.equalsIgnoreCase(RELEASE_VERSION);
    }

    public static String getModelNumber() {
        if (buildVersion.equalsIgnoreCase(DEBUG_VERSION) && isOverrideModelAndMeidWhenDebugVersion) {
            return debugVersionModelNumber;
        } else {
            return Build.MODEL;
        }
    }

    public static String getMeid(Context context) {
        if (buildVersion.equalsIgnoreCase(DEBUG_VERSION) && isOverrideModelAndMeidWhenDebugVersion) {
            return debugVersionMeid;
        } else {
            ZaitunUtils.LogE("Moga", "use device meid");
            // TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and throws
            // SecurityException without it.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        }
    }
}
