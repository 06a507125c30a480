/*
 * Links a device whose ID the user types in, for when scanning did not work, through
 * HTTPClient.addSigfoxDevice. onCreate reads the device UUID, pin and input type from the
 * launching intent and wires the add and back buttons. addDevice captures the text and starts a
 * thread that either sends the request or, for an empty ID, vibrates and shakes the field. Request
 * callbacks post a toast to the UI thread, and onResponse closes the screen.
 */
package zallaro.resure.com.zallaro.Activities.Sigfox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class ManualEntryActivity extends Activity{


    /**
     * Loaded once in onCreate and played on the ID field each time an empty ID is submitted.
     */
    Animation shake;
    EditText idEditText;

    String device;
    /**
     * Always set to "" in addDevice and passed unchanged as the pac argument.
     */
    String pac;
    /**
     * uuid, virtualInput and virtualType come from the "deviceUUID", "pin" and "virtualType"
     * extras.
     */
    String uuid;
    String virtualInput;
    String virtualType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_entry);

        Button addBttn = findViewById(R.id.add_device_bttn);

        addBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualEntryActivity.this.addDevice();
            }
        });

        Button backBttn = findViewById(R.id.backArrow_Bttn);

        backBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualEntryActivity.this.finish();
            }
        });

        shake = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake);

        // getExtras() must not be null. A missing extra reads as null and is passed on to the
        // request as null.
        uuid = getIntent().getExtras().getString("deviceUUID");
        virtualInput= getIntent().getExtras().getString("pin");
        virtualType = getIntent().getExtras().getString("virtualType");
    }

    private void addDevice(){

        // Looked up on every tap. The UI-thread runnable below also uses this field for the shake.
        idEditText = findViewById(R.id.id_editText);
        pac = "";
        // The text is read on the UI thread before the thread starts, so the thread works only
        // with this saved string.
        device = idEditText.getText().toString();

        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Only the exact empty string is rejected. An ID made only of spaces is sent
                    // as it is.
                    if (!device.equals("")) {

                        HTTPClient.addSigfoxDevice(device, pac,
                                uuid, virtualInput, virtualType, new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                // No network, or an error status after the retries: the screen
                                // stays so the user can try again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failed to link the external device, please try again later", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                                // The callback runs on an OkHttp thread. Only a 200 reply comes
                                // here; it is shown as success and closes the screen.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "External device has been successfully linked.", Toast.LENGTH_LONG).show();
                                        ManualEntryActivity.this.finish();
                                    }
                                });


                                // The posted runnable does not read the response, so the body is
                                // closed right away.
                                response.close();
                            }
                        });
                    }
                    else{
                        // Vibrates for 500 ms. This runs on the worker thread, while the view and
                        // toast work is posted to the main thread below.
                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                        // Views and toasts have to be touched on the main thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                idEditText.startAnimation(shake);
                                Toast.makeText(getApplicationContext(), "ID cannot be empty!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Exceptions from starting the request or from the vibrator are only printed,
                    // and no toast appears.
                    e.printStackTrace();
                }

            }
        });
        network.start();

    }


}
