/*
 * Confirmation screen started after a device is linked. The continue button opens MainViewPager,
 * the add-another text reopens AddIPIOActivity so another code can be entered, and the back arrow
 * closes this screen. Both intents are built once in onCreate and reused by the click listeners.
 */
package zallaro.resure.com.zallaro.Activities.AddDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.R;

public class DeviceAddedScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_added_screen);

        Button continueButton = (Button) findViewById(R.id.device_added_screen_continue_button);
        TextView addAnotherText = (TextView) findViewById(R.id.device_added_scren_add_another_text);
        ImageView backButton = (ImageView) findViewById(R.id.device_added_screen_back_button);

        final Intent goToDevices = new Intent(this, MainViewPager.class);
        final Intent anotherDevice = new Intent(this, AddIPIOActivity.class);

        continueButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(goToDevices);
            }
        });

        addAnotherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(anotherDevice);
            }
        });

        // Back only finishes this screen, returning to the activity below it in the stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
