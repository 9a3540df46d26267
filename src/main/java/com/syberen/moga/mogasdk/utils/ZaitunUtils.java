/*
 * Static helpers for long toasts, error logging, reads of Intent extras and fragment arguments
 * that tolerate null, the installed version name, and two kinds of AlertDialog.
 */
package com.syberen.moga.mogasdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public final class ZaitunUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * A null Intent or a missing extra gives defaultValue.
     */
    public static int getIntIntent(Intent intent, String key, int defaultValue) {
        return intent == null ? defaultValue : intent.getIntExtra(key, defaultValue);
    }

    /**
     * Falls back only when the intent is null or the extra is absent or null; any string that is
     * present is returned as is.
     */
    public static String getStringIntent(Intent intent, String key, String defaultValue) {
        String value = intent == null ? null : intent.getStringExtra(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Bundle.getString with a default returns that default when the key is missing or maps to
     * null.
     */
    public static String getStringFragmentArgument(Bundle arguments, String key, String defaultValue) {
        return arguments == null ? defaultValue : arguments.getString(key, defaultValue);
    }

    public static String getVersionNameFromBuildConfig(Context context) {
        try {
            // Reads versionName of the installed package; if the package cannot be found, returns
            // an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void showDialog2Option(Context context, String title, String message,
                                         String okText, final Runnable okAction,
                                         String cancelText, final Runnable cancelAction) {
        // Each button closes the dialog and then runs its Runnable; the dialog attaches to the
        // given context, so that context needs to be an Activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        okAction.run();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAction.run();
                    }
                })
                .show();
    }

    public static void showInfo(Context context, String title, String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
