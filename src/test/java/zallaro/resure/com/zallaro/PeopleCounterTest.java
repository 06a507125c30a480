/*
 * Robolectric tests for the people counter screen, reached by logging in and tapping device
 * PCNT3003 in the main grid. openCounterFromList returns the Intent the grid starts, and each test
 * builds PeopleCounterActivity from it. shown then waits for the threshold and notification
 * fields, which fill only after loading. Buttons without ids are found by their text through
 * click, menu entries are chosen through pick, and results are checked against the server's stored
 * device, relationship and event data.
 */
package zallaro.resure.com.zallaro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import android.widget.PopupMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import zallaro.resure.com.zallaro.Activities.DeviceScreen.EventLog.EventLogListAdapter;
import zallaro.resure.com.zallaro.Activities.DeviceScreen.Users.UsersActivity;
import zallaro.resure.com.zallaro.Activities.EventLogActivity;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.PeopleCounterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeopleCounterTest extends AppTestBase {

    /** Logs in and taps the people counter in the device list; returns the Intent the list sends. */
    private Intent openCounterFromList() throws Exception {
        MainViewPager pager = logIn("demo@example.com", "1234");
        final GridView grid = (GridView) pager.findViewById(R.id.gridView);
        // The grid fills some time after login, so the scan waits for at least one item.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        // Items are maps, and each one whose "uuid" is PCNT3003 is clicked, with a null view and
        // the index passed as both position and id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("PCNT3003".equals(((Map) grid.getAdapter().getItem(i)).get("uuid"))) {
                grid.performItemClick(null, i, i);
            }
        }
        Intent intent = waitForStarted(pager);
        assertEquals(PeopleCounterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private PeopleCounterActivity shown(PeopleCounterActivity counter, final String threshold, final String notification) throws Exception {
        final EditText t = (EditText) counter.findViewById(R.id.threshold);
        final EditText n = (EditText) counter.findViewById(R.id.notification);
        // Both fields must hold their expected values at the same moment; the activity is returned
        // so calls can be chained.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return threshold.equals(t.getText().toString()) && notification.equals(n.getText().toString());
            }
        });
        return counter;
    }

    /** The layout's Save and Reset buttons have no ids, only their text and onClick. */
    private void click(View root, String text) {
        // Walks the view tree depth first and clicks every Button with matching text, not only the
        // first one found.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Opens the screen's menu with its button and picks an item. */
    private Intent pick(PeopleCounterActivity counter, int item) {
        // The menu button opens a PopupMenu, and the shadow's listener is then called directly
        // with the item found by its id, as if the user had picked it.
        counter.findViewById(R.id.pc_main_activity_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(counter).getNextStartedActivity();
    }

    @Test
    public void counterShowsSavesResetsAndReturnsOk() throws Exception {
        PeopleCounterActivity counter = shown(Robolectric.buildActivity(PeopleCounterActivity.class,
                openCounterFromList()).setup().get(), "50", "45");
        assertEquals("Shop Entrance Counter", ((TextView) counter.findViewById(R.id.pc_title)).getText().toString());

        ((EditText) counter.findViewById(R.id.threshold)).setText("80");
        ((EditText) counter.findViewById(R.id.notification)).setText("70");
        // Save sends both edited fields, and after the toast the server holds them as the strings
        // "80" and "70".
        click(counter.getWindow().getDecorView(), "Save");
        waitForToast("New count thresholds saved.");
        assertEquals("80", server.device("PCNT3003").get("threshold"));
        assertEquals("70", server.device("PCNT3003").get("notification"));

        click(counter.getWindow().getDecorView(), "Reset count");
        // The reset toast text ends in two dots, and after it the server's count is the string
        // "0".
        waitForToast("The count has been reset..");
        assertEquals("0", server.device("PCNT3003").get("count"));

        counter.findViewById(R.id.pc_back_arrow_button).performClick();
        // The back arrow sets RESULT_OK and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(counter).getResultCode());
        assertTrue(counter.isFinishing());
    }

    @Test
    public void menuOpensTheDevicesUsersAndEventLogAndResumeReloads() throws Exception {
        // With activity checking on, starting an activity whose intent does not resolve throws
        // instead of passing silently.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<PeopleCounterActivity> controller =
                Robolectric.buildActivity(PeopleCounterActivity.class, openCounterFromList()).setup();
        PeopleCounterActivity counter = shown(controller.get(), "50", "45");

        Intent usersIntent = pick(counter, R.id.pc_users);
        assertEquals(UsersActivity.class.getName(), usersIntent.getComponent().getClassName());
        // The counter is paused while the users screen runs, so the later resume acts as a return
        // to it.
        controller.pause();
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, usersIntent).setup().get();
        final ListView list = (ListView) users.findViewById(R.id.usersList);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list starts with one entry, and the invite below must raise it to two.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        ((EditText) users.findViewById(R.id.inviteEmail)).setText("other@example.com");
        users.findViewById(R.id.inviteButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The invited address is linked to PCNT3003 with the role "user".
        assertEquals("user", server.relationship("other@example.com", "PCNT3003").get("role"));

        // back on the counter, values changed meanwhile are shown
        server.device("PCNT3003").put("threshold", "60");
        // Resuming reloads from the server, so the threshold changed to "60" during the pause
        // appears while the notification stays "45".
        controller.resume();
        shown(counter, "60", "45");

        Intent logIntent = pick(counter, R.id.pc_event_logs);
        assertEquals(EventLogActivity.class.getName(), logIntent.getComponent().getClassName());
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, logIntent).setup().get();
        final ExpandableListView events = (ExpandableListView) log.findViewById(R.id.eventList);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The log is expected to have one group, and its first child is the invite made
                // earlier on the users screen.
                return events.getExpandableListAdapter() != null && events.getExpandableListAdapter().getGroupCount() == 1;
            }
        });
        EventLogListAdapter adapter = (EventLogListAdapter) events.getExpandableListAdapter();
        assertEquals("invited other@example.com", ((Map) adapter.getChild(0, 0)).get("eventData"));
    }
}
