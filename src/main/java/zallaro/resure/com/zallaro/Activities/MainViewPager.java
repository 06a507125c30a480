package zallaro.resure.com.zallaro.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import zallaro.resure.com.zallaro.Activities.AccountSettings.SettingsFragment;
import zallaro.resure.com.zallaro.Activities.AddDevice.AddIPIOActivity;
import zallaro.resure.com.zallaro.Activities.DeviceList.DeviceListFragment;
import zallaro.resure.com.zallaro.R;

/**
 * The signed-in home: two pages, the device list and the account settings. Its buttons put the
 * list into edit mode, switch it between grid and list, and start adding a device.
 */
public class MainViewPager extends FragmentActivity {

    /**
     * Static so that DeviceListFragment can show the edit or stop-edit background on it.
     */
    public static Button editButton;

    DeviceListFragment deviceListFragment;
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view_pager);

        deviceListFragment = DeviceListFragment.newInstance(0, "Devices");
        settingsFragment = SettingsFragment.newInstance(1, "Settings");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? deviceListFragment : settingsFragment;
            }

            // After a rotation the pager shows the restored fragment, not the one made above, so
            // the buttons must act on that one.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (position == 0) {
                    deviceListFragment = (DeviceListFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Devices" : "Settings";
            }
        });

        editButton = (Button) findViewById(R.id.editButton);
        Button switchViewButton = (Button) findViewById(R.id.switchViewButton);
        Button addDeviceButton = (Button) findViewById(R.id.addDeviceButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceListFragment.editMode();
            }
        });

        switchViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceListFragment.switchViews();
            }
        });

        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainViewPager.this, AddIPIOActivity.class));
            }
        });
    }
}
