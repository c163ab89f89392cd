/*
 * Builds one block of "label: value" lines from android.os.Build fields, the SDK level and the
 * os.version system property, and shows it in the info view. It reads nothing else, so the text is
 * set once in onCreate and changes only when the screen is created again.
 */
package com.meldania.powermanager;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the device's facts from android.os.Build and the system. No root is needed.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same activity_info layout that BatteryInfoActivity sets, so both screens
        // write their whole text into the one R.id.info view.
        setContentView(R.layout.activity_info);

        ((TextView) findViewById(R.id.info)).setText(
                getString(R.string.device_manufacturer) + ": " + Build.MANUFACTURER + "\n"
                + getString(R.string.device_model) + ": " + Build.MODEL + "\n"
                + getString(R.string.device_device) + ": " + Build.DEVICE + "\n"
                + getString(R.string.device_android_version) + ": " + Build.VERSION.RELEASE + "\n"
                + getString(R.string.device_sdk) + ": " + Build.VERSION.SDK_INT + "\n"
                + getString(R.string.device_build_id) + ": " + Build.ID + "\n"
                + getString(R.string.device_kernel) + ": " + System.getProperty("os.version"));
    }
}
