/*
 * Robolectric tests that drive the device list (MainViewPager), the add-device flow and the
 * account settings page, checking both what the screens show and the requests recorded by the
 * inherited server object. Most tests log in first, change data on the server side, act on views,
 * and then wait with waitUntil and ShadowLooper for background replies and scheduled polls before
 * asserting. Helpers read device names from whichever of the list or grid is visible and count
 * recorded requests by prefix. Tests also reach across a simulated restart with restartApp, then
 * build fresh activities to see what was persisted.
 */
package zallaro.resure.com.zallaro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zallaro.resure.com.zallaro.Activities.AccountSettings.ChangePin;
import zallaro.resure.com.zallaro.Activities.AddDevice.AddIPIOActivity;
import zallaro.resure.com.zallaro.Activities.AddDevice.DeviceAddedScreen;
import zallaro.resure.com.zallaro.Activities.EventLogActivity;
import zallaro.resure.com.zallaro.Activities.HomeActivity;
import zallaro.resure.com.zallaro.Activities.Login.LoginActivity;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Activities.PeopleCounterActivity;
import zallaro.resure.com.zallaro.Data.DataController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device list, adding a device and the account settings page, against the stand-in. */
public class DeviceListAccountTest extends AppTestBase {

    /**
     * Returns the DataController singleton for the Robolectric application, through which tests
     * read app state such as pin, editMode, autoLogin and UserID.
     */
    private DataController data() {
        return DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The visible one of the list and the grid. */
    private AbsListView shownView(MainViewPager pager) {
        View list = pager.findViewById(R.id.listView);
        // The grid is chosen whenever the list is not VISIBLE, so an INVISIBLE or GONE list both
        // count as hidden; switchViewButton toggles which of the two is shown.
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : pager.findViewById(R.id.gridView));
    }

