/*
 * Drives the launcher, sign-up, PIN-creation and login screens under Robolectric against the
 * test's `server`, checking both what the user sees and what the server recorded. The user-visible
 * results are started activities, dialogs, toasts and shake animations. Each test builds its
 * activities with `Robolectric.buildActivity(...).setup()`, then clicks or fires editor actions,
 * and waits through the base class's polling helpers for the asynchronous result before asserting.
 * Multi-screen flows hand the `Intent` one screen started to the next `buildActivity` call.
 * Session state is read back through the `DataController` obtained for the Robolectric
 * application.
 */
package zallaro.resure.com.zallaro;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import zallaro.resure.com.zallaro.Activities.HomeActivity;
import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.SignUp.CreatePasswordActivity;
import zallaro.resure.com.zallaro.Activities.SignUp.SignUpActivity;
import zallaro.resure.com.zallaro.Data.DataController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartSignUpLoginTest extends AppTestBase {

    /**
     * Session fields such as `UserID`, `pin` and the `user` map are read from here after a login.
     */
    private DataController data() {
        return DataController.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The names that the device list shows, once it has loaded. */
    private List<String> shownDevices(final MainViewPager pager) throws Exception {
        final GridView grid = (GridView) pager.findViewById(R.id.gridView);
        // The grid's adapter is filled asynchronously once the device list has loaded, so reading
        // it before at least one item appears would see nothing.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is a `Map` whose `deviceName` entry is the shown name; an item without
            // that key would throw a `NullPointerException` here.
            names.add(((Map) adapter.getItem(i)).get("deviceName").toString());
        }
        return names;
    }

    @Test
    public void launcherOffersLogInAndSignUp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_login_button).performClick();
        // `getNextStartedActivity` removes the intent it returns, so the check after the second
        // click sees only the sign-up launch.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_signup_button).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.signup_screen_name_box)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.signup_screen_email_box)).setText("ann@example.com");
        signUp.findViewById(R.id.signup_screen_continue_button).performClick();
        // The next screen is started only after an asynchronous step, so the test waits for the
        // intent instead of reading the shadow at once.
        Intent next = waitForStarted(signUp);
        assertEquals(CreatePasswordActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so `CreatePasswordActivity` receives whatever the sign-up
        // screen put into it.
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class, next).setup().get();
        typePin(create, "2468");
        // The second, matching entry confirms the PIN and is what sends the sign-up.
        typePin(create, "2468");
        AlertDialog sent = waitForDialog();
        assertEquals("Verification Email Sent!", shadowOf(sent).getTitle().toString());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), waitForStarted(create).getComponent().getClassName());
        // The server stored the confirmed PIN on the new account, found here by its email.
        assertEquals("2468", server.user("ann@example.com").get("pin"));

        MainViewPager pager = logIn("ann@example.com", "2468");
        assertNotNull(pager);
    }

    @Test
    public void keyboardDoneOnARegisteredEmailShowsItsDialog() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.signup_screen_name_box)).setText("Demo");
        EditText email = (EditText) signUp.findViewById(R.id.signup_screen_email_box);
        email.setText("demo@example.com");
        // The keyboard's Done action on the email box takes the same path as Continue. Because
        // this email is already registered, the server's message is shown and no screen starts.
        email.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AlertDialog dialog = waitForDialog();
        assertEquals("Email already registered", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void emptyNameOrBadEmailShakesAndSendsNothing() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        EditText name = (EditText) signUp.findViewById(R.id.signup_screen_name_box);
        EditText email = (EditText) signUp.findViewById(R.id.signup_screen_email_box);
        email.setText("ann@example.com");
        signUp.findViewById(R.id.signup_screen_continue_button).performClick();
        // An empty name stops the flow and animates the name box; the same happens to the email
        // box below when the address is malformed.
        assertNotNull(name.getAnimation());

        email.setText("not-an-email");
        name.setText("Ann");
        signUp.findViewById(R.id.signup_screen_continue_button).performClick();
        assertNotNull(email.getAnimation());
        // Neither rejected form reached the server, as its request log is still empty.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void mismatchedPinsStartOver() throws Exception {
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class).setup().get();
        typePin(create, "1111");
        typePin(create, "2222");
        assertEquals("Passwords don't match, Please try again!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A mismatch only shows a toast and sends nothing.
        assertTrue(server.requests().isEmpty());

        // a one-digit first entry is not taken for confirmation
        typePin(create, "1");
        typePin(create, "234");
        // Typed after "1", the digits 234 complete a first entry of 1234, which this entry
        // confirms; that is why the sign-up succeeds.
        typePin(create, "1234");
        assertEquals("Verification Email Sent!", shadowOf(waitForDialog()).getTitle().toString());
    }

    /**
     * `shownToastCount` is cumulative over the test, so the second failure waits for 2, not 1.
     * Each time, the latest toast must be the sign-up failure text.
     */
    private void waitForToasts(final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.shownToastCount() == count;
            }
        });
        assertEquals("Failed to sign up, please try again later", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignUpThatCannotBeSentSaysSoAndCanBeSentAgain() throws Exception {
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class).setup().get();
        // With the server stopped, the sign-up request cannot connect and fails.
        server.stop();
        typePin(create, "2468");
        typePin(create, "2468");
        waitForToasts(1);
        // After a failure the screen accepts a fresh PIN pair, and it fails and toasts again the
        // same way.
        typePin(create, "2468");
        typePin(create, "2468");
        waitForToasts(2);
    }

    @Test
    public void logInShowsTheUsersDevicesAndKeepsTheSession() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        List<String> names = shownDevices(pager);
        // The demo account is expected to show exactly 4 devices.
        assertEquals(4, names.size());

        DataController data = data();
        assertEquals(1, data.UserID);
        assertEquals("1234", data.pin);
        // Every one of these session keys must have been stored by the login.
        for (String key : new String[]{"TOKEN", "REFRESH_TOKEN", "CLIENT", "PORTALACCESS"}) {
            assertNotNull(key, data.user.get(key));
        }
        assertEquals("demo@example.com", data.user.get("IPIO_EMAIL"));
        assertEquals("1234", data.user.get("IPIO_CODE"));
    }

    @Test
    public void wrongPinShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_box)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_pin_box)).setText("9999");
        login.findViewById(R.id.login_button).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("Incorrect email or PIN", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the user on this screen: nothing is started and the activity is
        // not finishing.
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPinSendsResetForTheTypedEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_box)).setText("demo@example.com");
        login.findViewById(R.id.forgot_pin_button).performClick();
        // The toast marks the end of the asynchronous reset request.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // `requests()` lists every logged request in order, so index 0 requires the reset to be
        // the first request the server saw.
        assertTrue(server.requests().get(0).startsWith("POST /api/v1.1/resetPin"));
        assertTrue(server.requests().get(0).contains("demo@example.com"));
    }

    @Test
    public void autoLoginSkipsTheFormUnlessTheUserLoggedOut() throws Exception {
        logIn("demo@example.com", "1234");
        data().autoLogin = true;
        // Saved so that the next `HomeActivity` reads the auto-login flag and the stored
        // credentials.
        data().saveData();

        HomeActivity manual = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("MANUAL_LOGOUT", true)).setup().get();
        assertNull(shadowOf(manual).getNextStartedActivity());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Without the extra, the launcher starts the login screen at once. That screen, given the
        // same intent, should go straight on to `MainViewPager` without any typing.
        Intent auto = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, auto).setup().get();
        assertEquals(MainViewPager.class.getName(), waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        logIn("demo@example.com", "1234");
        String before = data().user.get("TOKEN").toString();
        // Only access tokens stop working; refresh tokens stay valid, so the app can obtain a new
        // access token.
        server.expireTokens();
        // a reload after expiry still shows the devices, with a new token
        MainViewPager again = Robolectric.buildActivity(MainViewPager.class).setup().get();
        assertEquals(4, shownDevices(again).size());
        // A different stored token shows the refresh actually happened, rather than the old token
        // still being accepted.
        assertFalse(before.equals(data().user.get("TOKEN")));
    }
}
