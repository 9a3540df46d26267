/*
 * Starts the Moga SDK when the application is created and then passes it the four account
 * parameters; termination deinitializes Moga and then turns off its Google in-app billing.
 */
package com.melvivan.moga;

import com.syberen.moga.mogasdk.gateway.Moga;
import com.lorberix.sdk.upush.GameApplication;

public class MainApplication extends GameApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Moga.initialize(this);
        String app_id = "YOUR_MOGA_APP_ID";
        String shared_key = "YOUR_MOGA_SHARED_KEY";
        String merchant_id = "YOUR_MOGA_MERCHANT_ID";
        String app_key = "YOUR_MOGA_APP_KEY";

        // The call takes app key second and shared key third, which is not the order the locals
        // are declared in.
        Moga.setMogaParams(app_id, app_key, shared_key, merchant_id);
    }

    @Override
    public void onTerminate() {
        Moga.deinitialize();
        Moga.deactivateGoogleInAppBilling();
        super.onTerminate();
    }


}
