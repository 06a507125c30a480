/*
 * Lets a signed-in user choose a new numeric PIN by typing it twice on an on-screen keypad, then
 * sends it to the server and stores it locally once the server reports success. Each digit key
 * adds to one of two strings, chosen by confirmMode: stringPassword holds the first entry and
 * confirmedPassword the second. numberCount tallies key presses to decide how the Continue button
 * looks. The first Continue press only switches to confirm mode. The second compares both strings
 * and, on a match, calls HTTPClient.changePin from a background thread; its callback parses the
 * JSON reply on the UI thread and either saves the new pin through DataController and closes the
 * screen, or shows the server's message.
 */
package zallaro.resure.com.zallaro.Activities.AccountSettings;

import android.app.Activity;
import android.content.Context;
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
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

/**
 * Keypad activity; all its state lives in the fields below and is changed only by the click
 * listeners set up in onCreate, so no other method needs to run first.
 */
public class ChangePin extends Activity {

    /**
     * Heading above the keypad; it is switched to the confirm prompt when the second entry begins.
     */
    TextView subtitle;
    /**
     * Shows the digits typed so far in the current phase; it is made unfocusable in onCreate so
     * only the on-screen keys change its text.
     */
    EditText PasswordTxt;
    Button Continue, one, two, three, four, five, six, seven, eight, nine, zero, del;
    /**
     * onCreate sets this to false and nothing here sets it again, so digit presses give a
     * vibration but no click sound.
     */
    Boolean soundsEnabled;
    /**
     * First PIN entry, built one digit at a time while confirmMode is false, and cleared again by
     * the second Continue press.
     */
    String stringPassword;
    /**
     * False while the first PIN is typed, true while it is being confirmed; the digit and delete
     * keys read it to pick which string to edit.
     */
    Boolean confirmMode;
    /**
     * Copy of stringPassword taken at the second Continue press, just before stringPassword is
     * cleared, and compared with confirmedPassword.
     */
    String firstPassword;
    /**
     * Second PIN entry; on a match this exact string is sent to the server and, after success,
     * saved as the new pin.
     */
    String confirmedPassword;
    /**
     * Digit presses minus delete presses, kept across both phases because switching to confirm
     * mode does not reset it; entering 1234 and then 1234 again leaves it at 8.
     */
    int numberCount;
    Button backButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Each string starts empty so the digit keys can append to it with plain concatenation,
        // and the count starts at zero so the Continue styling begins in its first state.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        soundsEnabled = false;
        stringPassword = "";
        confirmedPassword = "";
        numberCount = 0;

        // Every visit starts in the first-entry phase.
        confirmMode = false;

        subtitle = (TextView)findViewById(R.id.textView2);
        PasswordTxt = (EditText)findViewById(R.id.passwordCount);
        Continue = (Button)findViewById(R.id.button_continue);

        one = (Button)findViewById(R.id.button_1);
        two = (Button)findViewById(R.id.button_2);
        three = (Button)findViewById(R.id.button_3);
        four = (Button)findViewById(R.id.button_4);
        five = (Button)findViewById(R.id.button_5);
        six = (Button)findViewById(R.id.button_6);
        seven = (Button)findViewById(R.id.button_7);
        eight = (Button)findViewById(R.id.button_8);
        nine = (Button)findViewById(R.id.button_9);
        zero = (Button)findViewById(R.id.button_0);
        del = (Button)findViewById(R.id.button_del);
        backButton = (Button)findViewById(R.id.back_arrow);
        // Leaves the screen without sending anything or touching the stored pin.
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // Keeps the system keyboard from opening on the display field.
        PasswordTxt.setFocusable(false);


        // Drives the two phases: the first press starts confirmation, and the second press checks
        // the two entries and sends the new pin when they match.
        Continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first entry of fewer than two digits could never be confirmed, so the press is
                // ignored and the entry stays as typed.
                if (!confirmMode && stringPassword.length() < 2) return;

                // Cleared on every press, so the confirm phase starts from an empty display and a
                // mismatch leaves nothing shown.
                PasswordTxt.setText("");

