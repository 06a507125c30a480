package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Map;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.R;

/**
 * The device screen's settings destination: the device's active pins by name, and "All Pins". A
 * tap records the pin in DataController.pinTapped (-1 for all pins) and opens that pin's settings,
 * or the smart rules of all pins.
 */
public class DeviceSettingsFragment extends Fragment {

    /**
     * The pins in the order the device screen shows them: outputs, then inputs.
     */
    public String[] pinOrder = {"5", "6", "13", "19", "21", "20", "16", "12", "4", "3", "2", "1"};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_settings, container, false);
        final DataController dataController = DataController.getInstance(getContext());
        // Back from this screen leaves the device screen, as from the other bottom bar items.
        dataController.deepFragment = false;
        dataController.camectFragment = false;

        final ArrayList<Integer> pins = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        pins.add(-1);
        names.add("All Pins");
        for (String pin : pinOrder) {
            Map<String, Object> details = (Map<String, Object>) dataController.deviceDetails.get(pin);
            if (details != null && details.get("active").toString().equals("1")) {
                pins.add(Integer.valueOf(pin));
                names.add(details.get("pinName").toString());
            }
        }

        ListView pinList = (ListView) root.findViewById(R.id.pinList);
        pinList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        pinList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dataController.pinTapped = pins.get(position);
                Navigation.findNavController(view).navigate(position == 0 ? R.id.scheduledRulesFragment : R.id.devicePinSettingsFragment);
            }
        });
        return root;
    }
}