    private List<String> names(MainViewPager pager) {
        List<String> names = new ArrayList<>();
        // Each adapter item is a Map, and its "deviceName" entry is the label a user sees.
        ListAdapter adapter = shownView(pager).getAdapter();
        // A view with no adapter yet yields an empty list instead of failing, so callers can poll
        // this before the first load arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Map) adapter.getItem(i)).get("deviceName").toString());
        }
        return names;
    }

    private void waitForNames(final MainViewPager pager, final boolean present, final String name) throws Exception {
        // The list must be non-empty as well as match, so waiting for a name to be absent still
        // waits for a loaded list: after the deletion test removes one of four devices it resolves
        // on the three that remain.
        waitUntil(() -> pager.findViewById(R.id.loadingContainer).getVisibility() != View.VISIBLE
                && names(pager).size() > 0 && names(pager).contains(name) == present);
    }

    private void tapDevice(MainViewPager pager, String name) throws Exception {
        waitForNames(pager, true, name);
        AbsListView view = shownView(pager);
        // The name's adapter position is used as the child index, the position and the item id
        // alike, which lines up while the rows start at the top of the view.
        int i = names(pager).indexOf(name);
        view.performItemClick(view.getChildAt(i), i, i);
    }

    /** A new process: the singleton is gone and only what was saved is left. */
    private void waitForToast(final String text) throws Exception {
        // Compares against the most recent toast only, so a null before any toast simply keeps the
        // wait going.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int count(String prefix) {
        int n = 0;
        // Recorded requests start with the method and path, as in "GET /api/v1.1/devices/1/all",
        // so a prefix picks out one endpoint's calls.
        for (String r : server.requests()) if (r.startsWith(prefix)) n++;
        return n;
    }

    @Test
    public void pullToRefreshAndThePollShowChangesMadeAtTheServer() throws Exception {
        // Pull-to-refresh and the periodic poll must each pick up a server-side rename without
        // duplicating rows.
        MainViewPager pager = logIn("demo@example.com", "1234");
        waitForNames(pager, true, "Home IPIO");
        // The baseline is taken after the first load so the later check isolates the single reload
        // triggered by the pull.
        int loads = count("GET /api/v1.1/devices/1/all");

        server.device("IPIO1001").put("deviceName", "Beach House");
        SwipeRefreshLayout grid = (SwipeRefreshLayout) pager.findViewById(R.id.pulltoRefreshGrid);
        // SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener, so
        // reflection is used to fire a refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting the refreshing state first mirrors a real pull, and the later wait on
        // isRefreshing turning false checks that the screen clears the spinner itself.
        grid.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grid)).onRefresh();
        waitForNames(pager, true, "Beach House");
        waitUntil(() -> !grid.isRefreshing());
        assertEquals(4, names(pager).size());
        // Exactly one extra devices load shows the pull sent one request, not one per list and
        // grid.
        assertEquals(loads + 1, count("GET /api/v1.1/devices/1/all"));

        server.device("IPIO4004").put("deviceName", "Holiday Flat");
        // Renaming and bringing IPIO4004 online at once lets one poll prove both; online matters
        // because tapping an offline device shows a dialog instead of opening NavHost.
        server.device("IPIO4004").put("online", "YES");
        // Thirty simulated seconds on the main looper are enough for the scheduled poll to run.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitForNames(pager, true, "Holiday Flat");
        assertEquals(4, names(pager).size());
        tapDevice(pager, "Holiday Flat");
        assertEquals(NavHost.class.getName(), waitForStarted(pager).getComponent().getClassName());
    }

    @Test
    public void theListPollsOnlyWhileItsTabIsShownAndListsEachDeviceOnce() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        waitForNames(pager, true, "Home IPIO");
        androidx.viewpager.widget.ViewPager tabs = (androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.pager);
        // Page 1 of the pager is the settings page, used here to take the list's tab out of view.
        tabs.setCurrentItem(1, false);
        int loads = count("GET /api/v1.1/devices/1/all");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The real sleep gives any reply running on another thread time to be recorded before the
        // count is compared.
        Thread.sleep(300);
        assertEquals(loads, count("GET /api/v1.1/devices/1/all"));

        // back on the list, a pull before the reload's reply still lists each device once
        server.device("IPIO1001").put("deviceName", "Beach House");
        tabs.setCurrentItem(0, false);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pager.findViewById(R.id.pulltoRefreshGrid))).onRefresh();
        // Two more loads are expected: one when the list's tab is shown again and one for the
        // pull, and the names must still come out once each.
        waitUntil(() -> count("GET /api/v1.1/devices/1/all") == loads + 2);
        Thread.sleep(300);
        waitForNames(pager, true, "Beach House");
        assertEquals(4, names(pager).size());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // One further simulated poll interval brings a third load, showing polling resumed with
        // the tab.
        waitUntil(() -> count("GET /api/v1.1/devices/1/all") == loads + 3);
    }

    private View item(MainViewPager pager, String name) {
        AbsListView view = shownView(pager);
        // Builds a fresh row view from the adapter with no convertView, so it reflects current
        // data without needing a layout pass.
        return view.getAdapter().getView(names(pager).indexOf(name), null, view);
    }

    private int drawn(View item, int id) {
        // The Robolectric shadow reports the drawable resource a background was created from,
        // which identifies the state icon a pin shows.
        return shadowOf(item.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void itemsShowPinStatesAndDimOfflineDevices() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        waitForNames(pager, true, "Holiday House");
        View home = item(pager, "Home IPIO");
        assertEquals("Home IPIO", ((android.widget.TextView) home.findViewById(R.id.textView8)).getText().toString());
        assertEquals(R.drawable.turn_off_status_small, drawn(home, R.id.output1));
        assertEquals(R.drawable.turn_on_status_small, drawn(home, R.id.output2));
        assertEquals(R.drawable.pulsesmall, drawn(home, R.id.output3));
        assertEquals(R.drawable.inputnewon, drawn(home, R.id.input1));
        assertEquals(R.drawable.input_arm, drawn(home, R.id.input3));
        assertEquals(R.drawable.inputnewdisabled, drawn(home, R.id.input8));
        // A disabled input is drawn at half opacity as well as with its own icon.
        assertEquals(0.5f, home.findViewById(R.id.input8).getAlpha(), 0.01);
        assertEquals(1f, home.findViewById(R.id.grid_item).getAlpha(), 0.01);
        View away = item(pager, "Holiday House");
        // An offline device's whole item is dimmed to half opacity, while the online one stays
        // fully opaque.
        assertEquals(0.5f, away.findViewById(R.id.grid_item).getAlpha(), 0.01);
        // the names, bright when online and dimmed when offline, read on the grid's background
        int background = ((ColorDrawable) shownView(pager).getBackground()).getColor();
        TextView homeName = (TextView) home.findViewById(R.id.textView8);
        TextView awayName = (TextView) away.findViewById(R.id.textView8);
        assertTrue(ColorUtils.calculateContrast(homeName.getCurrentTextColor(), background) >= 4.5);
        // The effective offline text colour multiplies the text alpha by the item alpha: opaque
        // text (255) at item alpha 0.5 gives round(127.5) = 128.
        int dimmed = ColorUtils.setAlphaComponent(awayName.getCurrentTextColor(),
                Math.round(away.getAlpha() * Color.alpha(awayName.getCurrentTextColor())));
        // Dimmed text is held to a contrast of at least 3 against the background, and bright text
        // above to at least 4.5.
        assertTrue(ColorUtils.calculateContrast(dimmed, background) >= 3);

        pager.findViewById(R.id.editButton).performClick();
        home = item(pager, "Home IPIO");
        // In edit mode the pin indicators are hidden and the per-item edit button is shown
        // instead; a fresh item is built because the old view predates the switch.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.output1).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.editBtn).getVisibility());
    }

    @Test
    public void gridOrListChoiceIsKeptAcrossARestartAndATurn() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        waitForNames(pager, true, "Home IPIO");
        // The grid is the default layout before any choice is made.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.gridView).getVisibility());
        pager.findViewById(R.id.switchViewButton).performClick();
        assertEquals(View.VISIBLE, pager.findViewById(R.id.listView).getVisibility());
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.gridView).getVisibility());
        // Only the visible view's SwipeRefreshLayout is enabled, so a pull acts on the list and
        // not on the hidden grid.
        assertTrue(pager.findViewById(R.id.pulltoRefreshList).isEnabled());
        assertFalse(pager.findViewById(R.id.pulltoRefreshGrid).isEnabled());

        restartApp();
        // After the restart the launcher activity is set up first, and logging in again must
        // restore the list choice from saved state.
        Robolectric.buildActivity(HomeActivity.class).setup();
        MainViewPager again = logIn("demo@example.com", "1234");
        waitForNames(again, true, "Home IPIO");
        assertEquals(View.VISIBLE, again.findViewById(R.id.listView).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.gridView).getVisibility());

        // after the phone is turned the buttons act on the restored list
        ActivityController<MainViewPager> turned = Robolectric.buildActivity(MainViewPager.class).setup();
        waitForNames(turned.get(), true, "Home IPIO");
        // recreate replaces the activity instance, so turned.get() is read again afterwards rather
        // than reusing a stale reference.
        turned.recreate();
        waitForNames(turned.get(), true, "Home IPIO");
        turned.get().findViewById(R.id.switchViewButton).performClick();
        assertEquals(View.VISIBLE, turned.get().findViewById(R.id.gridView).getVisibility());
        turned.get().findViewById(R.id.editButton).performClick();
        // Edit mode lives in DataController, so the recreated screen's button must reach it there.
        assertTrue(data().editMode);
    }

    @Test
    public void editModeRenamesAndDeletesDevices() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        waitForNames(pager, true, "Home IPIO");
        pager.findViewById(R.id.editButton).performClick();
        // Entering edit mode swaps the edit button's background to the stop-edit icon.
        assertEquals(R.drawable.stopedit, shadowOf(pager.findViewById(R.id.editButton).getBackground()).getCreatedFromResId());

        // an empty name sends nothing
        tapDevice(pager, "Home IPIO");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Options", shadowOf(options).getTitle().toString());
        // In the Device Options dialog item 1 is rename and item 0 is delete, as the later steps
        // rely on.
        shadowOf(options).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the rename with the field left empty must not send a PUT.
        assertEquals(0, count("PUT /api/v2.0/changeDeviceName"));

        tapDevice(pager, "Home IPIO");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Main House");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNames(pager, true, "Main House");
        // The server record for IPIO1001 shows the rename reached the server, not just the list.
        assertEquals("Main House", server.device("IPIO1001").get("deviceName"));

        // even an offline device gets the edit menu in edit mode
        tapDevice(pager, "Holiday House");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete Holiday House ?", shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the name's absence requires a non-empty list, so this resolves on the
        // remaining three devices.
        waitForNames(pager, false, "Holiday House");
        assertEquals(3, names(pager).size());
        // Deleting removes the account's relationship to the device on the server rather than the
        // device itself.
        assertNull(server.relationship("demo@example.com", "IPIO4004"));

        pager.findViewById(R.id.editButton).performClick();
        // Leaving edit mode restores the normal edit icon.
        assertEquals(R.drawable.edit_new, shadowOf(pager.findViewById(R.id.editButton).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingADeviceOpensItsScreenOrOfflineLogs() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        tapDevice(pager, "Home IPIO");
        Intent nav = waitForStarted(pager);
        assertEquals(NavHost.class.getName(), nav.getComponent().getClassName());
        // NavHost receives the device's identity, numeric id, name and the user's role as string
        // extras, and the chosen UUID is also kept in DataController.
        assertEquals("IPIO1001", nav.getStringExtra("deviceUUID"));
        assertEquals("1", nav.getStringExtra("deviceID"));
        assertEquals("Home IPIO", nav.getStringExtra("deviceName"));
        assertEquals("admin", nav.getStringExtra("role"));
        assertEquals("IPIO1001", data().DeviceUUID);
        // polling stops while another screen is open
        int loads = count("GET /api/v1.1/devices/1/all");
        // A minute of simulated time plus a short real sleep must add no list loads while NavHost
        // is open.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(loads, count("GET /api/v1.1/devices/1/all"));

        tapDevice(pager, "Shop Entrance Counter");
        Intent counter = waitForStarted(pager);
        assertEquals(PeopleCounterActivity.class.getName(), counter.getComponent().getClassName());
        // A people-counter device opens PeopleCounterActivity with its own UUID instead of
        // NavHost.
        assertEquals("PCNT3003", counter.getStringExtra("deviceUUID"));

        tapDevice(pager, "Holiday House");
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Offline", shadowOf(offline).getTitle().toString());
        // The offline dialog's negative button is the one that opens the event log.
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent logs = waitForStarted(pager);
        assertEquals(EventLogActivity.class.getName(), logs.getComponent().getClassName());
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, logs).setup().get();
        final ExpandableListView list = (ExpandableListView) log.findViewById(R.id.eventList);
        // The log loads asynchronously, so the adapter is awaited before its groups and children
        // are read.
        waitUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> events = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child is a Map whose "eventData" entry is the event's text; children from
                // every day group are gathered into one list.
                events.add(((Map) adapter.getChild(g, c)).get("eventData").toString());
            }
        }
        assertEquals(4, events.size());
        assertTrue(events.contains("Patio Door Disarmed"));
    }

    @Test
    public void addADeviceByItsCode() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        pager.findViewById(R.id.addDeviceButton).performClick();
        Intent next = waitForStarted(pager);
        // The add button on the list opens AddIPIOActivity.
        assertEquals(AddIPIOActivity.class.getName(), next.getComponent().getClassName());
        AddIPIOActivity add = Robolectric.buildActivity(AddIPIOActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.add_device_screen_id_box)).setText("IPIO5005");
        add.findViewById(R.id.search_device_screen_search_button).performClick();
        final View addButton = add.findViewById(R.id.add_device_screen_search_button);
        // The add button and the name box appear only after the search reply confirms the code.
        waitUntil(() -> addButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_device_screen_name_box).getVisibility());
        addButton.performClick();
        next = waitForStarted(add);
        assertEquals(DeviceAddedScreen.class.getName(), next.getComponent().getClassName());
        // Adding creates the account's relationship on the server, and the new device takes its
        // code as its name.
        assertNotNull(server.relationship("demo@example.com", "IPIO5005"));
        assertEquals("IPIO5005", server.device("IPIO5005").get("deviceName"));

        DeviceAddedScreen added = Robolectric.buildActivity(DeviceAddedScreen.class, next).setup().get();
        added.findViewById(R.id.device_added_scren_add_another_text).performClick();
        // "Add another" returns to the add screen, while continuing goes back to the device list.
        assertEquals(AddIPIOActivity.class.getName(), shadowOf(added).getNextStartedActivity().getComponent().getClassName());
        added.findViewById(R.id.device_added_screen_continue_button).performClick();
        next = shadowOf(added).getNextStartedActivity();
        assertEquals(MainViewPager.class.getName(), next.getComponent().getClassName());
        MainViewPager list = Robolectric.buildActivity(MainViewPager.class, next).setup().get();
        waitForNames(list, true, "IPIO5005");
        // The rebuilt list shows the new device alongside the four existing ones.
        assertEquals(5, names(list).size());
    }

    @Test
    public void badCodesShakeAndAKnownDeviceIsRefused() throws Exception {
        logIn("demo@example.com", "1234");
        AddIPIOActivity add = Robolectric.buildActivity(AddIPIOActivity.class).setup().get();
        final EditText code = (EditText) add.findViewById(R.id.add_device_screen_id_box);
        View search = add.findViewById(R.id.search_device_screen_search_button);
        int before = server.requests().size();
        // Searching with an empty code shakes the field and sends no request, as the unchanged
        // request count shows.
        search.performClick();
        assertNotNull(code.getAnimation());
        assertEquals(before, server.requests().size());

        code.setText("NOPE9999");
        search.performClick();
        // An unknown code clears the field, keeps the search button shown and hides the add
        // button.
        waitUntil(() -> code.getText().length() == 0);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.add_device_screen_search_button).getVisibility());

        code.setText("IPIO1001");
        search.performClick();
        final View addButton = add.findViewById(R.id.add_device_screen_search_button);
        waitUntil(() -> addButton.getVisibility() == View.VISIBLE);
        addButton.performClick();
        AlertDialog error = waitForDialog();
        // A device already linked to the account is refused with a dialog and no next screen is
        // started.
        assertEquals("You already have this device added to your account.", shadowOf(error).getMessage().toString());
        assertNull(shadowOf(add).getNextStartedActivity());

        // with no network the search and the add say so
        server.stop();
        search.performClick();
        waitForToast("Failed to search, please try again later");
        // A failed search keeps the typed code so the user can retry.
        assertEquals("IPIO1001", code.getText().toString());
        addButton.performClick();
        waitForToast("Failed to add the device, please try again later");
    }

    @Test
    public void notificationAndAutoLoginSwitches() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Switch notifications = (Switch) pager.findViewById(R.id.notifSwitch);
        // The switch starts checked because the account's setting comes from the log-in reply.
        assertTrue(notifications.isChecked()); // the account's setting, from the log-in reply
        notifications.performClick();
        waitUntil(() -> !data().notificationsEnabled);
        // Each flip updates DataController and the server's user record, as "no" and then "yes".
        assertEquals("no", server.user("demo@example.com").get("notifications"));
        notifications.performClick();
        waitUntil(() -> data().notificationsEnabled);
        assertEquals("yes", server.user("demo@example.com").get("notifications"));

        // Turning on auto-login must survive a restart: the launcher then starts LoginActivity
        // with AUTO_LOGIN set, which goes straight on to the device list.
        pager.findViewById(R.id.autoLoginSwitch).performClick();
        restartApp();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent auto = shadowOf(home).getNextStartedActivity();
        assertTrue(auto.getBooleanExtra("AUTO_LOGIN", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, auto).setup().get();
        assertEquals(MainViewPager.class.getName(), waitForStarted(login).getComponent().getClassName());

        server.stop();
        // The switch on the earlier screen is still used here; with the server stopped the update
        // fails and a toast says so.
        notifications.performClick();
        waitForToast("Failed to update, please try again later");
    }

    @Test
    public void changePinThenLogInWithTheNewOne() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        pager.findViewById(R.id.changePinRow).performClick();
        Intent next = waitForStarted(pager);
        assertEquals(ChangePin.class.getName(), next.getComponent().getClassName());
        ChangePin change = Robolectric.buildActivity(ChangePin.class, next).setup().get();
        // The new PIN is typed twice, once to enter and once to confirm.
        typePin(change, "4321");
        typePin(change, "4321");
        change.findViewById(R.id.button_9).performClick(); // a key pressed before the reply
        waitForToast("PIN changed successfully");
        assertTrue(change.isFinishing());
        // On success the stored PIN is updated and the screen finishes.
        assertEquals("4321", data().pin);
        // The last recorded request must be the changePin POST carrying the old PIN 1234 alongside
        // the new one.
        String sent = server.requests().get(server.requests().size() - 1);
        assertTrue(sent, sent.startsWith("POST /api/v1.0/changePin") && sent.contains("\"oldPin\":\"1234\""));

        restartApp();
        // Logging in with the new PIN after a restart shows the change reached the server.
        assertNotNull(logIn("demo@example.com", "4321"));
    }

    @Test
    public void mismatchStartsOverAndARejectedOldPinIsKept() throws Exception {
        logIn("demo@example.com", "1234");
        ChangePin change = Robolectric.buildActivity(ChangePin.class).setup().get();
        // A mismatched confirmation must reset entry and send nothing.
        typePin(change, "1111");
        change.findViewById(R.id.button_del).performClick(); // nothing typed to delete yet
        typePin(change, "2222");
        assertEquals("Passwords don't match, Please try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("POST /api/v1.0/changePin"));
        change.findViewById(R.id.button_del).performClick();

        // the PIN was changed elsewhere, so the old one the app sends is refused
        server.user("demo@example.com").put("pin", "9999");
        typePin(change, "3333");
        typePin(change, "3333");
        waitForToast("Your current PIN is incorrect");
        // The app still sends the request, and the server's different PIN makes it reject the old
        // one.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("\"pin\":\"3333\""));
        assertFalse(change.isFinishing());
        // A refused change keeps the screen open and the stored PIN unchanged.
        assertEquals("1234", data().pin);

        // once the old PIN matches again, the new one can be typed and sent again
        server.user("demo@example.com").put("pin", "1234");
        // After the server's PIN matches again, a fresh pair of entries is accepted without
        // reopening the screen.
        typePin(change, "3333");
        typePin(change, "3333");
        waitForToast("PIN changed successfully");
    }

    @Test
    public void aRevokedSessionFailsTheChangeAndSaysSo() throws Exception {
        logIn("demo@example.com", "1234");
        ChangePin change = Robolectric.buildActivity(ChangePin.class).setup().get();
        // Sessions are revoked after the screen opens, so the change request itself is the one
        // that fails.
        server.revokeSessions();
        typePin(change, "4321");
        typePin(change, "4321");
        waitForToast("Failed to update, please try again later");
        assertEquals("1234", data().pin);
    }

    @Test
    public void logoutClearsTheSessionAndSkipsAutoLogin() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        pager.findViewById(R.id.autoLoginSwitch).performClick();
        // Auto-login is turned on first so the test can show that logout turns it off.
        assertTrue(data().autoLogin);
        pager.findViewById(R.id.settings_fragment_logout_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent home = waitForStarted(pager);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Logout returns to HomeActivity with MANUAL_LOGOUT set, finishes the list and resets
        // UserID to 0.
        assertTrue(home.getBooleanExtra("MANUAL_LOGOUT", false));
        assertTrue(pager.isFinishing());
        assertEquals(0, data().UserID);

        restartApp();
        // Starting the launcher with the logout intent after a restart must not start any further
        // screen, since auto-login was cleared.
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("", data().user.get("IPIO_CODE"));
        assertFalse(data().autoLogin);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
