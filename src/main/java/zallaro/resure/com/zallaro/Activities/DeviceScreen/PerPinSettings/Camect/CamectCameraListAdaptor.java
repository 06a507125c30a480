/*
 * Lists Camect cameras for one output pin and lets the user toggle which ones are selected. The
 * constructor builds a flag per camera, in the same order as the cameras, from the ids passed in,
 * then reports the starting selection. Each row asks checkCameraPreviouslySelected which output,
 * if any, already links that camera through relationships. A camera linked to another output is
 * dimmed, labelled with that output's name, and cannot be tapped. Every toggle sends the full list
 * of selected ids to the listener.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zallaro.resure.com.zallaro.R;

public class CamectCameraListAdaptor extends BaseAdapter {

    /**
     * Parallel arrays: the output key at an index is labelled by the name at the same index, so
     * key 13 shows as OP 3.
     */
    private static String[] KEY_ARRAY = new String[]{"5", "6", "13", "19"};
    private static String[] NAME_ARRAY = new String[]{"OP 1", "OP 2", "OP 3", "OP 4"};

    ArrayList<Map<String, Object>> cameras;
    /**
     * One flag per camera, 1 when selected, aligned by index with cameras.
     */
    ArrayList<Integer> selectedCameras;
    private static LayoutInflater inflater = null;
    Context _context;
    Activity _activity;
    CamectCameraEventListener listener;
    /**
     * Maps each output key to text whose part after the first ':' lists camera ids separated by
     * ';'.
     */
    HashMap<String, String> relationships;
    /**
     * The output key this list edits; cameras linked to any other key are locked.
     */
    String pin;

    public CamectCameraListAdaptor(Activity activity, Context context, String pin, ArrayList<Map<String, Object>> cameras, String[] selectedCameras, HashMap<String, String> relationships, CamectCameraEventListener camectCameraEventListener) {
        this._activity = activity;
        this._context = context;
        this.cameras = cameras;
        this.listener = camectCameraEventListener;
        this.relationships = relationships;
        this.pin = pin;

        this.selectedCameras = new ArrayList<>();
        if (this.cameras != null) {
            for (int idx = 0; idx < this.cameras.size(); idx++) {
                Map<String, Object> camera = this.cameras.get(idx);
                boolean selected = false;
                if (selectedCameras.length > 0) {
                    for (int idx2 = 0; idx2 < selectedCameras.length; idx2++) {
                        String selectedID = selectedCameras[idx2];

                        // Ids match case-insensitively, and each camera map needs a String id;
                        // with a null camera list the flags stay empty.
                        if (((String) camera.get("id")).equalsIgnoreCase(selectedID)) {
                            selected = true;
                        }
                    }
                }

                this.selectedCameras.add(selected ? 1 : 0);

            }
        }

        // Reports the starting selection during construction, so the listener begins with the ids
        // already chosen.
        if (camectCameraEventListener != null) {
            ArrayList<String> selectedIDs = new ArrayList<>();
            for (int idx = 0; idx < this.selectedCameras.size(); idx++) {
                if (this.selectedCameras.get(idx) == 1) {
                    selectedIDs.add(this.cameras.get(idx).get("id").toString());
                }
            }
            camectCameraEventListener.cameraSelected(selectedIDs);
        }
        this.inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        if (this.cameras == null) {
            return 0;
        }
        return this.cameras.size();
    }

    @Override
    public Object getItem(int index) {
        if (this.cameras == null) {
            return null;
        }
        return this.cameras.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Recycled rows keep their old text and alpha, so owner and alpha are reset below before
        // being set.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_camect_camera, null);
        }
        TextView name = (TextView) rowView.findViewById(R.id.camectTxt);
        TextView owner = (TextView) rowView.findViewById(R.id.camect_owner);
        ImageView status = (ImageView) rowView.findViewById(R.id.camect_status);

        if (this.cameras == null) {
            return rowView;
        }

        final Map<String, Object> map = this.cameras.get(position);
        name.setText(map.get("name").toString());
        boolean clickable = true;

        int selectedIndex = checkCameraPreviouslySelected(map.get("id").toString());

        owner.setText("");
        name.setAlpha(1);
        // Example: a camera linked to output 13 while pin is 5 is dimmed to half alpha, made
        // unclickable and labelled OP 3; on pin 13 it stays clickable and keeps the label.
        if (selectedIndex != -1) {
            if (!KEY_ARRAY[selectedIndex].equalsIgnoreCase(pin)) {
                clickable = false;
                name.setAlpha(0.5f);
            }
            owner.setText(NAME_ARRAY[selectedIndex]);
        }
        // A true is_alert_disabled shows the turn_on drawable; the value must be non-null.
        if (Boolean.parseBoolean(map.get("is_alert_disabled").toString())) {
            status.setBackgroundResource(R.drawable.turn_on_status_small);
        } else {
            status.setBackgroundResource(R.drawable.turn_off_status_small);
        }

        // Green marks a selected camera.
        if (selectedCameras.get(position) == 1) {
            name.setBackgroundColor(parent.getResources().getColor(R.color.app_green));
        } else {
            name.setBackgroundColor(parent.getResources().getColor(R.color.colorPrimary));
        }

        final boolean isClickableFinal = clickable;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickableFinal) {
                    // Toggles this camera's flag, then sends the whole selected-id list rather
                    // than just the change.
                    if (selectedCameras.get(position) == 0) {
                        selectedCameras.set(position, 1);
                    } else {
                        selectedCameras.set(position, 0);
                    }

                    if (listener != null) {
                        ArrayList<String> selectedIDs = new ArrayList<>();
                        for (int idx = 0; idx < selectedCameras.size(); idx++) {
                            if (selectedCameras.get(idx) == 1) {
                                selectedIDs.add(cameras.get(idx).get("id").toString());
                            }
                        }
                        listener.cameraSelected(selectedIDs);
                    }
                }
            }
        });

        return rowView;
    }

    /**
     * Returns the index of the last output whose camera list contains the id, or -1 if none does.
     * For the value x:abc;def, parts[1] is abc;def, so DEF matches; any text after a second ':' is
     * ignored. Every key in KEY_ARRAY must be present in relationships.
     */
    private int checkCameraPreviouslySelected(String cameraID) {
        int index = -1;
        for (int counter = 0; counter < KEY_ARRAY.length; counter++) {
            String key = KEY_ARRAY[counter];
            String value = relationships.get(key);
            if (!value.equals("")) {
                if (value.indexOf(':') != -1) {
                    String[] parts = value.split(":");
                    if (parts.length > 1) {
                        String outputpart = parts[1];
                        String[] cameras = outputpart.split(";");
                        for (int idx = 0; idx < cameras.length; idx++) {
                            String tmpID = cameras[idx];
                            if (cameraID.equalsIgnoreCase(tmpID)) {
                                index = counter;
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Receives every selected camera id whenever the selection is first set or later changes.
     */
    public interface CamectCameraEventListener {
        void cameraSelected(ArrayList<String> cameraIDs);
    }

}
