/*
 * Lists the Camects registered for the device and lets the user add, edit, delete, link or unlink
 * one for the tapped pin. At view creation it works out which Camect is linked from the stored
 * camectID, which this code reads differently by firmware version. It passes that id to
 * CamectListAdapter, which marks the row and appends the action rows. A tap on a Camect either
 * links it at once or stores the split link ids in DataController and opens the camera screen. The
 * add, edit and camera screens get their input through the same singleton. Server calls run on new
 * threads through HTTPClient, and every failure callback goes through showFailure.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class CamectListFragment extends Fragment{

    ListView camectList;
    NavController navController;

    FrameLayout loadingView;
    /**
     * Id of the linked Camect, or null; it is given to the adapter to mark that row and to add the
     * Unlink row.
     */
    String camectLinked;

    ArrayList<Map<String, Object>> camects;
    public Map<String, Object> deviceDetails;
    /**
     * Firmware version from DataController. With exactly 1.7 a tap links a whole Camect, and below
     * 1.8 the stored link is read as a bare Camect id.
     */
    public int firmwareMajor;
    public int firmwareMinor;
    /**
     * Read from the hosting activity's intent extras, not from DataController.
     */
    public String deviceUUID;
    String devicePin;
    HashMap<String, String> camectRelationships;

    CamectListAdapter adapter;

    DilatingDotsProgressBar camect_progress;

    /**
     * Packs the Camect id and pin as strings and the relationship map as a Serializable into a new
     * arguments Bundle.
     */
    public static CamectListFragment newInstance(String camectID, String devicePin, HashMap<String, String> camectRelationships) {
        CamectListFragment fragment = new CamectListFragment();
        Bundle args = new Bundle();
        args.putString("camectID", camectID);
        args.putString("devicePin", devicePin);
        args.putSerializable("camectRelationships", camectRelationships);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the device details, firmware version and tapped pin from DataController. The
     * activity's intent must carry extras with a "deviceUUID" entry. It also sets the
     * camectFragment flag.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camect_list, container, false);
        deviceDetails = DataController.getInstance(this.getContext()).deviceDetails;
        firmwareMajor =  DataController.getInstance(this.getContext()).firmwareMajor;
        firmwareMinor =  DataController.getInstance(this.getContext()).firmwareMinor;
        deviceUUID = getActivity().getIntent().getExtras().getString("deviceUUID");
        devicePin =  DataController.getInstance(this.getContext()).pinTappedString;
        DataController.getInstance(this.getContext()).camectFragment = true;
        return root;
    }

    /**
     * Sets up the list with its tap and long-press handlers and wires the buttons. It then works
     * out the linked Camect and starts the first load.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
        loadingView = (FrameLayout) getView().findViewById(R.id.camect_loading);
        camect_progress = (DilatingDotsProgressBar) getView().findViewById(R.id.camect_progress);
        camect_progress.setVisibility(View.VISIBLE);
        camect_progress.show();
        camectList = (ListView) getView().findViewById(R.id.camect_list);
        camectList.setLongClickable(true);

        camectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Rows below camects.size() are Camects. The row at camects.size() is Add New Camect,
            // and the one after it, present only when a Camect is linked, is Unlink Camect. For
            // three Camects, position 3 adds and position 4 unlinks.
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Log.d("Firmware Version", firmwareMajor + "." + firmwareMinor);
                if (position >= camects.size()) {
                    if (position == camects.size()) {
                        // Clears the id, address and password in DataController so the add screen
                        // gets no values from an earlier Camect.
                        DataController.getInstance(getContext()).selectedCamectID = "";
                        DataController.getInstance(getContext()).ip = "";
                        DataController.getInstance(getContext()).pass = "";
                        navController.navigate(R.id.action_camectListFragment_to_addCamect);
                    } else
                        unlinkCamect();
                } else {
                    // Records the tapped Camect in DataController, where the camera screen reads
                    // selectedCamectID.
                    final String selectedCameraID = (String) camects.get(position).get("id");
                    DataController.getInstance(getContext()).selectedCamectID = selectedCameraID;
                    // Only firmware 1.7 links the Camect as a whole at once; any other version,
                    // such as 1.9 or 2.7, opens the camera screen to choose cameras.
                    if(firmwareMajor==1 && firmwareMinor == 7) {
                        linkCamect(selectedCameraID);
                    } else {
                        // Splits the stored link "camectID:cam1;cam2" into its ids so the camera
                        // screen can tell which cameras are already related.
                        final String[] cameraIDs = DataController.getInstance(getContext()).camectID.split("[:;]");
                        // CamectCameraListFragment reads these as camectIDComponents when its view
                        // is created.
                        DataController.getInstance(getContext()).camectIDComponents = cameraIDs;
                        navController.navigate(R.id.cameraListFragment);
                    }
                }
            }
        });

        camectList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CharSequence[] options = {"Delete Camect", "Edit Camect"};

                Map<String, Object> entry;
                String camectID;
                String IPAddress;
                String password;

                // The trailing "Add New Camect"/"Unlink Camect" rows have no options
                if (position < camects.size()) {
                    entry = camects.get(position);
                    camectID = (String) entry.get("id");
                    // Stored before the dialog opens, so that Edit, which only navigates, finds
                    // this Camect in DataController.
                    DataController.getInstance(getContext()).selectedCamectID = camectID;
                    IPAddress = (String) entry.get("address");
                    // The id, address and password go into DataController so the add/edit screen
                    // can edit this Camect and prefill them when Edit is chosen.
                    DataController.getInstance(getContext()).ip = IPAddress;
                    password = (String) entry.get("password");
                    DataController.getInstance(getContext()).pass = password;

                } else
                    return true;

                // A final copy, so the dialog listener can capture the id for Delete.
                final String selectedCamectID = camectID;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Device Options");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into options: 0 deletes and 1 edits.
                        switch (which) {
                            case 0: //Delete Camect
                                deleteCamect(selectedCamectID);
                                break;
                            case 1: //Edit Camect
                                // Edit opens the same destination that Add New Camect uses.
                                navController.navigate(R.id.action_camectListFragment_to_addCamect);
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }

        });

        Button back = (Button) getView().findViewById(R.id.camect_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes to pin settings without changing the link.
                navController.navigate(R.id.action_camectListFragment_to_devicePinSettingsFragment2);
            }
        });


        Button refresh = (Button) getView().findViewById(R.id.camect_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads only the Camect list; camectLinked keeps the value worked out
                // below.
                getCamects();
            }
        });

        camectRelationships = DataController.getInstance(this.getContext()).camectRelationships;

        // Reset on every view creation, so a stale link is not shown when the stored camectID is
        // empty.
        camectLinked = null;

        // An empty stored camectID means no link: camectLinked stays null and no Unlink row
        // appears.
        if (!DataController.getInstance(getContext()).camectID.equals("")) {
            // With major 1 and minor below 8, the stored value is used as is, as a bare Camect id.
            // Any other version reads it as "camectID:cam1;cam2" and cuts it at ':'. For "abc:1;2"
            // linkParts is "abc" and "1;2", so camectLinked is "abc".
            if(firmwareMajor==1 && firmwareMinor<8){
                camectLinked = DataController.getInstance(getContext()).camectID;
            } else {
                final String[] linkParts = DataController.getInstance(getContext()).camectID.split(":");
                String camect_id;
                // split drops trailing empty strings, so a value made only of ':' characters gives
                // an empty array and the whole string is used instead.
                if(linkParts.length>0){
                    camect_id = linkParts[0];
                }else {
                    camect_id = DataController.getInstance(getContext()).camectID;
                }
                camectLinked = camect_id;
                // Only this branch publishes the id to DataController, where the camera screen
                // reads camectLinked.
                DataController.getInstance(this.getContext()).camectLinked = camectLinked;
            }
        }
        getCamects();

    }

    /**
     * Shows the overlay and fetches this device's Camects on a new thread. The "data" list from
     * the Gson-parsed body becomes camects, and the adapter is rebuilt on the UI thread with the
     * current camectLinked. If "data" is absent, camects is null and the adapter shows no rows.
     */
    public void getCamects() {
        loadingView.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HTTPClient.getCamects(deviceUUID, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        showFailure("Failed to retrieve Camect list, please try again later");
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        Gson gson = new GsonBuilder().create();
                        Map<String, Object> data = new HashMap<>();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        data = gson.fromJson(response.body().string(), type);
                        camects = (ArrayList<Map<String, Object>>) data.get("data");
                        // When the fragment is detached, the parsed list is still stored but no
                        // view is touched.
                        if(getActivity()!=null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter = new CamectListAdapter(getActivity(), getActivity().getApplicationContext(), camects, camectLinked);
                                    camectList.setAdapter(adapter);
                                    camectList.invalidate();

                                    loadingView.setVisibility(View.GONE);

                                }
                            });
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Asks the server to delete the Camect for this device. On success the list is fetched again,
     * which reloads the rows and hides the overlay once that load succeeds; on failure showFailure
     * reports it.
     */
    private void deleteCamect(final String camectID){
        loadingView.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HTTPClient.deleteCamect(deviceUUID, camectID, new Callback() {

                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        showFailure("Failed to delete Camect, please try again later");
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                        getCamects();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Sends the bare Camect id with no ':' camera part, as used on firmware 1.7, so the pin
     * becomes a VIRTUAL_LATCH.
     */
    private void linkCamect(String id){
        updateCamectRelationship(id);
    }

    /**
     * Sends an empty relationship, which updateCamectRelationship turns into a LATCH pin type.
     */
    private void unlinkCamect(){
        updateCamectRelationship("");
    }

    /**
     * Sets the pin's "type" in the shared deviceDetails map to VIRTUAL_LATCH or LATCH. It then
     * uploads the whole map as JSON for the DataController deviceID on a new thread. Success
     * returns to pin settings, and failure goes through showFailure.
     */
    private void updateDeviceDetails(boolean virtualLatch){
        // The tapped pin must already have an entry in deviceDetails.
        Map<String, Object> pinDetails = (Map<String, Object>) deviceDetails.get(devicePin);
        if(virtualLatch){
            pinDetails.put("type", "VIRTUAL_LATCH");
        } else {
            pinDetails.put("type", "LATCH");
        }
        deviceDetails.put(devicePin, pinDetails);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HTTPClient.updateDeviceDetails((new JSONObject(deviceDetails)).toString(), DataController.getInstance(getContext()).deviceID,
                            new Callback() {
                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            navController.navigate(R.id.devicePinSettingsFragment);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(@NotNull Call call, IOException e) {
                                    showFailure("Failed to update, please try again later");
                                }
                            });
                } catch (Exception e) {
                    // Exceptions thrown while building the JSON or starting the request are only
                    // printed.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the relationship, then updates the pin type. An empty id means unlink and a non-empty
     * id means VIRTUAL_LATCH. The loading view is shown here and is left behind by navigation on
     * success, or hidden with a toast on failure.
     */
    private void updateCamectRelationship(final String id){
        loadingView.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPClient.updateCamectRelationship(deviceUUID, id, devicePin, new Callback() {
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        boolean virtual_latch;
                        if(id.equals("")) {
                            virtual_latch = false;
                        } else {
                            virtual_latch = true;
                        }
                        updateDeviceDetails(virtual_latch);
                    }

                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        showFailure("Failed to update, please try again later");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Tells the user that a request failed and hides the loading view, so the list can be used
     * again.
     */
    private void showFailure(final String message) {
        // When the fragment is detached, neither the toast nor the overlay change happens.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                loadingView.setVisibility(View.GONE);
            }
        });
    }
}
