package zallaro.resure.com.zallaro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TimePicker;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettings.DevicePinSettingsFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettingsFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.AddCamectFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.CamectCameraListFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect.CamectListFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Rules.RulesFragment;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice.MainDeviceFragment;
import zallaro.resure.com.zallaro.Activities.Sigfox.ChooseInputLink;
import zallaro.resure.com.zallaro.Activities.Sigfox.ManualEntryActivity;
import zallaro.resure.com.zallaro.Activities.Sigfox.QRScanner;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.SmartReminders.SmartRulesFragment;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Data.DataController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerPinSettingsTest extends AppTestBase {

    private ActivityController<NavHost> hostController;

    private DataController data() {
        return DataController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs in as demo (with portal access when asked), taps the device in the list and opens the NavHost it starts. */
    private NavHost openDevice(String name, boolean portal) throws Exception {
        if (portal) server.user("demo@example.com").put("portalAccess", "resure");
        MainViewPager pager = logIn("demo@example.com", "1234");
        GridView grid = (GridView) pager.findViewById(R.id.gridView);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((Map) grid.getAdapter().getItem(i)).get("deviceName"))) grid.performItemClick(null, i, i);
        }
        Intent intent = waitForStarted(pager);
        hostController = Robolectric.buildActivity(NavHost.class, intent).setup();
        NavHost host = hostController.get();
        waitUntil(() -> data().deviceDetailExtras.size() > 0);
        return host;
    }

    private Fragment current(NavHost host) {
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragmentHost);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private <T extends Fragment> T waitFor(NavHost host, Class<T> type) throws Exception {
        waitUntil(() -> type.isInstance(current(host)) && current(host).getView() != null);
        return type.cast(current(host));
    }

    /** The settings destination's rows, opening it from the bottom bar when it is not showing. */
    private ListView settings(NavHost host) throws Exception {
        if (!(current(host) instanceof DeviceSettingsFragment)) {
            ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_settings);
        }
        return (ListView) waitFor(host, DeviceSettingsFragment.class).getView().findViewById(R.id.pinList);
    }

    private List<String> rows(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    /** Taps the named row of the settings destination. */
    private void tapPin(NavHost host, String name) throws Exception {
        ListView list = settings(host);
        click(list, rows(list).indexOf(name));
    }

    /** Clicks a list row through its shown child view, as a tap does. */
    private void click(AdapterView<?> list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void settingsListsActivePinsAndATapOpensThatPin() throws Exception {
        NavHost host = openDevice("Home IPIO", false);
        List<String> names = rows(settings(host));
        assertEquals("All Pins", names.get(0));
        assertEquals(12, names.size());
        assertTrue(names.contains("Front Door"));
        assertTrue(!names.contains("Spare Input"));

        tapPin(host, "Front Door");
        DevicePinSettingsFragment pin = waitFor(host, DevicePinSettingsFragment.class);
        assertEquals(21, data().pinTapped);
        assertEquals("Front Door", ((TextView) pin.getView().findViewById(R.id.site_name)).getText().toString());

        pin.getView().findViewById(R.id.back_arrow).performClick();
        tapPin(host, "All Pins");
        SmartRulesFragment smart = waitFor(host, SmartRulesFragment.class);
        assertEquals(-1, data().pinTapped);
        assertEquals("All Pins", ((TextView) smart.getView().findViewById(R.id.pinTitle)).getText().toString());
    }

    private Map<String, Object> pinOf(String uuid, String pin) {
        return (Map<String, Object>) ((Map) server.device(uuid).get("deviceDetails")).get(pin);
    }

    private View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private boolean green(View v) {
        return ((ColorDrawable) v.getBackground()).getColor() == v.getResources().getColor(R.color.app_green);
    }

    /** Picks a top bar item of a pin screen by its title, as a tap does. */
    private void topBar(Fragment f, int itemId) {
        ((BottomNavigationView) view(f, R.id.top_navigation)).setSelectedItemId(itemId);
    }

    /** Opens the named pin's settings, waiting for the Camect lookup of latch and pulse pins. */
    private DevicePinSettingsFragment openPin(NavHost host, String name) throws Exception {
        tapPin(host, name);
        DevicePinSettingsFragment pin = waitFor(host, DevicePinSettingsFragment.class);
        waitUntil(() -> view(pin, R.id.saveButton).isEnabled());
        return pin;
    }

    @Test
    public void pinSettingsSaveShowsTheNewNameAndIconOnTheDeviceGrid() throws Exception {
        NavHost host = openDevice("Home IPIO", false);
        DevicePinSettingsFragment pin = openPin(host, "Front Door");
        ((EditText) view(pin, R.id.name_textbox)).setText("Main Door");
        ((EditText) view(pin, R.id.on_status_textbox)).setText("Shut");
        ((EditText) view(pin, R.id.off_status_textbox)).setText("Ajar");
        view(pin, R.id.notifications_switch).performClick();
        view(pin, R.id.change_icon_button).performClick();
        AlertDialog icons = ShadowAlertDialog.getLatestAlertDialog();
        click((GridView) shadowOf(icons).getView(), 7); // door_open_colour
        view(pin, R.id.saveButton).performClick();
        waitFor(host, DeviceSettingsFragment.class);
        waitUntil(() -> "Main Door".equals(pinOf("IPIO1001", "21").get("pinName"))
                && "door_open_colour.png".equals(((Map) ((Map) server.device("IPIO1001").get("deviceExtraDetails")).get("21")).get("icon")));
        assertEquals("Shut", pinOf("IPIO1001", "21").get("pinStatusOn"));
        assertEquals("Ajar", pinOf("IPIO1001", "21").get("pinStatusOff"));
        assertEquals("0", pinOf("IPIO1001", "21").get("notificationActive"));

        ((BottomNavigationView) host.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_device);
        MainDeviceFragment device = waitFor(host, MainDeviceFragment.class);
        GridView grid = (GridView) view(device, R.id.siteSwitches_gv);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int at = 0;
        while (!"21".equals(grid.getAdapter().getItem(at))) at++;
        View cell = grid.getAdapter().getView(at, null, grid);
        assertEquals("Main Door", ((TextView) cell.findViewById(R.id.input_name)).getText().toString());
        assertEquals(R.drawable.door_open_colour, shadowOf(cell.findViewById(R.id.input_icon).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pulseSettingsSaveTheTypeAndDurationAndTheTopBarMovesBetweenPinScreens() throws Exception {
        NavHost host = openDevice("Home IPIO", true);
        DevicePinSettingsFragment pin = openPin(host, "Alarm System");
        view(pin, R.id.pulse_selection_button).performClick();
        ((EditText) view(pin, R.id.pulseTime)).setText("8");
        view(pin, R.id.active_switch).performClick();
        view(pin, R.id.saveButton).performClick();
        waitFor(host, DeviceSettingsFragment.class);
        waitUntil(() -> "PULSE".equals(pinOf("IPIO1001", "5").get("type")));
        assertEquals("8", pinOf("IPIO1001", "5").get("length"));
        assertEquals("0", pinOf("IPIO1001", "5").get("active"));

        pin = openPin(host, "Gate Release");
        topBar(pin, R.id.pin_rules);
        RulesFragment rules = waitFor(host, RulesFragment.class);
        topBar(rules, R.id.pin_smart_rules);
        SmartRulesFragment smart = waitFor(host, SmartRulesFragment.class);
        topBar(smart, R.id.pin_settings);
        pin = waitFor(host, DevicePinSettingsFragment.class);
        assertEquals("Gate Release", text(pin, R.id.site_name));
        host.onBackPressed();
        waitFor(host, DeviceSettingsFragment.class);
    }

    private RulesFragment openRules(NavHost host, String name) throws Exception {
        topBar(openPin(host, name), R.id.pin_rules);
        RulesFragment rules = waitFor(host, RulesFragment.class);
        waitUntil(() -> view(rules, R.id.dialating_dots_container).getVisibility() == View.GONE);
        return rules;
    }

    @Test
    public void aSavedRuleIsShownOnReopening() throws Exception {
        NavHost host = openDevice("Home IPIO", true);
        RulesFragment rules = openRules(host, "Back Door");
        assertTrue(green(view(rules, R.id.trigger_and_reset_bttn)) && green(view(rules, R.id.oppose_bttn)) && green(view(rules, R.id.output2_input)));
        for (int id : new int[]{R.id.reset_bttn, R.id.flip_Bttn, R.id.output1_input, R.id.output2_input, R.id.activeSwitch}) {
            view(rules, id).performClick();
        }
        view(rules, R.id.saveButton4).performClick();
        waitFor(host, DeviceSettingsFragment.class);
        Map<String, Object> saved = (Map<String, Object>) ((Map) server.device("IPIO1001").get("inputRules")).get("20");
        assertEquals("{outputs=5, inputRule=2, inputType=2, active=0}", saved.toString());

        rules = openRules(host, "Back Door");
        assertTrue(green(view(rules, R.id.reset_bttn)) && green(view(rules, R.id.flip_Bttn)) && green(view(rules, R.id.output1_input)));
        assertFalse(green(view(rules, R.id.output2_input)) || green(view(rules, R.id.trigger_and_reset_bttn)));
        assertFalse(((Switch) view(rules, R.id.activeSwitch)).isChecked());
    }

    private List<Map<String, Object>> shownDays(SmartRulesFragment smart) {
        ListView list = (ListView) view(smart, R.id.listView);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Map<String, Object> m = new java.util.HashMap<>();
            m.put("time", ((TextView) row.findViewById(R.id.time_button)).getText().toString());
            m.put("on", ((Switch) row.findViewById(R.id.active_switch)).isChecked());
            m.put("row", row);
            rows.add(m);
        }
        return rows;
    }

    private SmartRulesFragment openSmartRules(NavHost host, String name) throws Exception {
        topBar(openPin(host, name), R.id.pin_smart_rules);
        SmartRulesFragment smart = waitFor(host, SmartRulesFragment.class);
        waitUntil(() -> ((ListView) view(smart, R.id.listView)).getAdapter() != null);
        return smart;
    }

    @Test
    public void aTimeAndAnArmedDaySendTheScheduleAndReopeningShowsIt() throws Exception {
        NavHost host = openDevice("Home IPIO", true);
        final SmartRulesFragment smart = openSmartRules(host, "Alarm System");
        List<Map<String, Object>> days = shownDays(smart);
        assertEquals(7, days.size());
        assertEquals("00:00", days.get(0).get("time"));
        ((View) days.get(0).get("row")).findViewById(R.id.time_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = (TimePicker) shadowOf(picker).getView();
        time.setHour(6);
        time.setMinute(45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "06:45".equals(shownDays(smart).get(0).get("time")));
        Switch monday = (Switch) ((View) shownDays(smart).get(0).get("row")).findViewById(R.id.active_switch);
        assertTrue(monday.isEnabled());
        monday.setChecked(true);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getTitle().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1".equals(((Map) ((Map) ((Map) ((Map) ((Map) server.device("IPIO1001").get("scheduledActions"))
                .get("5")).get("Arm")).get("days")).get("0")).get("active")));

        smart.getView().findViewById(R.id.backArrow).performClick();
        days = shownDays(openSmartRules(host, "Alarm System"));
        assertEquals("06:45", days.get(0).get("time"));
        assertEquals(true, days.get(0).get("on"));
    }

    private CamectListFragment openCamects(NavHost host, String pinName) throws Exception {
        DevicePinSettingsFragment pin = openPin(host, pinName);
        assertEquals("Link Camect", text(pin, R.id.camect));
        view(pin, R.id.camect).performClick();
        return camectList(host);
    }

    private CamectListFragment camectList(NavHost host) throws Exception {
        CamectListFragment list = waitFor(host, CamectListFragment.class);
        waitUntil(() -> ((ListView) view(list, R.id.camect_list)).getAdapter() != null);
        return list;
    }

    private List<String> camectRows(CamectListFragment list) {
        ListView view = (ListView) view(list, R.id.camect_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.camectTxt)).getText().toString());
        }
        return rows;
    }

    private void fillCamect(NavHost host, String address, String password) throws Exception {
        AddCamectFragment add = waitFor(host, AddCamectFragment.class);
        ((EditText) view(add, R.id.camect_ip)).setText(address);
        ((EditText) view(add, R.id.camect_pass)).setText(password);
        view(add, R.id.addCamect).performClick();
    }

    private void longPress(CamectListFragment list, int position, int option) throws Exception {
        ListView view = (ListView) view(list, R.id.camect_list);
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(option);
    }

    @Test
    public void camectsAreAddedEditedDeletedAndTheirCamerasLinkedAndUnlinked() throws Exception {
        server.device("IPIO1001").put("firmware", "1.8");
        NavHost host = openDevice("Home IPIO", true);
        CamectListFragment list = openCamects(host, "Alarm System");
        assertEquals(java.util.Arrays.asList("192.168.1.60", "192.168.1.61", "Add New Camect"), camectRows(list));

        click((ListView) view(list, R.id.camect_list), 2);
        fillCamect(host, "10.0.0.9", "secret");
        list = camectList(host);
        CamectListFragment added = list;
        waitUntil(() -> camectRows(added).contains("10.0.0.9"));

        longPress(list, 2, 1); // Edit
        fillCamect(host, "10.0.0.10", "secret2");
        list = camectList(host);
        CamectListFragment edited = list;
        waitUntil(() -> camectRows(edited).contains("10.0.0.10"));
        assertEquals(4, camectRows(list).size());

        longPress(list, 1, 0); // Delete
        waitUntil(() -> !camectRows(edited).contains("192.168.1.61"));

        click((ListView) view(list, R.id.camect_list), 0);
        CamectCameraListFragment cameras = waitFor(host, CamectCameraListFragment.class);
        ListView camList = (ListView) view(cameras, R.id.camect_camera_list);
        waitUntil(() -> camList.getAdapter() != null && camList.getAdapter().getCount() == 3);
        View owned = camList.getAdapter().getView(0, null, camList); // cam1 is pin 19's
        assertEquals("OP 4", ((TextView) owned.findViewById(R.id.camect_owner)).getText().toString());
        owned.performClick();
        camList.getAdapter().getView(2, null, camList).performClick();
        view(cameras, R.id.camect_cams_save).performClick();
        DevicePinSettingsFragment pin = waitFor(host, DevicePinSettingsFragment.class);
        waitUntil(() -> "Change Camect".equals(text(pin, R.id.camect)));
        assertEquals("cmt1:cam3", ((Map) server.device("IPIO1001").get("camectRelationships")).get("5"));
        assertEquals("VIRTUAL_LATCH", pinOf("IPIO1001", "5").get("type"));

        view(pin, R.id.camect).performClick();
        list = camectList(host);
        List<String> rows = camectRows(list);
        assertEquals("Unlink Camect", rows.get(rows.size() - 1));
        click((ListView) view(list, R.id.camect_list), rows.size() - 1);
        DevicePinSettingsFragment unlinked = waitFor(host, DevicePinSettingsFragment.class);
        waitUntil(() -> "Link Camect".equals(text(unlinked, R.id.camect)));
        assertEquals("", ((Map) server.device("IPIO1001").get("camectRelationships")).get("5"));
        assertEquals("LATCH", pinOf("IPIO1001", "5").get("type"));
    }

    /** Opens ChooseInputLink from the named pin's link button. */
    private ChooseInputLink openLink(NavHost host, String name, String shownType) throws Exception {
        DevicePinSettingsFragment pin = openPin(host, name);
        waitUntil(() -> shownType.equals(text(pin, R.id.link_sigfox_button)));
        view(pin, R.id.link_sigfox_button).performClick();
        Intent intent = waitForStarted(host);
        assertEquals(ChooseInputLink.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChooseInputLink.class, intent).setup().get();
    }

    /** Starts the QRScanner ChooseInputLink asked for, creates its surface and hands it one NV21 frame. */
    private QRScanner scan(ChooseInputLink choose, String code) throws Exception {
        Intent intent = shadowOf(choose).getNextStartedActivity();
        QRScanner qr = Robolectric.buildActivity(QRScanner.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) qr.findViewById(R.id.qr_preview);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Field field = QRScanner.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(qr);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        BitMatrix matrix = code == null ? new BitMatrix(240, 240) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return qr;
    }

    private void returnResult(ChooseInputLink choose, QRScanner qr) {
        shadowOf(choose).receiveResult(new Intent(choose, QRScanner.class), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    @Test
    public void aScannedQrCodeLinksTheVirtualInputAndThePinShowsTheLinkType() throws Exception {
        ((List) server.device("VIRT2002").get("virtualRelationships")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NavHost host = openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink(host, "Remote Sensor", "Link to external source");
        assertEquals(View.GONE, choose.findViewById(R.id.unlink_bttn).getVisibility());
        choose.findViewById(R.id.iota_bttn).performClick();
        QRScanner qr = scan(choose, "7B2C90");
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        returnResult(choose, qr);
        waitUntil(choose::isFinishing);
        Map<String, Object> link = (Map<String, Object>) ((List) server.device("VIRT2002").get("virtualRelationships")).get(0);
        assertEquals("7B2C90", link.get("device"));
        assertEquals("21", link.get("virtualInput"));

        hostController.pause().resume();
        DevicePinSettingsFragment pin = waitFor(host, DevicePinSettingsFragment.class);
        waitUntil(() -> "IOTA".equals(text(pin, R.id.link_sigfox_button)));
    }

    @Test
    public void withoutACodeTheIdIsEnteredByHandAndAnEmptyIdIsRefused() throws Exception {
        ((List) server.device("VIRT2002").get("virtualRelationships")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NavHost host = openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink(host, "Remote Sensor", "Link to external source");
        choose.findViewById(R.id.simpleHw_bttn).performClick();
        QRScanner qr = scan(choose, null);
        assertFalse(qr.isFinishing());
        qr.finish();
        returnResult(choose, qr);
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No QR code detected, would you like to enter the details manually?", shadowOf(manual).getMessage().toString());
        manual.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = waitForStarted(choose);
        ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class, intent).setup().get();

        // the shake runs frame after frame at one clock time here: frames wait for the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        entry.findViewById(R.id.add_device_bttn).performClick();
        waitUntil(() -> "ID cannot be empty!".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(entry.findViewById(R.id.id_editText).getAnimation());
        ((EditText) entry.findViewById(R.id.id_editText)).setText("4F00AA");
        entry.findViewById(R.id.add_device_bttn).performClick();
        waitUntil(entry::isFinishing);
        Map<String, Object> link = (Map<String, Object>) ((List) server.device("VIRT2002").get("virtualRelationships")).get(0);
        assertEquals("4F00AA", link.get("device"));
        assertEquals("SIGFOX RE:SURE", link.get("type"));
    }

    @Test
    public void unlinkRemovesTheExternalLink() throws Exception {
        NavHost host = openDevice("Warehouse Virtual", true);
        ChooseInputLink choose = openLink(host, "Remote Sensor", "SIGFOX RE:SURE");
        choose.findViewById(R.id.unlink_bttn).performClick();
        waitUntil(choose::isFinishing);
        assertEquals("Sigfox was successfully unlinked.", ShadowToast.getTextOfLatestToast());
        assertTrue(((List) server.device("VIRT2002").get("virtualRelationships")).isEmpty());
        hostController.pause().resume();
        DevicePinSettingsFragment pin = waitFor(host, DevicePinSettingsFragment.class);
        waitUntil(() -> "Link to external source".equals(text(pin, R.id.link_sigfox_button)));
    }
}
