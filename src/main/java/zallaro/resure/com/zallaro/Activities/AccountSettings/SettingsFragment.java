/*
 * Settings screen that mirrors and edits the shared DataController state through a notifications
 * switch, an auto-login switch, a change-PIN row and a logout button. Views are found and wired in
 * onCreateView, and each switch is first set from a DataController field and only then given its
 * listener. The notifications switch sends the new value to the server on a background thread and
 * writes notificationsEnabled back only after a response arrives. The auto-login switch writes
 * autoLogin and saves at once. Logout resets the stored user ID, persists it and restarts
 * HomeActivity.
 */
package zallaro.resure.com.zallaro.Activities.AccountSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Activities.HomeActivity;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class SettingsFragment extends Fragment {

    Button logOut;
    TableRow notiRow;
    TableRow changePinRow;
    Switch notiSwitch;
    Switch savePinSwitch;

    View view;

    private String title;
    private int page;

    /**
     * Opens the ChangePin activity; onCreateView attaches it to the change-PIN row.
     */
    private View.OnClickListener openChangePin = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            final Intent intent = new Intent(getActivity().getApplicationContext(), ChangePin.class);
            startActivity(intent);
        }
    };

    /**
     * Stores page and title in the argument bundle under someInt and someTitle, which onCreate
     * reads back. The fragment must be built here, because getArguments() is null for an instance
     * made with the plain constructor, and onCreate would then throw.
     */
    public static SettingsFragment newInstance(int page, String title) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A missing someInt falls back to 0; a missing someTitle leaves title null.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the settings layout.
        view = inflater
                .inflate(R.layout.fragment_settings, container, false);

        setHasOptionsMenu(true); //This allows the fragment to accept actions

        logOut = (Button) view.findViewById(R.id.settings_fragment_logout_button);
        notiRow = (TableRow) view.findViewById(R.id.notiRow);
        changePinRow = (TableRow) view.findViewById(R.id.changePinRow);
        changePinRow.setOnClickListener(openChangePin);
        notiSwitch = (Switch) view.findViewById(R.id.notifSwitch);
        // The switch starts from the cached notificationsEnabled flag; the listener is attached
        // after this, so the initial setChecked does not send a request.
        notiSwitch.setChecked(DataController.getInstance(getActivity().getApplicationContext()).notificationsEnabled);
        notiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Change notification settings for device
                String notifications = "no";
                // The server takes the setting as the string yes or no, so checked maps to yes and
                // unchecked to no.
                if (isChecked) {
                    notifications = "yes";
                }
                // Copied into a final local so the anonymous Runnable below can capture it.
                final String notification = notifications;
                // The request is started off the UI thread, and its callbacks run on other
                // threads, so every UI or state change inside them is posted with runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The user ID is read when the thread runs and sent as its decimal
                            // string, so 42 becomes "42".
                            String userID = String.valueOf(DataController.getInstance(getContext()).UserID);
                            // A failure is reported with a toast; the switch stays flipped while
                            // the cached flag keeps its old value.
                            HTTPClient.updateUserNotifications(notification, userID, new Callback() {
                                @Override
                                public void onFailure(@NotNull Call call, IOException e) {
                                    // A detached fragment has no activity to show a toast on, so
                                    // the failure is dropped.
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the UI thread because the fragment
                                            // can detach between posting and running.
                                            if (getActivity() == null) return;
                                            Toast.makeText(getActivity(), "Failed to update, please try again later", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                    // The flag is written on the UI thread; getActivity() is null
                                    // if the fragment has been detached before the response
                                    // arrives, and then nothing is done.
                                    if (getActivity() == null) { response.close(); return; }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;
                                            DataController.getInstance(getActivity().getApplicationContext()).notificationsEnabled = isChecked;
                                        }
                                    });
                                    // Closed after posting so the connection is released; the
                                    // early-return branch above closes it too.
                                    response.close();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });

        savePinSwitch = (Switch) view.findViewById(R.id.autoLoginSwitch);
        // Initial state comes from the cached autoLogin flag; the listener is attached afterwards,
        // so this call does not save.
        savePinSwitch.setChecked(DataController.getInstance(getActivity().getApplicationContext()).autoLogin);
        savePinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Writes the flag and persists it straight away, with no server call.
                DataController.getInstance(getActivity().getApplicationContext()).autoLogin = isChecked;
                DataController.getInstance(getActivity().getApplicationContext()).saveData();
            }
        });

        // loadData refreshes the DataController fields from storage after the listener is
        // attached. If the loaded autoLogin differs from the switch, the setChecked below fires
        // the listener, which writes the same value back and saves again.
        DataController.getInstance(getContext()).loadData();

        if (!DataController.getInstance(getContext()).autoLogin)
        {
            savePinSwitch.setChecked(false);
        } else
        {
            savePinSwitch.setChecked(true);
        }

        // Logout always goes through a confirmation dialog first.
        logOut.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                confirmLogout();
            }
        });

        return view;
    }

    /**
     * Asks for confirmation. Yes clears the session and returns to HomeActivity; No only closes
     * the dialog.
     */
    public void confirmLogout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to logout? \nAuto-Login will be turned off.");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // When the stored user map holds an IPIO_CODE, auto-login is switched off and the
                // code is replaced with an empty string. The map is the one DataController holds,
                // so put changes it in place.
                if(DataController.getInstance(getActivity().getApplicationContext()).user.get("IPIO_CODE") != null && DataController.getInstance(getActivity().getApplicationContext()).user.get("IPIO_CODE").toString() != ""){
                    Map<String, Object> user = DataController.getInstance(getActivity().getApplicationContext()).user;
                    DataController.getInstance(getActivity().getApplicationContext()).autoLogin = false;
                    user.put("IPIO_CODE", "");
                    DataController.getInstance(getActivity().getApplicationContext()).user = user;
                }
                // UserID is reset to 0, and saveData persists it together with the autoLogin and
                // user changes above, before any navigation.
                DataController.getInstance(getActivity().getApplicationContext()).UserID = 0;
                DataController.getInstance(getActivity().getApplicationContext()).saveData();

                // finish() only asks the host activity to close, so getActivity() still returns it
                // for building and starting the intent below.
                getActivity().finish();

                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("MANUAL_LOGOUT", true);
                // If HomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
                // activities above it instead of stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
