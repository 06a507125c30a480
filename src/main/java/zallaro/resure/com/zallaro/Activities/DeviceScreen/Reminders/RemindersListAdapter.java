/*
 * Turns the list of reminder maps into an expandable list with one titled group per header and
 * exactly one child per group: an editor row for that reminder. getChildView inflates a fresh
 * editor each time, fills it from the map at the group position, and wires every control to write
 * straight back into _listDataChild. The fragment later reads those same maps when it sends
 * updates. Days are stored in the map as bracketed text such as "[0, 2]"; they are parsed into a
 * list on every bind and rewritten by updateDays. The time dialog limits the minute wheel to
 * quarter hours through setTimePickerInterval and turns the picked wheel index back into minutes.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.Reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallaro.resure.com.zallaro.R;

public class RemindersListAdapter extends BaseExpandableListAdapter implements AbsListView.OnScrollListener {

    /**
     * True while the list is being flung or dragged, false once it is idle; only
     * onScrollStateChanged sets it.
     */
    public boolean scrolling;

    private Context _context;
    Activity _activity;
    private List<String> _listDataHeader = new ArrayList<>(); // header titles
    // reminder data, one map per header
    public List<Map<String, Object>> _listDataChild = new ArrayList<>();

    /**
     * With 15, the minute wheel gets 60 / 15 = 4 slots: 00, 15, 30 and 45.
     */
    private int TIME_PICKER_INTERVAL = 15;

    /**
     * Both fields are replaced each time a time dialog opens and setTimePickerInterval runs.
     * minutePicker stays null when the picker has no minute wheel, as with the clock picker.
     */
    NumberPicker minutePicker;
    List<String> displayedValues;

    public RemindersListAdapter(Activity passedActivity, Context context, List<String> listDataHeader,
                                List<Map<String, Object>> listChildData) {
        this._activity = passedActivity;
        this._context = context;
        this._listDataChild = listChildData;
        this._listDataHeader = listDataHeader;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored: the only child of a group is the whole reminder map for that
        // group.
        return this._listDataChild.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0 in practice, since getChildrenCount reports a single child.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {

        // Starts empty, so a missing or short days string leaves every day box unchecked.
        ArrayList<String> daysArray = new ArrayList<String>();

        LayoutInflater inflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call instead of reusing convertView, so no listener from
        // an earlier bind stays attached to the controls.
        convertView = inflater.inflate(R.layout.list_item_reminder, null);

        final TextView rTime = (TextView) convertView.findViewById(R.id.reminder_time_edit_text);
        final CheckBox rMon = (CheckBox) convertView.findViewById(R.id.reminder_mon_checkbox);
        final CheckBox rTue = (CheckBox) convertView.findViewById(R.id.reminder_tue_checkbox);
        final CheckBox rWed = (CheckBox) convertView.findViewById(R.id.reminder_wed_checkbox);
        final CheckBox rThu = (CheckBox) convertView.findViewById(R.id.reminder_thu_checkbox);
        final CheckBox rFri = (CheckBox) convertView.findViewById(R.id.reminder_fri_checkbox);
        final CheckBox rSat = (CheckBox) convertView.findViewById(R.id.reminder_sat_checkbox);
        final CheckBox rSun = (CheckBox) convertView.findViewById(R.id.reminder_sun_checkbox);
        Switch rSwitch = (Switch) convertView.findViewById(R.id.reminder_active_switch);

        // Expected to be "HH:mm"; the time dialog below splits it on ':' into hour and minute.
        final String rTimeText = _listDataChild.get(groupPosition).get("time").toString();

        //Set time
        rTime.setText(rTimeText);

        String rDaysText = _listDataChild.get(groupPosition).get("days").toString();

        // Removes the spaces that List.toString inserts, so "[0, 2, 4]" becomes "[0,2,4]".
        rDaysText = rDaysText.replace(" ", "");

        //Check days
        if (rDaysText != null && rDaysText.length() > 2) {
            //Take off first bracket
            rDaysText = rDaysText.substring(1);
            //Take of second bracket
            rDaysText = rDaysText.substring(0, rDaysText.length() - 1);
            //Split string
            daysArray = new ArrayList<String>(Arrays.asList(rDaysText.split(",")));
        }

        //Replace formatted UI Components
        if (daysArray.contains("0")) {
            // Day codes follow the checkbox order: "0" is Monday through "6" for Sunday. Each box
            // is set before its listener is attached, so the initial state does not call
            // updateDays.
            rMon.setChecked(true);
        } else {
            rMon.setChecked(false);
        }

        // One list shared by all seven day listeners, so successive toggles build on each other.
        final ArrayList finalDaysArray = daysArray;
        // The listener toggles by membership rather than by isChecked: a present code is removed
        // and an absent one is appended. Order can therefore change; unchecking and then
        // rechecking Monday in [0, 2] gives [2, 0].
        rMon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("0")) {
                    // The argument is a String, so List.remove(Object) is called and removes the
                    // value "0", not an element by index.
                    finalDaysArray.remove("0");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("0");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("1")) {
            rTue.setChecked(true);
        } else {
            rTue.setChecked(false);
        }

        rTue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("1")) {
                    finalDaysArray.remove("1");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("1");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("2")) {
            rWed.setChecked(true);
        } else {
            rWed.setChecked(false);
        }

        rWed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("2")) {
                    finalDaysArray.remove("2");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("2");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("3")) {
            rThu.setChecked(true);
        } else {
            rThu.setChecked(false);
        }

        rThu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("3")) {
                    finalDaysArray.remove("3");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("3");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("4")) {
            rFri.setChecked(true);
        } else {
            rFri.setChecked(false);
        }

        rFri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("4")) {
                    finalDaysArray.remove("4");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("4");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("5")) {
            rSat.setChecked(true);
        } else {
            rSat.setChecked(false);
        }

        rSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("5")) {
                    finalDaysArray.remove("5");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("5");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        if (daysArray.contains("6")) {
            rSun.setChecked(true);
        } else {
            rSun.setChecked(false);
        }

        rSun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (finalDaysArray.contains("6")) {
                    finalDaysArray.remove("6");
                    updateDays(groupPosition, finalDaysArray);
                } else {
                    finalDaysArray.add("6");
                    updateDays(groupPosition, finalDaysArray);
                }
            }
        });

        // A value fresh from Gson arrives as a Double such as 1.0. After the switch has been
        // toggled, it is an Integer such as 1. Parsing the text as a double covers both forms.
        if ((int) Double.parseDouble(_listDataChild.get(groupPosition).get("active").toString()) == 0) {
            rSwitch.setChecked(false);
        } else {
            rSwitch.setChecked(true);
        }

        rTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimePicker timePicker = new TimePicker(_activity);
                timePicker.setIs24HourView(true); //24 hour time format
                // Only a starting value; it is overwritten straight away from the stored time.
                timePicker.setCurrentHour(13); //Initial Hour value

                // Uses the time captured when this row was bound; "07:30" gives hour 7 and minute
                // 30.
                String[] currentTimeArray = rTimeText.split(":");

                timePicker.setCurrentHour(Integer.valueOf(currentTimeArray[0]));
                timePicker.setCurrentMinute(Integer.valueOf(currentTimeArray[1]));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                timePicker.setLayoutParams(layoutParams);

                // Replaces the minute wheel with four entries and moves the stored minute to its
                // index. From then on, getCurrentMinute returns the wheel index 0 to 3 rather than
                // minutes.
                setTimePickerInterval(timePicker);
                // Inside the listener, a picker without the wheel (the clock) has roundMinute map
                // the reported minute to 0, 15, 30 or 45 before it is written back.
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // remove listener to avoid infinite loop crash
                        view.setOnTimeChangedListener(null);

                        // round minute to a 15 minute step; the wheel's index already is one
                        if (minutePicker == null) {
                            minute = roundMinute(minute);
                        }

                        // change it to another value first
                        view.setCurrentMinute(59);

                        // set desired value
                        view.setCurrentMinute(minute);

                        // add listener again
                        view.setOnTimeChangedListener(this);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                builder.setView(timePicker).setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int currentHour = timePicker.getCurrentHour();
                        // This is the wheel index. The switch below decodes it, so index 2 becomes
                        // 30; any other value passes through unchanged.
                        int currentMinuteEncoded = timePicker.getCurrentMinute();

                        //Decode minute picker index to minutes
                        switch (currentMinuteEncoded) {
                            case 0:
                                currentMinuteEncoded = 0;
                                break;
                            case 1:
                                currentMinuteEncoded = 15;
                                break;
                            case 2:
                                currentMinuteEncoded = 30;
                                break;
                            case 3:
                                currentMinuteEncoded = 45;
                                break;
                        }

                        // Both parts are zero-padded to two digits, so hour 7 with index 1 gives
                        // "07:15".
                        rTime.setText(String.format("%02d", currentHour) + ":" + String.format("%02d", currentMinuteEncoded));
                        String timeString = String.format("%02d", currentHour) + ":" + String.format("%02d", currentMinuteEncoded);
                        Map<String, Object> updatedReminderMap = new HashMap<String, Object>();
                        Log.d("REMINDERS", "Reminder is: " + groupPosition);
                        // The map taken from the list is the same object, so put changes it in
                        // place and set stores the same reference. The new time reaches the server
                        // only when the fragment next calls updateReminder for this group.
                        updatedReminderMap = _listDataChild.get(groupPosition);
                        updatedReminderMap.put("time", timeString);
                        _listDataChild.set(groupPosition, updatedReminderMap);
                    }
                }).setNegativeButton("Cancel", null);

                AlertDialog mDialog = builder.create();
                mDialog.show();
            }
        });

        // Flips the stored value instead of reading isChecked, and stores it as an Integer 0 or 1.
        // notifyDataSetChanged then rebinds the rows from the maps.
        rSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Map<String, Object> updatedReminderMap = new HashMap<String, Object>();
                updatedReminderMap = _listDataChild.get(groupPosition);
                if ((int) Double.parseDouble(_listDataChild.get(groupPosition).get("active").toString()) == 0) {
                    updatedReminderMap.put("active", 1);
                    _listDataChild.set(groupPosition, updatedReminderMap);
                    notifyDataSetChanged();
                } else {
                    updatedReminderMap.put("active", 0);
                    _listDataChild.set(groupPosition, updatedReminderMap);
                    notifyDataSetChanged();
                }
            }
        });

        Button reminderInfoButton = convertView.findViewById(R.id.infoReminderButton);
        reminderInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return convertView;
    }

    //Round minutes to load minute picker
    private static int roundMinute(int minute) {
        int roundedMinute = 0;
        if (minute == 0) {
            roundedMinute = 0;
        } else {
            roundedMinute = (minute / 5) * 5;
        }
        if (roundedMinute < 8 || roundedMinute > 52) {
            return 0;
        }
        if (roundedMinute > 7 && roundedMinute < 22) {
            return 15;
        }
        if (roundedMinute < 37 && roundedMinute > 21) {
            return 30;
        }
        if (roundedMinute < 53 && roundedMinute > 36) {
            return 45;
        }
        return roundedMinute;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has exactly one child, its editor row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {

        // With no header list, the group count is 0 and any title lookup returns the placeholder
        // "Test".
        if (this._listDataHeader != null) {
            return this._listDataHeader.get(groupPosition);
        } else {
            return "Test";
        }
    }


    @Override
    public int getGroupCount() {

        if (this._listDataHeader != null) {
            return this._listDataHeader.size();
        } else {
            return 0;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        // Group rows reuse convertView when one is passed in, unlike child rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_reminder, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);

        TextView saveButton = (TextView) convertView
                .findViewById(R.id.saveLbl);

        ImageView imgOpen = (ImageView) convertView
                .findViewById(R.id.imgOpenGroup);

        // An open group shows the save label in place of the open arrow. The save itself happens
        // when the group is clicked closed, through the fragment's group click listener.
        if (isExpanded) {
            saveButton.setVisibility(View.VISIBLE);
            imgOpen.setVisibility(View.INVISIBLE);
        } else {
            saveButton.setVisibility(View.INVISIBLE);
            imgOpen.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Any state other than SCROLL_STATE_IDLE counts as scrolling.
        this.scrolling = (scrollState != SCROLL_STATE_IDLE);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Stores the days as List.toString text such as "[0, 2]", the same format getChildView parses.
     * notifyDataSetChanged rebinds the rows so the checkboxes are read again from the map.
     */
    public void updateDays(int index, ArrayList<String> newUpdatedDays) {

        Map<String, Object> updatedReminderMap = new HashMap<String, Object>();
        Log.d("REMINDERS", "Reminder array is: " + newUpdatedDays);
        updatedReminderMap = _listDataChild.get(index);
        updatedReminderMap.put("days", newUpdatedDays.toString());
        _listDataChild.set(index, updatedReminderMap);
        notifyDataSetChanged();
    }

    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // Finds the platform's internal "minute" NumberPicker by reflection. If the class or
            // field is absent, or the view is not a NumberPicker, the exception is printed and the
            // picker keeps its usual 0 to 59 minutes.
            Class<?> internalIdClass = Class.forName("com.android.internal.R$id");
            Field field = internalIdClass.getField("minute");

            minutePicker = (NumberPicker) timePicker.findViewById(field.getInt(null));
            minutePicker.setMinValue(0);
            int minute = minutePicker.getValue();
            // The maximum index is 60 / 15 - 1 = 3, so the wheel holds indices 0 to 3.
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            displayedValues = new ArrayList<>();
            // Builds the labels "00", "15", "30" and "45", one for each wheel index.
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }

            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            // Wrapping lets the wheel scroll from 45 back round to 00.
            minutePicker.setWrapSelectorWheel(true);
            // The minute set before is shown at its step, so 30 is index 2.
            minutePicker.setValue(minute / TIME_PICKER_INTERVAL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
