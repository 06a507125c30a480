/*
 * Robolectric tests drive the device screen's per-pin settings: they log in, tap a device on the
 * grid, build the NavHost that tap starts, then move through its destinations (pin list, pin
 * settings, rules, smart reminders, Camect screens) and the Sigfox link activities. Helpers find
 * the NavHostFragment's primary navigation fragment, wait until it has a view, lay out lists so a
 * row tap has a real child, and read the `server` object's nested state maps by key paths. Tests
 * check both the views and that state or `server.requests()`, and many then call `server.stop()`
 * to check the failure toast and that the screen stays. Each helper that navigates relies on
 * `hostController` and `host`, which `openDevice` sets, so it must run first in those tests.
 */
package zallaro.resure.com.zallaro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice.MainDeviceFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.AddCamectFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.CamectCameraListFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.CamectListFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettings.DevicePinSettingsFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettingsFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Rules.RulesFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.SmartReminders.SmartRulesFragment;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Activities.Sigfox.ChooseInputLink;
import zallaro.resure.com.zallaro.Activities.Sigfox.ManualEntryActivity;
import zallaro.resure.com.zallaro.Activities.Sigfox.QRScanner;
import zallaro.resure.com.zallaro.Data.DataController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device screen's settings item and the per-pin screens it opens, against the stand-in. */
public class PerPinSettingsTest extends AppTestBase {

    /**
     * Built and set up by openDevice; tests call pause().resume() on it after a linking activity
     * finishes and then wait for the pin screen's link button text to change.
     */
    private ActivityController<NavHost> hostController;
    private NavHost host;

    /**
     * The application's DataController singleton; tests read its deviceDetailExtras (filled once
     * the device opens) and pinTapped (the pin number of the last tapped row, -1 for All Pins).
     */
    private DataController data() {
        return DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs in as demo (a portal user when asked), taps the device in the list and opens the NavHost it starts. */
    private void openDevice(String name, boolean portal) throws Exception {
        // The portal flag is put on the user record before logIn, so it is already in place when
        // the session starts.
        if (portal) server.user("demo@example.com").put("portalAccess", "resure");
        MainViewPager pager = logIn("demo@example.com", "1234");
        GridView grid = (GridView) pager.findViewById(R.id.gridView);
        // The grid's adapter arrives asynchronously, so at least one item must exist before the
        // rows are searched.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid item is a map; every row whose deviceName matches is clicked with a null
            // view, and the resulting start intent is taken from the pager below.
            if (name.equals(((Map) grid.getAdapter().getItem(i)).get("deviceName"))) grid.performItemClick(null, i, i);
        }
        // setup() takes the NavHost through create, start and resume with the intent the pager
        // started.
        hostController = Robolectric.buildActivity(NavHost.class, waitForStarted(pager)).setup();
        host = hostController.get();
        // Both frame settings are switched only after setup, so they apply to everything the tests
        // do from here on.
        framesFollowTheClock = true;
        ShadowChoreographer.setPaused(true);
        // Pin details load after the host opens; the helpers below expect them before the pin list
        // is read.
        waitUntil(() -> data().deviceDetailExtras.size() > 0);
    }

