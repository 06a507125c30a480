package zallaro.resure.com.zallaro.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.Activities.SignUp.SignUpActivity;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

/**
 * The launcher: offers log-in and sign-up. With auto-login on it logs the saved user in straight
 * away, unless the user has just logged out (MANUAL_LOGOUT).
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The client and the stored data are set up once here, before any screen sends a request.
        new HTTPClient(this, getApplicationContext());
        DataController.getInstance(getApplicationContext()).loadData();

        Button login = (Button) findViewById(R.id.home_login_button);
        Button signUp = (Button) findViewById(R.id.home_signup_button);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            }
        });

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, SignUpActivity.class));
            }
        });

        boolean manualLogout = getIntent().getBooleanExtra("MANUAL_LOGOUT", false);
        if (DataController.getInstance(getApplicationContext()).autoLogin && !manualLogout) {
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            intent.putExtra("AUTO_LOGIN", true);
            startActivity(intent);
        }
    }
}
