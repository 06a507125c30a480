/*
 * Builds one row per weekday for the auto arm or auto disarm schedule of the tapped pin, each row
 * with a time button and an on/off switch. The fragment hands in the whole reminder tree plus the
 * pin, mode and days maps nested inside it, and the row for a position reads the days entry stored
 * under that position's index. Switch changes and picked times are written into those shared maps,
 * then the whole tree is turned into a Gson JsonObject and passed to
 * EventListener.updateScheduleRules, which in the fragment posts it and rebuilds this adapter from
 * the refetched data.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.SmartReminders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.R;

public class SmartRulesAdapter extends BaseAdapter {

    /**
     * Row labels; their count sets the row count, and a row's index doubles as its key in
     * smartRemindersForDays.
     */
    ArrayList<String> days = new ArrayList<String>();
    /**
     * Static, so one inflater is shared by every adapter instance and is replaced each time a new
     * adapter is constructed.
     */
    private static LayoutInflater inflater = null;
    Context context;
    boolean autoArmAll;
    String DeviceUUID;
    /**
     * These view fields are reassigned on every getView call, so they point at the most recently
     * built row; the listeners work through their own buttonView and v arguments instead.
     */
    Button selectTime;
    TextView title,
    day;
    Switch active;
    /**
     * Minute step for the time picker; 60 divided by it gives the spinner's slot count, here 4.
     */
    private int TIME_PICKER_INTERVAL = 15;
    /**
     * Stays null until setTimePickerInterval finds the internal minute spinner; while it is
     * non-null, minute values read from or written to the picker are spinner indexes, not minutes.
     */
    NumberPicker minutePicker;
    List<String> displayedValues;

    /**
     * Four levels of one tree: all pins, then one pin, then Arm or Disarm, then days keyed by row
     * index. The constructor stores the references it is given, so writes here change the
     * fragment's maps too.
     */
    Map<String,Object> smartReminders = new HashMap<>(),
            smartRemindersForPin= new HashMap<>(),
            smartRemindersForType= new HashMap<>(),
            smartRemindersForDays= new HashMap<>();
    EventListener eventListener;



    /**
     * autoArmAll decides both the row title and the Arm or Disarm key that the switch writes
     * under.
     */
    public SmartRulesAdapter(ArrayList<String> days, Context context, boolean autoArmAll,
                             Map<String, Object> smartReminders, Map<String, Object> smartRemindersForPin,
                             Map<String, Object> smartRemindersForType, Map<String, Object> smartRemindersForDays,
                              String DeviceUUID,EventListener eventListener) {
        this.days = days;
        this.context = context;
        this.autoArmAll = autoArmAll;
        this.smartReminders = smartReminders;
        this.smartRemindersForPin = smartRemindersForPin;
        this.smartRemindersForType = smartRemindersForType;
        this.smartRemindersForDays = smartRemindersForDays;
        this.DeviceUUID = DeviceUUID;
        this.eventListener = eventListener;
        inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One row per entry in days, seven as the fragment fills it.
        return days.size();
    }

    /**
     * Rows are addressed only by position, so no item object or stable id is offered.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so each row's listeners capture only that
        // position's reminder map.
        View vi=inflater.inflate(R.layout.list_item_smart_rules, null);

        // Row 2 (Wednesday) reads key "2"; if the key is missing this is null and the get calls
        // below throw.
        final Map<String, Object> smartReminder = (Map<String, Object>) smartRemindersForDays.get(String.valueOf(position));

        title = (TextView)vi.findViewById(R.id.time_title);
        selectTime = (Button)vi.findViewById(R.id.time_button);
        active = (Switch)vi.findViewById(R.id.active_switch);

        // Fixed when the row is built, so a later tab switch only takes effect once the adapter is
        // rebuilt.
        final String type = autoArmAll? "Arm" : "Disarm";

        selectTime.setText(smartReminder.get("time").toString());
        // Gson reads JSON numbers as Double, so a server value of 1 arrives as "1.0", while a
        // switch change stores the string "1"; both mean on.
        if(smartReminder.get("active").toString().equals("1") ||smartReminder.get("active").toString().equals("1.0")){
            active.setChecked(true);
        }
        else{
            active.setChecked(false);
        }

        // The switch stays disabled while the time is 00:00
        if(smartReminder.get("time").toString().equals("00:00")){
            active.setEnabled(false);
        }
        else{
            // Only re-evaluated when getView runs again, so a newly picked time changes the switch
            // once the posted change is refetched and the list is rebuilt.
            active.setEnabled(true);
        }

        active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         boolean isChecked) {
                // The state is stored and sent as the strings "1" or "0".
                final String state = isChecked? "1" : "0";


                // Arming alert dialog
                if(DataController.getInstance(context).autoArmAll && state.equals("1")) {
                    // Only switching a slot on while the shared flag says the arm schedule is
                    // shown asks for confirmation; turning a slot off, or any change in the disarm
                    // schedule, is saved at once.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("Please ensure you chose a time for auto arm where you are certain the detection zone will be empty. Otherwise RE:SURE staff will be forced to respond.");
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each put places a level back under its parent key, from the
                                    // day entry up to the pin entry in the root tree, before the
                                    // root is serialised.
                                    smartReminder.put("active", state);
                                    smartRemindersForDays.put(String.valueOf(position), smartReminder);
                                    smartRemindersForType.put("days", smartRemindersForDays);
                                    smartRemindersForPin.put(type, smartRemindersForType);
                                    smartReminders.put(String.valueOf(DataController.getInstance(context).pinTapped), smartRemindersForPin);

                                    try {
                                        Gson gson = new Gson();
                                        // The root holds every pin, so the whole schedule is sent,
                                        // not just this pin's days.
                                        JsonElement sr = gson.toJsonTree(smartReminders);
                                        JsonObject smartR = sr.getAsJsonObject();

                                        eventListener.updateScheduleRules(DeviceUUID, smartR);
                                    }
                                    catch (Exception e){
                                        // A failure to convert or send is only printed; the switch
                                        // keeps its new position.
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // toggle() fires onCheckedChanged again with the opposite state; with
                            // state "0" that takes the else branch and sends the switched-off
                            // value.
                            buttonView.toggle();
                            dialog.dismiss();
                        }
                    });
                    // Back or a tap outside counts as No, so the switch does not stay on unsaved.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // As with No, the toggle re-enters the listener and saves the off
                            // state.
                            buttonView.toggle();
                        }
                    });
                    builder.setIcon(R.drawable.resureicon);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else {

                    //Update local data and resend values
                    smartReminder.put("active", state);
                    // Same chain of puts as the confirmed path, so both paths send the tree in the
                    // same shape.
                    smartRemindersForDays.put(String.valueOf(position), smartReminder);
                    smartRemindersForType.put("days", smartRemindersForDays);
                    smartRemindersForPin.put(type, smartRemindersForType);
                    smartReminders.put(String.valueOf(DataController.getInstance(context).pinTapped), smartRemindersForPin);

                    try {
                        Gson gson = new Gson();
                        JsonElement jsonElement = gson.toJsonTree(smartReminders);
                        JsonObject smartR = jsonElement.getAsJsonObject();
                        eventListener.updateScheduleRules(DeviceUUID, smartR);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });


        selectTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Built fresh for each tap, in 24-hour mode so the hour matches the stored HH:MM
                // text.
                final TimePicker timePicker=new TimePicker(context);
                timePicker.setIs24HourView(true);

                //Code to force it to start at the given time
                String time = smartReminder.get("time").toString();
                // Expects "HH:MM"; for example "07:30" gives hour 7 and minute 30, and a value
                // without a colon throws here.
                String[] tokens = time.split(":");
                String hour = tokens[0];
                String minute = tokens[1];
                timePicker.setCurrentHour(Integer.parseInt(hour));
                timePicker.setCurrentMinute(Integer.parseInt(minute));

                timePicker.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // Once the interval is applied, the minute spinner holds an index 0 to 3, not
                // minutes, so the stored minute is set again as its index. A picker without the
                // spinner keeps whole minutes.
                setTimePickerInterval(timePicker);
                // For "07:50", 50 / 15 = 3, so the spinner shows "45"; minutes between two steps
                // round down to the lower step.
                if (minutePicker != null) timePicker.setCurrentMinute(Integer.parseInt(minute) / TIME_PICKER_INTERVAL);

                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour, int minute) {
                        // Removing the listener first keeps the two setCurrentMinute calls below
                        // from re-entering this method.
                        view.setOnTimeChangedListener(null);
                        // Reset minute to trigger change listener next time
                        view.setCurrentMinute(59);
                        // Set minute
                        view.setCurrentMinute(minute);
                        // Reset listener
                        view.setOnTimeChangedListener(this);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Cancel only closes the dialog, leaving the stored time and the button text
                // unchanged.
                builder.setView(timePicker).setPositiveButton("Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // With the 15-minute interval in place this is the spinner index,
                                // so picking "45" reads back as 3 and is turned back into minutes.
                                int hour = timePicker.getCurrentHour();
                                int minute= minutePicker != null ? timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL : timePicker.getCurrentMinute();
                                // Hour 7 and minute 0 give "07:00".
                                String newTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                                ((Button) v).setText(newTime);
                                // smartReminder is the same map object nested inside
                                // smartReminders, so this write is already part of the tree
                                // serialised below.
                                smartReminder.put("time", newTime);

                                try {
                                    Gson gson = new Gson();
                                    JsonElement sr = gson.toJsonTree(smartReminders);
                                    JsonObject smartR = sr.getAsJsonObject();

                                    eventListener.updateScheduleRules(DeviceUUID, smartR);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("Cancel", null);

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        // The title follows the same flag as type, so a row names the schedule that its switch
        // writes to.
        if(autoArmAll){
            title.setText("Auto Arm At: ");

        }
        else{
            title.setText("Auto Disarm At:");
        }

        day = (TextView)vi.findViewById(R.id.day_text);
        // The label comes from days at the same index that is used as the reminder key.
        day.setText(days.get(position));
        return vi;
    }

    // Limits the picker's internal minute spinner to steps of TIME_PICKER_INTERVAL
    private void setTimePickerInterval(TimePicker timePicker) {
        // Looks up the platform's internal id for the minute spinner by reflection; any exception
        // on the way, such as a missing class or field or a failed cast, is only printed.
        try {
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field field = classForid.getField("minute");

            minutePicker = (NumberPicker) timePicker.findViewById(field.getInt(null));
            minutePicker.setMinValue(0);
            // With a 15-minute step the largest index is 60 / 15 - 1 = 3, and the loop labels the
            // four slots "00", "15", "30" and "45".
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL)-1);
            displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            minutePicker.setWrapSelectorWheel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by SmartRulesFragment, which posts the JSON for the given device and fetches the
     * schedule again once a response arrives.
     */
    public interface EventListener{
        void updateScheduleRules(String DeviceUUID, JsonObject smartReminderJson);
    }
}
