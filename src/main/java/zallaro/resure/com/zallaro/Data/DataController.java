/*
 * Holds the app's shared state as one process-wide object whose public mutable fields screens read
 * and write directly. getInstance creates it lazily with the first caller's context, and the
 * constructor fills every field with an empty collection, an empty string or a fixed default.
 * saveData writes user, devicePins and devices as Gson JSON plus the auto-login and grid-view
 * flags to the private "SharedPrefs" preferences; loadData reads back user, those flags and
 * gridView, and derives token from the saved user.
 */
package zallaro.resure.com.zallaro.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataController {

    //The Context
    private final Context mContext;

    //the single shared instance
    private static DataController mInstance;

    /**
     * Persisted under USER; loadData replaces it with whatever Gson parses from that key, so it
     * can be null afterwards, which the token logic checks for.
     */
    public Map<String,Object> user;
    /**
     * Filled by the sign-up screen with IPIO_NAME, IPIO_EMAIL and IPIO_VERIFIED; saveData does not
     * persist it.
     */
    public Map<String,Object> tempUser;
    public Map<String, Object> tempDevice;
    public ArrayList<Map<String,Object>> devices;
    public Map<String, String> device;
    public Map<String, String> currentDevice;
    public List<String[]> devicePins;

    public Boolean autoArmAll;

    public int positionToDelete = 0;

    public Map<String,Object> deviceDetailExtras;

    public Map<String, Object> rules;
    public Map<String, Object> rule;
    public Map<String, Object> newRule;
    public ArrayList<String> firmwareRequests;

    public String role;

    public boolean autologinRequested;
    public boolean autoLogin;

    public boolean gridView;

    public String host = "";
    public int UserID;
    public int ManagerID;
    public boolean polling;


    public boolean deepFragment;
    public boolean deepFragSettings;
    public boolean deepFragRules;
    public boolean deepFragSmartRules;


    public String deviceType;
    public String token;

    public int pinTapped;
    public String pinTappedString;
    public String _inputSelected;
    public int firmwareMajor;
    public int firmwareMinor;

    public int deviceIndex;
    public int deviceID;

    public HashMap<String,String> camectRelationships;
    public String DeviceUUID;
    public String camectLinked;
    public String camectID;
    public String[] camectIDComponents;

    public boolean notificationsEnabled;

    public boolean camectFragment;

    public String devicePin;
    public String selectedCamectID;

    public String ip;
    public String pass;


    public Map<String,Object> deviceDetails;
    public boolean editMode;

    public ArrayList<String> onStatus = new ArrayList<>();
    public ArrayList<String> offStatus = new ArrayList<>();
    public ArrayList<String> OutputStringList = new ArrayList<>();



    /**
     * Opened once in the constructor and shared by loadData and saveData.
     */
    SharedPreferences sharedPrefs;
    public String pin;
    public ArrayList<Map<String,Object>> discoveredDevices;
    public ArrayList<Map<String,Object>> users;

    /**
     * Synchronized so concurrent first calls cannot create two instances; only the first call's
     * context is kept and later context arguments are ignored.
     */
    public static synchronized DataController getInstance(Context context) {

        //If the object is not initialized, then it will initialize the object
        if (mInstance == null) {
            mInstance = new DataController(context);
        }

        //Returning the instance
        return mInstance;
    }

    /**
     * Sets defaults so callers can read any collection field without null checks until loadData
     * replaces user.
     */
    public DataController(Context context){
        mContext = context;

        user = new HashMap<String, Object>();
        tempUser = new HashMap<String, Object>();
        tempDevice = new HashMap<String, Object>();
        devices = new ArrayList<Map<String,Object>>();
        device = new HashMap<String, String>();
        currentDevice = new HashMap<String, String>();
        devicePins = new ArrayList<String[]>();
        sharedPrefs = mContext.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        discoveredDevices = new ArrayList<Map<String,Object>>();

        users = new ArrayList<Map<String,Object>>();

        // _inputSelected and pin start as a single space, not an empty string.
        _inputSelected = " ";
        pin = " ";

        //fragment backstack reference variables
        deepFragment = false;
        deepFragSettings = false;
        deepFragRules = false;
        deepFragSmartRules = false;

        //gridview
        gridView = true;

        editMode = false;
        role = "";

        deviceDetails = new HashMap<String, Object>();
        rules = new HashMap<String, Object>();
        rule = new HashMap<String, Object>();
        newRule = new HashMap<String, Object>();
        firmwareRequests = new ArrayList<String>();

        deviceDetailExtras = new HashMap<String,Object>();


        pinTapped = 0;

        firmwareMajor = 0;
        firmwareMinor = 0;

        token = "";

        autoArmAll = true;

        //camect
        camectFragment = false;
        camectRelationships = new HashMap<String,String>();
        DeviceUUID = "";
        camectLinked = "";
        pinTappedString = "";
        camectID = "";
        camectIDComponents = new String[]{};
        devicePin = "";
        selectedCamectID = "";

        ip = "";
        pass = "";


        deviceIndex = 0;
        deviceID = 0;
    }

    public void loadData(){
        String savedUser = sharedPrefs.getString("USER","");
        String savedPins = sharedPrefs.getString("PINS","");
        String savedDevices = sharedPrefs.getString("DEVICES","");

        // Both auto-login flags default to false when nothing was saved.
        autologinRequested = sharedPrefs.getBoolean("AUTO_LOGIN_REQUESTED", false);
        autoLogin = sharedPrefs.getBoolean("AUTO_LOGIN", false);

        Gson gson = new GsonBuilder().create();
        Type typeUser = new TypeToken<Map<String,Object>>(){}.getType();
        Type typePins = new TypeToken<List<String[]>>(){}.getType();
        Type typeDevices = new TypeToken<List<Map<String,Object>>>(){}.getType();

        // Gson reads numbers inside an Object-valued map as Double, so callers reading numeric
        // user fields get Double values.
        user = gson.fromJson(savedUser, typeUser);

        if(user!= null){
            if(!user.isEmpty()){
                // A non-empty saved user must contain TOKEN, whose string form becomes token; when
                // user is null, token keeps its previous value.
                token = user.get("TOKEN").toString();
            }else{
                token = "";
            }
        }

        // Grid view defaults to on when no preference was saved, matching the constructor's
        // default.
        gridView = sharedPrefs.getBoolean("GRID_VIEW", true);

    }

    public void saveData(){

        Gson gson = new GsonBuilder().create();
        String user_json = gson.toJson(user);
        String devicePins_json = gson.toJson(devicePins);
        String devices_json = gson.toJson(devices);

        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString("USER", user_json);
        editor.putString("PINS", devicePins_json);
        editor.putString("DEVICES", devices_json);

        //autologin
        editor.putBoolean("AUTO_LOGIN_REQUESTED", autologinRequested);
        editor.putBoolean("AUTO_LOGIN", autoLogin);

        //view preference
        editor.putBoolean("GRID_VIEW", gridView);


        // commit writes synchronously on the calling thread, so all keys are stored together
        // before saveData returns.
        editor.commit();
    }
}
