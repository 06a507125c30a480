package zallaro.resure.com.zallaro;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

//**************new Time Picker dialog***************//
public class NewCustomTimePickerDialog extends TimePickerDialog {

  /**
   * Minutes are chosen in 15-minute steps. The minute spinner holds a step index from 0 to 3, and
   * the listener receives that index times mMinuteStep, which is 15 once the spinner is found. A
   * picker without one (the clock) keeps its minutes, rounded to the steps, and mMinuteStep 1.
   */
  private static final int TIME_PICKER_INTERVAL = 15;
  private int mMinuteStep = 1;
  private boolean mEventIgnored = false;
  private final TimePickerDialog.OnTimeSetListener mTimeSetListener;
  private TimePicker mTimePicker;

  public NewCustomTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
    // The spinner works in step indexes, so onAttachedToWindow divides the starting minute down.
    // For example, 37 becomes index 2, which is shown as "30".
    super(context, themeResId, null, hourOfDay, minute, is24HourView);
    mTimeSetListener = listener;
  }

  @Override
  public void updateTime(int hour, int minuteOfHour) {
    // mTimePicker is only set once the dialog is attached to a window. Calling this before that
    // throws.
    mTimePicker.setCurrentHour(hour);
    mTimePicker.setCurrentMinute(minuteOfHour / mMinuteStep);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case BUTTON_NEGATIVE: //Cancel
        cancel();
        break;
      case BUTTON_POSITIVE: //OK
        if (mTimeSetListener != null) {
          // Converts the step index back to minutes, so index 3 is reported as 45. With no break,
          // this case falls through to default, which does nothing.
          mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * mMinuteStep);
        }
      default:
        break;
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    try {
      // Look up the internal ids of the picker and its minute spinner
      Class<?> classForId = Class.forName("com.android.internal.R$id");
      Field timePickerField = classForId.getField("timePicker");
      mTimePicker = (TimePicker) findViewById(timePickerField.getInt(null));
      Field minuteField = classForId.getField("minute");
      NumberPicker minuteSpinner = (NumberPicker) mTimePicker.findViewById(minuteField.getInt(null));
      minuteSpinner.setMinValue(0);
      int minute = minuteSpinner.getValue() * mMinuteStep;
      // The maximum is 60 / 15 - 1 = 3, so there are four positions, labelled "00", "15", "30" and
      // "45".
      minuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
      List<String> displayedValues = new ArrayList<>();
      for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
        displayedValues.add(String.format("%02d", i));
      }
      minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
      minuteSpinner.setValue(minute / TIME_PICKER_INTERVAL);
      mMinuteStep = TIME_PICKER_INTERVAL;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    super.onTimeChanged(view, hourOfDay, minute);
    Log.d("TIME SET", "Mins are: " + minute);
    // setCurrentMinute fires this callback again. The flag stops the nested call from rounding a
    // second time and looping. A spinner's step index needs no rounding.
    if (!mEventIgnored && mMinuteStep == 1) {
      int mins = getRoundedMinute(minute);
      mEventIgnored = true;
      view.setCurrentMinute(mins);
      mEventIgnored = false;
    }
  }

  /**
   * Rounds up to the next step only when the minute is 1 past a step, and otherwise rounds down.
   * For example, 16 becomes 30, 17 becomes 15, and 46 becomes 60, which wraps to 0.
   */
  private int getRoundedMinute(int mins) {

    if ((mins % TIME_PICKER_INTERVAL) != 0) {
      int minuteFloor = mins - (mins % TIME_PICKER_INTERVAL);
      mins = minuteFloor + (mins == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
      if (mins == 60) {
        mins = 0;
      }
    }

    return mins;

  }
}
