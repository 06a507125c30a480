/*
 * Shows the cameras of the Camect picked on the previous screen and saves which of them relate to
 * the tapped device pin. On view creation it copies device, pin, link and relationship state from
 * the DataController singleton. It then fetches the camera list on a worker thread and gives it to
 * a CamectCameraListAdaptor, which reports the user's picks back through cameraSelected. Saving
 * turns the picks into one relationship string and sends it; on success it rewrites the pin's type
 * in deviceDetails and uploads those details before returning to pin settings. Network callbacks
 * that post UI work first return if the fragment has no activity.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

/**
 * Acts as the adapter's CamectCameraEventListener, so the adapter can pass the current selection
 * to cameraSelected and the save button can read it later.
 */
public class CamectCameraListFragment extends Fragment implements CamectCameraListAdaptor.CamectCameraEventListener {

    ListView camectCameraList;
    NavController navController;

    FrameLayout loadingView;
    String camectLinked;

    /**
     * Camera maps from the last successful load, handed to the adapter; set to an empty list when
     * the server reports "cameras" as "{}".
     */
    ArrayList<Map<String, Object>> cameras;
    public Map<String, Object> deviceDetails;
    String deviceUUID;
    String selectedCamectID;
    String devicePin;
    /**
     * Ids from the stored link, which the Camect list screen split on ':' and ';' and this screen
     * reads from DataController; for "abc:1;2" this holds "abc", "1" and "2".
     */
    String[] cameraIDs;
    HashMap<String, String> camectRelationships;

    ImageView camectStatusView;
    /**
     * Text form of the response's "cameras" value, kept in a field so the UI runnable can repeat
     * the "{}" test after the worker callback has returned.
     */
    String camerasText;

    DilatingDotsProgressBar cameras_progress;

    /**
     * Null until the adapter first calls cameraSelected; the save step treats null and empty alike
     * and sends an empty relationship.
     */
    ArrayList<String> selectedCameras;

    CamectCameraListAdaptor adapter;

