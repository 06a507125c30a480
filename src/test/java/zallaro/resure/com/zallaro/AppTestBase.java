package zallaro.resure.com.zallaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;
import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stand-in server and a fresh DataController, as at a new app start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    /**
     * Screens whose progress dots may keep animating: frames come only as waitUntil moves the
     * clock a frame at a time, so idling always ends.
     */
    protected boolean framesFollowTheClock;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        HTTPClient.address = server.url();
        restartApp();
        new HTTPClient(null, RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        ShadowChoreographer.setPaused(false);
    }

    /** Drops the in-memory DataController, as a new start of the app does; what was saved stays. */
    protected void restartApp() throws Exception {
        Field instance = DataController.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Types the PIN on a PIN keypad screen and presses Continue. */
    protected void typePin(Activity screen, String pin) {
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        for (char digit : pin.toCharArray()) {
            screen.findViewById(keys[digit - '0']).performClick();
        }
        screen.findViewById(R.id.button_continue).performClick();
    }

    /**
     * Runs the main looper until the condition holds: the replies arrive on other threads and
     * post their results back to it.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            if (framesFollowTheClock) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the activity to start another one and returns that intent.
     */
    protected Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    protected AlertDialog waitForDialog() throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest != before && latest.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Logs in through the log-in screen and returns the device list it opens.
     */
    protected MainViewPager logIn(String email, String pin) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_box)).setText(email);
        ((EditText) login.findViewById(R.id.login_pin_box)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        Intent next = waitForStarted(login);
        assertEquals(MainViewPager.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainViewPager.class, next).setup().get();
    }
}
