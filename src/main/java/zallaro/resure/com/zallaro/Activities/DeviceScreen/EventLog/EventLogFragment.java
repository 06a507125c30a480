/*
 * Shows a device's event log as a list grouped by day. When the view is created, a progress
 * animation starts and the events for the device UUID are requested. The UUID is read from the
 * hosting activity's intent in onCreateView. In the response callback, each event's UTC timestamp
 * becomes a local clock time and a "Month Nth, yyyy" date string. Events are then grouped by that
 * string, and the headers and per-day lists go to an EventLogListAdapter on the UI thread. The
 * animation is hidden once loading succeeds or fails.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.EventLog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class EventLogFragment extends Fragment {

    private EventLogViewModel eventLogViewModel;
    private ImageView event_log_icon, event_log_bar;
    BottomNavigationView bottomNavigation;
    /**
     * Flattened rows built from the response, one map per event, keyed fullDate, eventData,
     * eventDate (local time only), eventUser, recipientName, subType and type; the grouping loops
     * read the rows back from here.
     */
    List<Map<String, Object>> eventList = new ArrayList<>();
    Map<String, Object> device= new HashMap<>();
    /**
     * Holds the eventData text of the event most recently parsed; it is written from the response
     * callback, not the main thread.
     */
    public String event;
    int deviceRow;
    /**
     * Static, so it is shared by every instance; each onCreateView overwrites it with the UUID
     * from the current activity's intent.
     */
    static String deviceUUID;
    private FrameLayout mDilatingDotsContainer;
    private DilatingDotsProgressBar mDilatingDotsProgressBar;
    EventLogListAdapter listAdapter;
    ExpandableListView expListView;
    Button backArrow;
    EventLogFragment eventLogFragment;

    /**
     * Stores the index and title in the arguments under "someInt" and "someTitle"; nothing in this
     * class reads them back.
     */
    public static EventLogFragment newInstance(int index, String title) {
        EventLogFragment eventLogFragment = new EventLogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("someInt", index);
        bundle.putString("someTitle", title);
        eventLogFragment.setArguments(bundle);
        return eventLogFragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        eventLogViewModel =
                ViewModelProviders.of(this).get(EventLogViewModel.class);
        View root = inflater.inflate(R.layout.fragment_event_log, container, false);
        // The activity's intent must carry extras; getExtras() returns null when there are none,
        // and this chained call then throws.
        deviceUUID = getActivity().getIntent().getExtras().getString("deviceUUID");
        setHasOptionsMenu(true);
        eventLogFragment = this;
        // These shared DataController flags are reset to false each time this fragment's view is
        // created, before the event log is shown.
        DataController.getInstance(getContext()).deepFragment =false;
        DataController.getInstance(getContext()).deepFragSettings =false;
        DataController.getInstance(getContext()).deepFragRules =false;
        DataController.getInstance(getContext()).deepFragSmartRules =false;
        DataController.getInstance(getContext()).camectFragment =false;

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        event_log_icon = getView().findViewById(R.id.event_log_icon);
        event_log_bar = getView().findViewById(R.id.event_log_bar);
        bottomNavigation = getView().findViewById(R.id.bottom_navigation);

        //Dilating Dots animations
        mDilatingDotsContainer = getView().findViewById(R.id.dialating_dots_container);
        mDilatingDotsProgressBar = getView().findViewById(R.id.progress);
        // The dots stay visible until one of the callback branches below hides them, on either
        // success or failure.
        mDilatingDotsContainer.setVisibility(View.VISIBLE);
        mDilatingDotsProgressBar.show();

        //Expandable Listview for EventLog
        expListView = getView().findViewById(R.id.eventList);

        //Back button at top closes the activity
        backArrow = getView().findViewById(R.id.back_arrow2);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        //Api call for eventLog
        new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                        // Both callback branches post their view changes through runOnUiThread
                        // instead of touching views directly, because they are not run on the main
                        // thread.
                        HTTPClient.getEventsLog(deviceUUID, new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, IOException e){
                                // A detached fragment has no activity, so the error toast is
                                // skipped rather than dereferencing null.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Api call failed- animation ends and the user is told
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();
                                        Toast.makeText(getContext(), "Failed to load, please try again later", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                Gson gson = new GsonBuilder().create();
                                Map<String, Object> map = new HashMap<>();
                                List<?> eventItems = new ArrayList<>();
                                Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
                                // The body is parsed as a generic map, so Gson turns JSON arrays
                                // into ArrayList, objects into Map and numbers into Double; "data"
                                // is expected to be an array of event objects.
                                map = gson.fromJson(response.body().string(),mapType );
                                eventItems = (ArrayList<?>) map.get("data");

                                //Time and Date parser
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                // After the replacements, a raw value in the form
                                // yyyy-MM-ddTHH:mm:ssZ reads as yyyy-MM-dd HH:mm:ss with a
                                // trailing space. parse reads only the leading yyyy-MM-dd HH:mm
                                // and ignores the rest, then treats it as UTC. On a device at
                                // UTC+2, 14:30 becomes "4:30 PM".
                                sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                                SimpleDateFormat hourFormat = new SimpleDateFormat("h:mm a");
                                hourFormat.setTimeZone(TimeZone.getDefault());
                                SimpleDateFormat dateFormat = new SimpleDateFormat("E MMMM dd,yyyy");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                List<String> groupHeaders = new ArrayList<String>();
                                List<Map<String, List<Map<String, Object>>>> events = new ArrayList<Map<String, List<Map<String, Object>>>>();
                                List<String> childHeaders = new ArrayList<>();
                                // Declared outside the loop, so if a timestamp fails to parse, the
                                // event keeps the previous event's time and date, or "" for the
                                // first event.
                                String eventTime= "";
                                String eventDate="";
                                for(int i =0;i< eventItems.size(); i++){
                                    // Each of these keys must be present in every event object,
                                    // because calling toString on a missing value throws inside
                                    // the callback.
                                    event = ((Map <String, Object>) eventItems.get(i)).get("eventData").toString();
                                    Log.d("This", event);
                                    String rawdate = ((Map <String, Object>) eventItems.get(i)).get("eventDate").toString()
                                            .replace("T", " ")
                                            .replace("Z", " ");
                                    String eventUser= ((Map <String, Object>) eventItems.get(i)).get("user").toString();
                                    String recipientName= ((Map <String, Object>) eventItems.get(i)).get("recipientName").toString();
                                    String subType = ((Map <String, Object>) eventItems.get(i)).get("subType").toString();
                                    String type = ((Map <String, Object>) eventItems.get(i)).get("type").toString();
                                    try {
                                        Date date = sdf.parse(rawdate);
                                        eventTime = hourFormat.format(date);
                                        // This string is the grouping key, so two events on the
                                        // same local day share one header.
                                        eventDate = getCustomDateString(date);
                                        System.out.println(date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    Map<String, Object> groupItem = new HashMap<>();
                                    groupItem.put("fullDate", eventDate);
                                    groupItem.put("eventData", event);
                                    groupItem.put("eventDate", eventTime);
                                    groupItem.put("eventUser", eventUser);
                                    groupItem.put("recipientName", recipientName);
                                    groupItem.put("subType", subType);
                                    groupItem.put("type", type);
                                    // Inserting at index i appends in response order while the
                                    // list starts empty.
                                    eventList.add(i,groupItem);
                                }
                                // Collects each distinct date once, in first-seen order, so day
                                // headers follow the order of events in the response.
                                for (Map<String,Object>groupItem:eventList){
                                    if(!groupHeaders.contains(groupItem.get("fullDate").toString())){
                                        groupHeaders.add(groupItem.get("fullDate").toString());
                                    }
                                }
                                // groupHeaders and events stay index-aligned: events.get(k) is a
                                // one-entry map from groupHeaders.get(k) to the events of that
                                // day, kept in their original order.
                                for (String date:groupHeaders){
                                    List<Map<String, Object>> groupItem = new ArrayList<>();
                                    Map<String, List<Map<String,Object>>> content = new HashMap<>();
                                    for (Map entry : eventList){
                                        if(entry.get("fullDate").equals(date)){
                                            groupItem.add(entry);
                                        }
                                    }
                                    content.put(date,groupItem);
                                    events.add(content);
                                }

                                //List adapter for Expandable List view
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both casts hold because groupHeaders and events were
                                        // created as ArrayList above.
                                        listAdapter = new EventLogListAdapter(getContext(), (ArrayList<String>) groupHeaders, (ArrayList) events);
                                        expListView.setAdapter(listAdapter);
                                    }
                                });

                                // The body was already read through string() above, so closing
                                // here only releases the response.
                                response.close();
                                // This is posted after the adapter runnable, so on the UI thread
                                // the list is set before the progress dots are hidden.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Api call complete- animation ends
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();
                                    }
                                });
                            }
                        });
                    }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Only delegates to the superclass; the log is loaded once per view creation, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Formats the day as "MMMM d" in the default locale, then appends an English ordinal suffix
     * and the year. The suffix comes from the last digit of the formatted text. For example, 22
     * ends in "2", giving "nd", and 21 gives "st". Days 11 to 13 are caught first and get "th".
     */
    public static String getCustomDateString( Date dateToConvert){
        String date = new SimpleDateFormat("MMMM d").format(dateToConvert);
        // Upper-cases only the first character, so a locale that writes month names in lowercase
        // still gets a capitalised header.
        date = date.substring(0,1).toUpperCase()+date.substring(1);
        // getDate() returns the day of month in the default time zone, the same zone the formatter
        // uses, so this range check matches the digits shown.
        if ((dateToConvert.getDate() > 10 && dateToConvert.getDate() <14)){
            date = date + "th, ";
        }
        else if (date.endsWith("1")){
            date = date + "st, ";
        }
        else if (date.endsWith("2")){
            date = date + "nd, ";
        }
        else if (date.endsWith("3")){
            date = date + "rd, ";
        }
        else {
            date = date + "th, ";
        }

        // The year is appended after the suffix's trailing comma and space, giving text such as
        // "March 3rd, " followed by the four-digit year.
        date = date + new SimpleDateFormat("yyyy").format(dateToConvert);
        return date;
    }
}
