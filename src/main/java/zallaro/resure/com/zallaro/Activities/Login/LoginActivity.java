/*
 * Collects email and PIN and sends them through HTTPClient.login on a worker thread, together with
 * the app's id name, the stored push token and the saved profile name. The reply is handled in
 * callbacks that return to the UI thread. On success, DataController's user map and fields are
 * filled and saved, and this screen is replaced by MainViewPager. A network error or a refusal
 * ends in showMessage's dialog. The forgot-PIN button asks HTTPClient.resetPin to email the
 * address in the box. onCreate sets up the client and the stored data before either request can be
 * sent.
 */
package zallaro.resure.com.zallaro.Activities.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

/**
 * Log-in screen: email and PIN are sent to HTTPClient.login. A successful reply fills the user
 * map that every other screen reads (TOKEN, REFRESH_TOKEN, CLIENT, PORTALACCESS, IPIO_EMAIL,
 * IPIO_CODE), the user ID, the PIN and the account's notifications setting, saves them and opens
 * the device list. Started with AUTO_LOGIN, it logs the saved user in without asking.
 */
public class LoginActivity extends Activity {

    /**
     * The two input boxes. The button listeners read them, and the email box is prefilled from the
     * saved user.
     */
    EditText email, pin;
    /**
     * Shown while a log-in request is out. It is hidden on success and in showMessage.
     */
    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A tap on a notification opens this screen directly, so it sets up the client too.
        new HTTPClient(this, getApplicationContext());
        // Loaded before the saved user is read below for the prefill and auto-login.
        DataController.getInstance(getApplicationContext()).loadData();

        email = (EditText) findViewById(R.id.login_email_box);
        pin = (EditText) findViewById(R.id.login_pin_box);
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);
        Button loginButton = (Button) findViewById(R.id.login_button);
        Button forgotPin = (Button) findViewById(R.id.forgot_pin_button);

        Map<String, Object> savedUser = DataController.getInstance(getApplicationContext()).user;
        // Only the email is prefilled. The PIN box stays empty even when a PIN was saved.
        if (savedUser != null && savedUser.get("IPIO_EMAIL") != null) {
            email.setText(savedUser.get("IPIO_EMAIL").toString());
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed before the empty check but the PIN is not, so a PIN of
                // spaces counts as entered. If either box is empty, both boxes shake.
                if (email.getText().toString().trim().isEmpty() || pin.getText().toString().isEmpty()) {
                    email.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                    pin.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
                } else {
                    login(email.getText().toString().trim(), pin.getText().toString());
                }
            }
        });

        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text in the email box is where the reset is sent. resetPin refuses
                // an empty address.
                resetPin(email.getText().toString().trim());
            }
        });

        // Auto-login needs the extra, a saved email and a non-empty saved PIN. If any is missing,
        // the screen waits for input. It runs after the listeners are set, so a failed attempt
        // leaves a working form.
        if (getIntent().getBooleanExtra("AUTO_LOGIN", false) && savedUser != null
                && savedUser.get("IPIO_EMAIL") != null && savedUser.get("IPIO_CODE") != null
                && !savedUser.get("IPIO_CODE").toString().isEmpty()) {
            login(savedUser.get("IPIO_EMAIL").toString(), savedUser.get("IPIO_CODE").toString());
        }
    }

    /**
     * Sends the request from a new thread. The callbacks run off the UI thread, so every change to
     * views and DataController goes through runOnUiThread or showMessage.
     */
    public void login(final String emailAddress, final String pinCode) {
        mDilatingDotsProgressBar.show();
        final String appName = getString(R.string.app_id_name);
        // The push token that MyFcmListenerService stored, so the server can reach this phone.
        final String fcmToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("FCM_TOKEN", "");
        Map<String, Object> savedUser = DataController.getInstance(getApplicationContext()).user;
        // The saved IPIO_NAME is sent as the profile. With no saved user or no saved name, an
        // empty string is sent.
        final String profile = savedUser != null && savedUser.get("IPIO_NAME") != null ? savedUser.get("IPIO_NAME").toString() : "";

        new Thread(new Runnable() {
            public void run() {
                HTTPClient.login(emailAddress, pinCode, appName, fcmToken, profile, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        // Connection errors land here. Through showMessage they also hide the
                        // progress dots.
                        showMessage("Login failed", "The server could not be reached. Please try again.");
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        Gson gson = new GsonBuilder().create();
                        Type type = new TypeToken<Map<String, String>>(){}.getType();
                        // The body is parsed as a flat string map, so success is compared as the
                        // text "true" and every field read below is a string.
                        final Map<String, String> reply = gson.fromJson(response.body().string(), type);
                        response.close();

                        // Anything but "true", including a missing key, counts as a refusal, and
                        // the server's "msg" is shown as the reason.
                        if (!"true".equals(reply.get("success"))) {
                            showMessage("Login failed", reply.get("msg"));
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DataController data = DataController.getInstance(getApplicationContext());
                                // The existing map is updated rather than replaced, so keys that
                                // log-in does not set, such as IPIO_NAME, survive.
                                Map<String, Object> user = data.user != null ? data.user : new HashMap<String, Object>();
                                user.put("TOKEN", reply.get("token"));
                                user.put("REFRESH_TOKEN", reply.get("refreshToken"));
                                user.put("CLIENT", reply.get("client"));
                                user.put("PORTALACCESS", reply.get("portalAccess"));
                                user.put("IPIO_EMAIL", emailAddress);
                                // The PIN is kept under IPIO_CODE so that auto-login can send it
                                // again on a later start.
                                user.put("IPIO_CODE", pinCode);
                                data.user = user;
                                data.token = reply.get("token");
                                // The "id" field must be a decimal string: "17" sets UserID to 17.
                                data.UserID = Integer.parseInt(reply.get("id"));
                                data.pin = pinCode;
                                // Only the exact text "yes" turns notifications on. Any other
                                // value, or none, turns them off.
                                data.notificationsEnabled = "yes".equals(reply.get("notifications"));
                                // Saved before leaving, so the next app start and the other
                                // screens see the new tokens.
                                data.saveData();

                                mDilatingDotsProgressBar.hide();
                                startActivity(new Intent(LoginActivity.this, MainViewPager.class));
                                // finish takes this screen off the back stack, so Back from the
                                // device list does not return here.
                                finish();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public void resetPin(final String emailAddress) {
        // An empty address only shakes the email box and sends nothing.
        if (emailAddress.isEmpty()) {
            email.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake));
            return;
        }
        final String appName = getString(R.string.app_id_name);
        new Thread(new Runnable() {
            public void run() {
                HTTPClient.resetPin(emailAddress, appName, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // Any reply, whatever its status, leads to the toast, and its body is
                        // closed unread. A network error shows nothing.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "A PIN reset email has been sent to " + emailAddress, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Posts an OK dialog to the UI thread, so it can be called from network callbacks.
     */
    public void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dots are hidden first, so a failed log-in leaves the form ready for another
                // try.
                mDilatingDotsProgressBar.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }
}
