/*
 * Shows and edits the rule of one device pin, picked on an earlier screen, and reads the pin,
 * device and rule state from the shared DataController singleton. Once the views are bound, the
 * rules for the whole device are fetched on a background thread. A device of type "V" uses the
 * virtual endpoint. The current pin's entry is stored both in the rule field and in
 * DataController.rule. Pins 5, 6, 13 and 19 get the output layout, where the user picks which of
 * the four outputs to follow. Every other pin gets the input layout, with input type, input rule,
 * output choice, an active switch and a small press simulator. Type, rule, output and switch
 * clicks write into that rule map, and the save buttons send the DataController copy to the server
 * and return to settings on success.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Rules;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

/**
 * Serves as the single click listener for every rule and simulator control; onClick tells them
 * apart by view tag, not by id.
 */
public class RulesFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the UUID is shared by every instance of this fragment; it is refreshed from
     * DataController each time a view is created.
     */
    static String deviceUUID;

    /**
     * Only one of the two save buttons is visible at a time; which one depends on whether the
     * current pin is an output pin.
     */
    public Button saveButtonInput;
    public Button saveButtonOutput;
    /**
     * Simulator press state: 1 while the simulated input is pressed, 0 while it is released.
     */
    private int inputState;
    public Map<String, Object> deviceDetails;
    private Switch activeSwitch;
    public TextView siteName;
    /**
     * Public copies of the last clicked input type, input rule and active value, written by the
     * click handlers alongside the rule map.
     */
    public int InputType;
    public int InputRule;
    public int State;

    NavController navController;

    private Button triggeredBttn;
    private Button triggeredAndResetBttn;
    private Button resetBtn;
    private Button matchBttn;
    private Button opposeBttn;
    private Button flipBttn;
    private Button Output1Bttn, Output2Bttn, Output3Bttn, Output4Bttn;

    private TextView  outputRuleInstructions;

    /**
     * Simulated output: true shows the armed graphic and false the disarmed one; it is cleared
     * whenever the type or rule changes.
     */
    private Boolean outputState = false;

    /**
     * Pins treated as inputs; the bottom menu's third item is hidden for these. It must stay
     * declared before InputPins, which is built from it during field initialisation.
     */
    private String[] inputPins = new String[]{"21", "20", "16", "12", "4", "3", "2", "1"};

    private Button armButton;
    private Button disarmButton;

    private ImageView inputButton;
    /**
     * Type and rule used by the simulator. They change only on a type or rule click, so until then
     * both hold 0, whatever the fetched rule says.
     */
    private int inputRule;
    private int inputType;
    /**
     * Set from the fetched rule in populateInputRules; one of them is true when "inputRule" is
     * "0", "1" or "2".
     */
    private Boolean Match, Oppose, Flip;
    public Button backArrow;

    /**
     * The pin's rule, keyed by "outputs", "inputRule", "inputType" and "active". After a fetch it
     * is the same map object as DataController.rule, since both are assigned the same reference.
     */
    public Map<String, Object> rule = new HashMap<>();

    private FrameLayout mDilatingDotsContainer;
    /**
     * Loading indicator; it stays visible until a fetch response fills one of the two layouts.
     */
    private DilatingDotsProgressBar mDilatingDotsProgressBar;

    public Map<String, String> device;
    /**
     * Selected output pins as strings ("5", "6", "13", "19"), in the order they were added; joined
     * with commas into the rule's "outputs" value.
     */
    public ArrayList<String> outputsSelected = new ArrayList<>();
    BottomNavigationView bottomNavigation;
    /**
     * Pin tapped on the previous screen, copied from DataController in onViewCreated. The int form
     * picks which output button populateOutputRules disables.
     */
    public int pinTappedInt;
    public String pinTappedString;
    /**
     * Same pin as pinTappedString; it is the key into deviceDetails and the fetched rules, and the
     * pin sent on save.
     */
    public String currentPin;
    private String deviceType;

    private RulesViewModel rulesViewModel;

    /**
     * Factory that stores the two values under "someInt" and "someTitle" in the argument bundle,
     * which Android keeps when it re-creates the fragment.
     */
    public static RulesFragment newInstance(int someInt, String someTitle){
        RulesFragment rulesFragment = new RulesFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        rulesFragment.setArguments(args);
        return rulesFragment;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ViewModel scoped to this fragment, surviving configuration changes for as long as the
        // fragment lives.
        rulesViewModel = ViewModelProviders.of(this).get(RulesViewModel.class);
       View view =  inflater.inflate(R.layout.fragment_device_rules, container, false);

        // Marks in the shared DataController that the rules screen is open: the deep-fragment and
        // rules flags go on, and the settings, smart-rules and remaining screen flag go off.
        DataController.getInstance(getContext()).deepFragment = true;
        DataController.getInstance(getContext()).deepFragSettings = false;
        DataController.getInstance(getContext()).deepFragRules = true;
        DataController.getInstance(getContext()).deepFragSmartRules = false;
        DataController.getInstance(getContext()).camectFragment = false;

        return view;
    }
    NavHost navHost;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navHost = new NavHost();

        // The loading dots are shown here and hidden only when a fetch response arrives and picks
        // a layout.
        mDilatingDotsContainer = getView().findViewById(R.id.dialating_dots_container);
        mDilatingDotsProgressBar = getView().findViewById(R.id.progress);
        mDilatingDotsContainer.setVisibility(View.VISIBLE);
        mDilatingDotsProgressBar.show();

        inputRuleLayout = getView().findViewById(R.id.input_rule_container);
        outputRuleLayout = getView().findViewById(R.id.output_rule_container);

        // Looks up the controller of the activity's fragmentHost, which every navigate call in
        // this class uses.
        navController = Navigation.findNavController(getActivity(), R.id.fragmentHost);
        bottomNavigation = getView().findViewById(R.id.top_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // Reads the pin chosen on the previous screen. DataController must already hold it, along
        // with the UUID, details and device read below.
        pinTappedInt = DataController.getInstance(getContext()).pinTapped;
        pinTappedString = String.valueOf(pinTappedInt);

        if("resureVersion".equals("parfasVersion")) {
            bottomNavigation.getMenu().getItem(2).setVisible(false);
        }
        // Menu item index 2, the third item, is hidden for input pins and shown for all others;
        // for example, pin "4" hides it and pin "5" shows it.
        if(InputPins.contains(pinTappedString)){
            bottomNavigation.getMenu().getItem(2).setVisible(false);
        } else if("resureVersion".equals("parfasVersion")) {
            bottomNavigation.getMenu().getItem(2).setVisible(false);
        } else
            bottomNavigation.getMenu().getItem(2).setVisible(true);

        // TOP PANEL
        siteName = (TextView) getView().findViewById(R.id.site_name);

        // All four values must be set in DataController before this screen opens; deviceDetails
        // maps pin-number strings to per-pin maps.
        deviceUUID = DataController.getInstance(getContext()).DeviceUUID;
        currentPin = String.valueOf(DataController.getInstance(getContext()).pinTapped);
        deviceDetails = DataController.getInstance(getContext()).deviceDetails;
        device = DataController.getInstance(getContext()).device;

        Log.d("", "");

        // Entry for the current pin. It must exist and contain "pinName", because both the title
        // and the output instructions are built from it.
        Map<String, Object> _pin = (Map<String, Object>) deviceDetails.get(currentPin);
        siteName.setText(_pin.get("pinName").toString());

        // OUTPUT LAYOUT
        outputRuleInstructions = (TextView) getView().findViewById(R.id.output_rule_instructions);
        // For example, a pin named "Gate" reads "Select the outputs that should match: Gate".
        outputRuleInstructions.setText("Select the outputs that should match: " +  _pin.get("pinName").toString());


        // INPUT LAYOUT
        triggeredBttn = (Button) getView().findViewById(R.id.triggered_bttn);
        triggeredAndResetBttn = (Button) getView().findViewById(R.id.trigger_and_reset_bttn);
        resetBtn = (Button) getView().findViewById(R.id.reset_bttn);
        matchBttn = (Button) getView().findViewById(R.id.match_bttn);
        opposeBttn = (Button) getView().findViewById(R.id.oppose_bttn);
        flipBttn = (Button) getView().findViewById(R.id.flip_Bttn);

        // These are the input layout's output buttons; populateOutputRules rebinds the same fields
        // to the output layout's buttons for output pins.
        Output1Bttn = (Button) getView().findViewById(R.id.output1_input);
        Output2Bttn = (Button) getView().findViewById(R.id.output2_input);
        Output3Bttn = (Button) getView().findViewById(R.id.output3_input);
        Output4Bttn = (Button) getView().findViewById(R.id.output4_input);

        inputButton = (ImageView) getView().findViewById(R.id.input_bttn);
        armButton = (Button) getView().findViewById(R.id.arm_bttn);
        disarmButton = (Button) getView().findViewById(R.id.disarm_bttn);
        activeSwitch = (Switch) getView().findViewById(R.id.activeSwitch);

        // Leaves without saving. Clicks already made stay in DataController.rule, because the
        // handlers write into it directly.
        backArrow = (Button) getView().findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
            }
        });

        // saveButton4 belongs to the input layout and saveButton3 to the output layout; the pin
        // test below picks which one is shown.
        saveButtonInput = (Button) getView().findViewById(R.id.saveButton4);
        saveButtonOutput = (Button) getView().findViewById(R.id.saveButton3);

        String type = "";
        type = device.get("type");

        if(type.equals("V"))
            type = "V";

        // Pins 5, 6, 13 and 19 are the output pins. This test is repeated in both fetch callbacks,
        // and all three must stay in step.
        if(currentPin.equals("5") || currentPin.equals("6") ||  currentPin.equals("13") || currentPin.equals("19")) {
            saveButtonInput.setVisibility(View.GONE);
            saveButtonOutput.setVisibility(View.VISIBLE);

        }else{
            saveButtonInput.setVisibility(View.VISIBLE);
            saveButtonOutput.setVisibility(View.GONE);
        }

        // The device type is read on each click, so device must still hold a "type" entry when the
        // user saves.
        saveButtonInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A device of type "V" saves through the virtual endpoint, for input and output
                // pins alike. Any other type uses the normal one.
                if (device.get("type").equals("V"))
                    updateInputRuleVirtual(deviceUUID, currentPin);
                else
                    updateInputRule(deviceUUID, currentPin);
            }
        });
        saveButtonOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same behaviour as the input save button. The rule sent is whatever
                // DataController.rule holds at click time.
                if (device.get("type").equals("V"))
                    updateInputRuleVirtual(deviceUUID, currentPin);
                else
                    updateInputRule(deviceUUID, currentPin);
            }
        });

        // device.get("type") must not be null here. A "V" device fetches from the virtual rules
        // endpoint and any other type from the normal one.
        deviceType = device.get("type").toString();

        if(deviceType.equals("V"))
            getInputRulesVirtual(deviceUUID);
        else
            getInputRules(deviceUUID);
    }
    LinearLayout inputRuleLayout;
    LinearLayout outputRuleLayout;

    /**
     * Fetches the rules for every pin of the device and shows the current pin's rule. The request
     * is started from a new thread. The response body is parsed by Gson into a map keyed by pin
     * number, whose values are per-pin rule maps.
     */
    public void getInputRules(String deviceUUID){

        new Thread(new Runnable() {
            public void run() {
                try {
                    HTTPClient.getInputRules(deviceUUID, new Callback() {
                        // Failures change nothing, so the loading dots keep showing and neither
                        // layout becomes visible.
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            // Gson turns JSON strings into String and JSON numbers into Double.
                            // The "0"/"1"/"2" comparisons in populateInputRules therefore match
                            // only when the server sends those fields as strings.
                            Gson gson = new GsonBuilder().create();
                            Map<String, Object> rules = new HashMap<>();
                            Type type = new TypeToken<Map<String, Object>>(){}.getType();
                            rules = gson.fromJson(response.body().string(), type);

                            // Stored before the activity check, so the full map is kept even if
                            // the fragment has been detached.
                            inputRules = rules;
                            // The fragment was detached while waiting. The activity is needed both
                            // for the application context and for posting to the UI thread.
                            if (getActivity() == null) return;
                            /** Populate UI with collected rules **/
                            DataController.getInstance(getActivity().getApplicationContext()).rules = inputRules;
                            // Entry for this pin. The code below reads its "outputs" key, so the
                            // response must include the current pin.
                            final Map<String, Object> _rule = (Map<String, Object>) inputRules.get(currentPin);

                            DataController.getInstance(getActivity().getApplicationContext()).rule = _rule;
                            rule = _rule;

                            // Views may only be touched on the UI thread, so the layout work is
                            // posted there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is gone when the user left before the rules arrived.
                                    if (getView() == null) return;

                                    // Same output-pin test as in onViewCreated; the layout shown
                                    // here must match the save button chosen there.
                                    if (currentPin.equals("5") || currentPin.equals("6") ||  currentPin.equals("13") || currentPin.equals("19")) {
                                        /** Output rules 5, 6, 13 and 19 provide menus for setting which output channels to mirror. **/
                                        outputRuleLayout.setVisibility(View.VISIBLE);
                                        // INVISIBLE keeps the hidden layout's space. The loading
                                        // dots are removed in both branches.
                                        inputRuleLayout.setVisibility(View.INVISIBLE);
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();
                                        populateOutputRules(rule);
                                    }else {
                                        /** All other pins show the input rule layout **/
                                        inputRuleLayout.setVisibility(View.VISIBLE);
                                        outputRuleLayout.setVisibility(View.INVISIBLE);
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();

                                        // Cleared first so a repeated fetch does not stack
                                        // entries. The empty check matters, because "".split(",")
                                        // yields one empty string that would be added as an entry,
                                        // while "5,13" yields ["5","13"].
                                        outputsSelected.clear();
                                        if (!rule.get("outputs").toString().isEmpty()) {
                                            for (String _output : rule.get("outputs").toString().split(",")) {
                                                outputsSelected.add(_output);
                                            }
                                        }
                                        // Runs after outputsSelected is filled, because it colours
                                        // the four output buttons from that list.
                                        populateInputRules(rule);
                                    }
                                }
                            });

                            DataController.getInstance(getActivity().getApplicationContext()).rule = _rule;
                            rule = _rule;
                            // Closes the response once its body has been read.
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Same flow as getInputRules against the virtual endpoint. The output-pin test is written in
     * negated form, so the two branches appear in the opposite order.
     */
    public void getInputRulesVirtual(String deviceUUID){

        new Thread(new Runnable() {
            public void run() {
                try {
                    HTTPClient.getVirtualInputRules(deviceUUID, new Callback() {
                        // As in getInputRules, a failure leaves the loading dots showing.
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            Gson gson = new GsonBuilder().create();
                            Map<String, Object> rules = new HashMap<>();
                            Type type = new TypeToken<Map<String, Object>>(){}.getType();
                            rules = gson.fromJson(response.body().string(), type);

                            inputRules = rules;
                            // The rules are already stored above; nothing more is done once the
                            // fragment is detached.
                            if (getActivity() == null) return;
                            /** Populate UI with collected rules **/
                            DataController.getInstance(getActivity().getApplicationContext()).rules = inputRules;
                            final Map<String, Object> _rule = (Map<String, Object>) inputRules.get(currentPin);

                            DataController.getInstance(getActivity().getApplicationContext()).rule = _rule;
                            rule = _rule;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is gone when the user left before the rules arrived.
                                    if (getView() == null) return;

                                    // Negated output-pin test: true for every pin except 5, 6, 13
                                    // and 19.
                                    if (!currentPin.equals("5") && !currentPin.equals("6") &&  !currentPin.equals("13") && !currentPin.equals("19")) {
                                    /** All other pins show the input rule layout **/
                                        inputRuleLayout.setVisibility(View.VISIBLE);
                                        outputRuleLayout.setVisibility(View.INVISIBLE);
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();

                                        // Same parse as in getInputRules: "" gives an empty list
                                        // and "6,19" gives ["6","19"].
                                        outputsSelected.clear();
                                        if (!rule.get("outputs").toString().isEmpty()) {
                                            for (String _output : rule.get("outputs").toString().split(",")) {
                                                outputsSelected.add(_output);
                                            }
                                        }
                                        populateInputRules(rule);
                                    }else {
                                   /** Output rules 5, 6, 13 and 19 provide menus for setting which output channels to mirror. **/
                                        outputRuleLayout.setVisibility(View.VISIBLE);
                                        inputRuleLayout.setVisibility(View.INVISIBLE);
                                        mDilatingDotsContainer.setVisibility(View.GONE);
                                        mDilatingDotsProgressBar.hide();
                                        populateOutputRules(rule);
                                    }
                                }
                            });
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the current pin's rule to the server. The four values are read from
     * DataController.rule, not the rule field, before the thread starts. "inputRule", "inputType"
     * and "active" must be integer text or Integers, such as "2" or 2, or Integer.valueOf throws
     * here on the UI thread.
     */
    public void updateInputRule(String uuid, final String _currentPin){
        Map<String, Object> _rule = DataController.getInstance(getContext()).rule;
        final String outputs = _rule.get("outputs").toString();
        final int inputRule = Integer.valueOf(_rule.get("inputRule").toString());
        final int inputType = Integer.valueOf(_rule.get("inputType").toString());
        final int active = Integer.valueOf(_rule.get("active").toString());

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The request is started from its own thread; the callback decides what the
                    // user sees.
                    HTTPClient.updateInputRule(uuid, _currentPin, outputs, inputRule, inputType, active, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                            // Shows the failure toast. The edits remain in DataController.rule, so
                            // another save can be tried.
                            showSaveFailed();
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            Log.d("response", response.toString());
                            // Navigation follows any response the server returns, whatever its
                            // status code.
                            response.close();
                            // Skips navigation when the fragment is already detached.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Goes back to the settings screen, the same target as the
                                    // back arrow.
                                    navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Same as updateInputRule but sent to the virtual endpoint; used for devices of type "V".
     */
    public void updateInputRuleVirtual(String uuid, final String _currentPin){
        Map<String, Object> _rule = DataController.getInstance(getContext()).rule;
        final String outputs = _rule.get("outputs").toString();
        final int inputRule = Integer.valueOf(_rule.get("inputRule").toString());
        final int inputType = Integer.valueOf(_rule.get("inputType").toString());
        final int active = Integer.valueOf(_rule.get("active").toString());

        new Thread(new Runnable() {
            public void run() {
                try {
                    HTTPClient.updateInputRuleVirtual(uuid, _currentPin, outputs, inputRule, inputType, active, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                            showSaveFailed();
                        }
                        @Override
                        public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                            Log.d("response", response.toString());
                            response.close();
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Paints the input layout from one rule map. Green marks the chosen input type, the chosen
     * input rule and each selected output, and the dark colour marks the rest; it also sets the
     * active switch. It then attaches this fragment as click listener. Values other than the
     * strings "0", "1" and "2" leave those buttons in their layout colours.
     */
    public void populateInputRules(Map<String, Object> rule){

        /** Populate the input rule UI from the retrieved rule. */
        if(rule.get("inputType").equals("0")){
            // inputType "0" is Triggered, "1" is Triggered and Reset, and "2" is Reset, matching
            // the cases in InputTypeClicked.
            triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion")) {
                triggeredBttn.setTextColor(getResources().getColor(R.color.black));
                triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.app_green));
                resetBtn.setTextColor(getResources().getColor(R.color.app_green));
            }
            triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
        }else if (rule.get("inputType").equals("1")){
            triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion")) {
                triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.black));
                triggeredBttn.setTextColor(getResources().getColor(R.color.app_green));
                resetBtn.setTextColor(getResources().getColor(R.color.app_green));
            }
            triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
        }else if (rule.get("inputType").equals("2")){
            resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                resetBtn.setTextColor(getResources().getColor(R.color.black));
                triggeredBttn.setTextColor(getResources().getColor(R.color.app_green));
                triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
            triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
        }

        // inputRule "0" is Match, "1" is Oppose and "2" is Flip; the Match, Oppose and Flip flags
        // are set to agree.
        if(rule.get("inputRule").equals("0")){
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                matchBttn.setTextColor(getResources().getColor(R.color.black));
                opposeBttn.setTextColor(getResources().getColor(R.color.app_green));
                flipBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
            Match = true;
            Oppose = false;
            Flip = false;

            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
        }else if (rule.get("inputRule").equals("1")) {
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                opposeBttn.setTextColor(getResources().getColor(R.color.black));
                matchBttn.setTextColor(getResources().getColor(R.color.app_green));
                flipBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
            Oppose = true;
            Match = false;
            Flip = false;

            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));

        }else if (rule.get("inputRule").equals("2")){
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                flipBttn.setTextColor(getResources().getColor(R.color.black));
                matchBttn.setTextColor(getResources().getColor(R.color.app_green));
                opposeBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
            Flip = true;
            Match = false;
            Oppose = false;
        }

        // Output buttons 1 to 4 stand for output pins 5, 6, 13 and 19 in that order;
        // outputsSelected must already hold the parsed "outputs" value.
        if (outputsSelected.contains("5") ){
            Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output1Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion")) {
                Output1Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("6")){
            Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output2Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output2Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("13") ){
            Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output3Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output3Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("19") ){
            Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output4Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output4Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }

        // Only "0" turns the switch off; any other text, such as "1", turns it on.
        String active = rule.get("active").toString();

        if(active.equals("0")){
            activeSwitch.setChecked(false);
        }else
            activeSwitch.setChecked(true);

        /** Attach the listeners. */
        triggeredBttn.setOnClickListener(this);
        // Attached here rather than in onViewCreated, so these controls ignore taps until a rule
        // has been loaded.
        triggeredAndResetBttn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);

        matchBttn.setOnClickListener(this);
        opposeBttn.setOnClickListener(this);
        flipBttn.setOnClickListener(this);

        Output1Bttn.setOnClickListener(this);
        Output2Bttn.setOnClickListener(this);
        Output3Bttn.setOnClickListener(this);
        Output4Bttn.setOnClickListener(this);

        // The input image and the switch also dispatch through onClick by tag.
        inputButton.setOnClickListener(this);
        activeSwitch.setOnClickListener(this);
    }

    /**
     * Fills the output layout for pins 5, 6, 13 and 19. It rebinds the four output button fields
     * to this layout's buttons and attaches listeners. It then removes the listener from the
     * button that stands for the pin itself, so an output cannot follow itself; for pin 13,
     * output3 ignores taps. Finally it parses "outputs" into outputsSelected and colours each
     * button.
     */
    public void populateOutputRules(Map<String, Object> rule){
        Output1Bttn = (Button) getView().findViewById(R.id.output1);
        Output2Bttn = (Button) getView().findViewById(R.id.output2);
        Output3Bttn = (Button) getView().findViewById(R.id.output3);
        Output4Bttn = (Button) getView().findViewById(R.id.output4);
        outputRuleInstructions = (TextView) getView().findViewById(R.id.output_rule_instructions);

        Output1Bttn.setOnClickListener(this);
        Output2Bttn.setOnClickListener(this);
        Output3Bttn.setOnClickListener(this);
        Output4Bttn.setOnClickListener(this);

        // pinTappedInt is currentPin as a number, and this method runs only for output pins, so
        // exactly one case applies.
        switch (pinTappedInt){
            case 5:
                Output1Bttn.setOnClickListener(null);
                break;
            case 6:
                Output2Bttn.setOnClickListener(null);
                break;
            case 13:
                Output3Bttn.setOnClickListener(null);
                break;
            case  19:
                Output4Bttn.setOnClickListener(null);
                break;
        }

        // Same parsing as the fetch callbacks; an empty "outputs" leaves every button dark.
        outputsSelected.clear();
        if (!rule.get("outputs").toString().isEmpty()) {
            for (String _output : rule.get("outputs").toString().split(",")) {
                outputsSelected.add(_output);
            }
        }

        if (outputsSelected.contains("5") ){
            Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output1Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion")) {
                Output1Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("6") ){
            Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output2Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output2Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("13") ){
            Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output3Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output3Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        if (outputsSelected.contains("19") ){
            Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            if("resureVersion".equals("parfasVersion"))  {
                Output4Bttn.setTextColor(getResources().getColor(R.color.black));
            }
        } else {
            Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            if("resureVersion".equals("parfasVersion"))  {
                Output4Bttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
    }
    /**
     * Moves between the pin's tabs by menu title, so the menu titles must read exactly "Settings"
     * and "Smart Rules". Returning false means the tapped item is not shown as selected.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if (item.getTitle().equals("Settings")) {
                navController.navigate(R.id.action_rulesFragment_to_devicePinSettingsFragment);
            }

            if (item.getTitle().equals("Smart Rules")) {
                navController.navigate(R.id.action_rulesFragment_to_scheduledRulesFragment);
            }
            return false;
        }
    };


    /**
     * Built from inputPins during field initialisation, which works because inputPins is declared
     * earlier in the class.
     */
    public ArrayList<String> InputPins = new ArrayList<>(Arrays.asList(inputPins));
    private int ruleOpen;

    /**
     * Every pin's rule from the last fetch, keyed by pin number; the same map is also handed to
     * DataController.rules.
     */
    public Map<String, Object> inputRules = new HashMap<>();

    /**
     * Routes every click by the view tag set in the layout, so each view wired here needs a tag. A
     * view without one would make getTag() return null and toString() throw.
     */
    @Override
    public void onClick(View view) {

        /**View Tags set in the xml layout are used to handle all view clicks **/
        switch (view.getTag().toString()) {
            // Changing the type or rule first returns the simulator to released, so the next press
            // is judged under the new setting.
            case "triggered":
                resetSimulator();
                InputTypeClicked(0);
                break;
            case "triggeredReset":
                resetSimulator();
                InputTypeClicked(1);
                break;
            case "reset":
                resetSimulator();
                InputTypeClicked(2);
                break;
            case "match":
                resetSimulator();
                InputRuleClicked(0);
                break;
            case "oppose":
                resetSimulator();
                InputRuleClicked(1);
                break;
            case "flip":
                resetSimulator();
                InputRuleClicked(2);
                break;
            // Output taps do not reset the simulator. output1 to output4 map to indexes 0 to 3,
            // which OutputSelected turns into pins 5, 6, 13 and 19.
            case "output1":
                OutputSelected(0);
                break;
            case "output2":
                OutputSelected(1);
                break;
            case "output3":
                OutputSelected(2);
                break;
            case "output4":
                OutputSelected(3);
                break;
            case "activeSwitch":
                Active();
                break;
            // The input image works as the simulator's press and release toggle.
            case "input":
                inputColours();
                break;

            default:
                break;
        }
    }

    /**
     * Highlights the chosen input type, then records it in three places: the simulator's
     * inputType, the public InputType, and "inputType" in the rule map. Any value other than 1 or
     * 2 falls to default and is painted as Trigger, but the value itself is still stored.
     */
    public void InputTypeClicked(int ruleType){
        switch (ruleType) {

            default: // Trigger
                triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
                triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));

                if("resureVersion".equals("parfasVersion"))  {
                    triggeredBttn.setTextColor(getResources().getColor(R.color.black));
                    triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.app_green));
                    resetBtn.setTextColor(getResources().getColor(R.color.app_green));
                }
                break;

            case 1: // Trigger and Reset
                triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
                resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));

                if("resureVersion".equals("parfasVersion"))  {
                    triggeredBttn.setTextColor(getResources().getColor(R.color.app_green));
                    triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.black));
                    resetBtn.setTextColor(getResources().getColor(R.color.app_green));
                }
                break;

            case 2: // Reset
                triggeredBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                triggeredAndResetBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                resetBtn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));

                if("resureVersion".equals("parfasVersion"))  {
                    triggeredBttn.setTextColor(getResources().getColor(R.color.app_green));
                    triggeredAndResetBttn.setTextColor(getResources().getColor(R.color.app_green));
                    resetBtn.setTextColor(getResources().getColor(R.color.black));
                }
                break;
        }
        // Clears the simulated output, so the new type starts from off.
        outputState = false;
        this.inputType = ruleType;
        InputType = ruleType;

        // Stored as an Integer, unlike the fetched strings; updateInputRule reads either form
        // through toString(). The rule field and DataController.rule are one map after a fetch, so
        // both writes land on the same object.
        rule.put("inputType", inputType);
        DataController.getInstance(getContext()).rule.put("inputType", InputType);
    }
    /**
     * Same pattern for Match (0), Oppose (1) and Flip (2). An unknown value changes no colours but
     * is still stored in the rule map.
     */
    public void InputRuleClicked(int type) {   // referring to the input rule buttons - match / oppose / flip

        if(type == 0) { // Match
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));

            if("resureVersion".equals("parfasVersion"))  {
                matchBttn.setTextColor(getResources().getColor(R.color.black));
                opposeBttn.setTextColor(getResources().getColor(R.color.app_green));
                flipBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }else if(type == 1) {   // Oppose
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));

            if("resureVersion".equals("parfasVersion"))  {
                matchBttn.setTextColor(getResources().getColor(R.color.app_green));
                opposeBttn.setTextColor(getResources().getColor(R.color.black));
                flipBttn.setTextColor(getResources().getColor(R.color.app_green));
            }
        }
        else if(type == 2){ // Flip
            matchBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            opposeBttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
            flipBttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));

            if("resureVersion".equals("parfasVersion"))  {
                matchBttn.setTextColor(getResources().getColor(R.color.app_green));
                opposeBttn.setTextColor(getResources().getColor(R.color.app_green));
                flipBttn.setTextColor(getResources().getColor(R.color.black));
            }
        }
        outputState = false;
        this.inputRule = type;
        InputRule = type;

        rule.put("inputRule", inputRule);
        DataController.getInstance(getContext()).rule.put("inputRule", InputRule);
    }
    /**
     * Toggles one output pin in outputsSelected and repaints its button, then writes the list back
     * as the comma-joined "outputs". Order follows the taps: starting from ["5"], tapping output4
     * gives "5,19", while tapping output4 then output1 from empty gives "19,5". A second tap on
     * the same output removes it again.
     */
    public void OutputSelected(int output) {

        if(output == 0 && ruleOpen != 4) {
            if(!outputsSelected.contains("5")) {
                Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));
                if("resureVersion".equals("parfasVersion"))  {
                    Output1Bttn.setTextColor(getResources().getColor(R.color.black));
                }
                outputsSelected.add("5");
            }
            else {
                Output1Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));  // Out 1
                if("resureVersion".equals("parfasVersion"))  {
                    Output1Bttn.setTextColor(getResources().getColor(R.color.app_green));
                }
                outputsSelected.remove("5");
            }
        }

        if(output == 1 && ruleOpen != 5) {
            if(!outputsSelected.contains("6")) {
                Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));    // Out 2
                if("resureVersion".equals("parfasVersion"))  {
                    Output2Bttn.setTextColor(getResources().getColor(R.color.black));
                }
                outputsSelected.add("6");
            }
            else {
                Output2Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                if("resureVersion".equals("parfasVersion"))  {
                    Output2Bttn.setTextColor(getResources().getColor(R.color.app_green));
                }
                outputsSelected.remove("6");
            }
        }

        if(output == 2 && ruleOpen != 6) {
            if(!outputsSelected.contains("13")) {
                Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green)); // Out 3
                if("resureVersion".equals("parfasVersion"))  {
                    Output3Bttn.setTextColor(getResources().getColor(R.color.black));
                }
                outputsSelected.add("13");
            }
            else {
                Output3Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                if("resureVersion".equals("parfasVersion"))  {
                    Output3Bttn.setTextColor(getResources().getColor(R.color.app_green));
                }
                outputsSelected.remove("13");
            }
        }

        if(output == 3 && ruleOpen != 7) {
            if(!outputsSelected.contains("19")) {
                Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.app_green));   // Out 4
                if("resureVersion".equals("parfasVersion"))  {
                    Output4Bttn.setTextColor(getResources().getColor(R.color.black));
                }
                outputsSelected.add("19");
            }
            else {
                Output4Bttn.setBackgroundColor(getContext().getResources().getColor(R.color.main_app_dark));
                if("resureVersion".equals("parfasVersion"))  {
                    Output4Bttn.setTextColor(getResources().getColor(R.color.app_green));
                }
                outputsSelected.remove("19");
            }
        }

        // TextUtils.join gives "" for an empty list, which the fetch parsing reads back as no
        // outputs.
        String outputsString = TextUtils.join(",", outputsSelected);
        rule.put("outputs", outputsString);
        DataController.getInstance(getContext()).rule.put("outputs", outputsString);
    }
    /**
     * Flips the rule's "active" value: 0 becomes 1 and any other value becomes 0. It reads the
     * rule map, not the switch, so it relies on the map and the switch starting in step, as
     * populateInputRules sets them.
     */
    public void Active() {
         // "active" must be integer text or an Integer, or Integer.valueOf throws.
         int active = Integer.valueOf(rule.get("active").toString());
         if(active == 0) {
             active = 1;
         }
         else
             active = 0;
        this.State = active;
        rule.put("active", State);
        DataController.getInstance(getContext()).rule.put("active", State);
    }

    /**
     * Returns the simulator to released, with the output off and both arm and disarm images
     * unselected, clearing any result from earlier settings.
     */
    public void resetSimulator(){

        inputState = 0;
        outputState = false;
        inputButton.setBackgroundResource(R.drawable.ipio_07);
        disarmButton.setBackgroundResource(R.drawable.disarmed_na);
        armButton.setBackgroundResource(R.drawable.armed_na);
    }
    /**
     * Toggles the simulated input between pressed and released and shows the resulting output. On
     * press only types 0 and 1 act; on release only types 1 and 2 act. Match sets the output on at
     * press and off at release, Oppose does the reverse, and Flip toggles it on each event that
     * acts. Example: type 1 with Oppose shows disarmed on press and armed on release.
     */
    public void inputColours(){

        if(inputState == 1) {
            inputState = 0;
            inputButton.setBackgroundResource(R.drawable.ipio_07);

            // Release: only input types 1 and 2 change the output; type 0 keeps whatever the press
            // left.
            if(inputType >= 1) {    // input type - trig and reset or reset
                switch (inputRule) {
                    default:
                        outputState = false;
                        break;
                    case 1:
                        outputState = true;
                        break;
                    // Flip inverts the previous result, so two acting events in a row return to
                    // the starting state.
                    case 2:
                        outputState = !outputState;
                        break;
                }
                if(outputState){
                    armButton.setBackgroundResource(R.drawable.armed_sel);
                    disarmButton.setBackgroundResource(R.drawable.disarmed_na);
                }
                else {
                    armButton.setBackgroundResource(R.drawable.armed_na);
                    disarmButton.setBackgroundResource(R.drawable.disarmed_sel);
                }
            }
        }
        else{
            inputState = 1;
            inputButton.setBackgroundResource(R.drawable.ipio_03);

            // Press: only input types 0 and 1 change the output; type 2 leaves it as it was.
            if(inputType <= 1) {    // input type - trig or trig and reset
                switch (inputRule) {
                    default:
                        outputState = true;
                        break;
                    case 1:
                        outputState = false;
                        break;
                    case 2:
                        outputState = !outputState;
                        break;
                }
                if(outputState){
                    armButton.setBackgroundResource(R.drawable.armed_sel);
                    disarmButton.setBackgroundResource(R.drawable.disarmed_na);
                }
                else {
                    armButton.setBackgroundResource(R.drawable.armed_na);
                    disarmButton.setBackgroundResource(R.drawable.disarmed_sel);
                }
            }
        }
    }


    /** Tells the user on the UI thread that the rule was not saved; the screen stays. */
    private void showSaveFailed() {
        // The callback may arrive after the fragment is detached; then there is no activity to
        // post the toast to.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "Failed to update, please try again later", Toast.LENGTH_LONG).show();
            }
        });
    }
}
