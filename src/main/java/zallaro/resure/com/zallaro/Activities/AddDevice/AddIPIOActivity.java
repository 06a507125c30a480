/*
 * Lets the user link a system to their account in two steps. search sends the typed code to the
 * server on a worker thread. When the reply contains a device, search stores its id, raw fields
 * and parsed deviceDetails in fields, hides the search button and reveals the name box and add
 * button. add then passes that stored id, the chosen name and the cached user ID to addDevice,
 * which posts the link request and either opens DeviceAddedScreen or shows an error dialog. add
 * therefore depends on a successful search having run first, and because network callbacks arrive
 * off the UI thread, view changes go through runOnUiThread.
 */
package zallaro.resure.com.zallaro.Activities.AddDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

public class AddIPIOActivity extends Activity {

    EditText deviceIDbox;
    EditText deviceNameBox;
    TextView deviceNameDetail;
    Button searchButton;
    Button addButton;
    ImageView backButton;
    /**
     * The device entry from the last successful search, keyed by field name; its id is copied into
     * the id field that add uses.
     */
    public Map<String, String> device;
    /**
     * Map built from the JSON text in the device entry's deviceDetails; it is left unchanged if
     * that text fails to parse.
     */
    Map<String, Object> deviceDetails;
    String id;
    /**
     * Starts as the searched code and is replaced by add with the name the user chose.
     */
    String deviceName;

    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_ipio);
        deviceIDbox = (EditText) (findViewById(R.id.add_device_screen_id_box));
        deviceNameBox = (EditText) (findViewById(R.id.add_device_screen_name_box));
        deviceNameDetail = (TextView) (findViewById(R.id.add_device_screen_name_detail));
        backButton = (ImageView) findViewById(R.id.add_device_screen_back_button);
        searchButton = (Button) findViewById(R.id.search_device_screen_search_button);
        addButton = (Button) findViewById(R.id.add_device_screen_search_button);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);

        TextView detail = (TextView) findViewById(R.id.add_device_screen_detail);

        String app = getString(R.string.app_name);
        // The branch is chosen by comparing two fixed literals, so the first branch is taken and
        // app becomes RE:SURE in place of the app_name string.
        if ("resureVersion".equals("resureVersion")) {
            app = "RE:SURE";
        } else if ("resureVersion".equals("portalVersion")) {
            app = "Portal Security";
        }
        detail.setText("If you do not already know the unique code for your system, please contact " + app);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks that a code was typed, then looks it up on the server; an empty code only vibrates
     * and shakes the box.
     */
    public void search(View view) {
        final String deviceID = deviceIDbox.getText().toString();

        if (!deviceID.equals("")) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mDilatingDotsProgressBar.show();
                    try {
                        HTTPClient.checkDeviceExists(deviceID, new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                // No network, or an error status after the retries: the typed
                                // code stays for another try.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // hide() also drops a show that is still waiting to start
                                        mDilatingDotsProgressBar.hide();
                                        Toast.makeText(getApplicationContext(), "Failed to search, please try again later", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                // The body is expected as data, then device, then a field map,
                                // e.g. {"data":{"device":{"id":"7","deviceDetails":"{...}"}}}.
                                // Gson reads every leaf as a String, so a numeric id 7 becomes
                                // "7", and deviceDetails has to arrive as JSON text rather than as
                                // a nested object.
                                Gson gson = new GsonBuilder().create();
                                Map<String, Map<String, Map<String, String>>> body = new HashMap<String, Map<String, Map<String, String>>>();
                                Type bodyType = new TypeToken<Map<String, Map<String, Map<String, String>>>>() {
                                }.getType();
                                body = gson.fromJson(response.body().string(), bodyType);
                                // A body without "data" makes data null, and the containsKey
                                // call throws inside the callback.
                                final Map<String, Map<String, String>> data = body.get("data");
                                // A reply with no device key is treated as an unknown code: the
                                // box is cleared and shaken.
                                if(!data.containsKey("device")){
                                    deviceError();
                                }else{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mDilatingDotsProgressBar.isShown()){
                                                mDilatingDotsProgressBar.hide();
                                            }
                                            // The search button stays hidden while the device is
                                            // being named, and only a failed add shows it again.
                                            searchButton.setVisibility(View.INVISIBLE);
                                            device = data.get("device");
                                            // id is the value add later passes to addDevice.
                                            id = device.get("id").toString();
                                            JSONObject jsonDevDetails;
                                            try {
                                                // deviceDetails is itself JSON text, so it is parsed
                                                // a second time and flattened into a map by
                                                // AppUtils.jsonToMap; a parse error is only logged.
                                                jsonDevDetails = new JSONObject(device.get("deviceDetails").toString());
                                                deviceDetails = AppUtils.jsonToMap(jsonDevDetails);
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            // Defaults the name to the typed code, which add also
                                            // falls back to when the name box is blank.
                                            deviceName = deviceID;
                                            deviceNameBox.setVisibility(View.VISIBLE);
                                            deviceNameDetail.setVisibility(View.VISIBLE);
                                            addButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                response.close();
                            }
                        });
                    }catch (Exception e) {
                        // The request runs on this thread, so exceptions thrown while sending it or
                        // in onResponse land here; network failures go to onFailure.
                        deviceError();
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }else{
            if (deviceID.equals("")) {
                // Empty input vibrates for 500 ms and plays the shake animation on the code box,
                // and no request is sent.
                Vibrator vibe = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                vibe.vibrate(500);
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                deviceIDbox.startAnimation(shake);
            }
        }
    }

    /**
     * Trims the name box and falls back to the trimmed code box when it is blank. For example, "
     * Garage " gives "Garage", and a blank box with code ABC12 gives "ABC12". The id comes from
     * the last successful search.
     */
    public void add(View view) {
        deviceName = deviceNameBox.getText().toString().trim();
        if(!deviceName.isEmpty()){
            final String userID = String.valueOf(DataController.getInstance(getApplicationContext()).UserID);
            addDevice(id, userID, deviceName);
        }else{
            deviceName = deviceIDbox.getText().toString().trim();
            final String userID = String.valueOf(DataController.getInstance(getApplicationContext()).UserID);
            addDevice(id, userID, deviceName);
        }
    }

    /**
     * Resets the code entry after a failed search; it posts to the UI thread because it is called
     * from network callbacks and the worker thread.
     */
    public void deviceError(){
        runOnUiThread(new Runnable() {
            public void run() {
                if(mDilatingDotsProgressBar.isShown()){
                    mDilatingDotsProgressBar.hide();
                }
                // The typed code is cleared, so the user must enter it again.
                deviceIDbox.setText("");
                Vibrator vibe = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                vibe.vibrate(500);
                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                deviceIDbox.startAnimation(shake);
            }
        });
    }

    /**
     * Posts the link request on a new thread; the outcome is shown through runOnUiThread or by
     * starting DeviceAddedScreen.
     */
    public void addDevice(final String deviceID, final String userID, final String newDeviceName){
        // add device to user's account
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HTTPClient.addDevice(deviceID, userID, newDeviceName, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // A network failure only shows a toast, and the name box and add
                            // button stay as they are.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Failed to add the device, please try again later", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            try {
                                // The reply is expected as a JSON object with a success value and,
                                // on failure, a msg, e.g. {"success":"false","msg":"Device already
                                // added"}.
                                final Map<String, Object> data = AppUtils.jsonToMap(new JSONObject(response.body().string()));
                                // success is compared as text, ignoring case, so a boolean false
                                // and the string "False" both count as failure; any other value
                                // counts as success.
                                if(data.get("success").toString().equalsIgnoreCase("false")){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mDilatingDotsProgressBar.isShown()){
                                                mDilatingDotsProgressBar.hide();
                                            }
                                            searchButton.setVisibility(View.VISIBLE);
                                            // Only this msg, ignoring case, gets the
                                            // duplicate-device text; every other failure message
                                            // gets the generic one.
                                            if(data.get("msg").toString().equalsIgnoreCase("Device already added")){
                                                showMessage("Error", "You already have this device added to your account.");
                                            }else{
                                                showMessage("Error", "Something went wrong! Please try again");
                                            }
                                        }
                                    });
                                }else{
                                    Integer.parseInt(deviceID);
                                    Intent intent = new Intent(getApplicationContext(), DeviceAddedScreen.class);
                                    startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Shows a one-button dialog. It posts itself to the UI thread so network callbacks can call
     * it, and it uses the activity as context because a dialog needs an activity window.
     */
    public void showMessage(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddIPIOActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                // The animation style is set on the created dialog before show, so opening and
                // closing use DialogAnimation.
                alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                alert.show();
            }
        });
    }
}
