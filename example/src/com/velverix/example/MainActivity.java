package com.velverix.example;

import android.app.Activity;
import android.os.Bundle;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;

/**
 * The example app's one screen: it starts the SDK as an app developer would.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three flags default to false in SdkConfig, so each one must be turned on before the
        // SDK starts.
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setDebuggingStateAllowed(true);
        Api.startContext(this, config);
    }
}
