package com.meldania.powermanager;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows what the phone's sticky battery broadcast reports. Unlike the power actions, it needs no
 * root, busybox or confirmation.
 */
public class BatteryInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // A null receiver only reads the last sticky ACTION_BATTERY_CHANGED broadcast.
        Intent mBattery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int mLevel = mBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int mScale = mBattery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        ((TextView) findViewById(R.id.info)).setText(
                getString(R.string.battery_level) + ": " + (mLevel * 100 / mScale) + "%\n"
                + getString(R.string.battery_status) + ": " + name(R.array.battery_status, mBattery.getIntExtra(BatteryManager.EXTRA_STATUS, 0)) + "\n"
                + getString(R.string.battery_health) + ": " + name(R.array.battery_health, mBattery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) + "\n"
                + getString(R.string.battery_plugged) + ": " + name(R.array.battery_plugged, mBattery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) + "\n"
                + getString(R.string.battery_temperature) + ": " + mBattery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f + " °C\n"
                + getString(R.string.battery_voltage) + ": " + mBattery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV\n"
                + getString(R.string.battery_technology) + ": " + mBattery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
    }

    // The arrays are indexed by BatteryManager's constants; item 0 stands for any other value.
    private String name(int array, int value) {
        String[] names = getResources().getStringArray(array);
        return value > 0 && value < names.length ? names[value] : names[0];
    }
}
