/*
 * Builds one grid cell per pin key in allPins, choosing a pulse, latch or input layout from the
 * type stored in that pin's map inside deviceDetails. Output cells report taps back through
 * EventListener. Latch cells send the requested on/off state with outputTapped. Pulse cells give
 * their button, counter and state views to updatePulse when drawn and to pulseTapped when pressed,
 * so the listener drives their display. Input cells only show state: pinState picks which of
 * pinStatusOn and pinStatusOff is highlighted and which icon from ImageReferences is drawn, and
 * the icon name comes from deviceDetailsExtra. The device-wide polarity entry in deviceDetails
 * decides which pinState value counts as on for latches.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Map;

import zallaro.resure.com.zallaro.Data.ImageReferences;
import zallaro.resure.com.zallaro.R;

public class MainDeviceGridViewAdapter extends BaseAdapter {

    Context context;
    /**
     * Keyed by pin key, each value is a map with type, pinName, pinState, pinStatusOn,
     * pinStatusOff and, for pulses, lastSwitchTime; the same map also holds a device-level
     * polarity entry.
     */
    public Map<String,Object> deviceDetails;
    /**
     * Per-pin icon data for input cells, read by key; its text form must contain '=' with the icon
     * name after it, followed by one trailing character.
     */
    public Map<String,Object> deviceDetailsExtra;
    public String role;
    /**
     * Static, so every instance uses the inflater from the most recently constructed adapter.
     */
    private static LayoutInflater inflater=null;
    /**
     * Pin keys in display order; grid positions index into this list, and the keys are parsed as
     * integers when taps are reported.
     */
    public ArrayList<String> allPins;
    /**
     * Set from deviceDetails each time a latch cell is drawn and read again when a latch is
     * tapped; the value is device-wide, so every latch cell stores the same number.
     */
    public int devicePolarity;
    public boolean editMode;
    /**
     * Written by each latch cell as it is drawn: true when the cell shows the on text.
     */
    public boolean state;
    LinearLayout deviceGridItemInput;
    /**
     * Must be non-null by the time a pulse cell is drawn, since updatePulse is called without a
     * check; the click handlers do check for null.
     */
    EventListener eventListener;

    public MainDeviceGridViewAdapter(Context context, ArrayList<String> allPins, Map<String,Object> deviceDetails, boolean editMode, Map<String,Object> deviceDetailsExtra, EventListener eventListener, String role) {
        super();
        this.context=context;
        this.allPins = allPins ;
        this.deviceDetails = deviceDetails;
        this.editMode = editMode;
        this.deviceDetailsExtra = deviceDetailsExtra;
        this.eventListener = eventListener;
        this.role = role;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One cell per entry in allPins, including keys that have no entry in deviceDetails.
        return allPins.size();
    }

    @Override
    public Object getItem(int position) {
        return allPins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String key = allPins.get(position);

        View rowView = convertView;

        // A key missing from deviceDetails skips all building and returns convertView exactly as
        // it was passed in.
        if(deviceDetails.containsKey(key)) {
            boolean pulse = false;
            boolean latch = false;

            // The pin's map needs non-null type and pinState values, since toString is called on
            // both.
            final Map<String, Object> pinObject = (Map<String, Object>) deviceDetails.get(key);

            // Physical and virtual pulses share one layout, as do physical and virtual latches;
            // any other type is drawn as an input.
            if (pinObject.get("type").toString().equals("PULSE") || pinObject.get("type").toString().equals("VIRTUAL_PULSE")) {
                pulse = true;
            }

            if (pinObject.get("type").toString().equals("LATCH") || pinObject.get("type").toString().equals("VIRTUAL_LATCH")) {
                latch = true;
            }

            if (pulse) {
                // A fresh view is inflated on every call, so convertView is only handed back when
                // the key has no details.
                rowView = inflater.inflate(R.layout.grid_item_pulse, null);

                final Button actionButton = (Button) rowView.findViewById(R.id.pulseBtn);
                // Pulse buttons are tagged with the grid position, whereas latch buttons carry the
                // parsed pin number.
                actionButton.setTag(position);
                TextView nameTxt = (TextView) rowView.findViewById(R.id.output_name);
                final TextView counter = (TextView) rowView.findViewById(R.id.pulseCounter);
                final TextView pulseState = (TextView) rowView.findViewById(R.id.output_state);

                if (pinObject.get("pinName") != null) {
                    nameTxt.setText(pinObject.get("pinName").toString());

                    // Long names get uniform autosizing from 15 to 20 sp in 1 sp steps; the
                    // framework call needs API 26, so older devices use the TextViewCompat
                    // equivalent.
                    if (pinObject.get("pinName").toString().length() >= 15) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            nameTxt.setAutoSizeTextTypeUniformWithConfiguration(15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        } else {
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameTxt, 15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                    }
                }

                // lastSwitchTime must parse as an int; it is passed with the views so the listener
                // can fill in the counter and state text.
                int lastSwitchTime = Integer.parseInt(pinObject.get("lastSwitchTime").toString());
                eventListener.updatePulse(actionButton, key, lastSwitchTime, counter, pulseState);

                // Result unused; the pulse state display is handled by updatePulse
                pinObject.get("pinState").toString().equals("0");

                actionButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (eventListener != null) {
                            // The key is parsed as the pin number, and newState is always false
                            // for pulses; the listener receives the views to update after the tap.
                            eventListener.pulseTapped(Integer.parseInt(key), false, pinObject.get("type").toString(), actionButton, counter, pulseState);
                        }
                    }

                });

            } else if (latch) {
                rowView = inflater.inflate(R.layout.grid_item_latch, null);

                final Button actionButton = (Button) rowView.findViewById(R.id.stateBtn);
                actionButton.setTag(Integer.parseInt(key));
                TextView nameTxt = (TextView) rowView.findViewById(R.id.output_name);

                if (pinObject.get("pinName") != null) {
                    nameTxt.setText(pinObject.get("pinName").toString());

                    if (pinObject.get("pinName").toString().length() >= 15) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            nameTxt.setAutoSizeTextTypeUniformWithConfiguration(15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        } else {
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameTxt, 15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                    }
                }

                TextView outputState = (TextView) rowView.findViewById(R.id.output_state);

                // Polarity is read from the device map itself rather than the pin map, and it must
                // parse as an int.
                devicePolarity =Integer.parseInt(deviceDetails.get("polarity").toString());

                // With polarity 1, a pinState of "0" means on: "0" shows pinStatusOn with the
                // turn_off drawable. With any other polarity, the same "0" shows pinStatusOff with
                // turn_on.
                if (devicePolarity == 1) {
                    if (pinObject.get("pinState").toString().equals("0")) {
                        actionButton.setBackgroundResource(R.drawable.turn_off);
                        outputState.setText(pinObject.get("pinStatusOn").toString());
                        state = true;
                    } else {
                        actionButton.setBackgroundResource(R.drawable.turn_on);
                        outputState.setText(pinObject.get("pinStatusOff").toString());
                        state = false;
                    }
                }

                else {
                    if (pinObject.get("pinState").toString().equals("0")) {
                        actionButton.setBackgroundResource(R.drawable.turn_on);
                        outputState.setText(pinObject.get("pinStatusOff").toString());
                        state = false;
                    } else {
                        actionButton.setBackgroundResource(R.drawable.turn_off);
                        outputState.setText(pinObject.get("pinStatusOn").toString());
                        state = true;
                    }
                }

                actionButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (eventListener != null) {
                            // The button switches to the interim drawable before the tap is
                            // reported; the on/off drawables are only set again when the cell is
                            // redrawn.
                            actionButton.setBackgroundResource(R.drawable.latch_interim);
                            boolean requestedState = false;
                            // The request is read from pinState at tap time. Polarity 1 with
                            // pinState 0 asks for true. Otherwise, true is requested whenever
                            // pinState is not 1, so pinState 1 gives false.
                            if (devicePolarity == 1) {
                                if (Integer.parseInt(pinObject.get("pinState").toString()) == 0) {
                                    requestedState = true;
                                }
                            } else {
                                if (Integer.parseInt(pinObject.get("pinState").toString()) != 1) {
                                    requestedState = true;
                                }
                            }

                            eventListener.outputTapped(Integer.parseInt(key), requestedState, pinObject.get("type").toString());
                        }
                    }

                });
            } else {
                rowView = inflater.inflate(R.layout.grid_item_input, null);
                // Stored in a field that each input cell overwrites; only the lines just below use
                // it.
                deviceGridItemInput = (LinearLayout) rowView.findViewById(R.id.deviceGridItemInput);
                TextView nameTxt = (TextView) rowView.findViewById(R.id.input_name);
                if (pinObject.get("pinName") != null) {
                    nameTxt.setText(pinObject.get("pinName").toString());

                    // Input names start autosizing from 10 characters, a lower threshold than
                    // output cells use.
                    if (pinObject.get("pinName").toString().length() >= 10) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            nameTxt.setAutoSizeTextTypeUniformWithConfiguration(15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        } else {
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nameTxt, 15, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                    }
                }

                // Worked through: a value whose text is {x=door_closed_colour} splits to
                // door_closed_colour}, loses its last character, and becomes
                // door_closed_colour.png.
                String icon = this.deviceDetailsExtra.get(key).toString().split("=")[1];
                icon = icon.substring(0, icon.length() - 1);
                if (!icon.contains(".png")) {
                    icon += ".png";
                }

                Button iconButton = (Button) rowView.findViewById(R.id.input_icon);

                TextView stateOneText = (TextView) rowView.findViewById(R.id.input_state_one);
                TextView stateTwoText = (TextView) rowView.findViewById(R.id.input_state_two);

                // Polarity is not applied to inputs. pinState "0" highlights the first label in
                // bold white on blue, with the icon as stored and a blue border; any other value
                // highlights the second label on a grey border.
                if (pinObject.get("pinState").toString().equals("0")) {
                    stateOneText.setText(pinObject.get("pinStatusOn").toString());
                    stateOneText.setTypeface(null, Typeface.BOLD);
                    stateOneText.setBackgroundColor(rowView.getResources().getColor(R.color.blue));
                    stateOneText.setTextColor(rowView.getResources().getColor(R.color.white));
                    stateTwoText.setText(pinObject.get("pinStatusOff").toString());
                    stateTwoText.setTextColor(rowView.getResources().getColor(R.color.dark_grey));

                    // deviceImages must hold an entry for the icon name, because the looked-up
                    // value is passed straight in as a resource id.
                    iconButton.setBackgroundResource(ImageReferences.getInstance(context).deviceImages.get(icon));
                    deviceGridItemInput.setBackgroundResource(R.drawable.rounded_background_blue_border);
                } else {
                    stateTwoText.setText(pinObject.get("pinStatusOff").toString());
                    stateTwoText.setTextColor(rowView.getResources().getColor(R.color.white));
                    stateTwoText.setTypeface(null, Typeface.BOLD);
                    stateOneText.setText(pinObject.get("pinStatusOn").toString());
                    stateOneText.setTextColor(rowView.getResources().getColor(R.color.dark_grey));

                    deviceGridItemInput.setBackgroundResource(R.drawable.rounded_background_grey_border);

                    // Show the uncoloured icon of the opposite state
                    String iconResName;
                    // Names not listed here fall back to default.png; for example, an icon stored
                    // as door_open_nocolour.png.
                    switch (icon) {
                        case "default_closed_colour.png":
                            iconResName = "default_nocolour.png";
                            break;
                        case "door_closed_colour.png":
                            iconResName = "door_open_nocolour.png";
                            break;
                        case "door_open_colour.png":
                            iconResName = "door_closed_nocolour.png";
                            break;
                        case "default.png":
                            iconResName = "default_closed_nocolour.png";
                            break;
                        default:
                            iconResName = "default.png";
                            break;
                    }
                    iconButton.setBackgroundResource(ImageReferences.getInstance(context).deviceImages.get(iconResName));
                }
            }
        }
        return rowView;     }

    /**
     * Callbacks through which cells report taps and hand over the views the implementer updates;
     * pin arrives as an int for taps but as the raw key string for updatePulse.
     */
    public interface EventListener {
        void outputTapped(int pin, boolean newState, String type);
        void pulseTapped(int pin, boolean newState, String type, Button pulseButton, TextView counter, TextView pulseState);
        void updatePulse(Button pulseButton, String pin, final int startTime, TextView counter, TextView pulseState);
    }
}
