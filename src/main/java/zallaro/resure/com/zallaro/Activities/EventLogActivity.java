package zallaro.resure.com.zallaro.Activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import zallaro.resure.com.zallaro.R;

/**
 * Shows a device's event log outside the device screen. Its layout holds EventLogFragment, which
 * reads the "deviceUUID" extra from this activity's intent.
 */
public class EventLogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_log);
    }
}
