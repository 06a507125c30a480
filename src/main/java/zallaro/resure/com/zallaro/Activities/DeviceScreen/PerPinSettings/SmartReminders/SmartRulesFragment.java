/*
 * Shows the weekly auto arm or auto disarm times for the pin stored in DataController and keeps
 * them in step with the server. After the view exists, getScheduledRules fetches the schedule,
 * picks the pin entry, then Arm or Disarm by the shared autoArmAll flag, then the days map, and
 * builds a SmartRulesAdapter over those nested maps on the UI thread. The adapter edits the maps
 * in place and calls updateScheduleRules, which posts the whole tree and, on any response, fetches
 * again so the list is rebuilt from the server's copy. The two tab buttons flip autoArmAll before
 * refetching.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.SmartReminders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class SmartRulesFragment extends Fragment implements SmartRulesAdapter.EventListener {

    SmartRulesViewModel smartRulesViewModel;

    SmartRulesAdapter adapter;
    /**
     * Row labels handed to the adapter; index i is also the key of that day in the days map.
     */
    ArrayList<String> days = new ArrayList<String>();

    Button saveButton,
            backArrow,
            selectTime;

    NavController navController;
    BottomNavigationView bottomNavigation;
    TextView siteName;
    /**
     * currentPin is pinTapped as text, and "-1" selects the all-pins title.
     */
    String currentPin,
            deviceUUID;
    ListView lv;
    Button armAllButton,disarmAllButton;
    Switch active;

    /**
     * Taken from DataController in onViewCreated and looked up by currentPin to show the pin's
     * name.
     */
    public Map<String, Object> deviceDetails;
    /**
     * Replaced by each fetch with the root, pin, mode and days maps of the response; the adapter
     * receives these same objects and writes into them.
     */
    Map<String,Object> smartReminders = new HashMap<>(),
                       smartRemindersForPin = new HashMap<>(),
                       smartRemindersForType = new HashMap<>(),
                       smartRemindersForDays = new HashMap<>();

    /**
     * Packs index and title into the argument bundle under "someInt" and "someTitle".
     */
    public static SmartRulesFragment newInstance(int index, String title) {
        SmartRulesFragment fragment = new SmartRulesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("someInt", index);
        bundle.putString("someTitle", title);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        smartRulesViewModel =
                ViewModelProviders.of(this).get(SmartRulesViewModel.class);
        View root = inflater.inflate(R.layout.fragment_smart_rules, container, false);

        // Resetting autoArmAll to true makes every new view start on the arm schedule, which the
        // first fetch in onViewCreated reads.
        DataController.getInstance(getContext()).autoArmAll = true;
        DataController.getInstance(getContext()).deepFragment = true;
        DataController.getInstance(getContext()).deepFragSettings = false;
        DataController.getInstance(getContext()).deepFragRules = false;
        DataController.getInstance(getContext()).deepFragSmartRules = true;
        DataController.getInstance(getContext()).camectFragment = false;

        // days is a field that outlives the view, so it is emptied before the seven names are
        // added for a recreated view.
        days.clear();
        days.add("Monday");
        days.add("Tuesday");
        days.add("Wednesday");
        days.add("Thursday");
        days.add("Friday");
        days.add("Saturday");
        days.add("Sunday");


        return root;

    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resolved through the activity's nav host, so every navigate call below goes through that
        // controller.
        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);

        //Bottom Nav Bar Stuff
        bottomNavigation = getView().findViewById(R.id.top_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // With all pins selected or a user role, only menu item 2 stays visible.
        if((DataController.getInstance(getContext()).pinTapped == -1 || DataController.getInstance(getContext()).role.equals("user")) ){
            //only show the third item
            bottomNavigation.getMenu().getItem(2).setVisible(true);
            bottomNavigation.getMenu().getItem(1).setVisible(false);
            bottomNavigation.getMenu().getItem(0).setVisible(false);

        }
        // Runs after the block above, so for a user role item 1 is hidden by both checks, and an
        // empty PORTALACCESS value hides it as well.
        if(DataController.getInstance(getContext()).user.get("PORTALACCESS").toString().isEmpty() || DataController.getInstance(getContext()).role.equals("user")){
            //Hide the second item
            bottomNavigation.getMenu().getItem(1).setVisible(false);
        }


        deviceUUID = DataController.getInstance(getContext()).DeviceUUID;
        // pinTapped -1 becomes "-1", which picks the all-pins title below and the "-1" entry of
        // the fetched schedule data.
        currentPin = String.valueOf(DataController.getInstance(getContext()).pinTapped);
        lv = (ListView) getView().findViewById(R.id.listView);
        armAllButton = (Button)getView().findViewById(R.id.autoArmList);
        disarmAllButton = (Button)getView().findViewById(R.id.autoDisarmList);

        selectTime = (Button)getView().findViewById(R.id.time_button);
        active = (Switch)getView().findViewById(R.id.active_switch);

        siteName = (TextView)getView().findViewById(R.id.pinTitle);

        //Get details of the selected pin
        deviceDetails = DataController.getInstance(getContext()).deviceDetails;
        // Only read in the else branch, so it may be null when currentPin is "-1".
        Map<String, Object> pinDetails = (Map<String, Object>) deviceDetails.get(currentPin);
        if(currentPin.equals("-1")){
            siteName.setText("All Pins");
        }
        else{
            siteName.setText(pinDetails.get("pinName").toString());
        }

        //Handle buttons
        backArrow = (Button)getView().findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back and save both return to the settings screen through the same navigation
                // action.
                navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
            }
        });

        saveButton = (Button)getView().findViewById(R.id.saveButtonScheduledRules);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Save sends nothing itself, because each edit is posted by the adapter as soon as
                // it is made.
                navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
            }
        });

        armAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Show the auto arm schedule
                DataController.getInstance(getContext()).autoArmAll = true;

               // The flag is set before fetching because the response handler reads it to choose
               // the Arm or Disarm entry.
               armAllButton.setBackgroundResource(R.drawable.rounded_short_buttons_active);
               armAllButton.setTextColor(getResources().getColor(R.color.white));
               disarmAllButton.setBackgroundResource(R.drawable.rounded_short_buttons_inactive);

               // Refetches rather than reusing the loaded maps, so the list shows the server's
               // current arm schedule.
               getScheduledRules();
            }
        });

        disarmAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Show the auto disarm schedule
                DataController.getInstance(getContext()).autoArmAll = false;

                disarmAllButton.setBackgroundResource(R.drawable.rounded_short_buttons_active);
                disarmAllButton.setTextColor(getResources().getColor(R.color.white));
                armAllButton.setBackgroundResource(R.drawable.rounded_short_buttons_inactive);

                // The fetch is started on a new thread, so the info dialog below opens at once
                // without waiting for it.
                getScheduledRules();

                // Disarm alert dialog
                if(!DataController.getInstance(getContext()).autoArmAll) {
                    // Shown every time the disarm tab is tapped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Auto Disarm Info");
                    builder.setMessage("Please ensure your system is set to auto disarm before anyone is due on the property. Failure to do so will result in the RE:SURE Control Centre having to unnecessarily respond.");
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }

                            });

                    builder.setIcon(R.drawable.resureicon);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

       // Populate ListView
        getScheduledRules();
    }

    /**
     * Matches menu items by their title text; returning false leaves the tapped item unselected in
     * the bar.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if( item.getTitle().equals("Settings")) {
                navController.navigate(R.id.action_scheduledRulesFragment_to_devicePinSettingsFragment);
            }
            if( item.getTitle().equals("Rules")){
                navController.navigate(R.id.action_scheduledRulesFragment_to_rulesFragment);
            }

            return false;
        }
    };


    public void getScheduledRules(){
            // The request is started from a new thread; the callback does the parsing and hands
            // the adapter work to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        HTTPClient.getScheduledActions(deviceUUID, new Callback() {
                            // On failure nothing changes, so the list keeps the adapter it already
                            // had, or stays empty on the first load.
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                Gson gson = new GsonBuilder().create();
                                // Parses the body into generic maps, where nested JSON objects
                                // become nested maps and numbers become Double.
                                Type gsonType = new TypeToken<Map<String, Object>>() {
                                }.getType();
                                Map<String,Object> data = new HashMap<>();
                                data = gson.fromJson(response.body().string(), gsonType);

                                //Get rules mode to be populated in listView
                                String mode = DataController.getInstance(getContext()).autoArmAll? "Arm" : "Disarm";

                                // The mode is read when the response arrives, so a tab tap made
                                // during the request decides which schedule is shown. The expected
                                // shape is data, then a pin key such as "3", then "Arm" or
                                // "Disarm", then "days" keyed "0" to "6"; each level must be
                                // present, or the next get call throws.
                                smartReminders = (Map<String, Object>) data.get("data");
                                smartRemindersForPin = (Map<String, Object>) smartReminders.get(currentPin);
                                smartRemindersForType= (Map<String, Object>) smartRemindersForPin.get(mode);
                                smartRemindersForDays= (Map<String, Object>) smartRemindersForType.get("days");

                                // getActivity() is null once the fragment is detached, so a
                                // response that arrives late is dropped here.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A new adapter is built over the new maps each time, so
                                        // later edits always write into the most recently fetched
                                        // tree.
                                        adapter = new SmartRulesAdapter(days, getContext(), DataController.getInstance(getContext()).autoArmAll,
                                                                        smartReminders, smartRemindersForPin, smartRemindersForType, smartRemindersForDays, deviceUUID, SmartRulesFragment.this);
                                        adapter.notifyDataSetChanged();
                                        lv.setAdapter(adapter);
                                    }
                                });

                            }
                        });

                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    /**
     * Called by the adapter with the whole schedule tree for every pin, not only the current one.
     */
    @Override
    public void updateScheduleRules(String DeviceUUID, JsonObject smartReminderJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HTTPClient.postScheduledActions(DeviceUUID, smartReminderJson, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // A detached fragment has no activity, so in that case the failure is
                            // dropped without a message.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getContext(), "Failed to update, please try again later", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Any response, whatever its status code, triggers a refetch, so the list
                        // shows the server's copy of the schedule.
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            //After response, now update local data
                            getScheduledRules();
                        }
                    });

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
