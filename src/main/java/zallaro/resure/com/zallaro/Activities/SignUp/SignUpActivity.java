/*
 * Collects a name and an email, checks the email format locally, then asks the backend whether the
 * email is already taken before moving on. checkTextFields is the single decision point: a
 * well-formed email with both fields filled starts a background request through
 * HTTPClient.checkEmail, and anything else shakes the offending fields. The request callback
 * either shows an error dialog through showMessage, which posts to the UI thread, or stores the
 * entered details in DataController's shared tempUser map and starts CreatePasswordActivity.
 */
package zallaro.resure.com.zallaro.Activities.SignUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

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

/**
 * Sign-up screen that takes a name and an email, checks the email with the backend, and then moves
 * on to CreatePasswordActivity. It is the email field's editor-action listener; the layout wires
 * the continue button to checkTextFields.
 */
public class SignUpActivity extends Activity implements TextView.OnEditorActionListener  {

    /**
     * Assigned in onCreate and read by checkTextFields, so that method must not run before
     * onCreate.
     */
    EditText name, email;
    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        name = (EditText) findViewById(R.id.signup_screen_name_box);
        email = (EditText) findViewById(R.id.signup_screen_email_box);

        // Shown and hidden only around starting the next screen in the success branch of the email
        // check.
        mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);

        Button backArrow = (Button) findViewById(R.id.sign_up_screen_back_arrow);
        // Routes the keyboard's action button on the email field to onEditorAction below.
        email.setOnEditorActionListener(this);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this activity returns to whatever screen started it.
                finish();
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action submits; any other action returns false so the system applies its
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // The root content view is passed only to satisfy the signature; checkTextFields never
            // reads its View argument.
            checkTextFields(findViewById(android.R.id.content));

            return true;

        }
        return false;
    }




    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    public void checkTextFields(View v) {

        String nameText = name.getText().toString();
        final String emailText = email.getText().toString();

        // Validation runs on the trimmed text, while emailText, which is sent and stored, keeps
        // any surrounding spaces.
        Boolean emailValid = isValidEmailAddress(email.getText().toString().trim());

        if (emailValid) {

            // Vibration is used only for empty fields; the invalid-email branch below shakes
            // without vibrating.
            Vibrator vibey = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

            // Since emailValid already implies non-empty email text, an empty name is the case
            // that lands in the branches below.
            if (!nameText.equals("") && !emailText.equals("")) {

                // send email to backend and see if email is registered
                Thread thread = new Thread(new Runnable() {
                    // Starting the request from a new thread keeps checkEmail off the UI thread.
                    public void run() {
                        try {
                            Callback callback = new Callback() {
                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                    try {
                                        if (response != null){
                                            String emailAlreadyRegistered = "Email already registered";
                                            // Expects a JSON body shaped like {"data": {"msg":
                                            // "..."}}; the reply's msg text decides which branch
                                            // runs.
                                            Map<String, Object> data = AppUtils.jsonToMap(new JSONObject(response.body().string()));
                                            Map<String, Object> replyData = (Map<String, Object>) data.get("data");
                                            String message = replyData.get("msg").toString();

                                            // Case-insensitive match on this exact phrase; any
                                            // other msg is treated as "not registered".
                                            if (message.equalsIgnoreCase(emailAlreadyRegistered)){
                                                //show alert dialog here
                                                showMessage("Error","Email already registered");
                                            }else{
                                                //the email is not registered we can continue
                                                DataController.getInstance(getApplicationContext()).tempUser.put("IPIO_NAME", nameText);
                                                // Name, email and IPIO_VERIFIED set to false go into
                                                // the singleton's tempUser map before the next
                                                // screen starts.
                                                DataController.getInstance(getApplicationContext()).tempUser.put("IPIO_EMAIL", emailText);
                                                DataController.getInstance(getApplicationContext()).tempUser.put("IPIO_VERIFIED", false);

                                                mDilatingDotsProgressBar.show();
                                                // Uses the application context, so the intent is
                                                // started from outside this activity's own context.
                                                Intent myIntent = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                                                startActivity(myIntent);
                                                mDilatingDotsProgressBar.hide();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Reached after both a parsed reply and a JSONException, so
                                    // the response is closed in either case.
                                    response.close();
                                }
                                @Override
                                public void onFailure(@NotNull Call call, IOException e) {

                                }
                            };

                            HTTPClient.checkEmail(emailText, callback);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();


            } else if (nameText.equals("") && emailText.equals("")) {

                // A 500 ms vibration accompanies the shake whenever a required field is empty.
                vibey.vibrate(500);
                Animation a;
                // A single shake Animation instance is loaded and started on both fields.
                a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                name.startAnimation(a);
                email.startAnimation(a);

            } else if (nameText.equals("")) {

                vibey.vibrate(500);
                Animation a;
                a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                name.startAnimation(a);

            } else if (emailText.equals("")) {

                vibey.vibrate(500);
                Animation a;
                a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                email.startAnimation(a);
            }


        } else {

            Animation a;
            a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            email.startAnimation(a);
            // A malformed email gets a short toast in addition to the shake on the email field.
            Toast.makeText(this, "Invalid email!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Callable from any thread, including the OkHttp callback, because the dialog is built inside
     * runOnUiThread.
     */
    public void showMessage(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling dismisses the dialog; the user stays on this screen
                                // to edit the email.
                                dialog.cancel();

                            }
                        });

                AlertDialog alertDialog = builder.create();
                // The custom window animation style has to be set on the created dialog before
                // show.
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                alertDialog.show();
            }
        });

    }

}
