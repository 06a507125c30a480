/*
 * Shows one IO device's active pins in a grid, keeps the grid current by polling the server, and
 * sends latch, pulse, arm/disarm-all and firmware-update commands for the device. onCreateView
 * reads the device ID from the hosting activity's intent, and onViewCreated binds the views and
 * shows a loading indicator. Each onResume calls getDevice, which fetches the device on a worker
 * thread, rebuilds the pin lists, then builds or refreshes the grid adapter on the UI thread and
 * starts polling. Polling is a chain: pollDevice waits five seconds, pollRunnable fetches the
 * device, and an applied response schedules the next pollDevice. Grid taps arrive through the
 * adapter's EventListener callbacks, send a command, and refresh through getDevice. Device data is
 * held in this fragment's fields and also copied into the shared DataController instance.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

/**
 * Acts as the grid adapter's EventListener, so latch taps, pulse taps and pulse-state updates from
 * grid cells come back to outputTapped, pulseTapped and updatePulse.
 */
public class MainDeviceFragment extends Fragment implements MainDeviceGridViewAdapter.EventListener{

    /**
     * While true, a poll response is discarded and the next poll is scheduled at once. pulseSwitch
     * sets it; getDevice's UI step and the end of pulseCountDownTimer clear it.
     */
    private boolean skipPoll = false;
    Button backArrow;
    /**
     * Passed to the adapter. While it is true, pollRunnable applies nothing and schedules no
     * further poll, so the chain waits until getDevice starts it again.
     */
    boolean editMode = false;
    /**
     * Chooses between the two onResume paths. True means the adapter has been created, or is being
     * created by a request in flight.
     */
    boolean initialLoadDone = false;
    /**
     * One flag for the whole fragment, not one per pin. It is set when a pulse starts and cleared
     * by whichever countdown finishes first.
     */
    boolean isPulsing = false;
    BottomNavigationView bottomNavigation;
    NavController navController;
    TextView deviceNameText;
    TextView armDisarmStateText;
    Button allSwitchesActionButton;
    MainDeviceGridViewAdapter adapter;
    GridView siteSwitches;
    public String deviceUUID;
    public Map<String, String> device;
    public Map<String, Object> deviceDetails;
    public Map<String, Object> editedDeviceDetails;
    /**
     * Handler() binds to the Looper of the thread that builds the fragment. Its delayed runnables
     * are the pending polls, and removeCallbacksAndMessages(null) on it is how polling is
     * cancelled.
     */
    private Handler pollHandler = new Handler();
    private Handler mainHandler = new Handler();
    /**
     * Pin numbers are strings because they are used as keys into deviceDetails. Outputs are listed
     * before inputs, and this order becomes the grid order.
     */
    public String[] outputPins = {"5", "6", "13", "19"};
    public String[] inputPins = {"21","20","16", "12", "4", "3", "2", "1"};
    /**
     * Active pins shown in the grid, outputs first. Each refresh assigns a new list, and the
     * adapter gets the same reference through adapter.allPins.
     */
    ArrayList<String> allPins = new ArrayList<>();
    /**
     * Active output pins only. checkSwitches reads this list, and only getDevice fills it; polling
     * does not.
     */
    ArrayList<String> allOutputs = new ArrayList<>();
    /**
     * Parsed from the "polarity" entry of deviceDetails. With 1, a latch pinState of "0" counts as
     * armed; with any other value, "1" counts as armed.
     */
    public int devicePolarity;
    public String deviceID;
    /**
     * The raw deviceID extra, which may carry a decimal part; deviceID keeps the part before the
     * first dot.
     */
    public String floatDeviceID;
    public String deviceType;
    public String host;
    private RelativeLayout firmwareUpdatingContainer;
    TextView firmwareUpdateProgress;
    /**
     * Counter for the update overlay, from 0 to 100, driven only by a timer in firmwareUpdating.
     */
    public int firmwareProgress;
    public boolean armDisarmVisible;
    RelativeLayout allSwitchesContainer;
    public String role;

    /**
     * Set by checkSwitches. It stays true when no latch output is present.
     */
    public boolean allArmed;

    public boolean allDisarmed;
    public String deviceName;
    public Map<String, Object> deviceDetailExtras;


    /**
     * Packs index and title into the argument bundle under "someInt" and "someTitle".
     */
    public static MainDeviceFragment newInstance(int index, String someTitle) {
        MainDeviceFragment fragment = new MainDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", index);
        args.putString("someTitle", someTitle);
        fragment.setArguments(args);
        return fragment;
    }

    MainDeviceViewModel homeViewModel;
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it lasts across
        // configuration changes of the fragment.
        homeViewModel =
                ViewModelProviders.of(this).get(MainDeviceViewModel.class);
        View root = inflater.inflate(R.layout.fragment_site, container, false);

