/*
 * Stand-in for Tencent push's manager (the push SDK and its server are not to be had here): each
 * call prints what the push service would be told, on one line.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static void registerPush(Context context) {
        System.out.println("[tpush] device registered for " + context.getPackageName());
    }

    public static void bindAccount(Context context, String account) {
        System.out.println("[tpush] account bound: " + account);
    }

    public static void clearLocalNotifications(Context context) {
        System.out.println("[tpush] local notifications cleared");
    }

    public static void addLocalNotification(Context context, XGLocalMessage message) {
        System.out.println("[tpush] local notification added: " + message.describe());
    }
}
