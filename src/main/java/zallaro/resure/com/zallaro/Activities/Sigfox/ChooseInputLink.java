/*
 * Links an external Sigfox or IOTA input to a device, or unlinks it. The launching intent supplies
 * the device UUID, the pin and an already-linked flag. The two type buttons store the chosen type
 * in virtualType and then open QRScanner for a result, once camera access is granted. A scan
 * result is sent through HTTPClient.addSigfoxDevice on a new thread, and a cancelled scan offers
 * ManualEntryActivity instead. Each network callback posts its toast to the UI thread, and
 * onResponse closes this screen.
 */
package zallaro.resure.com.zallaro.Activities.Sigfox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class ChooseInputLink extends Activity {

    /**
     * deviceUUID and pin are read once in onCreate. They are sent unchanged with every link and
     * unlink request, and they are forwarded to manual entry.
     */
    String deviceUUID;
    boolean alreadyLinked;
    String pin;
    /**
     * Holds "SIGFOX RE:SURE" or "IOTA", set by whichever type button was tapped last. It is null
     * until one is tapped, and it is read later by onActivityResult and by the manual-entry
     * intent.
     */
    String virtualType;
    /**
     * Passed to requestPermissions. onRequestPermissionsResult never compares it, so every
     * permission result goes through the same handling.
     */
    int PERMISSION_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_input);


        // getExtras() must not be null, so this screen has to be started with these extras. A
        // missing ALREADY_LINKED reads as false, which hides the unlink button.
        alreadyLinked = getIntent().getExtras().getBoolean("ALREADY_LINKED");
        deviceUUID = getIntent().getExtras().getString("deviceUUID");
        pin = getIntent().getExtras().getString("pin");

        Button back = findViewById(R.id.back_bttn);
        Button simple = findViewById(R.id.simpleHw_bttn);
        Button iota = findViewById(R.id.iota_bttn);
        Button unlinkButton = findViewById(R.id.unlink_bttn);

        if(!alreadyLinked)
            unlinkButton.setVisibility(View.GONE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseInputLink.this.finish();
            }
        });

        simple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is stored before the permission check, so it is already set when
                // onActivityResult uses it.
                virtualType = "SIGFOX RE:SURE";

                // When the permission is missing, only the request is made. The scanner does not
                // open after the grant, so the user has to tap the button again.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                }else{
                    Intent intent = new Intent(getApplicationContext(), QRScanner.class);
                    // Request code 1. onActivityResult looks only at resultCode, so this value is
                    // not checked.
                    startActivityForResult(intent, 1);
                }
            }
        });

        iota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the Sigfox button, with only the stored type differing.
                virtualType = "IOTA";

                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                }else{
                    Intent intent = new Intent(getApplicationContext(), QRScanner.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
 
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These final locals capture the field values at tap time for the runnable and
                // callback below.
                final String uuid = deviceUUID;
                final String virtualInput = pin;

                // The call is made from its own thread, and its outcome arrives only through the
                // Callback passed in.
                Thread network = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HTTPClient.unlinkSigfoxDevice(uuid,virtualInput,
                                    new Callback() {
                                @Override
                                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                    // No network, or an error status after the retries: the link
                                    // stays and so does the screen.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Failed to unlink Sigfox, please try again later",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                                    // The callback runs on an OkHttp thread, so the toast and
                                    // finish() are posted to the UI thread. Only a 200 reply
                                    // comes here; error statuses go to onFailure.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Sigfox was successfully unlinked.",
                                                    Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    });
                                    // The posted runnable never reads the response, so the body is
                                    // closed here without waiting for the UI thread.
                                    response.close();
                                }
                            });
                        } catch (Exception e) {
                            // Exceptions thrown while starting the request are only printed, and
                            // the user sees no message.
                            e.printStackTrace();
                        }
                    }
                });
                network.start();
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK and RESULT_CANCELED are handled. Any other result code does nothing.
        if(resultCode == RESULT_OK) {
            final String uuid = deviceUUID;
            // data must be non-null here. The scanner returns the value in the "device" extra,
            // which becomes the device argument below.
            final String device = data.getStringExtra("device");
            final String virtualInput = pin;
            Thread network = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The pac argument is empty, as it is in ManualEntryActivity. uuid, pin
                        // and the type chosen before scanning complete the request.
                        HTTPClient.addSigfoxDevice(device, "",
                                uuid, virtualInput, virtualType, new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failed to link the external device, please try again later", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "External device has been linked successfully.", Toast.LENGTH_LONG).show();
                                        // On success this screen closes and control returns to
                                        // whoever opened it.
                                        finish();
                                    }
                                });
                                // Closed straight away for the same reason as in the unlink
                                // callback.
                                response.close();
                            }
                        });
                    } catch (Exception e) {
                        // Only printed, so a failure to start the request is silent.
                        e.printStackTrace();
                    }

                }
            });
            network.start();
        }
        else if(resultCode == RESULT_CANCELED){
            // A cancelled scan, which includes backing out of the scanner, offers manual entry. OK
            // opens it, and Cancel just dismisses the dialog.
            showMessageOKCancel("No QR code detected, would you like to enter the details manually?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the three values that ManualEntryActivity reads in its
                            // onCreate. This screen stays open underneath it.
                            Intent intent = new Intent(getApplicationContext(), ManualEntryActivity.class);
                            intent.putExtra("deviceUUID", deviceUUID);
                            intent.putExtra("pin", pin);
                            intent.putExtra("virtualType", virtualType);
                            startActivity(intent);
                        }
                    });
        }
    }



    public void requestCameraPermission(){

        // The outcome is delivered to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
            // The re-check and dialog run only on API 23 and above, so older versions show just
            // the toast. OK calls requestCameraPermission again, which can lead back into this
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(ChooseInputLink.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    showMessageOKCancel("You need to allow camera permissions for QR Code Scanning",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestCameraPermission();
                                    }
                                }
                            });
                    return;
                }
            }

        }
    }


    /**
     * Used for both the camera prompt and the manual-entry offer. OK runs okListener, and Cancel
     * has no listener, so it only dismisses.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


}
