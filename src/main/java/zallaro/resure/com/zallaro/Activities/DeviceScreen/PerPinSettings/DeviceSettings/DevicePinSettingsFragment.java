/*
 * Shows and edits the settings of one pin of a device, then sends the changes to the server.
 * onCreateView takes the pin number, the per-pin detail maps, the firmware version and the device
 * UUID from the DataController singleton. onViewCreated binds the views, turns Save on or off from
 * the portal access, role and pin number, and fills the form from the pin's map. The form differs
 * for input and output pin types. onResume looks up, in the background, the camect link for output
 * pins and the external link for virtual inputs, and posts the results to the main thread. Save
 * copies the form back into the shared maps, sends both maps in two parallel requests and returns
 * to the settings list.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import zallaro.resure.com.zallaro.Activities.Sigfox.ChooseInputLink;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Data.ImageReferences;
import zallaro.resure.com.zallaro.DilatingDotsProgressBar;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

/**
 * The fields are set in lifecycle order: onCreateView loads the data, onViewCreated binds the
 * views and listeners, and onResume starts the lookups. A later step reads fields set by an
 * earlier one, so the order must hold.
 */
public class DevicePinSettingsFragment extends Fragment {

    private DevicePinSettingsViewModel devicePinSettingsViewModel;

    public TextView siteTitle;
    public EditText siteName;

    public TextView changeIconTitle;

    public Button latchButton;
    public Button pulseButton;

    public LinearLayout switchContainer;

    public Button backArrow;

    public TextView pulseDurationTitle;
    public EditText pulseDuration;

     public Switch notifications;
     public Switch active;

    public EditText onStatusName;
    public EditText offStatusName;

    /**
     * The pin number comes from DataController. Its string form is the key into deviceDetails and
     * deviceDetailsExtra and is matched against inputPins, so pin 12 becomes "12".
     */
    public int pinTappedInt;
    public String pinTappedString;

    /**
     * Icon file name with a ".png" suffix. It is taken from the extras for input types and
     * replaced by the icon picker. Save forces it to "default.png" for latch and pulse types.
     */
    public String imageName;

    /**
     * Keyed by pin number string. Each value is a map holding pinName, pinStatusOn, pinStatusOff,
     * length, notificationActive, active and type. The extras map holds an "icon" entry per pin.
     */
    public Map<String, Object> deviceDetails;
    public Map<String, Object> deviceDetailsExtra;

    /**
     * onCreateView assigns these the same map objects as deviceDetails and deviceDetailsExtra, not
     * copies, so edits made in updateDeviceDetails also change the maps DataController holds.
     */
    public Map<String, Object> editedDeviceDetails;
    public Map<String, Object> editedDeviceDetailsExtra;

    /**
     * The inner map of the pin being edited. updateDeviceDetails replaces it with the entry taken
     * from editedDeviceDetails.
     */
    public  Map<String, Object> pinNameObject;

    /**
     * Read from DataController at the start of save and used by both update requests.
     */
    public int deviceID;

    public Button saveButton;

    public Button changeIcon;

    public Button linkSigfox;

    /**
     * The typed icon array is loaded again on every getView and getCount call. onItemClick reads
     * resource IDs from the copy loaded most recently.
     */
    TypedArray iconArray;

    public RelativeLayout camectLayout;
    public TextView txtCamect;
    /**
     * Filled by the relationship lookup in onResume. An empty value means this pin has no camect
     * link. updateDeviceDetails uses it to choose between LATCH and VIRTUAL_LATCH.
     */
    String camectID;
    /**
     * These flags never hold true together. The pin's type and the two buttons set them. Both stay
     * false for input types, so onResume skips the camect lookup and save leaves the type as it
     * is.
     */
    public boolean latchSelected;
    public boolean pulseSelected;

    public String deviceUUID;
    /**
     * Major and minor firmware numbers. They are checked against 1.7 before the camect lookup and
     * before choosing VIRTUAL_LATCH.
     */
    public int firmwareMajor;
    public int firmwareMinor;

