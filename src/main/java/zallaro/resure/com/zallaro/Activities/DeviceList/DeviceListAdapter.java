/*
 * Builds one row or tile per device map for an Android list or grid, picking the layout from the
 * DataController gridView flag on every call. Each row's "deviceDetails" text is parsed as JSON
 * into a map whose entries, keyed by fixed pin numbers, drive four output icons and eight input
 * icons. In edit mode the icons are hidden and an edit button, and possibly the device key, are
 * shown instead. Outside edit mode a polarity value flips which pin state counts as on, and the
 * whole item is dimmed when "online" is "NO". Any exception while binding is swallowed, so the
 * freshly inflated view is returned partly or wholly unfilled.
 */
package zallaro.resure.com.zallaro.Activities.DeviceList;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Device maps read by getView through keys such as "deviceDetails", "deviceName", "key" and
     * "online"; the constructor stores the caller's list reference rather than a copy.
     */
    public ArrayList<Map<String, Object>> ipioList = new ArrayList<>();
    Context context;
    /**
     * Position j here pairs with the ImageView at index j of the output list built in getView, so
     * "5" drives output1 and "19" drives output4.
     */
    private static String[] outputPins = new String[]{"5", "6", "13", "19"};
    /**
     * Same positional pairing for inputs: "21" drives input1 and "1" drives input8.
     */
    private static String[] inputPins = new String[]{"21", "20", "16", "12","4", "3", "2", "1"};
    /**
     * Static, so every new adapter replaces it with an inflater from its own context, and all
     * instances then share the latest one.
     */
    private static LayoutInflater inflater=null;
    /**
     * Chooses between the edit branch and the live-status branch in getView for every row.
     */
    public boolean editMode;
    public DeviceListAdapter(Context context, ArrayList<Map<String, Object>> ipioList, boolean editMode) {
        this.context= context;
        this.ipioList = ipioList;
        this.editMode = editMode;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return ipioList.size();
    }

    @Override
    public Object getItem(int i) {
        return ipioList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are not stable when items are added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view argument is never used; a new view is inflated on each call, so no
        // icon state or alpha carries over from a previous row.
        View vi=null;
        if(DataController.getInstance(context).gridView) {
            vi = inflater.inflate(R.layout.list_item_device_grid, null);
        }else{
            vi = inflater.inflate(R.layout.list_item_device, null);
        }
        // The order of these four views must match outputPins, because pins are matched to icons
        // by array index.
        ArrayList<ImageView> output = new ArrayList<>();
        output.add((ImageView)vi.findViewById(R.id.output1));
        output.add((ImageView)vi.findViewById(R.id.output2));
        output.add((ImageView)vi.findViewById(R.id.output3));
        output.add((ImageView)vi.findViewById(R.id.output4));

        ArrayList<ImageView> input = new ArrayList<>();
        input.add((ImageView)vi.findViewById(R.id.input1));
        input.add((ImageView)vi.findViewById(R.id.input2));
        input.add((ImageView)vi.findViewById(R.id.input3));
        input.add((ImageView)vi.findViewById(R.id.input4));
        input.add((ImageView)vi.findViewById(R.id.input5));
        input.add((ImageView)vi.findViewById(R.id.input6));
        input.add((ImageView)vi.findViewById(R.id.input7));
        input.add((ImageView)vi.findViewById(R.id.input8));

        LinearLayout gridLayout = vi.findViewById(R.id.grid_item);
        RelativeLayout listLayout = vi.findViewById(R.id.list_item);
        ImageView detailsBtn = vi.findViewById(R.id.editBtn);
        TextView upioIdTextView = vi.findViewById(R.id.upioid_textView);
        // Keeps a position beyond the current list size from throwing before the view is returned.
        if(i<ipioList.size()){
        Map<String, Object> ipioDataSet = ipioList.get(i);
        if (ipioDataSet != null) {
            try {
                // A missing "deviceDetails" key throws on toString, and text that is not valid
                // JSON makes the constructor throw; either way the catch below returns the unbound
                // layout.
                JSONObject deviceObject = new JSONObject(ipioDataSet.get("deviceDetails").toString());
                // Pin entries are later cast to Map, so this conversion must turn nested JSON
                // objects into maps; any other type throws ClassCastException, which is also
                // swallowed.
                Map<String, Object> ipioDevice = AppUtils.jsonToMap(deviceObject);
                TextView textView = (TextView) vi.findViewById(R.id.textView8);

                if (ipioDataSet.get("deviceName") != null) {
                    textView.setText(ipioDataSet.get("deviceName").toString());
                    // Names of 15 or more characters shrink automatically between 17 and 20 sp in
                    // steps of 1.
                    if(ipioDataSet.get("deviceName").toString().length()>=15){
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            textView.setAutoSizeTextTypeUniformWithConfiguration(17, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        } else {
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 17, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                    }
                }
                if(editMode){
                    for(ImageView imageView:output){
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    for(ImageView imageView:input){
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    detailsBtn.setVisibility(View.VISIBLE);
                    // Throws if the user map lacks "PORTALACCESS", which skips the rest of the
                    // binding; when the value is empty the key text view stays at its layout
                    // default.
                    String portal = DataController.getInstance(context).user.get("PORTALACCESS").toString();
                    if(!portal.equals("")){
                        if(ipioList.size()>0){
                            upioIdTextView.setVisibility(View.VISIBLE);
                            upioIdTextView.setText(ipioList.get(i).get("key").toString());

                        }
                    }
                }else{
                    // Outputs are reset to full opacity here because the inactive case below drops
                    // them to 0.5.
                    for(ImageView imageView:output){
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setAlpha(1.0f);
                    }


                    for(ImageView imageView:input){
                        imageView.setVisibility(View.VISIBLE);
                    }
                    detailsBtn.setVisibility(View.INVISIBLE);
                    upioIdTextView.setVisibility(View.INVISIBLE);
                    String hexTrue = "#369bd5";
                    String hexFalse =  "#c3c3bf";
                    // Defaults to normal polarity when the key is absent; a non-numeric value
                    // makes parseInt throw, leaving the view only partly bound.
                    int polarity = 1;
                    if(ipioDevice.containsKey("polarity")){
                        polarity = Integer.parseInt(ipioDevice.get("polarity").toString());
                    }
                    // Inverted polarity swaps the input colours and the pin state meaning
                    if(polarity==0){
                        hexTrue = "#c3c3bf";
                        hexFalse =  "#369bd5";
                    }

                    // For an active non-pulse output, polarity 1 treats pinState "1" as on, and
                    // polarity 0 treats "0" as on. For example, with polarity 0 and pinState "0",
                    // the output shows turn_on_status_small.
                    for (int j =0;j<outputPins.length;j++) {
                        String pin = outputPins[j];
                        if ((ipioDevice.containsKey(pin) && ipioDevice.get(pin)!=null)) {
                            Map<String, Object> pinDetails = (Map<String, Object>) ipioDevice.get(pin);
                            if (pinDetails != null && pinDetails.get("active") != null) {
                                if (pinDetails.get("active").toString().equals("1")) {
                                    // Pulse types show the pulse icon whatever the pin state.
                                    // Calling equals on a missing "type" throws and ends the
                                    // binding.
                                    if(pinDetails.get("type").equals("PULSE") || pinDetails.get("type").equals("VIRTUAL_PULSE")) {
                                        output.get(j).setBackgroundResource(R.drawable.pulsesmall);
                                    }else{
                                        if (pinDetails.get("pinState") != null) {
                                            String val = "";
                                            if (polarity == 1) {
                                                val = pinDetails.get("pinState").toString();
                                                if (val.equals("1")) {
                                                    output.get(j).setBackgroundResource(R.drawable.turn_on_status_small);
                                                } else {
                                                    output.get(j).setBackgroundResource(R.drawable.turn_off_status_small);
                                                }
                                            } else {
                                                val = pinDetails.get("pinState").toString();
                                                if (val.equals("0")) {
                                                    output.get(j).setBackgroundResource(R.drawable.turn_on_status_small);

                                                } else {
                                                    output.get(j).setBackgroundResource(R.drawable.turn_off_status_small);
                                                }
                                            }
                                        }
                                    }
                                }else{
                                    // An inactive output gets the disabled drawable at half
                                    // opacity, which is why the visible branch resets alpha to 1.
                                    output.get(j).setBackgroundResource(R.drawable.inputnewdisabled);
                                    output.get(j).setAlpha(0.5f);
                                }
                            }
                        }
                    }
                    // Input logic is reversed from outputs. With polarity 1, pinState "0" gives
                    // the on background tinted hexTrue (blue). With polarity 0, pinState "1" gives
                    // the on background, but hexTrue has been swapped to grey, so an "on" input
                    // then shows a grey tint.
                    for (int j =0;j<inputPins.length;j++) {
                        String pin = inputPins[j];
                        if ((ipioDevice.containsKey(pin) && ipioDevice.get(pin)!=null)) {
                            Map<String, Object> pinDetails = (Map<String, Object>) ipioDevice.get(pin);
                            if (pinDetails != null && pinDetails.get("active") != null) {
                                if (pinDetails.get("active").toString().equals("1")) {
                                    if (pinDetails.get("pinState") != null) {
                                        String val = "";
                                        if (polarity == 1) {
                                            val = pinDetails.get("pinState").toString();
                                            if (val.equals("0")) {
                                                input.get(j).setColorFilter(Color.parseColor(hexTrue));
                                                input.get(j).setBackgroundResource(R.drawable.inputnewon);
                                            } else {
                                                input.get(j).setColorFilter(Color.parseColor(hexFalse));
                                                input.get(j).setBackgroundResource(R.drawable.input_arm);
                                            }
                                        } else {
                                            val = pinDetails.get("pinState").toString();
                                            if (val.equals("1")) {
                                                input.get(j).setColorFilter(Color.parseColor(hexTrue));
                                                input.get(j).setBackgroundResource(R.drawable.inputnewon);
                                            } else {
                                                input.get(j).setColorFilter(Color.parseColor(hexFalse));
                                                input.get(j).setBackgroundResource(R.drawable.input_arm);

                                            }
                                        }
                                    }
                                }else{
                                    // Only inactive inputs change alpha; inputs bound as active
                                    // keep the layout's default opacity.
                                    input.get(j).setBackgroundResource(R.drawable.inputnewdisabled);
                                    input.get(j).setAlpha(0.5f);
                                }
                            }
                        }
                    }

                    // When the key is absent, neither branch runs, and the text colour and
                    // container opacity keep their layout defaults.
                    if(ipioDataSet.containsKey("online")) {
                        if (ipioDataSet.get("online").toString().equals("NO")) {
                            // Only the container matching the current layout mode is dimmed, since
                            // the flag decided which layout was inflated above.
                            if(DataController.getInstance(context).gridView){
                                gridLayout.setAlpha(0.5f);
                            }else {
                                listLayout.setAlpha(0.5f);
                            }

                        } else {
                            // Reachable only outside edit mode, so in edit mode the name keeps its
                            // layout colour even for online devices.
                            textView.setTextColor(Color.parseColor("#ffffff"));
                            if(DataController.getInstance(context).gridView){
                                gridLayout.setAlpha(1f);
                            }else {
                                listLayout.setAlpha(1f);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        }
        // Returned even after a swallowed exception, so a bad row still takes up a slot showing
        // default content.
        return vi;
    }
}
