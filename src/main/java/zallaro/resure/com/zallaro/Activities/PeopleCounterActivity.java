/*
 * Shows one device's people-counter settings, using the device UUID, name, ID and role from the
 * launching Intent; the UUID keys each HTTP request. Each time the activity resumes, loadCount
 * fetches the stored threshold and notification values and writes them into the two EditTexts.
 * setThresholds sends the edited text back, and resetCount clears the count on the device. Every
 * request starts on a new thread, its OkHttp callback parses or closes the response, and any view
 * change is posted back to the UI thread. A popup menu opens the users list or the event log for
 * the same device.
 */
package zallaro.resure.com.zallaro.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Activities.DeviceScreen.Users.UsersActivity;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class PeopleCounterActivity extends Activity {

    String deviceUUID;
    String deviceName;
    String deviceID;
    String role;
    EditText threshold;
    EditText notification;
    /**
     * Hold the values from the last loadCount reply; they are written on the callback thread and
     * then read in the UI-thread runnable that follows.
     */
    String thresholdNumber;
    String notificationNumber;
    ImageView menuButtonImg;
    PopupMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_people_counter);

        deviceUUID = getIntent().getExtras().getString("deviceUUID");

        deviceName = getIntent().getExtras().getString("deviceName");
        role = getIntent().getExtras().getString("role");

        deviceID = getIntent().getExtras().getString("deviceID");

        threshold = (EditText) findViewById(R.id.threshold);
        notification = (EditText) findViewById(R.id.notification);

        menuButtonImg = (ImageView) findViewById(R.id.pc_main_activity_menu);

        // The popup is anchored to the menu image so it opens beside it; the menu field keeps this
        // same instance.
        final PopupMenu popupMenu = new PopupMenu(this,menuButtonImg);
        popupMenu.getMenuInflater().inflate(R.menu.people_counter_menu,popupMenu.getMenu());
        menu = popupMenu;

        // Add a menu popup to the button we pressed to launch the menu.
        menuButtonImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item listener is set again on every tap before the menu is shown, and each
                // selection is routed to launchMenuSelection.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        launchMenuSelection(item);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        TextView deviceNameTitle = (TextView) findViewById(R.id.pc_title);
        deviceNameTitle.setText(deviceName);

        // Close the activity or return to the device list.
        Button backBtn = (Button) findViewById(R.id.pc_back_arrow_button);
        // Set an OnClickListener
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both the back arrow and the system back key finish with RESULT_OK, so the caller
                // sees the same result either way.
                PeopleCounterActivity.this.setResult(Activity.RESULT_OK);
                PeopleCounterActivity.this.finish();
            }
        });



    }

    /**
     * Runs on first start and again whenever the activity returns to the foreground, for example
     * after the users or event log screens close, so the fields show the device's current values.
     */
    protected void onResume() {

        super.onResume();

        loadCount();
    }


    @Override
    public void onBackPressed() {
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }


    public void launchMenuSelection(MenuItem item) {
        // Handle the selected menu item.

        switch (item.getItemId()) {
            // The users screen gets all four extras, including role, while the event log below
            // gets only the UUID.
            case R.id.pc_users: {
                // Go to the user list activity with the given UUID.
                Intent intentUser = new Intent(PeopleCounterActivity.this, UsersActivity.class);
                intentUser.putExtra("deviceID", deviceID);
                intentUser.putExtra("deviceUUID", deviceUUID);
                intentUser.putExtra("deviceName", deviceName);
                intentUser.putExtra("role", role);
                PeopleCounterActivity.this.startActivity(intentUser);
                break;
            }
            case R.id.pc_event_logs: {
                // Go to the event logs activity with the given UUID.
                Intent intentEvt = new Intent(PeopleCounterActivity.this, EventLogActivity.class);
                intentEvt.putExtra("deviceUUID", deviceUUID);
                PeopleCounterActivity.this.startActivity(intentEvt);
                break;
            }
            // The home item is accepted but does nothing.
            case android.R.id.home: {
                break;
            }
        }

    }


        public void loadCount() {
            // The callback is a field of this Runnable, set when the Runnable is created, so it
            // already exists when run passes it to getPeopleCount.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Request the current thresholds

                        HTTPClient.getPeopleCount(deviceUUID, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Callback callback = new Callback() {
                    // A failed request leaves both fields with whatever text they already had.
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {

                        Gson gson = new GsonBuilder().create();
                        Map<String, String> reply;

                        Type type = new TypeToken<Map<String, String>>() {}.getType();
                        // The body is read as a JSON object of string values; for example
                        // {"threshold":"20","notification":"15"} gives thresholdNumber "20" and
                        // notificationNumber "15", and a missing key gives null.
                        reply = gson.fromJson(response.body().string(), type);

                        // Store the received thresholds.
                        thresholdNumber = reply.get("threshold");
                        notificationNumber = reply.get("notification");

                        response.close();

                        // Return to the main thread so we can update the UI
                        PeopleCounterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views may only be changed on the UI thread, which is why this
                                // runs inside runOnUiThread rather than directly in the OkHttp
                                // callback.
                                threshold.setText(thresholdNumber);
                                notification.setText(notificationNumber);
                            }
                        });
                    }
                };
            });
            thread.start();
        }

     /**
      * The View argument is unused. The reset follows the same thread-and-callback pattern as
      * loadCount, and the body is closed without being read, so the toast appears for any reply
      * the server sends, whatever its status.
      */
     public void resetCount(View v) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset the count on the device
                    HTTPClient.resetPeopleCount(deviceUUID, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Callback callback = new Callback() {
                // Failures show no toast and leave the screen unchanged.
                @Override
                public void onFailure(@NotNull Call call, IOException e) {
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                    response.close();
                    PeopleCounterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "The count has been reset..", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
        });
        thread.start();
    }

    /**
     * Sends the text of both fields as typed, read on the worker thread when run starts. The
     * fields are not reloaded afterwards, so they keep the entered text until the next onResume.
     */
    public void setThresholds(View v) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Save the entered thresholds
                    HTTPClient.setPeopleCounterThresholds(deviceUUID, threshold.getText().toString(), notification.getText().toString(), callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Callback callback = new Callback() {
                @Override
                public void onFailure(@NotNull Call call, IOException e) {
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                    response.close();
                    PeopleCounterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "New count thresholds saved.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
        });
        thread.start();
    }
}
