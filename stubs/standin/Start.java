/*
 * The local start of the app (README): the stand-in server of stubs/ on this machine, and the
 * manifest's launcher activity run in Robolectric, which plays the phone's part. It prints what
 * the first screen shows.
 */
package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zallaro.resure.com.zallaro.Activities.HomeActivity;
import zallaro.resure.com.zallaro.Network.HTTPClient;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        StandInServer server = StandInServer.start();
        HTTPClient.address = server.url();
        System.out.println("Stand-in server at " + server.url());
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("First screen (" + home.getClass().getSimpleName() + ") shows:");
        print(home.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
