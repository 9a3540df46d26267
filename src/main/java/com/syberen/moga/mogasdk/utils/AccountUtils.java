/*
 * Keeps the signed-in account in Prefs as five keyed values plus a per-app marker keyed by the
 * package name. addNewAccount writes all six, updateToken replaces only user id, token and expiry,
 * and removeExistingAccount deletes all six. isMogaLogin and getUserData treat a stored token as a
 * login, while isAppLogin checks only the package-name marker. addAppLogin sets that marker only
 * when a token already exists. initAccountTypeAndName fills the three static strings from string
 * resources.
 */
package com.syberen.moga.mogasdk.utils;

import android.content.Context;

import com.syberen.moga.mogasdk.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for dealing with account management within the app.
 */
public final class AccountUtils {

    /**
     * These stay empty strings until initAccountTypeAndName runs.
     */
    private static String accountType = "";
    private static String accountName = "";
    private static String mimeType = "";

    public static void addNewAccount(Context context, String token, String userid, String tokenExpired, String username, String userEmail) {
        Prefs.with(context).save("account_param_token", token);
        Prefs.with(context).save("account_param_userid", userid);
        Prefs.with(context).save("account_param_token_expired", tokenExpired);
        Prefs.with(context).save("account_param_username", username);
        Prefs.with(context).save("account_param_useremail", userEmail);
        // Marks this package as logged in; isAppLogin checks the same key and
        // removeExistingAccount clears it.
        Prefs.with(context).save(context.getPackageName(), "app_login");
    }

    public static void initAccountTypeAndName(Context context) {
        accountName = context.getString(R.string.mogasdk_account_name);
        accountType = context.getString(R.string.mogasdk_account_type);
        mimeType = context.getString(R.string.mogasdk_mimetype);
    }

    public static void removeExistingAccount(Context context) {
        Prefs.with(context).remove("account_param_token");
        Prefs.with(context).remove("account_param_userid");
        Prefs.with(context).remove("account_param_token_expired");
        Prefs.with(context).remove("account_param_username");
        Prefs.with(context).remove("account_param_useremail");
        Prefs.with(context).remove(context.getPackageName());
    }

    public static boolean isMogaLogin(Context context) {
        String token = Prefs.with(context).getString("account_param_token", null);
        return token != null;
    }

    public static boolean isAppLogin(Context context) {
        String appLogin = Prefs.with(context).getString(context.getPackageName(), null);
        return appLogin != null;
    }

    /**
     * Leaves username, email and the app-login marker untouched.
     */
    public static void updateToken(Context context, String userid, String token, String tokenExpired) {
        Prefs.with(context).save("account_param_userid", userid);
        Prefs.with(context).save("account_param_token", token);
        Prefs.with(context).save("account_param_token_expired", tokenExpired);
    }

    /**
     * Returns user id, username and email in that order, and any of them may be null. With no
     * stored token the result is null. Callers read index 0 as the user id.
     */
    public static List<String> getUserData(Context context) {
        String token = Prefs.with(context).getString("account_param_token", null);
        if (token != null) {
            String userId = Prefs.with(context).getString("account_param_userid", null);
            String userName = Prefs.with(context).getString("account_param_username", null);
            String userEmail = Prefs.with(context).getString("account_param_useremail", null);

            List<String> userData = new LinkedList<>();
            userData.add(userId);
            userData.add(userName);
            userData.add(userEmail);
            return userData;
        }
        return null;
    }

    /**
     * Returns an empty string, not null, when no token is stored.
     */
    public static String getToken(Context context) {
        return Prefs.with(context).getString("account_param_token", "");
    }

    /**
     * Returns false and writes nothing when no token is stored.
     */
    public static boolean addAppLogin(Context context) {
        String token = Prefs.with(context).getString("account_param_token", null);

        if (token != null) {
            // the app login entry is keyed by the package name
            Prefs.with(context).save(context.getPackageName(), "app_login");
            return true;
        }
        return false;
    }


}
