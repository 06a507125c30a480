/*
 * Robolectric tests for the per-device screen NavHost, its five bottom-bar fragments (device grid,
 * settings, users, event log, reminders) and a quarter-hour time picker dialog. open logs in,
 * clicks the device's cell in the list's grid and builds NavHost from the Intent that click
 * starts; shown then reads the fragment NavHost is displaying. cell and row force a measure and
 * layout so list children exist before views are read. Tests change the server-side device maps
 * (pins under "deviceDetails", "events", "firmware", "host"), then advance the main looper to
 * drive polls, pulse timers and firmware progress before comparing the UI and the recorded
 * requests.
 */
package zallaro.resure.com.zallaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import zallaro.resure.com.zallaro.Activities.DeviceScreen.EventLog.EventLogFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice.MainDeviceFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettingsFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.Reminders.RemindersFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.Users.UsersFragment;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Network.HTTPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceScreenTest extends AppTestBase {

    /** Logs in, taps the device in the device list and opens NavHost with the Intent it sends. */
    private NavHost open(String email, String pin, String uuid) throws Exception {
        return open(logIn(email, pin), uuid);
    }

    /**
     * Uses the grid, which is the list screen's default layout, and clicks every item whose "uuid"
     * entry matches; the null view is passed on to the click listener unchanged.
     */
    private NavHost open(MainViewPager pager, String uuid) throws Exception {
        final GridView grid = (GridView) pager.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (uuid.equals(((Map) adapter.getItem(i)).get("uuid"))) grid.performItemClick(null, i, i);
        }
        // If no item matched, nothing is started and waitForStarted has no Intent to return.
        Intent intent = waitForStarted(pager);
        assertEquals(NavHost.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NavHost.class, intent).setup().get();
    }

    private Fragment shown(NavHost host) {
        NavHostFragment navHost = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
        // The NavHostFragment's child manager tracks the current destination as its primary
        // navigation fragment.
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The grid cell whose name text is the given pin name, once the grid shows it. */
    private View cell(final MainDeviceFragment screen, final String name) throws Exception {
        // A one-element array lets the waiting lambda hand the found cell back out.
        final View[] found = new View[1];
        waitUntil(() -> {
            GridView grid = (GridView) screen.getView().findViewById(R.id.siteSwitches_gv);
            // Laying out the grid on each try creates its children, which stay empty until a
            // layout pass runs.
            row(grid, 0);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View c = grid.getChildAt(i);
                // Input cells carry input_name and output cells output_name, so the name view is
                // chosen by which id the cell has; if several cells share a name the last one
                // wins.
                TextView t = (TextView) c.findViewById(c.findViewById(R.id.input_name) != null ? R.id.input_name : R.id.output_name);
                if (name.equals(t.getText().toString())) found[0] = c;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Map<String, Object> pin(String uuid, String pin) {
        // Pins live in the device's "deviceDetails" map keyed by pin number as a string, e.g. "5"
        // for Alarm System.
        return (Map<String, Object>) ((Map) server.device(uuid).get("deviceDetails")).get(pin);
    }

    /** Taps the bottom bar item and returns the fragment it shows. */
    private <T extends Fragment> T tab(final NavHost host, int item, final Class<T> type) throws Exception {
        host.findViewById(item).performClick();
        // The wait needs both the right fragment type and its view, since the fragment can be
        // current before its view exists.
        waitUntil(() -> type.isInstance(shown(host)) && shown(host).getView() != null);
        return type.cast(shown(host));
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private int drawable(View view) {
        // The Robolectric shadow gives the drawable resource a background was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void gridSwitchesPulsesAndShowsInputs() throws Exception {
        NavHost host = open("demo@example.com", "1234", "IPIO1001");
        MainDeviceFragment screen = (MainDeviceFragment) shown(host);
        View alarm = cell(screen, "Alarm System");
        assertEquals("Armed", text(alarm, R.id.output_state));
        alarm.findViewById(R.id.stateBtn).performClick();
        // A fresh cell is looked up each time because the grid may rebuild its children after the
        // reply.
        waitUntil(() -> "Disarmed".equals(text(cell(screen, "Alarm System"), R.id.output_state)));
        // Disarming stores pinState "1" on the server for pin 5; the arm-all test shows armed pins
        // as "0".
        assertEquals("1", pin("IPIO1001", "5").get("pinState"));
        assertTrue(server.requests().toString().contains("POST /socketio/deviceState"));

        View front = cell(screen, "Front Door");
        assertEquals("Closed", text(front, R.id.input_state_one));
        assertEquals("Open", text(front, R.id.input_state_two));
        // An input in its active state uses the coloured door icon and an inactive one the plain
        // icon.
        assertEquals(R.drawable.door_closed_colour, drawable(front.findViewById(R.id.input_icon)));
        View garage = cell(screen, "Garage Door");
        assertEquals(R.drawable.door_closed_nocolour, drawable(garage.findViewById(R.id.input_icon)));

        View gate = cell(screen, "Gate Release");
        gate.findViewById(R.id.pulseBtn).performClick();
        waitUntil(() -> server.requests().toString().contains("POST /socketio/pulse"));
        // One simulated second into the pulse the cell shows "Pulsing" and its button is disabled.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Pulsing", text(gate, R.id.output_state));
        assertFalse(gate.findViewById(R.id.pulseBtn).isEnabled());
        // Seven simulated seconds in all end the pulse: the state text clears and the button is
        // enabled again.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("", text(gate, R.id.output_state));
        assertTrue(gate.findViewById(R.id.pulseBtn).isEnabled());
    }

    @Test
    public void bottomBarOfFiveOverTheGraphAndBackToTheList() throws Exception {
        NavHost host = open("demo@example.com", "1234", "IPIO1001");
        assertTrue(shown(host) instanceof MainDeviceFragment);
        Menu menu = ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).getMenu();
        // An admin sees all five bottom-bar items.
        assertEquals(5, menu.size());
        for (int i = 0; i < 5; i++) assertTrue(menu.getItem(i).isVisible());
        tab(host, R.id.navigation_settings, DeviceSettingsFragment.class);
        tab(host, R.id.navigation_users, UsersFragment.class);
        host.onBackPressed();
        // Back from NavHost starts the device list again.
        assertEquals(MainViewPager.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventLogShowsTheSwitchingNewestFirstByDayInLocalTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is shared by every test, so it is changed to GMT-03:00 here and
        // restored in the finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        try {
            NavHost host = open("demo@example.com", "1234", "IPIO1001");
            MainDeviceFragment screen = (MainDeviceFragment) shown(host);
            // Times are read before and after the switch so the row can match either if a minute
            // boundary passes in between.
            String before = new SimpleDateFormat("h:mm a").format(new Date());
            cell(screen, "Alarm System").findViewById(R.id.stateBtn).performClick();
            waitUntil(() -> "1".equals(pin("IPIO1001", "5").get("pinState")));
            String after = new SimpleDateFormat("h:mm a").format(new Date());

            EventLogFragment log = tab(host, R.id.navigation_event_log, EventLogFragment.class);
            final ExpandableListView list = (ExpandableListView) log.getView().findViewById(R.id.eventList);
            waitUntil(() -> list.getExpandableListAdapter() != null);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // Three day groups: today's switch first, then the two seeded days newest first.
            assertEquals(3, adapter.getGroupCount());
            assertEquals(EventLogFragment.getCustomDateString(new Date()), adapter.getGroup(0));
            assertEquals("May 20th, 2024", adapter.getGroup(1));
            assertEquals("May 19th, 2024", adapter.getGroup(2));
            View row = adapter.getChildView(0, 0, false, null, list);
            assertEquals("Alarm System Disarmed by Demo", ((TextView) row.findViewById(R.id.txtEvent)).getText().toString());
            String time = ((TextView) row.findViewById(R.id.txtDateTime)).getText().toString();
            assertTrue(time, time.equals(before) || time.equals(after));
            assertEquals(4, adapter.getChildrenCount(1));
            row = adapter.getChildView(1, 0, false, null, list);
            assertEquals("Alarm System Armed by Demo", ((TextView) row.findViewById(R.id.txtEvent)).getText().toString());
            // The seeded event is shown at 7:00 PM in the GMT-03:00 zone, proving times are
            // converted to local time.
            assertEquals("7:00 PM", ((TextView) row.findViewById(R.id.txtDateTime)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eventLogRowsTakeTheStyleOfTheirWordsAndFailuresEndTheDots() throws Exception {
        // The device's events are replaced with three copies of the first seeded event, differing
        // only in text and subType.
        List<Map<String, Object>> events = (List) server.device("IPIO1001").get("events");
        Map<String, Object> seed = events.get(0);
        events.clear();
        for (String[] e : new String[][]{{"Alarm System Armed", "Armed"}, {"Side Gate Disarmed", ""}, {"Side Gate Noted", ""}}) {
            Map<String, Object> event = new HashMap<>(seed);
            event.put("eventData", e[0]);
            event.put("subType", e[1]);
            events.add(event);
        }
        NavHost host = open("demo@example.com", "1234", "IPIO1001");
        EventLogFragment log = tab(host, R.id.navigation_event_log, EventLogFragment.class);
        final ExpandableListView list = (ExpandableListView) log.getView().findViewById(R.id.eventList);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // newest recorded first: Noted, Disarmed, Armed; each row reuses the one before
        View row = adapter.getChildView(0, 2, false, null, list);
        assertEquals(R.drawable.curved_armed, drawable(row.findViewById(R.id.event_log_bar)));
        // Each later row is bound into the previous row's view, so a style left over from it would
        // show if the adapter did not reset the bar.
        row = adapter.getChildView(0, 1, false, row, list);
        assertEquals(R.drawable.curved_disarmed, drawable(row.findViewById(R.id.event_log_bar)));
        row = adapter.getChildView(0, 0, false, row, list);
        // An event whose text has no styling word gets no bar background at all.
        assertNull(row.findViewById(R.id.event_log_bar).getBackground());

        server.stop();
        // Switching away and back reloads the log with the server stopped, which must hide the
        // loading dots and show the failure toast.
        tab(host, R.id.navigation_reminders, RemindersFragment.class);
        log = tab(host, R.id.navigation_event_log, EventLogFragment.class);
        View dots = log.getView().findViewById(R.id.dialating_dots_container);
        waitUntil(() -> dots.getVisibility() == View.GONE);
        assertEquals("Failed to load, please try again later", ShadowToast.getTextOfLatestToast());
    }

    /** The laid-out row at the flat position of the list (groups and their open children). */
    private View row(AbsListView list, int position) {
        // Measuring at an exact 1080 by 4000 size and laying out creates the children without an
        // attached window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Children are indexed from the first visible position, so the flat position is offset by
        // it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Depth-first search of a view tree for its first TimePicker; null if there is none.
     */
    private TimePicker timePicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String reminderShown(ExpandableListView list, int group) {
        // The open group's editor is the child right after its header, so this holds only while
        // that group is the one expanded and the groups above it are collapsed.
        View editor = row(list, group + 1);
        StringBuilder days = new StringBuilder();
        int[] boxes = {R.id.reminder_mon_checkbox, R.id.reminder_tue_checkbox, R.id.reminder_wed_checkbox, R.id.reminder_thu_checkbox,
                R.id.reminder_fri_checkbox, R.id.reminder_sat_checkbox, R.id.reminder_sun_checkbox};
        // Checked days are appended as indices 0 for Monday through 6 for Sunday, so Monday to
        // Friday reads "01234".
        for (int i = 0; i < 7; i++) if (((CheckBox) editor.findViewById(boxes[i])).isChecked()) days.append(i);
        // The result reads as time, days, active state, e.g. "07:00 01234 false".
        return text(editor, R.id.reminder_time_edit_text) + " " + days + " " + ((Switch) editor.findViewById(R.id.reminder_active_switch)).isChecked();
    }

    private ExpandableListView reminders(NavHost host) throws Exception {
        RemindersFragment fragment = tab(host, R.id.navigation_reminders, RemindersFragment.class);
        final ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.expandable_reminders_list);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    @Test
    public void remindersAreCreatedThenEditedAndSaved() throws Exception {
        NavHost host = open("demo@example.com", "1234", "IPIO1001");
        ExpandableListView list = reminders(host);
        // No "Enable Notifications" dialog appears because the account's notifications are on.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no "Enable Notifications": the account has them on
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // Loading the list is a POST to the reminders endpoint.
        assertTrue(server.requests().toString().contains("POST /api/v1.2/reminders"));

        // Clicking a header expands its group and puts the editor at the next flat position.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("07:00 01234 false", reminderShown(list, 0));
        row(list, 1).findViewById(R.id.reminder_time_edit_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = timePicker(dialog.getWindow().getDecorView());
        picker.setHour(18);
        picker.setMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Unchecking Wednesday (2) and checking Saturday (5) turns "01234" into "01345".
        row(list, 1).findViewById(R.id.reminder_wed_checkbox).performClick();
        row(list, 1).findViewById(R.id.reminder_sat_checkbox).performClick();
        row(list, 1).findViewById(R.id.reminder_active_switch).performClick();
        assertEquals("18:30 01345 true", reminderShown(list, 0));
        final int sent = server.requests().size();
        // Collapsing the edited group sends its changes as a PUT to that reminder.
        list.performItemClick(row(list, 0), 0, 0);
        waitUntil(() -> server.requests().size() > sent);
        assertTrue(server.requests().get(sent), server.requests().get(sent).startsWith("PUT /api/v1.2/reminders/"));

        list.performItemClick(row(list, 1), 1, 1);
        row(list, 2).findViewById(R.id.reminder_active_switch).performClick();
        // With group 1 open, flat position 3 is the header of group 2; opening it sends group 1's
        // change.
        list.performItemClick(row(list, 3), 3, 3);
        waitUntil(() -> server.requests().toString().contains("\"active\":\"1\",\"time\":\"08:30\""));

        // Leaving the tab and coming back reloads the list, so the values shown come from the
        // server.
        tab(host, R.id.navigation_event_log, EventLogFragment.class);
        list = reminders(host);
        // The flat positions used next show only one group is open at a time: opening group 1 at
        // flat position 2 leaves its editor at 2.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("18:30 01345 true", reminderShown(list, 0));
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("08:30 01234 true", reminderShown(list, 1));

        host.setTheme(android.R.style.Theme_Holo_Light); // a spinner picker: its minute wheel holds 00, 15, 30, 45
        // the stored 08:30 keeps its 30 when the hour changes (-1); then the wheel's index 1 picks 15
        for (int minuteIndex : new int[]{-1, 1}) {
            row(list, 2).findViewById(R.id.reminder_time_edit_text).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            picker = timePicker(dialog.getWindow().getDecorView());
            if (minuteIndex < 0) picker.setHour(9); else picker.setMinute(minuteIndex);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(minuteIndex < 0 ? "09:30" : "09:15", text(row(list, 2), R.id.reminder_time_edit_text));
        }
        server.stop();
        // Collapsing the open group tries to save; with the server stopped a failure toast
        // appears.
        list.performItemClick(row(list, 1), 1, 1);
        waitUntil(() -> "Failed to update, please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theQuarterHourTimeDialogKeepsItsMinutesWithASpinnerOrAClock() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback writes the chosen minute into this array so it can be read after the dialog
        // closes.
        final int[] set = new int[1];
        // The Holo dialog theme gives a spinner picker and the Material one a clock picker.
        int[] themes = {android.R.style.Theme_Holo_Light_Dialog, android.R.style.Theme_Material_Light_Dialog};
        for (int i = 0; i < 2; i++) {
            NewCustomTimePickerDialog dialog = new NewCustomTimePickerDialog(activity, themes[i], (view, hour, minute) -> set[0] = minute, 7, 30, true);
            dialog.show();
            ShadowLooper.idleMainLooper();
            TimePicker picker = timePicker(dialog.getWindow().getDecorView());
            // With the spinner, minute 30 appears as index 2 of 00, 15, 30, 45; the clock shows 30
            // itself.
            assertEquals(i == 0 ? 2 : 30, (int) picker.getMinute()); // the spinner's index of 30, or the clock's 30
            // Index 1 on the spinner and 15 on the clock both mean 15 minutes, which the callback
            // must receive.
            picker.setMinute(i == 0 ? 1 : 15);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(15, set[0]);
        }
    }

    @Test
    public void usersAreListedInvitedAndRemoved() throws Exception {
        NavHost host = open("demo@example.com", "1234", "IPIO1001");
        UsersFragment users = tab(host, R.id.navigation_users, UsersFragment.class);
        final ListView list = (ListView) users.getView().findViewById(R.id.usersList);
        // The account owner and one other user are listed at first.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Demo", ((Map) list.getAdapter().getItem(0)).get("name"));
        assertEquals("other@example.com", text(row(list, 1), android.R.id.text2));

        // The first invite press is taken before the email and admin box are filled in, and the
        // second sends the invite.
        users.getView().findViewById(R.id.inviteButton).performClick();
        ((EditText) users.getView().findViewById(R.id.inviteEmail)).setText("new@example.com");
        ((CheckBox) users.getView().findViewById(R.id.inviteAdmin)).setChecked(true);
        users.getView().findViewById(R.id.inviteButton).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Splitting on the path and subtracting one counts its occurrences, so exactly one invite
        // was sent.
        assertEquals(1, server.requests().toString().split("POST /api/v1.2/inviteUser").length - 1);
        assertEquals("new@example.com", text(row(list, 2), android.R.id.text2));
        // The checked admin box gives the new user the "admin" role on the server.
        assertEquals("admin", server.relationship("new@example.com", "IPIO1001").get("role"));

        // Tapping a user row asks for confirmation and then removes that user from the device.
        list.performItemClick(row(list, 1), 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove other@example.com from Home IPIO?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(null, server.relationship("other@example.com", "IPIO1001"));
        assertEquals("new@example.com", text(row(list, 1), android.R.id.text2));
    }

    @Test
    public void aUserRoleSeesOnlyTheDeviceItem() throws Exception {
        NavHost host = open("other@example.com", "5678", "IPIO1001");
        Menu menu = ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).getMenu();
        assertTrue(menu.getItem(0).isVisible());
        // A user with the plain role sees only the first bottom-bar item.
        for (int i = 1; i < 5; i++) assertFalse(menu.getItem(i).isVisible());
    }

    @Test
    public void switchAndPulseCallsFollowTheDeviceAndPinType() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        MainDeviceFragment screen = (MainDeviceFragment) shown(open(pager, "IPIO1001"));
        // With only one latch output the arm/disarm-all bar stays hidden.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.arm_disarm_all_container).getVisibility());
        cell(screen, "Driveway Alerts").findViewById(R.id.stateBtn).performClick();
        waitUntil(() -> "On".equals(text(cell(screen, "Driveway Alerts"), R.id.output_state)));
        // A virtual pin on a physical device is switched through the socketio virtualDeviceState
        // call with pin 19.
        assertTrue(server.requests().toString().contains("POST /socketio/virtualDeviceState {\"allPins\":\"no\",\"uuid\":\"IPIO1001\",\"pin\":19,\"state\":false"));

        MainDeviceFragment virtual = (MainDeviceFragment) shown(open(pager, "VIRT2002"));
        cell(virtual, "Roller Door Lock").findViewById(R.id.stateBtn).performClick();
        waitUntil(() -> "Locked".equals(text(cell(virtual, "Roller Door Lock"), R.id.output_state)));
        // A virtual device's switch goes through the v2.0 virtual endpoint instead.
        assertTrue(server.requests().toString().contains("POST /api/v2.0/virtual/deviceState {\"allPins\":\"no\",\"uuid\":\"VIRT2002\",\"pin\":5,\"state\":false"));
        cell(virtual, "Barrier Pulse").findViewById(R.id.pulseBtn).performClick();
        // A virtual pulse is sent through socketio with a 3000 ms pulse time, and the device's
        // last event records it.
        waitUntil(() -> server.requests().toString().contains("POST /socketio/virtualDeviceState {\"uuid\":\"VIRT2002\",\"pin\":13,\"pulseTime\":3000"));
        List events = (List) server.device("VIRT2002").get("events");
        assertEquals("Barrier Pulse Pulsed", ((Map) events.get(events.size() - 1)).get("eventData"));
    }

    @Test
    public void armDisarmAllShowsWithSeveralLatchesAndSwitchesThemAll() throws Exception {
        // Making pin 13 a LATCH gives the device several latches, which makes the arm/disarm-all
        // bar appear.
        pin("IPIO1001", "13").put("type", "LATCH");
        MainDeviceFragment screen = (MainDeviceFragment) shown(open("demo@example.com", "1234", "IPIO1001"));
        // Waits for the grid to load before the bar's state is read.
        cell(screen, "Gate Release");
        View all = screen.getView().findViewById(R.id.arm_disarm_all_container);
        TextView state = (TextView) screen.getView().findViewById(R.id.arm_disarm_state);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals("System partially armed", state.getText().toString());
        screen.getView().findViewById(R.id.arm_disarm_all_button).performClick();
        waitUntil(() -> "System fully armed".equals(state.getText().toString()));
        // Arming all sets every latch pin to "0" on the server.
        for (String p : new String[]{"5", "6", "13", "19"}) assertEquals("0", pin("IPIO1001", p).get("pinState"));
        assertEquals("Armed", text(cell(screen, "Alarm System"), R.id.output_state));
        screen.getView().findViewById(R.id.arm_disarm_all_button).performClick();
        waitUntil(() -> "System fully disarmed".equals(state.getText().toString()));
        assertEquals("Disarmed", text(cell(screen, "Perimeter Beams"), R.id.output_state));
        // The all-pins call uses pin -1 with "allPins" set to "all".
        assertTrue(server.requests().toString().contains("\"allPins\":\"all\",\"uuid\":\"IPIO1001\",\"pin\":-1,\"state\":true"));
    }

    @Test
    public void olderFirmwareOffersTheUpdateAndShowsItsProgress() throws Exception {
        // A device on firmware 1.5 is offered an update when its screen opens.
        server.device("IPIO1001").put("firmware", "1.5");
        MainDeviceFragment screen = (MainDeviceFragment) shown(open("demo@example.com", "1234", "IPIO1001"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware Update", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View updating = screen.getView().findViewById(R.id.firmwareUpdatingContainer);
        waitUntil(() -> updating.getVisibility() == View.VISIBLE);
        assertTrue(server.requests().contains("GET /socketio/upgradeFirmware/IPIO1001"));
        // Accepting asks the server to upgrade and the device record moves to 1.7.
        assertEquals("1.7", server.device("IPIO1001").get("firmware"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two simulated seconds in, the progress text is a percentage from 1% to 99%.
        assertTrue(text(screen.getView(), R.id.firmwareProgress), text(screen.getView(), R.id.firmwareProgress).matches("[1-9][0-9]?%"));
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // Fourteen simulated seconds in all end the update and hide the progress view.
        assertEquals(View.GONE, updating.getVisibility());
    }

    @Test
    public void firmwareTwoPointOOffersItsUpdateToo() throws Exception {
        server.device("IPIO1001").put("firmware", "2.0");
        // A 2.0 device with a newer 2.1 available is offered the update too.
        server.device("IPIO1001").put("latestFirmware", "2.1");
        open("demo@example.com", "1234", "IPIO1001");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Firmware Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aFailedFirstLoadEndsTheDotsAndTheNextResumeLoadsTheGrid() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        final GridView devices = (GridView) pager.findViewById(R.id.gridView);
        waitUntil(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 0);
        // Binding to port 0 takes a free port, and closing it at once leaves an address where
        // connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // HTTPClient.address is the static base address for requests, so pointing it at the
            // closed port makes the device's first load fail.
            HTTPClient.address = "http://127.0.0.1:" + closed.getLocalPort();
        }
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if ("IPIO1001".equals(((Map) devices.getAdapter().getItem(i)).get("uuid"))) devices.performItemClick(null, i, i);
        }
        ActivityController<NavHost> host = Robolectric.buildActivity(NavHost.class, waitForStarted(pager)).setup();
        MainDeviceFragment screen = (MainDeviceFragment) shown(host.get());
        View dots = screen.getView().findViewById(R.id.dialating_dots_container);
        waitUntil(() -> dots.getVisibility() == View.GONE);
        assertEquals("Failed to load, please try again later", ShadowToast.getTextOfLatestToast());
        // Restoring the server's address and pausing and resuming the screen makes it load the
        // grid again.
        HTTPClient.address = server.url();
        host.pause().resume();
        assertEquals("Armed", text(cell(screen, "Alarm System"), R.id.output_state));
    }

    @Test
    public void theFiveSecondPollShowsStandInChangesAlsoAfterAPulse() throws Exception {
        MainDeviceFragment screen = (MainDeviceFragment) shown(open("demo@example.com", "1234", "IPIO1001"));
        cell(screen, "Alarm System");
        pin("IPIO1001", "5").put("pinState", "1");
        // each poll's reply comes on another thread and schedules the next: time moves a second
        // at a time until the grid shows the change
        waitUntil(() -> {
            // The main looper is advanced one second per check so each poll reply and the next
            // scheduled poll can run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return "Disarmed".equals(text(cell(screen, "Alarm System"), R.id.output_state));
        });

        cell(screen, "Gate Release").findViewById(R.id.pulseBtn).performClick();
        // Seven seconds let the pulse finish before the next change is made.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        pin("IPIO1001", "6").put("pinState", "0");
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return "Armed".equals(text(cell(screen, "Perimeter Beams"), R.id.output_state));
        });

        // a switch whose reload fails, and the polls that fail after it, keep the polling going
        Object host = server.device("IPIO1001").get("host");
        // The replacement host object throws when turned into a string, so each device load that
        // renders it fails.
        server.device("IPIO1001").put("host", new Object() {
            public String toString() { throw new IllegalStateException("no reply"); }
        });
        final long loads = deviceLoads();
        cell(screen, "Alarm System").findViewById(R.id.stateBtn).performClick();
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Nine loads cover the reload's four tries, a poll's four tries and the next poll,
            // showing polling goes on after failures.
            return deviceLoads() >= loads + 9; // the reload's four tries, a poll's four and the next poll
        });
        // Putting the real host back lets the next poll succeed and show the change to pin 6.
        server.device("IPIO1001").put("host", host);
        pin("IPIO1001", "6").put("pinState", "1");
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return "Disarmed".equals(text(cell(screen, "Perimeter Beams"), R.id.output_state));
        });
    }

    private long deviceLoads() {
        // Counts device detail loads for IPIO1001 among the recorded requests.
        return server.requests().stream().filter(r -> r.startsWith("GET /api/v1.2/device/IPIO1001/")).count();
    }
}