        setHasOptionsMenu(true);

        deviceUUID = DataController.getInstance(this.getContext()).DeviceUUID;
        // Precondition: the activity's intent must carry a "deviceID" extra. Example: "12.0"
        // becomes deviceID "12", which is then stored as an int. A value with no leading integer
        // makes Integer.valueOf throw here.
        this.floatDeviceID = getActivity().getIntent().getExtras().getString("deviceID");
        this.deviceID = this.floatDeviceID.split("\\.")[0];
        DataController.getInstance(this.getContext()).deviceID = Integer.valueOf(deviceID);
        // Resets the shared deep-navigation flags in DataController when this top-level device
        // screen is created.
        DataController.getInstance(this.getContext()).deepFragment = false;

        DataController.getInstance(this.getContext()).deepFragSettings = false;
        DataController.getInstance(this.getContext()).deepFragRules = false;
        DataController.getInstance(this.getContext()).deepFragSmartRules = false;

        firmwareProgress = 0;

        return root;
    }



    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Raises the root view's elevation so it draws above sibling views with a lower Z.
        ViewCompat.setTranslationZ(view, 100);

        backArrow = getView().findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back leaves the whole activity, not just this fragment.
                getActivity().finish();
            }
        });

        DataController.getInstance(this.getContext()).camectFragment = false;

        armDisarmStateText = getView().findViewById(R.id.arm_disarm_state);
        allSwitchesContainer = getView().findViewById(R.id.arm_disarm_all_container);
        allSwitchesActionButton = getView().findViewById(R.id.arm_disarm_all_button);
        allSwitchesActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows an in-between look until the refresh after the command calls
                // updateArmDisarmAll. If the command fails, the look stays until the next applied
                // poll.
                allSwitchesActionButton.setBackgroundResource(R.drawable.latch_interim);

                // When all latches are armed the button disarms. Any other state, partial or fully
                // disarmed, arms all.
                if(allArmed) {
                    disarmAll();
                }else{
                    armAll();
                }

            }
        });

        siteSwitches = getView().findViewById(R.id.siteSwitches_gv);
        deviceNameText = getView().findViewById(R.id.deviceName);

        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
        bottomNavigation = getView().findViewById(R.id.bottom_navigation);

        mDilatingDotsContainer = getView().findViewById(R.id.dialating_dots_container);
        mDilatingDotsProgressBar = getView().findViewById(R.id.progress);

        // The loading dots stay up until getDevice's response or failure handler hides them.
        mDilatingDotsContainer.setVisibility(View.VISIBLE);
        mDilatingDotsProgressBar.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a poll still waiting in its five-second delay. A request already sent still
        // runs its callback.
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop(){
        super.onStop();
        // onStop ends the poll chain, and onResume starts it again through getDevice.
        pollHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Runs on the thread started by pollDevice. It repeats part of getDevice but does not read
     * host, type or extras and does not rebuild allOutputs.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            try {

                int userID = DataController.getInstance(getContext()).UserID;

                // Code here will run in background thread
                Log.d("Polling with UUID: ", deviceUUID);

                HTTPClient.getSingleDevice(deviceUUID, userID, new Callback() {
                    @Override

                    public void onFailure(@NotNull Call call, IOException e) {

                        // A failed poll still schedules the next one, as long as the fragment is
                        // attached.
                        if (getActivity() == null) return;
                        pollDevice();

                    }



                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {




                        // The skipPoll check comes before parsing, so nothing from this response
                        // is applied while a pulse runs. Polling itself goes on every five
                        // seconds.
                        if(skipPoll){
                            pollDevice();
                            return;
                        }

                        if(!editMode){

                            Gson gson = new GsonBuilder().create();
                            // Expects a body shaped like {"data":{"device":{...}}} where every
                            // device value is a string. deviceDetails is itself a JSON string and
                            // is parsed a second time below.
                            Type type = new TypeToken<Map<String, Map<String, Map<String,String>>>>(){}.getType();
                            Map<String, Map<String, Map<String,String>>> body = gson.fromJson(response.body().string(), type);
                            Map<String, Map<String, String>> data = body.get("data");
                            device = data.get("device");

                            role = device.get("role").toString();

                            DataController.getInstance(getContext()).role = role;

                            DataController.getInstance(getContext()).device = device;

                            String firmware = device.get("firmware").toString();
                            // split takes a regex, so "[.]" matches a literal dot. Example: "1.5"
                            // sets major 1 and minor 5. A value without a dot makes parts[1]
                            // throw, and the outer catch only logs.
                            String[] parts = firmware.split("[.]");
                            DataController.getInstance(getContext()).firmwareMajor = Integer.valueOf(parts[0]);
                            DataController.getInstance(getContext()).firmwareMinor = Integer.valueOf(parts[1]);

                            try {
                                // On a JSONException the handler returns before scheduling another
                                // poll and without closing the response, so polling stops until
                                // getDevice runs again.
                                JSONObject jObject  = new JSONObject(device.get("deviceDetails").toString());

                                deviceDetails = AppUtils.jsonToMap(jObject);

                                DataController.getInstance(getContext()).deviceDetails = deviceDetails;

                                devicePolarity = Integer.parseInt(deviceDetails.get("polarity").toString());

                                // A second, separate map parsed from the same JSON, so changes
                                // made to it do not touch deviceDetails.
                                editedDeviceDetails = AppUtils.jsonToMap(jObject);

                            } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        ArrayList<String> allSwitches = new ArrayList<>();

                        Log.d("TEST", "POLL RUNNING");

                        // A pin is listed only when deviceDetails has an entry for it whose
                        // "active" is "1". Example: with pins "5" and "21" active, the list is
                        // ["5", "21"].
                        for(int p = 0; p< outputPins.length; p++){


                            String pin = outputPins[p];
                            if(deviceDetails.containsKey(pin) && ((Map) deviceDetails.get(pin)).get("active").toString().equals("1")){
                                allSwitches.add(pin);
                            }


                        }

                        for(int x = 0; x< inputPins.length; x++){


                            String pin = inputPins[x];
                            if(deviceDetails.containsKey(pin) && ((Map) deviceDetails.get(pin)).get("active").toString().equals("1")){
                                allSwitches.add(pin);
                            }


                        }

                        // Replaces the list reference. The adapter keeps the old list until the UI
                        // step assigns the new one.
                        allPins = allSwitches;
                        Log.d("TEST", "POLL COMPLETE");

                        // When the fragment is detached, nothing is applied and no further poll is
                        // scheduled, so the chain ends.
                        if(getActivity() !=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    deviceNameText.setText(device.get("deviceName").toString());
                                    deviceName = device.get("deviceName").toString();

                                    DataController.getInstance(getContext()).role = device.get("role").toString();

                                    // The adapter was created by getDevice before any poll could
                                    // be scheduled, so it exists here.
                                    adapter.allPins = allPins;
                                    adapter.deviceDetails = deviceDetails;
                                    adapter.notifyDataSetChanged();

                                    // checkSwitches must run before updateArmDisarmAll, because
                                    // the second reads the allArmed and allDisarmed flags the
                                    // first sets.
                                    checkSwitches(deviceDetails);
                                    updateArmDisarmAll();


                                    // The next poll is scheduled only after this UI work, so
                                    // successful polls do not overlap.
                                    pollDevice();

                                }
                            });
                        }

                        }

                        response.close();

                    }


                });


        } catch ( Exception e) {
        e.printStackTrace();
    }



        }
    };

    private FrameLayout mDilatingDotsContainer;
    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    /**
     * Posts onto pollHandler's Looper after 5000 ms, then starts a fresh thread for pollRunnable
     * so the request is made off that Looper.
     */
    public void pollDevice(){
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                Thread pollThread = new Thread(pollRunnable);
                pollThread.start();
            }
        }, 5*1000);
    }

    /**
     * Loads the full device record and applies it. newLoad true creates and sets a new grid
     * adapter; false updates the existing adapter in place. Either way polling is restarted at the
     * end of the UI step.
     */
    public void getDevice( String UUID, boolean newLoad){
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

            try {

                int userID = DataController.getInstance(getContext()).UserID;
                HTTPClient.getSingleDevice(deviceUUID, userID, new Callback() {
                    @Override

                    public void onFailure(@NotNull Call call, IOException e) {
                        // Detached fragment: no state change and no toast.
                        if (getActivity() == null) return;
                        // A failed first load is made again on the next resume; after a failed
                        // reload the polling goes on.
                        if (newLoad) {
                            // Setting the flag back makes the next onResume take the first-load
                            // path again and create the adapter.
                            initialLoadDone = false;
                        } else {
                            pollDevice();
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDilatingDotsContainer.setVisibility(View.GONE);
                                mDilatingDotsProgressBar.hide();
                                Toast.makeText(getContext(), "Failed to load, please try again later", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {



                        Gson gson = new GsonBuilder().create();
                        Type type = new TypeToken<Map<String, Map<String, Map<String,String>>>>(){}.getType();
                        Map<String, Map<String, Map<String,String>>> body = gson.fromJson(response.body().string(), type);
                        Map<String, Map<String, String>> data = body.get("data");
                        device = data.get("device");

                        role = device.get("role").toString();

                        // host, type and the extras map are read only here and not in polling, so
                        // they change only on getDevice.
                        host = device.get("host");
                        deviceType = device.get("type");


                        DataController.getInstance(getContext()).deviceType = deviceType;
                        DataController.getInstance(getContext()).host = host;
                        DataController.getInstance(getContext()).role = role;
                        DataController.getInstance(getContext()).device = device;

                        String firmware = device.get("firmware").toString();
                        String[] parts = firmware.split("[.]");
                        // Same "major.minor" parsing as in polling. The stored values are later
                        // compared with latestFirmware.
                        DataController.getInstance(getContext()).firmwareMajor = Integer.valueOf(parts[0]);
                        DataController.getInstance(getContext()).firmwareMinor = Integer.valueOf(parts[1]);

                        try {
                            JSONObject jObject  = new JSONObject(device.get("deviceDetails").toString());

                            deviceDetails = AppUtils.jsonToMap(jObject);

                            DataController.getInstance(getContext()).deviceDetails = deviceDetails;

                            // deviceExtraDetails is parsed after deviceDetails, so a JSONException
                            // here leaves the new details in place but keeps the earlier extras.
                            // The error is only logged and processing goes on.
                            JSONObject extrasObject = new JSONObject(device.get("deviceExtraDetails").toString());

                            deviceDetailExtras = AppUtils.jsonToMap(extrasObject);

                            DataController.getInstance(getContext()).deviceDetailExtras = deviceDetailExtras;

                            devicePolarity = Integer.parseInt(deviceDetails.get("polarity").toString());

                            editedDeviceDetails = AppUtils.jsonToMap(jObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // allOutputs is rebuilt only here, and checkSwitches relies on it. allPins
                        // is built on a new list, so the adapter's list is not emptied here.
                        allPins = new ArrayList<>();
                        allOutputs.clear();


                        // Outputs go to both lists: allPins for display and allOutputs for the
                        // arm-state checks.
                        for(int p = 0; p< outputPins.length; p++){


                            String pin = outputPins[p];
                            if(deviceDetails.containsKey(pin) && ((Map) deviceDetails.get(pin)).get("active").toString().equals("1")){
                                allPins.add(pin);
                                allOutputs.add(pin);
                            }


                        }

                        // Inputs are added only to allPins, so they never affect the
                        // arm/disarm-all state.
                        for(int x = 0; x< inputPins.length; x++){


                            String pin = inputPins[x];
                            if(deviceDetails.containsKey(pin) && ((Map) deviceDetails.get(pin)).get("active").toString().equals("1")){
                                allPins.add(pin);
                            }


                        }

                        // The fragment may have been detached while the request was running
                        if(getActivity() == null){
                            response.close();
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The view may also have gone (another tab) before this runs.
                                if (getView() == null) {
                                    return;
                                }

                                deviceNameText.setText(device.get("deviceName").toString());


                                // Names of 15 or more characters get uniform auto-sizing between
                                // 17 and 23 sp in 1 sp steps, for example a 16-character name.
                                // Shorter names keep the layout's fixed size.
                                if(device.get("deviceName").toString().length()>=15) {

                                    // On API 26 and above the TextView method is called directly;
                                    // older versions use the androidx compat helper for the same
                                    // behavior.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        deviceNameText.setAutoSizeTextTypeUniformWithConfiguration(17, 23, 1, TypedValue.COMPLEX_UNIT_SP);
                                    } else {
                                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(deviceNameText, 17, 23, 1, TypedValue.COMPLEX_UNIT_SP);
                                    }

                                }

                                // Looked up again from the current view, which may be a new view
                                // since the last load.
                                siteSwitches = getView().findViewById(R.id.siteSwitches_gv);

                                if(newLoad) {
                                    // Passes this fragment as the listener, which wires the grid
                                    // taps to outputTapped, pulseTapped and updatePulse.
                                    adapter = new MainDeviceGridViewAdapter(getContext(), allPins, deviceDetails, editMode, deviceDetailExtras, MainDeviceFragment.this, role);
                                    siteSwitches.setAdapter(adapter);

                                }else{
                                    adapter.editMode = editMode;
                                    adapter.allPins = allPins;
                                    adapter.deviceDetails = deviceDetails;
                                    adapter.notifyDataSetChanged();
                                    // Forces the grid to redraw with the updated adapter state.
                                    siteSwitches.invalidate();
                                }

                                checkSwitches(deviceDetails);
                                updateArmDisarmAll();
                                // Cancels any poll already waiting before scheduling a new one, so
                                // from here only one delayed poll is pending. Clearing skipPoll
                                // ends any pulse pause on polls.
                                pollHandler.removeCallbacksAndMessages(null);
                                skipPoll = false;
                                pollDevice();



                                // Offer an update when the server reports newer firmware
                                String latestFirmware = device.get("latestFirmware").toString();
                                // Parsed like the installed version. Example: "2.1" gives
                                // newerMajor 2 and newerMinor 1.
                                String[] latestParts = latestFirmware.split("[.]");
                                int newerMajor = Integer.valueOf(latestParts[0]);
                                int newerMinor = Integer.valueOf(latestParts[1]);
                                // Updates are offered only when the installed firmware is 1.5 or
                                // later. For example, installed 1.5 with latest 1.7 or 2.0, or 2.0
                                // with latest 2.1, shows the alert, and installed 1.5 with latest
                                // 1.5 does not.
                                if (AppUtils.firmwareAtLeast(DataController.getInstance(getContext()).firmwareMajor, DataController.getInstance(getContext()).firmwareMinor, 1, 5)) {
                                    // Majors are compared first; minors are compared only when the
                                    // majors are equal.
                                    if (DataController.getInstance(getContext()).firmwareMajor < newerMajor) {
                                        showFirmwareAlert();
                                    } else if (DataController.getInstance(getContext()).firmwareMajor == newerMajor) {
                                        if (DataController.getInstance(getContext()).firmwareMinor < newerMinor) {
                                            showFirmwareAlert();
                                        }
                                    }
                                }


                            }
                        });

                        // The response is closed after the UI work has been posted, because
                        // everything it needs has already been read into fields.
                        response.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // Hides the loading dots on a successful load, in a second post
                                // that runs after the grid update.
                                mDilatingDotsContainer.setVisibility(View.GONE);
                                mDilatingDotsProgressBar.hide();

                            }
                        });

                    }


                });


            } catch ( Exception e) {
                e.printStackTrace();
            }


            }


        });
        postThread.start();
    }



    /**
     * Starts with both flags true, and each latch output clears one of them. Example with polarity
     * 0: pin states "1" and "0" clear allDisarmed, then allArmed, giving "partially armed".
     * containsKey checks the argument map, but the pin entry is read from the deviceDetails field;
     * every caller here passes that field.
     */
    public void checkSwitches(Map<String, Object> deviceDetails){

        allArmed = true;
        allDisarmed = true;

        boolean hasLatch = false;
        boolean hasPulse = false;
        int latches = 0;

        if(allOutputs !=null){

        for(int i =0; i<allOutputs.size(); i++){

            String pin = allOutputs.get(i);
            if(deviceDetails.containsKey(pin)) {
            Map<String,String> pinDetails = (Map<String,String>) this.deviceDetails.get(pin);

                // Only plain LATCH outputs are counted, but VIRTUAL_LATCH outputs also take part
                // in the armed state below.
                if (pinDetails.get("type").toString().equals("LATCH")) {
                    latches++;
                    hasLatch = true;
                }

                if (pinDetails.get("type").toString().equals("PULSE")) {
                    hasPulse = true;

                }


                // Polarity 1 treats "1" as disarmed; any other polarity treats "1" as armed. This
                // matches the values armAll and disarmAll send.
                if(devicePolarity == 1){

                    if (pinDetails.get("type").toString().equals("LATCH") || pinDetails.get("type").toString().equals("VIRTUAL_LATCH")) {
                        if (pinDetails.get("pinState").toString().equals("1")) {
                            allArmed = false;
                        } else {
                            allDisarmed = false;
                        }
                    }
                }else{

                    if (pinDetails.get("type").toString().equals("LATCH") || pinDetails.get("type").toString().equals("VIRTUAL_LATCH")) {
                        if (pinDetails.get("pinState").toString().equals("0")) {
                            allArmed = false;
                        } else {
                            allDisarmed = false;
                        }
                    }
                }



            }

        }

        }

        // The all-switches control appears only with two or more LATCH outputs and no PULSE
        // output. For example, one latch, or three latches plus one pulse, hides it.
        if(hasLatch && !hasPulse && latches>1){
            showAllSwitches();
        }else{
            hideAllSwitches();
        }

        if(hasPulse){
            hideAllSwitches();
        }


    }

    public void showAllSwitches(){
        armDisarmVisible = true;

        allSwitchesContainer.setVisibility(View.VISIBLE);
    }

    public void hideAllSwitches(){
        armDisarmVisible = false;

        allSwitchesContainer.setVisibility(View.GONE);
    }

    /**
     * Fully armed shows the turn_off drawable, since the next tap disarms. Otherwise it shows
     * turn_on and one of the two state texts.
     */
    public void updateArmDisarmAll(){
        if(allArmed){
            allSwitchesActionButton.setBackgroundResource(R.drawable.turn_off);
            armDisarmStateText.setText("System fully armed");
        }else{

            if(allDisarmed){
                armDisarmStateText.setText("System fully disarmed");
            }else {
                armDisarmStateText.setText("System partially armed");
            }

            allSwitchesActionButton.setBackgroundResource(R.drawable.turn_on);
        }
    }

    /**
     * firmwareRequests holds device keys for which "Remind me later" was chosen. The prompt is not
     * shown for those keys while that DataController instance lives.
     */
    public void showFirmwareAlert(){

        if(!DataController.getInstance(getContext()).firmwareRequests.contains(device.get("key"))){

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle("Firmware Update");

            dialogBuilder
                    .setMessage("New firmware is available for your IPIO device, would you like to update?")
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The update request runs on a fresh thread. A failure is silently
                            // dropped, and no progress overlay appears.
                            Thread postThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {


                                        HTTPClient.updateFirmware(deviceUUID, new Callback() {
                                            @Override
                                            public void onFailure(@NotNull Call call, IOException e) {


                                            }

                                            @Override
                                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                                                // Called from the request's callback;
                                                // firmwareUpdating moves its view work onto the UI
                                                // thread.
                                                firmwareUpdating();

                                                response.close();
                                            }
                                        });


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }


                            });
                            postThread.start();

                        }
                    })
                    .setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();

                            // Stores the device key so later loads skip this prompt.
                            DataController.getInstance(getContext()).firmwareRequests.add(device.get("key"));


                        }
                    });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }




    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume, or the first after a failed first load, builds the grid adapter.
        // Later resumes reuse it and only refresh its data, and they restart polling, which onStop
        // cancelled.
        if(!initialLoadDone){

            initialLoadDone = true;
            getDevice(this.deviceUUID, true);
        }else{
            getDevice(this.deviceUUID, false);
        }

    }

    /**
     * Stops polling, shows the update overlay and counts from 1 to 100 percent at one step per 100
     * ms, about 10 seconds in total. Then firmwareDoneUpdating hides the overlay and restarts
     * polling.
     */
    public void firmwareUpdating(){

        pollHandler.removeCallbacksAndMessages(null);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdatingContainer = getView().findViewById(R.id.firmwareUpdatingContainer);

                firmwareUpdatingContainer.setVisibility(View.VISIBLE);

                firmwareUpdateProgress = getView().findViewById(R.id.firmwareProgress);

                // Created inside the UI-thread runnable, so its steps run on the main Looper and
                // may touch the progress view.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        firmwareProgress++;
                        firmwareUpdateProgress.setText(firmwareProgress+"%");

                        // The runnable posts itself again until it reaches 100. Example: 100 steps
                        // of 100 ms end after about 10 s.
                        if (firmwareProgress < 100){
                            handler.postDelayed(this, 100);
                        }else{
                            firmwareDoneUpdating();
                        }

                    }
                }, 100);

            }
        });





    }

    /**
     * Resets the overlay and the counter to 0 so a later update starts from zero, then restarts
     * the poll chain that firmwareUpdating cancelled.
     */
    public void firmwareDoneUpdating(){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdatingContainer = getView().findViewById(R.id.firmwareUpdatingContainer);
                firmwareUpdateProgress = getView().findViewById(R.id.firmwareProgress);
                firmwareUpdatingContainer.setVisibility(View.GONE);
                firmwareUpdateProgress.setText("0%");
                firmwareProgress = 0;

                pollDevice();

            }
        });


    }


    /**
     * Sends a latch state for a physical pin. Pin "-1" comes from armAll and disarmAll. On success
     * it cancels pending polls and reloads through getDevice; a failure is ignored, and the view
     * catches up at the next poll.
     */
    public void pinSwitch(String pin, boolean newState) {
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    int userID = DataController.getInstance(getContext()).UserID;
                    // parseInt turns "-1" and normal pin keys into the int the request expects. A
                    // non-numeric pin throws, and the catch only logs it.
                    HTTPClient.switchIOSwitch(userID, Integer.parseInt(pin), newState, deviceUUID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {


                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {


                            // Runs with the details from before the switch. The reloaded state is
                            // applied when getDevice's UI step calls checkSwitches again.
                            checkSwitches(deviceDetails);
                            pollHandler.removeCallbacksAndMessages(null);
                            // mainHandler was created on the main thread, so getDevice is posted
                            // there, off the OkHttp callback thread; the delay of 0 only hands the
                            // call over.
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    getDevice(deviceUUID, false);
                                }
                            }, 0);

                            response.close();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        });
        postThread.start();

    }

    /**
     * Starts the on-screen countdown and sends the pulse request. Example: a "length" of "3" gives
     * 3000 ms to the request and 4000 ms to the countdown. Nothing happens when the grid is not
     * set up or the pin has no details entry.
     */
    public void pulseSwitch(int pin, Button button, TextView pulseCounter, TextView pulseState) {
        // Stops poll results from being applied while the pulse runs. This flag is cleared again
        // in getDevice and when the countdown ends.
        skipPoll = true;

        if(siteSwitches !=null) {

            String pinKey = String.valueOf(pin);
            if(deviceDetails.containsKey(pinKey)) {
                Map<String,String> details = (Map<String,String>) deviceDetails.get(pinKey);

                isPulsing = true;

                int length = Integer.parseInt(details.get("length").toString()) * 1000;

                pulseCountDownTimer(pin, length, button, pulseCounter, pulseState);

                // deviceType is set only by getDevice, so a pulse tap before the first load
                // completes has no type to compare.
                if (deviceType.equals("V")) {


                    // Devices of type "V" use the virtual pulse endpoint for both PULSE and
                    // VIRTUAL_PULSE pins; other devices use the physical one.
                    pulseVirtualIOSwitch(pinKey, length);


                } else {


                    pinPulse(pinKey, length);


                }
            }

        }

    }

    /**
     * Used for VIRTUAL_LATCH pins on any device type. getDevice only starts its own thread, so it
     * is called straight from the request callback.
     */
    public void virtualPinSwitch(String pin, boolean newState) {
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    int userID = DataController.getInstance(getContext()).UserID;
                    HTTPClient.switchIOVirtualSwitch(userID, Integer.parseInt(pin), newState, deviceUUID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                            pollHandler.removeCallbacksAndMessages(null);


                            getDevice(deviceUUID, false);
                            response.close();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        });
        postThread.start();
    }

    /**
     * Used for LATCH pins on devices of type "V". A success reloads the device the same way
     * virtualPinSwitch does.
     */
    public void virtualIOSwitch(String pin, boolean newState) {
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    int userID = DataController.getInstance(getContext()).UserID;
                    HTTPClient.switchVirtualIOSwitch(userID, Integer.parseInt(pin), newState, deviceUUID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                            pollHandler.removeCallbacksAndMessages(null);


                            getDevice(deviceUUID, false);

                            response.close();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        });
        postThread.start();
    }

    // Pin "-1" switches all outputs; polarity decides which state means armed
    public void armAll(){

        // With polarity 1, a pinState of "0" counts as armed in checkSwitches, so arming sends
        // false; other polarities send true.
        if(devicePolarity==1){
            pinSwitch("-1", false);
        }else{
            pinSwitch("-1", true);
        }

    }

    public void disarmAll(){

        // The inverse of armAll: with polarity 1, disarming sends true; other polarities send
        // false.
        if(devicePolarity==1){
            pinSwitch("-1", true);
        }else{
            pinSwitch("-1", false);
        }

    }


    /**
     * Picks the endpoint from the pin type and device type: LATCH on a "V" device goes to
     * virtualIOSwitch, other LATCH to pinSwitch, VIRTUAL_LATCH to virtualPinSwitch. Other types
     * are ignored.
     */
    @Override
    public void outputTapped(int pin, boolean newState, String type){

        if(type.equals("LATCH")){

            if(deviceType.equals("V")){
                virtualIOSwitch(String.valueOf(pin), newState);
            }else{
                pinSwitch(String.valueOf(pin), newState);
            }


        }else if(type.equals("VIRTUAL_LATCH")){
            virtualPinSwitch(String.valueOf(pin), newState);
        }


    }

    /**
     * Both pulse types go to pulseSwitch, which picks the endpoint from deviceType rather than
     * from this type.
     */
    @Override
    public void pulseTapped(int pin, boolean newState, String type, Button button, TextView pulseCounter, TextView pulseState){

        if(type.equals("PULSE")){

                pulseSwitch(pin, button, pulseCounter, pulseState);

        }else if(type.equals("VIRTUAL_PULSE")){
            pulseSwitch(pin, button, pulseCounter, pulseState);
        }
    }

    /**
     * Lets the adapter restore a running pulse's countdown from the pulse's start time.
     */
    @Override
    public void updatePulse(Button button, String pinKey, int startTime, TextView pulseCounter, TextView pulseState){
        checkIfPulsing(button, pinKey, startTime, pulseCounter, pulseState);
    }

    /**
     * Sends a physical pulse lasting pulseTime milliseconds. Both success and failure leave the UI
     * to the countdown already started.
     */
    public void pinPulse(String pin, int pulseTime) {
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    int userID = DataController.getInstance(getContext()).UserID;
                    HTTPClient.pulseIOSwitch(userID, Integer.parseInt(pin), pulseTime, deviceUUID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                            response.close();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        });
        postThread.start();
    }

    /**
     * Virtual counterpart of pinPulse with the same millisecond duration. Its outcome is not
     * reflected in the UI.
     */
    public void pulseVirtualIOSwitch(String pin, int pulseTime) {
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    int userID = DataController.getInstance(getContext()).UserID;
                    HTTPClient.pulseIOSwitchVirtual(userID, Integer.parseInt(pin), pulseTime, deviceUUID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {


                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                            response.close();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        });
        postThread.start();
    }


    /**
     * Treats startTime as epoch seconds and the pin's "length" as seconds. Example: start 1000,
     * length 10 gives an end at 1,010,000 ms; at 1,004,500 ms, 5500 ms are left, which truncates
     * to 5 s and resumes a 5000 ms countdown. Pulses already over change nothing.
     */
    public void checkIfPulsing(Button button, String pinKey, int startTime, TextView pulseCounter, TextView pulseState){

        Map<String,String> details = (Map<String,String>) deviceDetails.get(pinKey);

        long lengthSeconds = Long.parseLong(details.get("length").toString());


        long lengthMillis = lengthSeconds * 1000;
        long startMillis = (long) startTime * 1000;

        Date currentTime = new Date();

        Date endTimeDate =  new Date(startMillis+lengthMillis);

        if(currentTime.before(endTimeDate)){

            button.setBackgroundResource(R.drawable.pulsing);



            long diff = endTimeDate.getTime() - currentTime.getTime();

            // toSeconds truncates, so up to one second of the remaining time is dropped from the
            // resumed countdown.
            String timeLeft = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff));

            int pulseDuration = Integer.parseInt(timeLeft);

            int resumeTime = pulseDuration * 1000;

            pulseResumeTimer(resumeTime, button,pulseCounter, pulseState);


        }



    }


    /**
     * Countdown for a pulse that was already running. Unlike pulseCountDownTimer, it neither
     * disables the button nor clears skipPoll.
     */
    public void pulseResumeTimer(int pulseTime, Button pulseButton, TextView pulseCounter, TextView pulseState){


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                pulseButton.setBackgroundResource(R.drawable.pulsing);



                new CountDownTimer(pulseTime, 1000) {

                    public void onTick(long millisUntilFinished) {

                        // Shows whole seconds left, truncated. Example: 4,999 ms left shows "4".
                        long leftSeconds = millisUntilFinished / 1000;
                        String secondCountLabel = (leftSeconds + "");
                        pulseCounter.setText(secondCountLabel);
                        pulseState.setText("Pulsing");




                    }

                    public void onFinish() {




                        // Clears the shared pulsing flag when this resumed countdown ends.
                        isPulsing = false;
                        pulseCounter.setText("");
                        pulseState.setText("");
                        pulseButton.setBackgroundResource(R.drawable.pulse);
                    }
                }.start();


            }
        });


    }



    /**
     * The extra 1000 ms keeps the countdown running one second past the pulse length. Example: a
     * 3000 ms pulse counts down over 4000 ms.
     */
    public void pulseCountDownTimer(int pin,int pulseTime, Button pulseButton, TextView pulseCounter, TextView pulseState) {

        int pulseDuration = pulseTime + 1000;


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Starts from the idle pulse look; each tick switches to the pulsing look only
                // while isPulsing is set.
                pulseButton.setBackgroundResource(R.drawable.pulse);

                new CountDownTimer(pulseDuration, 1000) {

                    public void onTick(long millisUntilFinished) {

                        long leftSeconds = millisUntilFinished / 1000;
                        String secondCountLabel = (leftSeconds + "");
                        pulseCounter.setText(secondCountLabel);

                        // While the shared flag is set, the button is kept disabled and shown as
                        // pulsing on every tick. If another countdown clears the flag first, these
                        // updates stop.
                        if(isPulsing){

                        pulseButton.setBackgroundResource(R.drawable.pulsing);
                        pulseState.setText("Pulsing");

                        pulseButton.setClickable(false);
                        pulseButton.setActivated(false);
                        pulseButton.setEnabled(false);

                        }





                    }

                    // Re-enables the button and clears the labels. isPulsing is shared by all
                    // pins, so this also clears it for any other pin that is pulsing. The next
                    // poll is applied again.
                    public void onFinish() {

                        isPulsing = false;
                        skipPoll = false;

                        pulseButton.setClickable(true);
                        pulseButton.setActivated(true);
                        pulseButton.setEnabled(true);

                        pulseCounter.setText("");
                        pulseState.setText("");
                        pulseButton.setBackgroundResource(R.drawable.pulse);

                    }
                }.start();


            }
        });


    }

}