    /**
     * The destination on screen is the primary navigation fragment of the NavHostFragment's child
     * manager; it can be null between transitions.
     */
    private Fragment current() {
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        // isInstance is false on null, so a mid-transition null just keeps waiting; a view is
        // required too, since every reader calls getView().findViewById.
        waitUntil(() -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    private View view(Fragment f, int id) {
        // Throws NullPointerException if the fragment has no view yet, which is why fragments come
        // from waitFor.
        return f.getView().findViewById(id);
    }

    private String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private boolean green(Fragment f, int id) {
        return green(view(f, id));
    }

    private boolean green(View v) {
        // The background must be a ColorDrawable or the cast throws; the colour is compared with
        // app_green resolved through the view's own resources.
        return ((ColorDrawable) v.getBackground()).getColor() == v.getResources().getColor(R.color.app_green);
    }

    /** Picks an item of a bottom or top bar, as a tap does. */
    private void bar(View bar, int itemId) {
        ((BottomNavigationView) bar).setSelectedItemId(itemId);
    }

    /** From now on, an entry per opening of the pin list: whether it ran on the main thread. */
    private List<Boolean> settingsOpenings() {
        // The list is filled later from the listener, so callers keep the reference and check it
        // after navigating.
        List<Boolean> openings = new ArrayList<>();
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
        // NavController also reports the current destination when a listener is added, so this is
        // called while another destination is shown and only later arrivals at the pin list are
        // recorded.
        nav.getNavController().addOnDestinationChangedListener((c, d, a) -> {
            // Each arrival at the pin list adds one entry, true when it ran on the main looper;
            // "[true]" therefore means exactly one arrival, on the main thread.
            if (d.getId() == R.id.navigation_settings) openings.add(Looper.myLooper() == Looper.getMainLooper());
        });
        return openings;
    }

    /** A value inside the stand-in's state, by keys. */
    private Object state(Object at, String... keys) {
        // Walks nested maps one key at a time; a missing key yields null, and any key after that
        // throws NullPointerException.
        for (String key : keys) at = ((Map) at).get(key);
        return at;
    }

    private Map<String, Object> home() {
        // The device whose state the Home IPIO tests read and check.
        return server.device("IPIO1001");
    }

    private Map<String, Object> pinOf(String uuid, String pin) {
        // deviceDetails is keyed by pin number as a string, such as "21".
        return (Map<String, Object>) state(server.device(uuid), "deviceDetails", pin);
    }

    /** Clicks a list row through its laid-out child view, as a tap does. */
    private void click(AdapterView<?> list, int position) {
        // setSelection brings the row into the visible range so that it has a child view after
        // layout.
        list.setSelection(position);
        // Measuring and laying out at a fixed 480 by 800 creates the child views that getChildAt
        // needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row: with position 11 and first visible 9,
        // child 2 is clicked.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** The rows of a list as its adapter makes them. */
    private List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // A null convertView makes the adapter build a fresh row each call, so these are not the
        // list's own children but carry the listeners the adapter sets.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        // Each row must hold a TextView with the given id, or the cast or lookup fails.
        for (View row : rows) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    /** The settings destination's list, opened from the bottom bar when it is not showing. */
    private ListView settings() throws Exception {
        // Navigates only when the pin list is not already showing, so a repeated call does not
        // reselect the tab.
        if (!(current() instanceof DeviceSettingsFragment)) bar(host.findViewById(R.id.bottom_navigation), R.id.navigation_settings);
        return (ListView) view(waitFor(DeviceSettingsFragment.class), R.id.pinList);
    }

    private void tapPin(String name) throws Exception {
        ListView list = settings();
        // Linear search by item text; the name must be in the list.
        int at = 0;
        while (!name.equals(list.getAdapter().getItem(at))) at++;
        click(list, at);
    }

    /** Opens the named pin's settings, waiting for the Camect lookup of latch and pulse pins. */
    private DevicePinSettingsFragment openPin(String name) throws Exception {
        tapPin(name);
        DevicePinSettingsFragment pin = waitFor(DevicePinSettingsFragment.class);
        // The pin screen is not used until its save button turns enabled.
        waitUntil(() -> view(pin, R.id.saveButton).isEnabled());
        return pin;
    }

    @Test
    public void settingsListsTheActivePinsAndATapOpensThatPin() throws Exception {
        openDevice("Home IPIO", false);
        ListView list = settings();
        // Twelve rows: "All Pins" first, then eleven pins.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("All Pins", list.getAdapter().getItem(0));
        assertEquals("Alarm System", list.getAdapter().getItem(1));
        assertEquals("Mains Power", list.getAdapter().getItem(11)); // Spare Input is not active

        DevicePinSettingsFragment pin = openPin("Front Door");
        // The tapped row's pin number is kept in DataController; Front Door is pin 21.
        assertEquals(21, data().pinTapped);
        assertEquals("Front Door", text(pin, R.id.site_name));
    }

    @Test
    public void pinSettingsSaveShowsTheNewNameAndIconOnTheDeviceGrid() throws Exception {
        openDevice("Home IPIO", false);
        DevicePinSettingsFragment pin = openPin("Front Door");
        ((EditText) view(pin, R.id.name_textbox)).setText("Main Door");
        ((EditText) view(pin, R.id.on_status_textbox)).setText("Shut");
        ((EditText) view(pin, R.id.off_status_textbox)).setText("Ajar");
        // Toggling the notifications switch from its loaded state leads to notificationActive "0"
        // on the server.
        view(pin, R.id.notifications_switch).performClick();
        view(pin, R.id.change_icon_button).performClick();
        // The icon dialog's view is a GridView, tapped at position 7 through the laid-out row.
        click((GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 7); // door_open_colour
        // Registered before save, so only the arrival back at the pin list caused by saving is
        // counted.
        List<Boolean> openings = settingsOpenings();
        view(pin, R.id.saveButton).performClick();
        waitFor(DeviceSettingsFragment.class);
        // The name lands in deviceDetails and the icon in deviceExtraDetails, so both are waited
        // for before the other fields are read.
        waitUntil(() -> "Main Door".equals(pinOf("IPIO1001", "21").get("pinName"))
                && "door_open_colour.png".equals(state(home(), "deviceExtraDetails", "21", "icon")));
        assertEquals("Shut", pinOf("IPIO1001", "21").get("pinStatusOn"));
        assertEquals("Ajar", pinOf("IPIO1001", "21").get("pinStatusOff"));
        assertEquals("0", pinOf("IPIO1001", "21").get("notificationActive"));

        // The device tab's grid lists pin numbers as items, so the row for pin 21 is found by its
        // item.
        bar(host.findViewById(R.id.bottom_navigation), R.id.navigation_device);
        GridView grid = (GridView) view(waitFor(MainDeviceFragment.class), R.id.siteSwitches_gv);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int at = 0;
        while (!"21".equals(grid.getAdapter().getItem(at))) at++;
        View cell = grid.getAdapter().getView(at, null, grid);
        assertEquals("Main Door", ((TextView) cell.findViewById(R.id.input_name)).getText().toString());
        // The shadow drawable records the resource it was created from, which shows the cell uses
        // the chosen icon.
        assertEquals(R.drawable.door_open_colour, shadowOf(cell.findViewById(R.id.input_icon).getBackground()).getCreatedFromResId());
        assertEquals("[true]", openings.toString()); // the two replies open the pin list once

        DevicePinSettingsFragment again = openPin("Main Door");
        // The server goes down after the screen has loaded, so only the save fails.
        server.stop();
        view(again, R.id.saveButton).performClick();
        waitUntil(() -> "Failed to update, please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPulseIsSavedWithItsDurationAndTheTopBarAndBackMoveBetweenPinScreens() throws Exception {
        openDevice("Home IPIO", true);
        DevicePinSettingsFragment pin = openPin("Alarm System");
        // Choosing pulse shows the duration field, which is set to 8 and saved as length "8".
        view(pin, R.id.pulse_selection_button).performClick();
        ((EditText) view(pin, R.id.pulseTime)).setText("8");
        // Toggling the active switch from its loaded state leads to active "0".
        view(pin, R.id.active_switch).performClick();
        view(pin, R.id.saveButton).performClick();
        waitFor(DeviceSettingsFragment.class);
        waitUntil(() -> "PULSE".equals(pinOf("IPIO1001", "5").get("type")));
        assertEquals("8", pinOf("IPIO1001", "5").get("length"));
        assertEquals("0", pinOf("IPIO1001", "5").get("active"));

        // The top bar cycles from settings to rules to smart reminders and back to settings; the
        // site name shows the same pin was kept throughout.
        bar(view(openPin("Gate Release"), R.id.top_navigation), R.id.pin_rules);
        bar(view(waitFor(RulesFragment.class), R.id.top_navigation), R.id.pin_smart_rules);
        bar(view(waitFor(SmartRulesFragment.class), R.id.top_navigation), R.id.pin_settings);
        assertEquals("Gate Release", text(waitFor(DevicePinSettingsFragment.class), R.id.site_name));
        // Back from a pin's settings returns to the pin list.
        host.onBackPressed();
        waitFor(DeviceSettingsFragment.class);
    }

    private RulesFragment openRules(String name) throws Exception {
        bar(view(openPin(name), R.id.top_navigation), R.id.pin_rules);
        RulesFragment rules = waitFor(RulesFragment.class);
        // The rules are loaded once the dots container is gone.
        waitUntil(() -> view(rules, R.id.dialating_dots_container).getVisibility() == View.GONE);
        return rules;
    }

    @Test
    public void aSavedRuleIsShownOnReopening() throws Exception {
        openDevice("Home IPIO", true);
        RulesFragment rules = openRules("Back Door");
        // Back Door's saved rule shows trigger-and-reset, oppose and output 2 selected.
        assertTrue(green(rules, R.id.trigger_and_reset_bttn) && green(rules, R.id.oppose_bttn) && green(rules, R.id.output2_input));
        // Five taps pick reset, flip, add output 1, drop output 2 and turn the rule off.
        for (int id : new int[]{R.id.reset_bttn, R.id.flip_Bttn, R.id.output1_input, R.id.output2_input, R.id.activeSwitch}) {
            view(rules, id).performClick();
        }
        List<Boolean> openings = settingsOpenings();
        view(rules, R.id.saveButton4).performClick();
        waitFor(DeviceSettingsFragment.class);
        assertEquals("[true]", openings.toString());
        // Compared as a string, so the server's map and its key order must match as well as the
        // values.
        assertEquals("{outputs=5, inputRule=2, inputType=2, active=0}", state(home(), "inputRules", "20").toString());

        // Reopening reloads from the server, so the opposite buttons are now green and the switch
        // is off.
        rules = openRules("Back Door");
        assertTrue(green(rules, R.id.reset_bttn) && green(rules, R.id.flip_Bttn) && green(rules, R.id.output1_input));
        assertFalse(green(rules, R.id.output2_input) || green(rules, R.id.trigger_and_reset_bttn));
        assertFalse(((Switch) view(rules, R.id.activeSwitch)).isChecked());

        server.stop();
        view(rules, R.id.saveButton4).performClick();
        waitUntil(() -> "Failed to update, please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<View> days(SmartRulesFragment smart) {
        return rows((ListView) view(smart, R.id.listView));
    }

    private SmartRulesFragment openSmartRules(String name) throws Exception {
        bar(view(openPin(name), R.id.top_navigation), R.id.pin_smart_rules);
        SmartRulesFragment smart = waitFor(SmartRulesFragment.class);
        // The days list gets its adapter once the schedules have loaded.
        waitUntil(() -> ((ListView) view(smart, R.id.listView)).getAdapter() != null);
        return smart;
    }

    private Switch daySwitch(SmartRulesFragment smart, int day) {
        return (Switch) days(smart).get(day).findViewById(R.id.active_switch);
    }

    @Test
    public void aTimeAndAnArmedDaySendTheScheduleAndReopeningShowsIt() throws Exception {
        openDevice("Home IPIO", true);
        SmartRulesFragment smart = openSmartRules("Alarm System");
        // Seven rows, one per day; row 0 is the one named monday below.
        assertEquals(7, days(smart).size());
        assertEquals("00:00", texts(days(smart), R.id.time_button).get(0));
        // Row 0 starts at 00:00 with its switch disabled.
        assertFalse(daySwitch(smart, 0).isEnabled());
        days(smart).get(0).findViewById(R.id.time_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) shadowOf(picker).getView()).setHour(6);
        ((TimePicker) shadowOf(picker).getView()).setMinute(45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "06:45".equals(texts(days(smart), R.id.time_button).get(0)));
        Switch monday = daySwitch(smart, 0);
        // Arming a day asks for confirmation; cancelling it unchecks the switch again.
        monday.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back answers No
        waitUntil(() -> !monday.isChecked());
        // The test goes on only after exactly two POSTs to actionReminders are logged.
        waitUntil(() -> server.requests().stream().filter(r -> r.startsWith("POST /api/v2.0/actionReminders")).count() == 2);
        daySwitch(smart, 0).setChecked(true);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getTitle().toString());
        // Confirming writes active "1" for day 0 under scheduledActions, pin 5, Arm.
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1".equals(state(home(), "scheduledActions", "5", "Arm", "days", "0", "active")));

        view(smart, R.id.backArrow).performClick();
        // Reopening reads the schedule back from the server: time and armed switch both survive.
        SmartRulesFragment again = openSmartRules("Alarm System");
        assertEquals("06:45", texts(days(again), R.id.time_button).get(0));
        assertTrue(daySwitch(again, 0).isChecked());

        bar(view(again, R.id.top_navigation), R.id.pin_rules);
        RulesFragment rules = waitFor(RulesFragment.class);
        waitUntil(() -> view(rules, R.id.dialating_dots_container).getVisibility() == View.GONE);
        host.onBackPressed(); // to the pin list
        waitFor(DeviceSettingsFragment.class);
        // The adapter check below shows that the schedule reloaded after the second back.
        host.onBackPressed(); // the device list opens over the host, which is back on the schedule
        SmartRulesFragment back = waitFor(SmartRulesFragment.class);
        waitUntil(() -> ((ListView) view(back, R.id.listView)).getAdapter() != null);
        assertEquals(7, days(back).size());

        host.getTheme().applyStyle(android.R.style.Theme_Holo, true); // a minute wheel of 00, 15, 30, 45
        days(back).get(0).findViewById(R.id.time_button).performClick();
        AlertDialog wheel = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) shadowOf(wheel).getView()).setMinute(1);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "06:15".equals(state(home(), "scheduledActions", "5", "Arm", "days", "0", "time")));
        days(back).get(0).findViewById(R.id.time_button).performClick();
        // Reopening shows index 1 again, so the stored 15 minutes are mapped back to the wheel's
        // index.
        assertEquals(1, (int) ((TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getMinute());
    }

    private CamectListFragment camectList() throws Exception {
        CamectListFragment list = waitFor(CamectListFragment.class);
        // The Camect list gets its adapter once the Camects are loaded.
        waitUntil(() -> ((ListView) view(list, R.id.camect_list)).getAdapter() != null);
        return list;
    }

    private List<String> camects(CamectListFragment list) {
        // The last row is always "Add New Camect" in the lists these tests read.
        return texts(rows((ListView) view(list, R.id.camect_list)), R.id.camectTxt);
    }

    private CamectListFragment fillCamect(String address, String password) throws Exception {
        AddCamectFragment add = waitFor(AddCamectFragment.class);
        ((EditText) view(add, R.id.camect_ip)).setText(address);
        ((EditText) view(add, R.id.camect_pass)).setText(password);
        view(add, R.id.addCamect).performClick();
        CamectListFragment list = camectList();
        // Saving returns to the list, which is waited on until the new address is shown.
        waitUntil(() -> camects(list).contains(address));
        return list;
    }

    private List<View> cameraRows(CamectCameraListFragment cameras) throws Exception {
        ListView list = (ListView) view(cameras, R.id.camect_camera_list);
        // Waits for exactly three rows, the camera count these tests expect.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return rows(list);
    }

    private void longPress(CamectListFragment list, int position, int option) {
        ListView view = (ListView) view(list, R.id.camect_list);
        // The long-click listener is called directly with a null view; the options dialog it opens
        // is then tapped at the given item.
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void camectsAreAddedEditedDeletedAndTheirCamerasLinkedAndUnlinked() throws Exception {
        // Firmware is set before the device opens, so the pin screen loads with it.
        home().put("firmware", "1.8");
        openDevice("Home IPIO", true);
        DevicePinSettingsFragment pin = openPin("Alarm System");
        // With no Camect linked, the button offers to link one.
        assertEquals("Link Camect", text(pin, R.id.camect));
        view(pin, R.id.camect).performClick();
        CamectListFragment list = camectList();
        assertEquals(Arrays.asList("192.168.1.60", "192.168.1.61", "Add New Camect"), camects(list));

        // Option 0 deletes; the copy exists because list is reassigned later and the lambda needs
        // an effectively final variable.
        longPress(list, 1, 0); // Delete
        CamectListFragment shown = list;
        waitUntil(() -> !camects(shown).contains("192.168.1.61"));
        // With one Camect left, row 1 is now "Add New Camect".
        click((ListView) view(list, R.id.camect_list), 1); // Add opens empty, not with the long-pressed one's
        AddCamectFragment add = waitFor(AddCamectFragment.class);
        assertEquals("", text(add, R.id.camect_ip) + text(add, R.id.camect_pass));
        list = fillCamect("10.0.0.9", "secret");
        // Option 1 edits the added Camect, which sits at row 1; saving replaces it in place.
        longPress(list, 1, 1); // Edit
        assertEquals("10.0.0.9", text(waitFor(AddCamectFragment.class), R.id.camect_ip));
        list = fillCamect("10.0.0.10", "secret2");
        assertEquals(Arrays.asList("192.168.1.60", "10.0.0.10", "Add New Camect"), camects(list));

        click((ListView) view(list, R.id.camect_list), 0);
        CamectCameraListFragment cameras = waitFor(CamectCameraListFragment.class);
        List<View> rows = cameraRows(cameras);
        // The owner column names the output that already holds a camera; the third camera is free.
        assertEquals(Arrays.asList("OP 4", "OP 4", ""), texts(rows, R.id.camect_owner)); // cam1, cam2 are pin 19's
        rows.get(0).performClick(); // another output's camera is not taken
        rows.get(2).performClick();
        // Saving links only the free camera, since the first row's tap did not select it.
        view(cameras, R.id.camect_cams_save).performClick();
        DevicePinSettingsFragment linked = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> "Change Camect".equals(text(linked, R.id.camect)));
        // The relationship is stored as Camect id, colon, camera ids, and a linked latch becomes
        // VIRTUAL_LATCH.
        assertEquals("cmt1:cam3", state(home(), "camectRelationships", "5"));
        assertEquals("VIRTUAL_LATCH", pinOf("IPIO1001", "5").get("type"));

        view(linked, R.id.camect).performClick();
        list = camectList();
        // Once linked, the list gains an "Unlink Camect" row after the add row.
        assertEquals("Unlink Camect", camects(list).get(3));
        click((ListView) view(list, R.id.camect_list), 3);
        DevicePinSettingsFragment unlinked = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> "Link Camect".equals(text(unlinked, R.id.camect)));
        // Unlinking empties the relationship and turns the pin back into a LATCH.
        assertEquals("", state(home(), "camectRelationships", "5"));
        assertEquals("LATCH", pinOf("IPIO1001", "5").get("type"));

        view(unlinked, R.id.back_arrow).performClick(); // Change Camect shows the linked cameras chosen, and keeps them
        DevicePinSettingsFragment driveway = openPin("Driveway Alerts");
        assertEquals("Change Camect", text(driveway, R.id.camect));
        view(driveway, R.id.camect).performClick();
        click((ListView) view(camectList(), R.id.camect_list), 0);
        CamectCameraListFragment change = waitFor(CamectCameraListFragment.class);
        // Driveway Alerts already holds cameras 1 and 2, so the second row shows green when its
        // list opens.
        assertTrue(green(cameraRows(change).get(1).findViewById(R.id.camectTxt)));
        view(change, R.id.camect_cams_save).performClick();
        // Waits for the third updateCamectRelationship request of this test, then checks that the
        // existing pair was kept.
        waitUntil(() -> server.requests().stream().filter(r -> r.contains("/updateCamectRelationship")).count() == 3);
        assertEquals("cmt1:cam1;cam2", state(home(), "camectRelationships", "19"));
    }

    @Test
    public void camectFailuresAreToldOnceAndKeepTheScreenUsable() throws Exception {
        // Set before opening the device, as in the other Camect test.
        home().put("firmware", "2.0"); // a later major passes the Camect check, as 1.7 does
        ((Map) ((List) home().get("camects")).get(1)).put("cameras", new ArrayList<>());
        openDevice("Home IPIO", true);
        DevicePinSettingsFragment alarm = openPin("Alarm System");
        waitUntil(() -> view(alarm, R.id.camect).getVisibility() == View.VISIBLE);
        view(alarm, R.id.camect).performClick();
        click((ListView) view(camectList(), R.id.camect_list), 1); // a Camect without cameras
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        CamectListFragment list = camectList();
        assertEquals("No cameras found", ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so the failure is reported once and the list stays.
        assertEquals(1, ShadowToast.shownToastCount());

        longPress(list, 0, 1); // Edit a Camect that another user deletes meanwhile
        AddCamectFragment edit = waitFor(AddCamectFragment.class);
        ((List) home().get("camects")).remove(0);
        view(edit, R.id.addCamect).performClick();
        waitUntil(() -> "Failed to update, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save leaves the edit screen open.
        assertTrue(current() instanceof AddCamectFragment);

        view(edit, R.id.camect_back_arrow).performClick();
        DevicePinSettingsFragment pin = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> view(pin, R.id.saveButton).isEnabled());
        view(pin, R.id.camect).performClick();
        list = camectList();
        // Stopped after the list has loaded, so the delete and add below each fail.
        server.stop();
        longPress(list, 0, 0); // Delete without a network
        waitUntil(() -> "Failed to delete Camect, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        // The loading indicator is hidden again after the failure.
        assertEquals(View.GONE, view(list, R.id.camect_loading).getVisibility());
        // The first Camect was removed from the server above, so only one remains and row 1 is the
        // add row.
        click((ListView) view(list, R.id.camect_list), 1); // Add without a network
        AddCamectFragment add = waitFor(AddCamectFragment.class);
        ((EditText) view(add, R.id.camect_ip)).setText("10.0.0.9");
        view(add, R.id.addCamect).performClick();
        waitUntil(() -> "Failed to add Camect, please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens ChooseInputLink from the named pin's link button, once it shows the given text. */
    private ChooseInputLink openLink(String name, String shown) throws Exception {
        DevicePinSettingsFragment pin = openPin(name);
        // The link button's text is only final once the pin's link state has loaded.
        waitUntil(() -> shown.equals(text(pin, R.id.link_sigfox_button)));
        assertEquals(View.VISIBLE, view(pin, R.id.link_sigfox_button).getVisibility());
        view(pin, R.id.link_sigfox_button).performClick();
        // The link button starts an activity from the host; its intent is checked and used to
        // build ChooseInputLink.
        Intent intent = waitForStarted(host);
        assertEquals(ChooseInputLink.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseInputLink.class, intent).setup().get();
    }

    /**
     * Starts the QRScanner that ChooseInputLink asked for, creates its surface, hands the camera one
     * NV21 frame (of the code, or blank) and returns its result; tells whether it decoded the frame.
     */
    private boolean scan(ChooseInputLink choose, String code) throws Exception {
        // ChooseInputLink has started the scanner; its intent is used to build QRScanner.
        QRScanner qr = Robolectric.buildActivity(QRScanner.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        SurfaceView surface = (SurfaceView) qr.findViewById(R.id.qr_preview);
        // Calling every surface callback stands in for the surface being created, which is when
        // the scanner opens its camera.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        // The camera is read from QRScanner's private camera field through reflection.
        Field field = QRScanner.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(qr);
        Camera.Parameters parameters = camera.getParameters();
        // A 240 by 240 preview size makes the frame built below match what the scanner expects.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // NV21 holds one luma byte per pixel plus half as many chroma bytes: 57600 + 28800 = 86400
        // bytes.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // A null code gives an empty matrix, so the luma plane is all 255 and nothing can be
        // decoded.
        BitMatrix matrix = code == null ? new BitMatrix(240) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        // Only the luma plane is written: byte i is pixel x = i % 240, y = i / 240 (i = 241 is x
        // 1, y 1), 0 where the matrix is set and 255 elsewhere.
        for (int i = 0; i < 240 * 240; i++) frame[i] = (byte) (matrix.get(i % 240, i / 240) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner finishes itself after a decode, so isFinishing reports whether it decoded.
        boolean decoded = qr.isFinishing();
        if (!decoded) qr.onBackPressed(); // the user leaves without a code
        // The scanner's result code and intent are handed back to ChooseInputLink as its activity
        // result.
        shadowOf(choose).receiveResult(new Intent(choose, QRScanner.class), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        return decoded;
    }

    private Map<String, Object> link(String uuid) {
        List links = (List) server.device(uuid).get("virtualRelationships");
        // The first entry of virtualRelationships, or null when there is none.
        return links.isEmpty() ? null : (Map<String, Object>) links.get(0);
    }

    @Test
    public void aScannedQrCodeLinksTheVirtualInputAndThePinShowsTheLinkType() throws Exception {
        ((List) server.device("VIRT2002").get("virtualRelationships")).clear();
        // With CAMERA granted, the scan button starts the scanner instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink("Remote Sensor", "Link to external source");
        // With no link yet, the unlink button is hidden.
        assertEquals(View.GONE, choose.findViewById(R.id.unlink_bttn).getVisibility());
        choose.findViewById(R.id.iota_bttn).performClick();
        assertTrue(scan(choose, "7B2C90"));
        waitUntil(choose::isFinishing);
        assertEquals("7B2C90", link("VIRT2002").get("device"));
        // The scanned code becomes the linked device, attached to virtual input 21.
        assertEquals("21", link("VIRT2002").get("virtualInput"));

        // Pausing and resuming the host makes the pin screen show the new link type.
        hostController.pause().resume();
        DevicePinSettingsFragment pin = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> "IOTA".equals(text(pin, R.id.link_sigfox_button)));

        // with no network the user is told, and the screen stays for another try
        ChooseInputLink again = Robolectric.buildActivity(ChooseInputLink.class, choose.getIntent()).setup().get();
        again.findViewById(R.id.iota_bttn).performClick();
        // Stopped after the button was tapped, so the scan succeeds but linking fails.
        server.stop();
        assertTrue(scan(again, "7B2C91"));
        waitUntil(() -> "Failed to link the external device, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void withoutACodeTheIdIsEnteredByHandAndAnEmptyIdIsRefused() throws Exception {
        ((List) server.device("VIRT2002").get("virtualRelationships")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink("Remote Sensor", "Link to external source");
        choose.findViewById(R.id.simpleHw_bttn).performClick();
        // A blank frame is not decoded, so the scanner is left by back and reports nothing.
        assertFalse(scan(choose, null));
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No QR code detected, would you like to enter the details manually?", shadowOf(manual).getMessage().toString());
        // Answering yes starts ManualEntryActivity from ChooseInputLink.
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class, waitForStarted(choose)).setup().get();

        entry.findViewById(R.id.add_device_bttn).performClick();
        waitUntil(() -> "ID cannot be empty!".equals(ShadowToast.getTextOfLatestToast()));
        // An empty ID starts an animation on the field and writes no link.
        assertNotNull(entry.findViewById(R.id.id_editText).getAnimation());
        assertNull(link("VIRT2002"));
        ((EditText) entry.findViewById(R.id.id_editText)).setText("4F00AA");
        entry.findViewById(R.id.add_device_bttn).performClick();
        waitUntil(entry::isFinishing);
        assertEquals("4F00AA", link("VIRT2002").get("device"));
        // This path records its link with type "SIGFOX RE:SURE".
        assertEquals("SIGFOX RE:SURE", link("VIRT2002").get("type"));

        ManualEntryActivity again = Robolectric.buildActivity(ManualEntryActivity.class, entry.getIntent()).setup().get();
        server.stop();
        ((EditText) again.findViewById(R.id.id_editText)).setText("4F00AB");
        again.findViewById(R.id.add_device_bttn).performClick();
        waitUntil(() -> "Failed to link the external device, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void unlinkRemovesTheExternalLink() throws Exception {
        openDevice("Warehouse Virtual", true);
        // This device starts linked, so the button shows that link's type.
        ChooseInputLink choose = openLink("Remote Sensor", "SIGFOX RE:SURE");
        choose.findViewById(R.id.unlink_bttn).performClick();
        waitUntil(choose::isFinishing);
        assertEquals("Sigfox was successfully unlinked.", ShadowToast.getTextOfLatestToast());
        assertNull(link("VIRT2002"));
        hostController.pause().resume();
        DevicePinSettingsFragment pin = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> "Link to external source".equals(text(pin, R.id.link_sigfox_button)));

        ChooseInputLink again = Robolectric.buildActivity(ChooseInputLink.class, choose.getIntent()).setup().get();
        server.stop();
        again.findViewById(R.id.unlink_bttn).performClick();
        waitUntil(() -> "Failed to unlink Sigfox, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void withoutCameraPermissionItIsAskedForAndADenialExplainsWhy() throws Exception {
        openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink("Remote Sensor", "SIGFOX RE:SURE");
        choose.findViewById(R.id.simpleHw_bttn).performClick();
        // Without the CAMERA grant, the tap requests the permission rather than starting the
        // scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(choose).getNextStartedActivity().getAction()); // no scanner
        assertEquals(Manifest.permission.CAMERA, shadowOf(choose).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered directly and answered with a toast and an explaining dialog.
        choose.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals("You need to allow camera permissions for QR Code Scanning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutPortalAccessTheRulesTabTheCamectRowAndTheExternalLinkAreHidden() throws Exception {
        openDevice("Warehouse Virtual", false);
        DevicePinSettingsFragment pin = openPin("Roller Door Lock");
        // Without portal access the Camect row is gone and the Rules tab hidden.
        assertEquals(View.GONE, view(pin, R.id.camect_layout).getVisibility());
        assertFalse(((BottomNavigationView) view(pin, R.id.top_navigation)).getMenu().findItem(R.id.pin_rules).isVisible());
        view(pin, R.id.back_arrow).performClick();
        // The external link button is hidden as well.
        assertEquals(View.GONE, view(openPin("Remote Sensor"), R.id.link_sigfox_button).getVisibility());
    }

    @Test
    public void aVirtualDeviceUsesTheVirtualRulePathsAndAnOutputCannotMirrorItself() throws Exception {
        openDevice("Warehouse Virtual", true);
        RulesFragment rules = openRules("Office Door");
        List<Boolean> openings = settingsOpenings();
        view(rules, R.id.output4_input).performClick();
        view(rules, R.id.saveButton4).performClick();
        waitFor(DeviceSettingsFragment.class);
        // A virtual device lists and saves rules through the virtual paths, keyed by its own uuid.
        assertTrue(server.requests().contains("GET /api/v2.0/virtual/listInputRules/VIRT2002"));
        // Output 4 on Office Door (input 20) is saved as outputs "19".
        assertTrue(server.requests().toString().contains("POST /api/v2.0/virtual/setInputRule {\"uuid\":\"VIRT2002\",\"input\":\"20\",\"outputs\":\"19\""));

        rules = openRules("Roller Door Lock");
        assertEquals(View.VISIBLE, view(rules, R.id.output_rule_container).getVisibility());
        // performClick returns false when no click listener is set, so pin 5's own button does
        // nothing.
        assertFalse(view(rules, R.id.output1).performClick()); // pin 5 itself
        view(rules, R.id.output3).performClick();
        view(rules, R.id.saveButton3).performClick();
        waitFor(DeviceSettingsFragment.class);
        // After tapping output 3, pin 5's rule holds outputs "13".
        assertEquals("13", state(server.device("VIRT2002"), "inputRules", "5", "outputs"));
        assertTrue(server.requests().toString().contains("POST /api/v2.0/virtual/setInputRule {\"uuid\":\"VIRT2002\",\"input\":\"5\""));
        // One arrival at the pin list for each of the two saves, both on the main thread.
        assertEquals("[true, true]", openings.toString());
    }

    @Test
    public void eachRuleGroupsButtonsEditTheirOwnPinsRuleWhicheverChildWasBuiltLast() {
        // Group positions index this array: group 4 is pin "4", group 8 is pin "5".
        String[] pins = {"21", "20", "16", "12", "4", "3", "2", "1", "5", "6", "13", "19"};
        Map<String, Object> rules = new HashMap<>();
        for (String pin : pins) {
            Map<String, Object> rule = new HashMap<>();
            rule.put("outputs", "");
            rule.put("inputRule", "0");
            rule.put("inputType", "0");
            rule.put("active", "1");
            rules.put(pin, rule);
        }
        // Built directly, without a host, with every rule empty, inputRule 0 and active.
        ExpandableRulesList list = new ExpandableRulesList(RuntimeEnvironment.getApplication(), rules, pins, 8);
        View input5 = list.getChildView(4, 0, true, null, null);
        // Built after group 4's child, so listeners that pointed at the last built child would
        // edit pin 5.
        View output1 = list.getChildView(8, 0, true, null, null);
        for (int id : new int[]{R.id.output1, R.id.reset_bttn, R.id.activeSwitch}) input5.findViewById(id).performClick();
        output1.findViewById(R.id.output1).performClick(); // output 1 does not mirror itself

        Map<String, Object> rule = (Map<String, Object>) rules.get("4");
        // Pin "4" gets output 5, a reset type and off; the edited fields hold Integers while
        // outputs stays a string.
        assertEquals(Arrays.asList("5", 2, 0, 4), Arrays.asList(rule.get("outputs"), rule.get("inputType"), rule.get("active"), rule.get("input")));
        assertTrue(green(input5.findViewById(R.id.output1)) && green(input5.findViewById(R.id.reset_bttn)));
        assertFalse(((Switch) input5.findViewById(R.id.activeSwitch)).isChecked());
        // Pin 5 cannot choose itself, so its outputs stay empty.
        assertEquals("", state(rules, "5", "outputs"));
    }

    @Test
    public void allPinsShowsTheirSchedulesAndDisarmDaysNeedNoConfirmation() throws Exception {
        openDevice("Home IPIO", true);
        tapPin("All Pins");
        SmartRulesFragment smart = waitFor(SmartRulesFragment.class);
        waitUntil(() -> ((ListView) view(smart, R.id.listView)).getAdapter() != null);
        // All Pins records pinTapped -1.
        assertEquals(-1, data().pinTapped);
        assertEquals("All Pins", text(smart, R.id.pinTitle));
        assertFalse(((BottomNavigationView) view(smart, R.id.top_navigation)).getMenu().findItem(R.id.pin_settings).isVisible());
        // All Pins shows each weekday's arm time; day 4 is armed and day 5 not.
        assertEquals(Arrays.asList("22:00", "22:00", "22:00", "22:00", "23:30", "00:00", "00:00"), texts(days(smart), R.id.time_button));
        assertTrue(daySwitch(smart, 4).isChecked() && !daySwitch(smart, 5).isChecked());

        view(smart, R.id.autoDisarmList).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Auto Disarm Info", shadowOf(info).getTitle().toString());
        // The info dialog comes with the rows switching to disarm times, 07:30 for day 0.
        waitUntil(() -> "07:30".equals(texts(days(smart), R.id.time_button).get(0)));
        daySwitch(smart, 0).setChecked(false);
        waitUntil(() -> "0".equals(state(home(), "scheduledActions", "-1", "Disarm", "days", "0", "active"))
                && !daySwitch(smart, 0).isChecked());
        daySwitch(smart, 0).setChecked(true);
        // The latest dialog is still the info one, so disarming asked nothing.
        assertTrue(info == ShadowAlertDialog.getLatestAlertDialog()); // no "Are you sure?"
        waitUntil(() -> "1".equals(state(home(), "scheduledActions", "-1", "Disarm", "days", "0", "active")));
        // The disarm change leaves day 0's arm setting untouched under the same pin key.
        assertEquals("1", state(home(), "scheduledActions", "-1", "Arm", "days", "0", "active"));

        server.stop();
        // Stopped after the list has loaded, so this switch change fails.
        daySwitch(smart, 1).setChecked(false);
        waitUntil(() -> "Failed to update, please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onFirmware17ATappedCamectIsLinkedAtOnceAndALinkedLatchIsSavedVirtual() throws Exception {
        openDevice("Home IPIO", true);
        DevicePinSettingsFragment pin = openPin("Perimeter Beams");
        // With the firmware this device opens with, the Camect row is shown for Perimeter Beams.
        assertEquals(View.VISIBLE, view(pin, R.id.camect_layout).getVisibility());
        view(pin, R.id.camect).performClick();
        camectList();
        // Back from the list returns to the pin screen, which is opened again below.
        host.onBackPressed();
        view(waitFor(DevicePinSettingsFragment.class), R.id.camect).performClick();
        // Tapping Camect row 1 links it at once, with no camera list.
        click((ListView) view(camectList(), R.id.camect_list), 1);
        DevicePinSettingsFragment linked = waitFor(DevicePinSettingsFragment.class);
        waitUntil(() -> "Change Camect".equals(text(linked, R.id.camect)));
        // The relationship holds just the Camect id, and the pin becomes VIRTUAL_LATCH.
        assertEquals("cmt2", state(home(), "camectRelationships", "6"));
        assertEquals("VIRTUAL_LATCH", pinOf("IPIO1001", "6").get("type"));

        view(linked, R.id.saveButton).performClick();
        // Waits for the second PUT to the device path in this test, then checks that the type
        // stayed virtual.
        waitUntil(() -> server.requests().stream().filter(r -> r.startsWith("PUT /api/v1.0/device/1")).count() == 2);
        assertEquals("VIRTUAL_LATCH", pinOf("IPIO1001", "6").get("type"));
    }
}
