/*
 * Hosts the Unity game and ties the LorbeRix bridge to this activity's lifecycle: creation
 * registers a new MogaSdkBridge with this activity, and destruction tells the bridge to shut down.
 */
package com.melvivan.moga;

import android.os.Bundle;

import com.lorberix.sdk.Activity.UnityNativeActivity;
import com.lorberix.sdk.bridge.LorbeRixSdkBridge;

public class GameActivity extends UnityNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().takeSurface(null);

        LorbeRixSdkBridge.getInstance().initSdk(new MogaSdkBridge(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LorbeRixSdkBridge.getInstance().onDestroy();
    }
}
