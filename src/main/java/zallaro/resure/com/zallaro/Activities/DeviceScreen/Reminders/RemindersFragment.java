/*
 * Shows the reminders of one device in an expandable list and sends each reminder's settings back
 * to the server. When the view is created, it reads the device ID from the host activity's intent,
 * clears the DataController deep-fragment flags, and starts a background fetch through
 * HTTPClient.getDeviceReminders. The response's "data" list is turned into a RemindersListAdapter
 * on the UI thread. If that list comes back missing or empty, the fragment asks the server to
 * create reminders and then fetches again. Later, expanding or collapsing a group sends that
 * reminder's active, time and days values through HTTPClient.updateReminder, read from the
 * adapter's _listDataChild list, which the adapter's controls edit in place.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.Reminders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class RemindersFragment extends Fragment {

    /**
     * Set in onCreateView from the intent extras and read later by both background requests,
     * including from updateReminder's thread.
     */
    public String deviceID;

    /**
     * Position of the group that is currently open, or -1 before any group has been expanded;
     * onGroupExpand uses it so that at most one group is open at a time.
     */
    private int lastExpandedPosition = -1;

    ExpandableListView expRemindersListView;

    RemindersViewModel viewModel;

    NavController navController;
    BottomNavigationView bottomNavigation;
    /**
     * Assigned only on the UI thread once the fetch returns at least one reminder. updateReminder
     * reads its list, so it relies on that fetch having finished.
     */
    RemindersListAdapter remindersListAdapter;

    /**
     * Packs the two values into the argument bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static RemindersFragment newInstance(int someInt, String someTitle) {
        RemindersFragment myFragment = new RemindersFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(RemindersViewModel.class);
        View root = inflater.inflate(R.layout.fragment_reminders, container, false);
        // Lifts the root view above its siblings; onViewCreated later raises it further, to 100.
        ViewCompat.setTranslationZ(root, 1);

        // The host activity must have been started with a "deviceID" extra; without any extras
        // getExtras() returns null and the call that follows throws.
        deviceID = getActivity().getIntent().getExtras().getString("deviceID");
        // String.valueOf turns the stored UserID into its text form for the request parameters.
        String userID = String.valueOf(DataController.getInstance(getContext()).UserID);

        //Make sure all deep fragments are closed
        DataController.getInstance(getContext()).deepFragment = false;
        DataController.getInstance(getContext()).deepFragSettings = false;
        DataController.getInstance(getContext()).deepFragRules = false;
        DataController.getInstance(getContext()).deepFragSmartRules = false;
        DataController.getInstance(getContext()).camectFragment = false;

        // The load runs asynchronously, so onCreateView returns at once and the list is filled
        // only when the server answers.
        getDeviceReminders(deviceID, userID);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.setTranslationZ(view, 100);

        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
        bottomNavigation = (BottomNavigationView) getView().findViewById(R.id.bottom_navigation);

        expRemindersListView = (ExpandableListView) getView().findViewById(R.id.expandable_reminders_list);

        // Returning false keeps ExpandableListView's default toggle. A click on an already
        // expanded group therefore collapses it, and the reminder is sent just before that
        // happens.
        expRemindersListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (parent.isGroupExpanded(groupPosition)) {
                    //Close reminder
                    updateReminder(groupPosition);
                }
                return false;
            }
        });

        // Keeps a single group open. For example, with group 1 open, expanding group 3 sends
        // reminder 1 and collapses it, records 3 and sends reminder 3. Collapsing through
        // collapseGroup does not go through onGroupClick, so reminder 1 is sent here.
        expRemindersListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    updateReminder(lastExpandedPosition);
                    expRemindersListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                updateReminder(groupPosition);
            }
        });

        Button back = (Button) getView().findViewById(R.id.view_pager_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole host activity rather than navigating back inside it.
                getActivity().finish();
            }
        });

        //Check notifications are on etc
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        // Checks the system-level notification setting for this app.
        if (enabled == false) {
            //Prompt the user to enable notifications
            displayAlert("Enable Notifications", "You must have notifications switched on for RE:SURE I/O for the reminders to work. Please go to your settings and enable notifications for this app.");
        }
        // A second, independent check on a registration flag kept in DataController. When both
        // checks fail, two identical dialogs are shown.
        if (DataController.getInstance(getContext()).notificationsEnabled == false) {
            displayAlert("Enable Notifications", "You must have notifications switched on for RE:SURE I/O for the reminders to work. Please go to your settings and enable notifications for this app.");
        }
    }

    /**
     * index is a group position. It addresses _listDataChild directly because the adapter holds
     * exactly one reminder map per header, in the same order.
     */
    public void updateReminder(int index) {
        List<Map<String, Object>> reminders = remindersListAdapter._listDataChild;
        Map<String, Object> thisReminder = reminders.get(index);
        String rActive = thisReminder.get("active").toString();
        String rTime = thisReminder.get("time").toString();
        String rDays = thisReminder.get("days").toString();
        // Gson reads JSON numbers in an untyped Map as Double, so the id is parsed as a double and
        // then truncated; for example, "12.0" becomes 12.
        final int finalReminderID = (int) Double.parseDouble(thisReminder.get("id").toString());

        // The request is started off the UI thread. Its result arrives only through the Callback:
        // onFailure tells the user the reminder was not saved, and onResponse just closes the
        // response.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HTTPClient.updateReminder(rActive, rTime, rDays, deviceID, finalReminderID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "Failed to update, please try again later", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    // Error
                    e.printStackTrace();
                }
            }
        });

        // Start thread
        thread.start();

        // These logs run right after the thread starts, before the request has completed.
        Log.d("REMINDERS", "Updated: " + reminders.get(index));
        Log.d("REMINDERS", "");
    }

    /**
     * Fetches the reminders for deviceID and userID and binds them to the list. If none exist, it
     * creates them and then calls itself again from the create callback.
     */
    public void getDeviceReminders(String deviceID, String userID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Load the device reminders
                    HTTPClient.getDeviceReminders(deviceID, userID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            final Gson gson = new GsonBuilder().create();

                            //Parse the response
                            Map<String, Object> newMap = new HashMap<String, Object>();
                            Type typeToken = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            // Reads the whole body as one string. Gson turns a JSON array under
                            // "data" into an ArrayList of maps, which the cast below relies on.
                            newMap = gson.fromJson(response.body().string(), typeToken);
                            final ArrayList<Map<String, Object>> finalDeviceReminders = (ArrayList<Map<String, Object>>) newMap.get("data");

                            // A missing "data" key or an empty array both lead to the create
                            // branch.
                            if (finalDeviceReminders != null && finalDeviceReminders.size() > 0) {
                                //Apply reminders
                                Log.d("REMINDERS", "Got reminders: " + finalDeviceReminders);
                                // preparing list data
                                List<String> listDataHeader = new ArrayList<String>();
                                // The header order fixes what each index means: the adapter pairs
                                // header i with reminder i, and showReminderInfo uses the same 0
                                // to 3 order.
                                listDataHeader.add("First Disarm Reminder");
                                listDataHeader.add("First Arm Reminder");
                                listDataHeader.add("Second Disarm Reminder");
                                listDataHeader.add("Second Arm Reminder");

                                // The adapter is built and attached on the UI thread because views
                                // may only be touched there. This runs inside the network
                                // callback, so getActivity() must still be attached.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        remindersListAdapter = new RemindersListAdapter(getActivity(), getContext(), listDataHeader, finalDeviceReminders);
                                        expRemindersListView.setAdapter(remindersListAdapter);
                                    }
                                });
                            } else {
                                //Reminders don't exist, create them
                                try {
                                    // After a successful create, the fetch runs again. Each
                                    // further empty answer triggers another create and fetch.
                                    HTTPClient.createDeviceReminders(userID, deviceID, new Callback() {
                                        @Override
                                        public void onFailure(@NotNull Call call, IOException e) {
                                        }

                                        @Override
                                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {

                                            //Attempt to get reminders again
                                            getDeviceReminders(deviceID, userID);

                                            //Now close the response
                                            response.close();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Error
                                    e.printStackTrace();
                                }
                            }
                            //Now close the response
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    // Error
                    e.printStackTrace();
                }
            }
        });

        // Start thread
        thread.start();
    }

    /**
     * section follows the header order set in getDeviceReminders; any value outside 0 to 3 shows
     * nothing.
     */
    public void showReminderInfo(int section) {
        switch (section) {
            case 0:
                displayAlert("First Disarm Reminder","This will remind you if your premises is still armed at this time. This should be set to remind you before you enter the grounds & create unnecessary activations in the morning.");
                break;
            case 1:
                displayAlert("First Arm Reminder","This will remind you if your premises is still disarmed at this time. This can be used to remind you to arm the system if you are leaving the property during the day.");
                break;
            case 2:
                displayAlert("Second Disarm Reminder","This will remind you if your premises is still armed at this time. This should be set to remind you before you enter the grounds & create unnecessary activations.");
                break;
            case 3:
                displayAlert("Second Arm Reminder","This will remind you if your premises is still disarmed at this time. This can be used to remind you to arm the system at the end of the day.");
                break;
        }
    }

    /**
     * Builds a cancelable dialog with a single OK button that cancels it. The window animation is
     * set on the created dialog before show() so that it applies to the first appearance.
     */
    public void displayAlert(String displayTitle, String displayMessage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(displayTitle);
        alertDialog.setMessage(displayMessage);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }
}