    /**
     * Packs the Camect id and pin as strings, the camera ids as a string array and the
     * relationship map as a Serializable into a new arguments Bundle under the keys shown.
     */
    public static CamectCameraListFragment newInstance(String camectID, String devicePin, String[] cameraIDs, HashMap<String, String> camectRelationships) {
        CamectCameraListFragment fragment = new CamectCameraListFragment();
        Bundle args = new Bundle();
        args.putString("camectID", camectID);
        args.putString("devicePin", devicePin);
        args.putStringArray("cameraIDs", cameraIDs);
        args.putSerializable("camectRelationships", camectRelationships);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies device, pin and Camect state from the DataController singleton into fields.
     * deviceDetails is the singleton's own map, so the pin type edits made later in
     * updateDeviceDetails change it in place. It also sets the camectFragment flag on the
     * singleton.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camect_camera_list, container, false);
        deviceDetails = DataController.getInstance(this.getContext()).deviceDetails;
        deviceUUID = DataController.getInstance(this.getContext()).DeviceUUID;
        camectLinked = DataController.getInstance(this.getContext()).camectLinked;
        selectedCamectID = DataController.getInstance(this.getContext()).selectedCamectID;
        devicePin =  DataController.getInstance(this.getContext()).pinTappedString;
        cameraIDs = DataController.getInstance(getContext()).camectIDComponents;
        camectRelationships = DataController.getInstance(getContext()).camectRelationships;
        DataController.getInstance(this.getContext()).camectFragment = true;
        return root;
    }

    /**
     * Wires the views and buttons, then starts the first camera load; the overlay that
     * getCamectCameras shows covers the list until a response arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
        loadingView = (FrameLayout) getView().findViewById(R.id.camect_cameras_loading);
        cameras_progress = (DilatingDotsProgressBar) getView().findViewById(R.id.camect_cameras_progress);
        cameras_progress.setVisibility(View.VISIBLE);
        cameras_progress.show();
        camectCameraList = (ListView) getView().findViewById(R.id.camect_camera_list);
        camectStatusView = (ImageView) getView().findViewById(R.id.camect_status);
        Button back = (Button) getView().findViewById(R.id.camect_cams_back_arrow);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Back returns to the pin settings screen without saving the selection.
               navController.navigate(R.id.devicePinSettingsFragment);
            }
        });
        Button refresh = (Button) getView().findViewById(R.id.camect_cams_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh repeats the load, and the replacement adapter is built from the same
                // cameraIDs and camectRelationships as the first one.
                getCamectCameras();
            }
        });
        Button save = (Button) getView().findViewById(R.id.camect_cams_save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save sends whatever selection the adapter last reported through cameraSelected.
                updateCamectRelationship();
            }
        });

        getCamectCameras();
    }


    /**
     * Shows the loading overlay and fetches the selected Camect's cameras for this device on a new
     * thread. Gson parses the response body into a generic map. An empty JSON object under
     * "cameras" prints as "{}", while a JSON array becomes the ArrayList of camera maps that is
     * cast below. The adapter is then rebuilt on the UI thread.
     */
    public void getCamectCameras(){
        loadingView.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                HTTPClient.getCamectCameras(deviceUUID, selectedCamectID, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        // Stops when the fragment is detached, since the toast and the navigation
                        // both need its activity.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
                                Toast.makeText(getContext(), "Failed to retrieve camera list, please " +
                                        "check the Camect details and try again", Toast.LENGTH_LONG).show();
                                // A failed fetch leaves this screen for the Camect list rather
                                // than showing an empty camera list.
                                navController.navigate(R.id.camectListFragment);
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        Gson gson = new GsonBuilder().create();
                        Map<String, Object> data = new HashMap<>();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        data = gson.fromJson(response.body().string(), type);
                        // For a body such as {"cameras":{}} this is "{}" and the empty branch
                        // runs. For a non-empty array it is the list's text and the cast branch
                        // runs. An empty array prints as "[]", so it also takes the cast branch
                        // and shows no rows, with the overlay hidden.
                        camerasText = data.get("cameras").toString();

                        // An empty list clears cameras, so the adapter below shows no cameras of
                        // an earlier load; errorMsg then runs once, on the UI thread.
                        if(camerasText.equals("{}")){
                            cameras = new ArrayList<>();
                        } else {
                            cameras = (ArrayList<Map<String, Object>>) data.get("cameras");
                        }
                        // The parsing above runs even when the fragment is detached; only the UI
                        // work is skipped.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new adapter is built for each load with the pin, the parsed
                                // cameras, the stored link ids, the relationship map and this
                                // fragment as its listener.
                                adapter = new CamectCameraListAdaptor(getActivity(), getActivity().getApplicationContext(), devicePin, cameras, cameraIDs, camectRelationships, CamectCameraListFragment.this);
                                camectCameraList.setAdapter(adapter);
                                camectCameraList.invalidate();

                                // On "{}" the overlay stays visible, because errorMsg navigates
                                // away from this screen.
                                if(camerasText.equals("{}")){
                                    errorMsg();
                                } else {
                                    loadingView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Posts a "No cameras found" toast and a return to the Camect list. When this is already on
     * the UI thread, as it is from the load above, runOnUiThread runs the work at once.
     */
    public void errorMsg(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "No cameras found", Toast.LENGTH_LONG).show();
                navController.navigate(R.id.camectListFragment);
            }
        });
    }

    /**
     * Keeps the list the adapter passes, as passed, as the current selection, and redraws the
     * adapter's rows.
     */
    @Override
    public void cameraSelected(ArrayList<String> cameraIDs) {

        selectedCameras = cameraIDs;

        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the pin's "type" in the shared deviceDetails map to VIRTUAL_LATCH when cameras are
     * linked and to LATCH when not. It then uploads the whole map as JSON for the DataController
     * deviceID on a new thread. Success returns to pin settings; failure shows a toast and goes to
     * the Camect list.
     */
    private void updateDeviceDetails(boolean virtualLatch){
        // The tapped pin must already have an entry in deviceDetails, keyed by the pin string.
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
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Failed to update, please try again" +
                                                    " later", Toast.LENGTH_LONG).show();
                                            navController.navigate(R.id.camectListFragment);
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    // An exception thrown while building the JSON or starting the request is only
                    // printed, and no navigation follows.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds the relationship string, sends it for this device and pin, and then updates the pin
     * type. For selectedCamectID "abc" with cameras "1" and "2" selected, the loop gives
     * "abc:1;2;" and the last ';' is removed, leaving "abc:1;2". With no selection the string is
     * "".
     */
    private void updateCamectRelationship(){
        loadingView.setVisibility(View.VISIBLE);

        // This local builder hides the field of the same name; the stored relationship map is not
        // changed here.
        final StringBuilder camectRelationships = new StringBuilder();

        if(selectedCameras!=null && selectedCameras.size()>0){
            camectRelationships.append(selectedCamectID);
            camectRelationships.append(':');
            for(String cameraID: selectedCameras){
                camectRelationships.append(cameraID);
                camectRelationships.append(';');
            }
            camectRelationships.deleteCharAt(camectRelationships.length() - 1);
        }

        final String id = camectRelationships.toString();
        Log.d("CamectCameraListFrag", id);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPClient.updateCamectRelationship(deviceUUID, id, devicePin, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Failed to update, please try again" +
                                        " later", Toast.LENGTH_LONG).show();
                                navController.navigate(R.id.camectListFragment);
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        boolean virtual_latch;
                        // Any non-empty relationship makes the pin a VIRTUAL_LATCH; the empty one
                        // sent when nothing is selected makes it a LATCH.
                        if(id.equals("")) {
                            virtual_latch = false;
                        } else {
                            virtual_latch = true;
                        }
                        updateDeviceDetails(virtual_latch);
                    }
                });
            }
        });
        thread.start();
    }
}
