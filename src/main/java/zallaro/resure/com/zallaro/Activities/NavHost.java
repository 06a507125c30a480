/*
 * Hosts the navigation graph in the fragmentHost container and links the bottom navigation bar to
 * it, showing bar items 1 to 4 only when the role from the launching Intent is not "user". Stored
 * data is loaded through DataController before navigation is set up. The back key then uses two
 * DataController flags to choose between moving inside the graph and starting MainViewPager.
 */
package zallaro.resure.com.zallaro.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.R;

public class NavHost extends FragmentActivity {

    NavController navController;

    BottomNavigationView bottomNavigation;

    String role = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nav_host);

        // Load the stored data.
       DataController.getInstance(NavHost.this).loadData();

        navController = Navigation.findNavController(this, R.id.fragmentHost);

        // The role must be read before setUpNavigation, which compares it with "user" to decide
        // which bar items to show.
        role = getIntent().getExtras().getString("role");
        setUpNavigation();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, there are three outcomes. With deepFragment set and
        // camectFragment clear, the graph moves from device pin settings to navigation_settings.
        // With camectFragment set, whatever deepFragment is, it returns to
        // devicePinSettingsFragment. With neither flag set, MainViewPager is started.
        super.onBackPressed();
        if(DataController.getInstance(getApplicationContext()).deepFragment && !DataController.getInstance(getApplicationContext()).camectFragment){
            navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
        }
        else if(DataController.getInstance(getApplicationContext()).camectFragment)
        {
            // Return to the device pin settings
            navController.navigate(R.id.devicePinSettingsFragment);
        }
        else {
            startActivity(new Intent(getApplicationContext(), MainViewPager.class));
        }
    }

    public void setUpNavigation() {
        // Navigation Bar
        bottomNavigation = findViewById(R.id.bottom_navigation);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentHost);

        // Item 0 is never changed here, so a "user" role keeps only the first bar item, while
        // other roles see items 0 to 4.
        if (role.equals("user"))
        {
            bottomNavigation.getMenu().getItem(1).setVisible(false);
            bottomNavigation.getMenu().getItem(2).setVisible(false);
            bottomNavigation.getMenu().getItem(3).setVisible(false);
            bottomNavigation.getMenu().getItem(4).setVisible(false);
            bottomNavigation.invalidate();
        }
        else
        {
            bottomNavigation.getMenu().getItem(1).setVisible(true);
            bottomNavigation.getMenu().getItem(2).setVisible(true);
            bottomNavigation.getMenu().getItem(3).setVisible(true);
            bottomNavigation.getMenu().getItem(4).setVisible(true);
            bottomNavigation.invalidate();
        }

        // The first literal comparison is always true and the others always false, so item 3 is
        // visible exactly when the role is not "user".
        if (("resureVersion".equals("resureVersion") && !role.equals("user")) || ("resureVersion".equals("portalVersion") && !role.equals("user")) || ("resureVersion".equals("cscVersion") && !role.equals("user")) || ("resureVersion".equals("eesVersion") && !role.equals("user")) )
            bottomNavigation.getMenu().getItem(3).setVisible(true);
        else
            bottomNavigation.getMenu().getItem(3).setVisible(false);

        // Binding the bar to the host's NavController makes a tap on a bar item open the matching
        // destination and keeps the selected item in step with navigation.
        NavigationUI.setupWithNavController(bottomNavigation, navHostFragment.getNavController());
    }
}