                // stringPassword keeps the first entry untouched until the next press.
                if (!confirmMode) {
                    subtitle.setText("Please confirm your new PIN");
                    confirmMode = true;
                } else {
                    // The second press acts only when the first entry has at least two characters;
                    // with fewer, nothing happens and the screen stays in confirm mode.
                    if (stringPassword.length() > 1) {
                        // The first entry moves into firstPassword and stringPassword is emptied
                        // before the comparison, whatever its outcome.
                        firstPassword = stringPassword;
                        stringPassword = "";
                        // Example: first entry 1234 and confirmation 1234 match and go to the
                        // server; a confirmation of 1243 takes the else branch and starts over.
                        if (confirmedPassword.equals(firstPassword)) {

                            // tempUser receives the new pin before the request is made,
                            // independent of whether the server later accepts it.
                            DataController.getInstance(getApplicationContext()).tempUser.put("IPIO_CODE", confirmedPassword);

                            final String newPassword = confirmedPassword;

                            // Entry starts over while the request runs, so if the server does not
                            // take the new pin the user can type it again; the pin sent and saved
                            // is newPassword.
                            confirmMode = false;
                            confirmedPassword = "";

                            // The request is started on a new thread; the callback then uses
                            // runOnUiThread because it shows toasts, edits shared state and calls
                            // finish.
                            Thread changePinThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // UserID is read from the shared DataController on the
                                        // background thread and sent as text.
                                        final String userId = String.valueOf(DataController.getInstance(getApplicationContext()).UserID);

                                        // Sends the currently stored pin along with the new one
                                        // and the user id; DataController.pin is replaced only
                                        // after a successful reply, so a rejected request leaves
                                        // the old pin in place.
                                        HTTPClient.changePin(DataController.getInstance(getApplicationContext()).pin, newPassword, userId, new Callback() {
                                            @Override
                                            public void onFailure(@NotNull Call call, IOException e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(ChangePin.this, "Failed to update, please try again later", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                                                // The body is read here, off the UI thread, where
                                                // Android allows network reads.
                                                final String body = response.body().string();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Gson gson = new GsonBuilder().create();
                                                            // Expected reply shape is an object whose "data"
                                                            // member is itself an object of string values, such
                                                            // as success and msg; the declared type needs every
                                                            // top-level value to be an object of strings.
                                                            Type type = new TypeToken<Map<String,Map<String, String>>>(){}.getType();

                                                            Map<String,Map<String, String>> reply = gson.fromJson(body,type);
                                                            final Map<String, String> data = reply.get("data");

                                                            // success is compared as the text "true"; a missing
                                                            // key or any other value goes to the else branch and
                                                            // only shows msg.
                                                            if ("true".equals(data.get("success"))) {

                                                                Toast.makeText(ChangePin.this, data.get("msg"), Toast.LENGTH_LONG).show();

                                                                // The user map and the pin field both get the new
                                                                // pin before saveData, so the saved copy holds it.
                                                                DataController.getInstance(getApplicationContext()).user.put("IPIO_CODE",newPassword);
                                                                DataController.getInstance(getApplicationContext()).pin = newPassword;
                                                                DataController.getInstance(getApplicationContext()).saveData();

                                                                // The screen closes only on success; in every other
                                                                // case it stays open.
                                                                finish();


                                                            }else{
                                                                // The screen stays open, back at the first entry,
                                                                // so the new pin can be typed again.
                                                                Toast.makeText(ChangePin.this, data.get("msg"), Toast.LENGTH_LONG).show();
                                                            }

                                                            // Releases the response once its body has been read.
                                                            response.close();

                                                        } catch (JsonParseException | NullPointerException e) {
                                                            // A reply that is not an object of objects, or that
                                                            // has no data member, is shown as a failure.
                                                            e.printStackTrace();
                                                            Toast.makeText(ChangePin.this, "Failed to update, please try again later", Toast.LENGTH_LONG).show();
                                                        }

                                                    }
                                                });



                                            }
                                        });


                                    } catch (Exception ex) {
                                        // Any exception thrown while starting the request is
                                        // printed and the screen stays as it is.
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            // Continue returns at once; the server result arrives later through
                            // the callback.
                            changePinThread.start();


                        } else {
                            // A 200 ms vibration marks the mismatch, ten times longer than the 20
                            // ms tap given by each key.
                            Vibrator vt = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vt.vibrate(200);
                            Toast.makeText(getApplicationContext(), "Passwords don't match, Please try again!",Toast.LENGTH_LONG).show();

                            //we restart everything
                            confirmMode = false;
                            // Back to the first-entry phase with all three strings emptied;
                            // numberCount is left unchanged, so the Continue styling keeps its
                            // current state.
                            stringPassword = "";
                            firstPassword = "";
                            confirmedPassword = "";
                        }
                    }

                }
            }
        });




        // Digit 1: appends to the string of the current phase and shows that string, so the
        // display always matches the phase being typed.
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counted before the phase check, so presses in both phases add to the same total.
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "1";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "1";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                // A 20 ms vibration confirms each press, whether or not sound is enabled.
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);


                // From the fourth press onward Continue takes rounded_corner_2; this only restyles
                // it, since Continue is clickable at any count.
                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    String build;
                    build = "resureVersion";


                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }

            }
        });


        // Digit 2: same steps as digit 1, appending "2".
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "2";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "2";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                // Example: after typing 1, 2, 2 the count is 3, and this fourth-press check fires
                // once another digit is added.
                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 3: same steps as digit 1, appending "3".
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "3";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "3";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 4: same steps as digit 1, appending "4".
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "4";

                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "4";

                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);
                    String build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 5: same steps as digit 1, appending "5".
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "5";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "5";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);


                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 6: same steps as digit 1, appending "6".
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "6";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "6";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 7: same steps as digit 1, appending "7".
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "7";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "7";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 8: same steps as digit 1, appending "8".
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "8";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "8";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });

        // Digit 9: same steps as digit 1, appending "9".
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "9";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "9";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Digit 0: same steps as digit 1, appending "0"; zeros are kept as characters, so a PIN
        // such as 0042 stays four digits.
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberCount++;

                if (confirmMode) {

                    confirmedPassword = confirmedPassword + "0";
                    PasswordTxt.setText(confirmedPassword);

                } else {

                    stringPassword = stringPassword + "0";
                    PasswordTxt.setText(stringPassword);

                }

                //Sound effect
                if (soundsEnabled) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                }
                Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                vt.vibrate(20);

                if (numberCount >= 4) {
                    Continue.setBackgroundResource(R.drawable.rounded_corner_2);

                    String build;
                    build = "resureVersion";

                    if (build.equals("parfasVersion")) {
                        Continue.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    }
                }
            }
        });


        // Delete removes the last digit of the current phase and lowers the count.
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is lowered before the check, so a press with the count at 0 leaves it
                // at -1 and removes nothing; the next digit press brings it back to 0.
                numberCount--;

                if (numberCount >= 0) {

                    // In the confirm phase only confirmedPassword is trimmed; there is no
                    // vibration, sound or restyle on this path.
                    if (confirmMode) {

                        // The count runs across both phases, so the buffer can be empty here.
                        if (confirmedPassword.length() > 0) {
                            confirmedPassword = confirmedPassword.substring(0, confirmedPassword.length() - 1);
                        }
                        PasswordTxt.setText(confirmedPassword);

                    } else {
                        // Drops the last character, for example 1234 becomes 123; after a restart
                        // the buffer can be empty while the count is not.
                        if (stringPassword.length() > 0) {
                            stringPassword = stringPassword.substring(0, stringPassword.length() - 1);
                        }
                        PasswordTxt.setText(stringPassword);

                        //Sound effect
                        if (soundsEnabled) {
                            v.playSoundEffect(SoundEffectConstants.CLICK);
                        }
                        Vibrator vt = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vt.vibrate(20);

                        // Below four the plain rounded_corner look returns; for example,
                        // deleting from a count of 4 leaves 3 and resets the style.
                        if (numberCount < 4) {
                            Continue.setBackgroundResource(R.drawable.rounded_corner);

                            String build;
                            build = "resureVersion";

                            if (build.equals("parfasVersion")) {
                                Continue.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                    }
                }
            }

        });
    }
}
