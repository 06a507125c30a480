/*
 * Collects a numeric PIN twice on an on-screen keypad, and when both entries match, stores it in
 * the shared temporary user map and registers the account over the network. Digit and delete
 * buttons edit one of two buffers, chosen by confirmMode, and show it in a read-only field.
 * Continue first switches to the confirmation phase and, on a later press, compares the two
 * buffers. A match starts a background thread that calls HTTPClient.addNewUser, whose callback
 * parses the JSON reply and passes it to processResponse. processResponse moves back to the UI
 * thread, saves the user through DataController on success, and shows a dialog that leads to
 * HomeActivity in both cases.
 */
package zallaro.resure.com.zallaro.Activities.SignUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.jetbrains.annotations.Nullable;

import zallaro.resure.com.zallaro.Activities.HomeActivity;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

/**
 * All entry state lives in fields because every button listener is an anonymous inner class that
 * reads and changes it between clicks.
 */
public class CreatePasswordActivity  extends Activity {

    EditText PasswordTxt;
    Button backButton;
    Button one,two,three,four,five,six,seven,eight,nine,zero,del, Continue;
    /**
     * Net count of digit presses minus deletes, across both entry phases; only onCreate sets it to
     * zero, so it is not reset when the phase changes or after a mismatch.
     */
    int numberCount;
    /**
     * confirmedPassword collects the second entry; firstPassword is set to a copy of
     * stringPassword only when Continue compares the two.
     */
    String firstPassword, confirmedPassword;
    /**
     * False while the first PIN is typed, true while the confirmation is typed; digit and delete
     * handlers use it to pick which buffer they edit.
     */
    Boolean confirmMode;
    /**
     * Buffer for the first PIN entry, built one digit character at a time.
     */
    String stringPassword;
    /**
     * Only onCreate assigns this, to false, so the click sound branches in the handlers do not
     * run.
     */
    Boolean soundsEnabled;
    /**
     * Prompt text that is switched to the confirmation message when Continue is first pressed.
     */
    TextView subtitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);

        // Buffers start empty rather than null because the handlers append to them and call
        // length() and equals() on them.
        soundsEnabled = false;
        stringPassword = "";
        confirmedPassword = "";
        numberCount = 0;

        confirmMode = false;

        subtitle = (TextView) findViewById(R.id.textView2);
        PasswordTxt = (EditText) findViewById(R.id.passwordCount);
        Continue = findViewById(R.id.button_continue);
        one = (Button) findViewById(R.id.button_1);
        two = (Button) findViewById(R.id.button_2);
        three = (Button) findViewById(R.id.button_3);
        four = (Button) findViewById(R.id.button_4);
        five = (Button) findViewById(R.id.button_5);
        six = (Button) findViewById(R.id.button_6);
        seven = (Button) findViewById(R.id.button_7);
        eight = (Button) findViewById(R.id.button_8);
        nine = (Button) findViewById(R.id.button_9);
        zero = (Button) findViewById(R.id.button_0);
        del = (Button) findViewById(R.id.button_del);

        backButton = (Button) findViewById(R.id.back_arrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen without storing anything; the typed digits exist only in this
                // activity's fields.
                finish();
            }
        });

        // Not focusable, so the system keyboard cannot edit the field and only the keypad handlers
        // change its text.
        PasswordTxt.setFocusable(false);

        Continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first entry of fewer than two digits could never be confirmed, so the press is
                // ignored and the entry stays as typed.
                if(!confirmMode && stringPassword.length() < 2) return;
                // The display is cleared on every press, so the confirmation phase starts with an
                // empty field while stringPassword keeps the first entry.
                PasswordTxt.setText("");
                // The first press only changes phase.
                if(!confirmMode){
                    subtitle.setText("Please confirm your PIN");
                    confirmMode = true;
                } else if(stringPassword.length() > 1){
                    // stringPassword is copied and then emptied, so a later comparison only
                    // succeeds after the first entry is typed again.
                    firstPassword = stringPassword;
                    stringPassword = "";
                    // Example: first entry "1234", confirmation "1234", so equals is true and
                    // registration starts. With confirmation "1243" the else branch resets both
                    // phases.
                    if(confirmedPassword.equals(firstPassword)){
                        // The PIN is written into the shared temporary user map under IPIO_CODE.
                        // processResponse later promotes this map to the saved user.
                        DataController.getInstance(getApplicationContext()).tempUser.put("IPIO_CODE", confirmedPassword);

                        // Name, email and PIN are read into final locals here, on the UI thread,
                        // so the background thread sees fixed values.
                        final Map<String,Object> tempUser = DataController.getInstance(getApplicationContext()).tempUser;
                        final String name = (String)tempUser.get("IPIO_NAME");
                        final String email = (String)tempUser.get("IPIO_EMAIL");
                        final String pin = confirmedPassword;

                        // The application id string is resolved before the thread starts and is
                        // sent as part of the registration.
                        final String appName = getString(R.string.app_id_name);

                        // Entry starts over while the request runs, so if registration fails the
                        // PIN can be typed again; the PIN sent is the final copy above.
                        confirmMode = false;
                        confirmedPassword = "";

                        // Register the new user off the UI thread
                        Thread makeCall = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                    try {
                                        // The call's outcome comes back only through the Callback;
                                        // the screen shows no progress and takes no further action
                                        // here.
                                        HTTPClient.addNewUser(name, email, pin, appName, new Callback() {
                                            @Override
                                            public void onFailure(@NotNull Call call, IOException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(CreatePasswordActivity.this, "Failed to sign up, please try again later", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                                                // The reply body is parsed as a flat JSON object
                                                // into a String-to-String map using a TypeToken,
                                                // because generic type arguments are erased at
                                                // runtime.
                                                Gson gson = new GsonBuilder().create();
                                                Map<String, String> responseMap;

                                                Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();
                                                // response.body().string() reads the whole body, so
                                                // it can be consumed only once.
                                                responseMap = gson.fromJson(response.body().string(), stringStringMap);

                                                String success = responseMap.get("success");
                                                String msg = responseMap.get("msg");

                                                // This runs off the UI thread, so processResponse
                                                // does its own switch to the UI thread before
                                                // touching views or dialogs.
                                                processResponse(success, msg);

                                                // Closing the response releases its connection
                                                // resources after the body has been read.
                                                response.close();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Exceptions thrown while starting the request are only
                                        // printed; the user sees no message.
                                        e.printStackTrace();
                                    }
                                }
                        });

                        // Starting the thread keeps the network call off the UI thread.
                        makeCall.start();

                    } else {
                        // On a mismatch the app gives a longer 200 ms vibration and a toast, then
                        // returns both buffers and the mode to their initial state so the PIN is
                        // entered twice again.
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(200);
                        Toast.makeText(getApplicationContext(), "Passwords don't match, Please try again!", Toast.LENGTH_LONG).show();
                        confirmMode = false;
                        stringPassword = "";
                        firstPassword = "";
                        confirmedPassword = "";
                    }
                }
            }
        });

        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each digit button does the same steps with its own character: count the press,
                // append the digit to the buffer for the current phase, show that buffer, give
                // optional sound and 20 ms haptic feedback, and restyle Continue.
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "1";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "1";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                // Example: after the fourth digit numberCount is 4, so Continue gets the
                // rounded_corner_2 background. Because the count is shared across phases, it stays
                // that way through the confirmation entry.
                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        });

        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "2";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "2";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "3";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "3";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "4";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "4";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        });

        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "5";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "5";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "6";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "6";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "7";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "7";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "8";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "8";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "9";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "9";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        // Same as the other digit handlers, appending "0"; leading zeros are kept because the PIN
        // is a String.
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberCount++;
                if(confirmMode){
                    confirmedPassword = confirmedPassword + "0";
                    PasswordTxt.setText(confirmedPassword);
                } else {
                    stringPassword = stringPassword + "0";
                    PasswordTxt.setText(stringPassword);
                }

                if(soundsEnabled){
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(20);

                if(numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        });

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is decremented before the check, so pressing delete with nothing typed
                // lowers it below zero and the buffers are left unchanged.
                numberCount--;
                if(numberCount >= 0){
                    // In the confirmation phase delete only trims and redraws; it gives no sound
                    // or vibration and does not restyle Continue.
                    if(confirmMode){
                        if(confirmedPassword.length() > 0) {
                            confirmedPassword = confirmedPassword.substring(0,confirmedPassword.length()-1);
                        }
                        PasswordTxt.setText(confirmedPassword);
                    } else {
                        // The length guard keeps substring from receiving -1 when the buffer is
                        // already empty.
                        if(stringPassword.length() > 0) {
                            stringPassword = stringPassword.substring(0,stringPassword.length()-1);
                        }
                        PasswordTxt.setText(stringPassword);
                        if(soundsEnabled){
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                        }
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(20);

                        // Example: numberCount 4 and one delete gives 3, so Continue goes back to
                        // the rounded_corner background.
                        if(numberCount < 4) {
                            Continue.setBackgroundResource(R.drawable.rounded_corner);
                            if("resureVersion".equals("parfasVersion")) Continue.setTextColor(getResources().getColor(R.color.white));
                        }
                    }


                }
            }
        });

    }

    /**
     * Receives the raw "success" and "msg" values from the registration reply and updates the
     * screen on the UI thread. Only the success value decides which dialog is shown.
     */
    public void processResponse(final String success, String message){

        this.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Compares case-insensitively, so "true" or "TRUE" counts as success; any other
                // value, or none, takes the "email in use" branch.
                if("true".equalsIgnoreCase(success)){

                    // The temporary map becomes the current user by reference, so both fields
                    // refer to the same map, which already holds IPIO_CODE.
                    DataController.getInstance(getApplicationContext()).user = DataController.getInstance(getApplicationContext()).tempUser;
                    // TOKEN is stored as an empty string before saveData writes the user out.
                    DataController.getInstance(getApplicationContext()).user.put("TOKEN", "");
                    DataController.getInstance(getApplicationContext()).saveData();

                    // This code is already on the UI thread, where runOnUiThread runs the action
                    // immediately, so the dialog is built right away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreatePasswordActivity.this);

                            builder.setTitle("Verification Email Sent!");
                            builder.setMessage("We have sent you a verification email. Please click the link in the email to verify your account before logging in. If you haven't received it please check your junk.");
                            // Cancelable, so back or an outside tap closes the dialog without
                            // starting HomeActivity and leaves this screen open.
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            Intent intent = new Intent(CreatePasswordActivity.this, HomeActivity.class);
                                            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities
                                            // above an existing HomeActivity in the task, removing
                                            // the sign-up screens from the back stack.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {

                    // Shown for every reply whose success value is not "true", whatever the
                    // message says.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreatePasswordActivity.this);

                            builder.setTitle("Email already in use!");
                            builder.setMessage("An account with this email already exists. Check that the email is correct and try again, or if you've forgotten your pin you can reset it");
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Leads to HomeActivity the same way as the success
                                            // path, so the user can start again from there.
                                            Intent intent = new Intent(CreatePasswordActivity.this, HomeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
        });
    }
}
