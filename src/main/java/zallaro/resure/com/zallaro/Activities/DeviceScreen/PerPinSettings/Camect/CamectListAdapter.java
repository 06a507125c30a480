/*
 * Supplies the rows of the Camect list: one row per Camect showing its address, then an "Add New
 * Camect" row and, only when a Camect is linked, an "Unlink Camect" row. The linked Camect's row
 * is green, and the other Camect rows use the primary colour.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import zallaro.resure.com.zallaro.R;

public class CamectListAdapter extends BaseAdapter {

    /**
     * Static, so the inflater made by the latest constructor is shared by every instance.
     */
    private static LayoutInflater inflater = null;
    Activity _activity;
    Context _context;
    ArrayList<Map<String, Object>> camects;
    /**
     * Id of the linked Camect, or null when none is linked; it is compared with each Camect's
     * "id".
     */
    String camectLinked;

    public CamectListAdapter(Activity activity, Context context, ArrayList<Map<String, Object>> camects, String camectLinked) {
        _activity = activity;
        _context = context;
        this.camects = camects;
        this.camectLinked = camectLinked;
        inflater = (LayoutInflater)_context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Extra rows: "Add New Camect", plus "Unlink Camect" when one is linked
        int rc=1;
        if (camectLinked != null)
            rc++;
        // Three Camects with one linked give 5 rows, and with none linked 4. A null list gives 0
        // rows, so no action rows appear either.
        return ((camects!=null) ? camects.size()+rc:0);
    }

    @Override
    public Object getItem(int position) {
        return ((camects!=null) ? camects.get(position):null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is offered. Positions from camects.size() onward are the action
     * rows, first Add and then Unlink.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.list_item_camect, null);

        TextView camect = (TextView) vi.findViewById(R.id.camectTxt);

        if (camects == null)
            return vi;

        if (position >= camects.size()) {
            if (position == camects.size())
                camect.setText("Add New Camect");
            else
                camect.setText("Unlink Camect");
            // A recycled Camect row may carry the linked highlight, so the action rows clear it.
            vi.setBackground(null);
            return vi;
        }

        Map<String,Object> mapCamect = camects.get(position);
        camect.setText(mapCamect.get("address").toString());

        // A null camectLinked matches no row, so every Camect row gets the primary colour.
        if(mapCamect.get("id").toString().equals(camectLinked)){
            vi.setBackgroundColor(parent.getResources().getColor(R.color.app_green));
        } else {
            vi.setBackgroundColor(parent.getResources().getColor(R.color.colorPrimary));
        }

        return vi;
    }


}
