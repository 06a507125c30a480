package zallaro.resure.com.zallaro.Activities.DeviceScreen.Users;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import zallaro.resure.com.zallaro.R;

/**
 * Shows a device's users outside the device screen. Its layout holds UsersFragment, which reads
 * the device extras from this activity's intent.
 */
public class UsersActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
    }
}