    /**
     * Set by getVirtualRelationships and passed to ChooseInputLink as ALREADY_LINKED.
     */
    boolean alreadyLinked;

    BottomNavigationView bottomNavigation;

    DilatingDotsProgressBar camect_check_progress;
    FrameLayout camect_check_spinner;

    /**
     * The two values go into an argument Bundle set with setArguments, so they stay with the
     * fragment if the system recreates it.
     */
    public static DevicePinSettingsFragment newInstance(int someInt, String someTitle) {
        DevicePinSettingsFragment myFragment = new DevicePinSettingsFragment();

        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Found in onViewCreated on the activity's fragmentHost and used for every navigation from
     * this screen.
     */
    NavController navController;

    /**
     * Maps a pin number string to a camect ID, parsed from the lookup response.
     */
    HashMap<String, String> camectRelationships;

    /**
     * Pin numbers treated as input pins. For these pins Save stays enabled despite the role and
     * portal restrictions, and the third tab is hidden.
     */
    public ArrayList<String> inputPins = new ArrayList<>(Arrays.asList("21", "20", "16", "12", "4", "3", "2", "1"));

    /**
     * Chooses the target screen by the tapped item's title text. Returning false tells
     * BottomNavigationView not to mark the tapped item as selected.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            if (item.getTitle().equals("Rules")) {
                navController.navigate(R.id.action_devicePinSettingsFragment_to_rulesFragment);
            }

            if (item.getTitle().equals("Smart Rules")) {
                navController.navigate(R.id.action_devicePinSettingsFragment_to_scheduledRulesFragment);
            }

            return false;
        }
    };

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ViewModelProviders.of(this) scopes the view model to this fragment.
        devicePinSettingsViewModel =
                ViewModelProviders.of(this).get(DevicePinSettingsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_device_pin_settings, container, false);

        // These flags record which deep screen is showing: settings is set, while rules and smart
        // rules are cleared.
        DataController.getInstance(getContext()).deepFragment = true;
        DataController.getInstance(getContext()).deepFragSettings= true;
        DataController.getInstance(getContext()).deepFragRules = false;
        DataController.getInstance(getContext()).deepFragSmartRules = false;

         // The shared maps are used as they are, so changes made here are seen by any other code
         // that holds them.
         deviceDetails = DataController.getInstance(getContext()).deviceDetails;
         deviceDetailsExtra = DataController.getInstance(getContext()).deviceDetailExtras;

         pinTappedInt = DataController.getInstance(getContext()).pinTapped;
         pinTappedString = String.valueOf(pinTappedInt);

         // The string form is stored back so that other screens can read which pin is open.
         DataController.getInstance(getContext()).pinTappedString = pinTappedString;

         pinNameObject = new HashMap<>();

         // Both names now point to the same maps, so there is no separate unedited copy.
         editedDeviceDetails = deviceDetails;
         editedDeviceDetailsExtra = deviceDetailsExtra;

        firmwareMajor = DataController.getInstance(getContext()).firmwareMajor;
        firmwareMinor = DataController.getInstance(getContext()).firmwareMinor;

        deviceUUID = DataController.getInstance(getContext()).DeviceUUID;

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looking up the NavController through the activity needs the host view to exist, which is
        // why it happens in onViewCreated and not in onCreateView.
        navController = Navigation.findNavController(getActivity(),R.id.fragmentHost);

        DataController.getInstance(getContext()).camectFragment = false;

        bottomNavigation = getView().findViewById(R.id.top_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        saveButton = getView().findViewById(R.id.saveButton);

        Object appVersion = "resureVersion";

        // Input pins override portal permissions and hide the third tab.
        if (inputPins.contains(pinTappedString)){
            // Index 2 is the third menu item.
            bottomNavigation.getMenu().getItem(2).setVisible(false);


            saveButton.setEnabled(true);
        } else {

            if (appVersion.equals("parfasVersion")) {
                bottomNavigation.getMenu().getItem(2).setVisible(false);
            } else {
                bottomNavigation.getMenu().getItem(2).setVisible(true);
            }
            }

        siteTitle = (TextView) getView().findViewById(R.id.site_name);

        pulseDurationTitle = (TextView) getView().findViewById(R.id.pulseDurationTitle);

        siteName = (EditText) getView().findViewById(R.id.name_textbox);

        onStatusName = (EditText) getView().findViewById(R.id.on_status_textbox);
        offStatusName = (EditText) getView().findViewById(R.id.off_status_textbox);

        notifications = (Switch) getView().findViewById(R.id.notifications_switch);
        active = (Switch) getView().findViewById(R.id.active_switch);

        latchButton = (Button) getView().findViewById(R.id.latch_selection_button);
        pulseButton =  (Button) getView().findViewById(R.id.pulse_selection_button);

        switchContainer = (LinearLayout) getView().findViewById(R.id.switch_container);

        changeIconTitle = (TextView) getView().findViewById(R.id.change_icon_title);

        changeIcon = (Button) getView().findViewById(R.id.change_icon_button);

        pulseDuration = (EditText) getView().findViewById(R.id.pulseTime);

        backArrow = (Button) getView().findViewById(R.id.back_arrow);

        linkSigfox = (Button) getView().findViewById(R.id.link_sigfox_button);

        txtCamect = (TextView) getView().findViewById(R.id.camect);
        camectLayout = (RelativeLayout) getView().findViewById(R.id.camect_layout);

        camect_check_spinner = (FrameLayout) getView().findViewById(R.id.camect_check_container);
        camect_check_progress = (DilatingDotsProgressBar) getView().findViewById(R.id.camect_check_progress) ;

        // The progress dots start at once. The spinner container around them is hidden when the
        // camect lookup answers.
        camect_check_progress.setVisibility(View.VISIBLE);
        camect_check_progress.show();

        if (appVersion.equals("parfasVersion")) {
            camectLayout.setVisibility(View.GONE);
            bottomNavigation.getMenu().getItem(2).setVisible(false);
        }

        // An empty PORTALACCESS string counts as having no portal access in the checks below.
        String portalAccess = DataController.getInstance(getContext()).user.get("PORTALACCESS").toString();

        // The three checks run in order. Each one can disable Save, and each one enables it again
        // for input pins. For example, a manager with portal access on pin 5 gets Save disabled,
        // while the same manager on pin 4 keeps it enabled.
        if (!portalAccess.isEmpty()) {
            saveButton.setEnabled(false);
            if (inputPins.contains(pinTappedString)){
                saveButton.setEnabled(true);
            }
        }

        // With no portal access or the "user" role, the camect and link controls are hidden and so
        // is the second tab, on top of the Save rule.
        if (portalAccess.isEmpty() || DataController.getInstance(getContext()).role.equals("user")) {
            camectLayout.setVisibility(View.GONE);
            linkSigfox.setVisibility(View.GONE);
            saveButton.setEnabled(false);
            if (inputPins.contains(pinTappedString)){
                saveButton.setEnabled(true);
            }
            bottomNavigation.getMenu().getItem(1).setVisible(false);

        }

        // The "manager" role and no portal access both reach this check. Neither hides any extra
        // controls here.
        if (portalAccess.isEmpty() || DataController.getInstance(getContext()).role.equals("manager")) {
            saveButton.setEnabled(false);
            if (inputPins.contains(pinTappedString)){
                saveButton.setEnabled(true);
            }
        }

        // The back arrow returns to the settings list without saving.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
            }
        });

        // Both maps must hold an entry for this pin. The casts assume each entry is itself a map.
        Map<String, Object> deviceDetailItem = (Map<String, Object>) deviceDetails.get(pinTappedString);
        Map<String, Object> deviceDetailsExtraItem = (Map<String, Object>) deviceDetailsExtra.get(pinTappedString);
        String imageString = deviceDetailsExtraItem.get("icon").toString();

        // Appends the suffix when it is missing, so "door" becomes "door.png" and matches the keys
        // of deviceImages.
        if (!imageString.contains(".png")) {
            imageString = imageString +  ".png";
        }

        // Input types hide the latch and pulse selector and the pulse length, and show the icon
        // picker.
        if (deviceDetailItem.get("type").toString().equalsIgnoreCase("INPUT") || deviceDetailItem.get("type").toString().equalsIgnoreCase("VIRTUAL_INPUT")) {
            switchContainer.setVisibility(View.INVISIBLE);
            changeIconTitle.setVisibility(View.VISIBLE);
            changeIcon.setVisibility(View.VISIBLE);
            pulseDuration.setVisibility(View.GONE);
            pulseDurationTitle.setVisibility(View.GONE);

            // The external link button appears only for VIRTUAL_INPUT with portal access. Plain
            // inputs, and virtual inputs without access, keep it hidden.
            if (deviceDetailItem.get("type").toString().equalsIgnoreCase("VIRTUAL_INPUT") && !portalAccess.isEmpty()) {
                linkSigfox.setVisibility(View.VISIBLE);
            } else {
                linkSigfox.setVisibility(View.GONE);
            }

            // deviceImages maps an icon file name to a drawable resource ID.
            changeIcon.setBackgroundResource(ImageReferences.getInstance(getContext()).deviceImages.get(imageString));
            imageName = imageString;

        } else {
            // For output types the icon controls are INVISIBLE, so they keep their layout space.
            // The link button is GONE.
            switchContainer.setVisibility(View.VISIBLE);
            changeIconTitle.setVisibility(View.INVISIBLE);
            changeIcon.setVisibility(View.INVISIBLE);
            linkSigfox.setVisibility(View.GONE);
        }

        linkSigfox.setOnClickListener(new View. OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ChooseInputLink with the current linked state, the device UUID and the pin
                // string. onResume runs again when the user comes back, which refreshes the button
                // text.
                Intent intent = new Intent(getContext(), ChooseInputLink.class);
                intent.putExtra("ALREADY_LINKED", alreadyLinked);
                intent.putExtra("deviceUUID", deviceUUID);
                intent.putExtra("pin", pinTappedString);

                startActivity(intent);
            }
        });


        siteTitle.setText(deviceDetailItem.get("pinName").toString());

        // Names of 15 characters or more shrink to fit, between 14sp and 23sp in 1sp steps.
        // TextViewCompat gives the same behaviour below Android O. Shorter names keep the size set
        // in the layout.
        if (deviceDetailItem.get("pinName").toString().length() >= 15) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                siteTitle.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, TypedValue.COMPLEX_UNIT_SP);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(siteTitle, 14,23,1, TypedValue.COMPLEX_UNIT_SP);
            }
        }

        siteName.setText(deviceDetailItem.get("pinName").toString());
        onStatusName.setText(deviceDetailItem.get("pinStatusOn").toString());
        offStatusName.setText(deviceDetailItem.get("pinStatusOff").toString());
        // The length is filled for every type. For latch types the field is hidden but keeps its
        // value, and Save writes it back.
        pulseDuration.setText(deviceDetailItem.get("length").toString());

        // A value whose string form is "1" turns the switch on. Any other value turns it off.
        if (deviceDetailItem.get("notificationActive").toString().equalsIgnoreCase("1")) {
            notifications.setChecked(true);
        } else {
            notifications.setChecked(false);
        }

        if (deviceDetailItem.get("active").toString().equalsIgnoreCase("1")) {
            active.setChecked(true);
        } else {
            active.setChecked(false);
        }

        // These type checks match case exactly. Types other than the four listed here leave both
        // flags false and leave the length field as set above.
        if (deviceDetailItem.get("type").toString().equals("LATCH") || deviceDetailItem.get("type").toString().equals("VIRTUAL_LATCH")) {
            latchButton.setBackgroundColor(getResources().getColor(R.color.app_green));
            pulseButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            latchSelected = true;
            pulseSelected = false;

            pulseDuration.setVisibility(View.GONE);
            pulseDurationTitle.setVisibility(View.GONE);
        } else if (deviceDetailItem.get("type").toString().equals("PULSE") || deviceDetailItem.get("type").toString().equals("VIRTUAL_PULSE")) {
            pulseButton.setBackgroundColor(getResources().getColor(R.color.app_green));
            latchButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));

            pulseSelected = true;
            latchSelected= false;

            pulseDuration.setVisibility(View.VISIBLE);
            pulseDurationTitle.setVisibility(View.VISIBLE);
        }

        changeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the UI thread because it creates views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getRootView().getContext());

                        builder.setTitle("Choose an icon");

                        GridView gridView = new GridView(getView().getRootView().getContext());
                        gridView.setNumColumns(4);
                        // The adapter is given resource -1 and no items. getView and getCount are
                        // overridden, so it draws its cells and gets its size from the icon array
                        // instead.
                        gridView.setAdapter(new ArrayAdapter<String>(getView().getRootView().getContext(),-1)
                        {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {

                                Resources res = getResources();
                                // Loaded on each call. The position indexes straight into the icon
                                // array.
                                iconArray = res.obtainTypedArray(R.array.device_icon_array);

                                Drawable drawable = iconArray.getDrawable(position);

                                ImageView imageView=new ImageView(getContext());
                                // Each cell is a 150 by 150 pixel ImageView.
                                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(150,150);
                                imageView.setLayoutParams(layoutParams);
                                imageView.setImageDrawable(drawable);

                                return imageView;
                            }

                            @Override
                            public int getCount() {

                                Resources res = getResources();
                                iconArray = res.obtainTypedArray(R.array.device_icon_array);

                                return iconArray.length();
                            }
                        });

                        builder.setView(gridView);

                        // show() returns the dialog, which is kept so the click handler can
                        // dismiss it.
                        final AlertDialog popup = builder.show();

                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // The resource name has the form "package:type/name". Splitting on
                                // "/" keeps the name, so ".../garage" becomes "garage.png".
                                String resourceName = v.getResources().getResourceName(iconArray.getResourceId(position, 0));
                                String[] resourceNameParts = resourceName.split("/");

                                imageName = resourceNameParts[1] + ".png";

                                // The "default_1" drawable is stored as "default.png".
                                if (imageName.equals("default_1.png")) {
                                    imageName = "default.png";
                                }

                                // The new icon shows on the button at once. It reaches the server
                                // only when Save is pressed.
                                changeIcon.setBackgroundResource(ImageReferences.getInstance(getContext()).deviceImages.get(imageName));

                                popup.dismiss();
                            }
                        });

                    }
                });

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs only when the button is enabled, and that depends on the permission
                // checks above and on the lookup in onResume.
                updateDeviceDetails();
            }
        });

        // Tapping latch hides the length with INVISIBLE, which keeps its space. The initial setup
        // uses GONE.
        latchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latchButton.setBackgroundColor(getResources().getColor(R.color.app_green));
                pulseButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));

                latchSelected = true;
                pulseSelected = false;

                pulseDuration.setVisibility(View.INVISIBLE);
                pulseDurationTitle.setVisibility(View.INVISIBLE);
            }
        });

        // Choosing pulse shows the length field, which updateDeviceDetails reads when its text is
        // not empty.
        pulseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pulseButton.setBackgroundColor(getResources().getColor(R.color.app_green));
                latchButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));

                pulseSelected= true;
                latchSelected = false;

                pulseDuration.setVisibility(View.VISIBLE);
                pulseDurationTitle.setVisibility(View.VISIBLE);
            }
        });


        // The camect text opens the list of camects for this pin. That screen can read camectID
        // and camectRelationships from DataController.
        txtCamect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.action_devicePinSettingsFragment_to_camectListFragment);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only output pins with a latch or pulse type get the camect lookup. Below firmware 1.7,
        // Save is enabled at once without it.
        if (latchSelected || pulseSelected) {
            // Firmware 1.7 or later passes: 1.7, 2.0 and 3.9 pass, while 1.6 does not.
            if (AppUtils.firmwareAtLeast(firmwareMajor, firmwareMinor, 1, 7)) {
                // The spinner stays visible until the response is handled on the main thread.
                camect_check_spinner.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HTTPClient.getCamectRelationships(deviceUUID, new Callback() {

                                @Override
                                public void onFailure(@NotNull Call call, IOException e) {

                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                    Gson gson = new GsonBuilder().create();
                                    camectRelationships = new HashMap<String, String>();

                                    Type type = new TypeToken<HashMap<String, String>>() {
                                    }.getType();

                                    // The parsed map replaces the empty one just created. It is
                                    // also stored in DataController for the camect list screen.
                                    camectRelationships = gson.fromJson(response.body().string(), type);
                                    DataController.getInstance(getContext()).camectRelationships = camectRelationships;

                                    // The lookup returns null when this pin has no entry in the
                                    // response.
                                    camectID = camectRelationships.get(pinTappedString);
                                    DataController.getInstance(getContext()).camectID = camectID;

                                    // If the fragment is no longer attached, processing stops here
                                    // before any view is touched.
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtCamect.setVisibility(View.VISIBLE);

                                            camect_check_spinner.setVisibility(View.INVISIBLE);

                                            // An empty ID shows "Link Camect" in white. Any other
                                            // ID shows "Change Camect" in green.
                                            if (camectID.equals("")) {
                                                txtCamect.setText("Link Camect");
                                                txtCamect.setTextColor(getResources().getColor(R.color.white));
                                            } else {
                                                txtCamect.setText("Change Camect");
                                                txtCamect.setTextColor(getResources().getColor(R.color.app_green));
                                            }

                                            // Save is enabled here once the lookup returns,
                                            // whatever the earlier role checks set.
                                            saveButton.setEnabled(true);
                                        }
                                    });

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else {
                saveButton.setEnabled(true);
            }

        }

        // Only VIRTUAL_INPUT pins check for an external link.
        Map<String, Object> deviceDetailItem = (Map<String, Object>) deviceDetails.get(pinTappedString);

        if (deviceDetailItem.get("type").toString().equalsIgnoreCase("VIRTUAL_INPUT")) {
            getVirtualRelationships();
        }
    }

    /**
     * Fetches the device's virtual input links. The response is expected to be a JSON object whose
     * "data" list holds maps with "virtualInput" and "type" entries. The label and alreadyLinked
     * are updated on the main thread.
     */
    public void getVirtualRelationships() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HTTPClient.getVirtualRelationships(deviceUUID, new Callback() {

                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            Gson gson = new GsonBuilder().create();
                            Type type;
                            Map<String, Object> responseMap = new HashMap<>();


                            type = new TypeToken<Map<String, Object>>() {}.getType();
                            // Gson reads the whole body into a generic map, so "data" comes back
                            // as a list of maps.
                            responseMap = gson.fromJson(response.body().string(), type);

                            ArrayList<Map<String,Object>> virtualRelationships = (ArrayList<Map<String, Object>>) responseMap.get("data");

                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Both values are reset before the scan, so a link that no
                                        // longer exists falls back to the default text.
                                        alreadyLinked = false;
                                        linkSigfox.setText("Link to external source");

                                        // The loop does not stop at the first match. If several
                                        // entries match this pin, the last one sets the label.
                                        for (Map<String,Object> item: virtualRelationships) {
                                            if (item.get("virtualInput").toString().equalsIgnoreCase(pinTappedString)) {
                                                linkSigfox.setText(item.get("type").toString());
                                                alreadyLinked= true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // The body has already been read into a string above, so the response
                            // can be closed here.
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
     * Copies the form into this pin's inner map, sets the type and icon, puts both per-pin maps
     * back and calls save. The ID comes from DataController.pinTapped, which matches
     * pinTappedString while the same pin stays open.
     */
    public void updateDeviceDetails() {
        String id = String.valueOf(DataController.getInstance(getContext()).pinTapped);

        Map<String, Object> deviceDetailsExtraItem = (Map<String, Object>) deviceDetailsExtra.get(pinTappedString);

        pinNameObject = (Map<String, Object>) editedDeviceDetails.get(id);

        pinNameObject.put("pinName", siteName.getText().toString());
        pinNameObject.put("pinStatusOn", onStatusName.getText().toString());
        pinNameObject.put("pinStatusOff", offStatusName.getText().toString());

        // An empty length leaves the stored value as it is. Text that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        if (!pulseDuration.getText().toString().equals("") && !pulseDuration.getText().toString().equals(null)) {
            pinNameObject.put("length", Integer.valueOf(pulseDuration.getText().toString()));
        }

        // The switches are stored as 1 or 0, the form that onViewCreated reads back as "1".
        if (active.isChecked()) {
            pinNameObject.put("active", 1);
        } else {
            pinNameObject.put("active", 0);
        }

        if (notifications.isChecked()) {
            pinNameObject.put("notificationActive", 1);
        } else {
            pinNameObject.put("notificationActive", 0);
        }

        // Latch becomes VIRTUAL_LATCH only when the firmware is at least 1.7 and camectID is not
        // empty. Firmware 1.7 with a linked camect gives VIRTUAL_LATCH, and firmware 1.6 gives
        // LATCH. Pulse is always stored as PULSE.
        if (latchSelected) {
            boolean virtualLatch = false;

            if (AppUtils.firmwareAtLeast(firmwareMajor, firmwareMinor, 1, 7) && !camectID.equals("")) {
                virtualLatch = true;
            }

            if (virtualLatch) {
                pinNameObject.put("type", "VIRTUAL_LATCH");
            } else {
                pinNameObject.put("type", "LATCH");
            }

        } else if (pulseSelected) {
            pinNameObject.put("type", "PULSE");
        }

        // Output types always get the default icon. Input types keep the one shown or picked.
        if (pinNameObject.get("type").equals("LATCH") || pinNameObject.get("type").equals("PULSE") || pinNameObject.get("type").equals("VIRTUAL_LATCH") || pinNameObject.get("type").equals("VIRTUAL_PULSE")) {
            imageName = "default.png";
        }

        // The icon goes into the extras map, which is sent in its own request.
        deviceDetailsExtraItem.put("icon", imageName);


        // Put the objects back into the maps
        editedDeviceDetails.put(id, pinNameObject);
        editedDeviceDetailsExtra.put(id, deviceDetailsExtraItem);

        // Both whole maps are sent, not just the pin being edited.
        save(editedDeviceDetails, editedDeviceDetailsExtra);

    }

    /**
     * Sends the extras map and the details map as JSON, each on its own thread. Any failure shows
     * the toast and keeps the screen open.
     */
    public void save(final Map<String, Object> editedDeviceDetails, final Map<String, Object> editedDeviceDetailsExtra) {
        deviceID = DataController.getInstance(getContext()).deviceID;

        // The two requests run in parallel with no ordering. Whichever response comes first
        // navigates back; the other finds the pin list already showing, or this screen gone, and
        // stays where the user is, even on the next pin's screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // JSONObject builds the JSON from the nested maps and lists of the whole
                    // extras map.
                    String json = new JSONObject(editedDeviceDetailsExtra).toString();

                    HTTPClient.updateDeviceDetailsExtra(json, deviceID, new Callback() {

                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            showSaveFailed();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The navigation runs only while this fragment is resumed and
                                    // still the current destination, so a late response does not
                                    // move the user away from another screen.
                                    if (isResumed() && navController.getCurrentDestination().getId() == R.id.devicePinSettingsFragment)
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = new JSONObject(editedDeviceDetails).toString();

                    HTTPClient.updateDeviceDetails(json, deviceID, new Callback() {

                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                            showSaveFailed();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DataController gets the sent map only after the details
                                    // request succeeds.
                                    DataController.getInstance(getContext()).deviceDetails = editedDeviceDetails;
                                    if (isResumed() && navController.getCurrentDestination().getId() == R.id.devicePinSettingsFragment)
                                        navController.navigate(R.id.action_devicePinSettingsFragment_to_navigation_settings);
                                    // Hides the keyboard, which the text fields may have left
                                    // open.
                                    hideKeyboard();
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
     * Tells the user that a save did not reach the server. The screen stays open, so Save can be
     * tapped again.
     */
    public void showSaveFailed() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "Failed to update, please try again later", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the fragment view's window token. When the fragment has no view, it does nothing.
     */
    public void hideKeyboard() {
        View view = this.getView();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
