/*
 * Builds requests for each server endpoint and sends them synchronously through one shared
 * OkHttpClient, reporting the outcome to the caller's OkHttp Callback on the calling thread. Each
 * public method builds an endpoint path from Constants plus its arguments and, for POST and PUT, a
 * JSON body, then hands off to startPostRequest, startPutRequest or startGetRequest. Those record
 * the request in per-thread fields, attach the stored token and client headers from
 * DataController, execute the call, and pass the reply to handleResponse. A 200 goes to
 * onResponse, a 401 starts a refresh-token request that stores the new token and replays the
 * recorded request, and other statuses and IOExceptions replay it through retry() until
 * MAX_RETRIES is reached, then onFailure runs. The constructor must run before the first request,
 * since every request reads stored user data through the static context.
 */
package zallaro.resure.com.zallaro.Network;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.util.Constants;

/**
 * Client for handling HTTP requests with the server. All public methods in this class send synchronous HTTP requests to the server and report the result through the given callback.
 */

public class HTTPClient {

    /**
     * Media type for every POST and PUT body built here; each body is a UTF-8 JSON string.
     */
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    /**
     * Status that handleResponse answers with a refresh-token request instead of a plain replay.
     */
    private static final int NOT_AUTHORISED = 401;
    /**
     * The only status passed to the callback's onResponse; every other code is replayed or failed,
     * so a 201 or 204 reply counts as a failure here.
     */
    private static final int SUCCESS = 200;

    /**
     * One client is shared by every request on every thread. Only its blocking execute() is used,
     * so replies are never delivered on OkHttp's dispatcher threads.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * Static and overwritten by each constructor call, so the most recent context serves all
     * requests. Every start method resolves DataController through it, so an HTTPClient must be
     * constructed before the first request; until then it is null.
     */
    public static Context mContext;


    /**
     * The server's base address; empty means the production server. Local runs and tests point it
     * at the stand-in server (stubs/).
     */
    public static String address = "";

    public static String user = "";
    public static String pass = "";


    /**
     * With the value 3, a call that keeps failing is tried four times in all: the first attempt at
     * count 0, then replays at counts 1, 2 and 3. At count 3 the check retries < MAX_RETRIES fails
     * and onFailure runs.
     */
    private static int MAX_RETRIES = 3;
    /**
     * This counter is kept per thread, as each request runs on its caller's thread. It is reset to
     * 0 on success or when retries run out, and retry() increases it.
     */
    private static ThreadLocal<Integer> retries = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            // Each thread starts at zero, so its first request gets the full set of replays.
            return 0;
        }
    };

    /**
     * These fields hold the request most recently started on each thread, so retry() and the token
     * refresh can replay it on that thread. Another request started on the same thread overwrites
     * them; requests on other threads do not.
     */
    private static ThreadLocal<String> lastURL = new ThreadLocal<>();
    private static ThreadLocal<Callback> lastCallback = new ThreadLocal<>();
    private static ThreadLocal<callType> lastCallType = new ThreadLocal<>();
    /**
     * Only POST and PUT write this; a GET leaves the previous body in place, which retry() does
     * not read for GET.
     */
    private static ThreadLocal<String> lastPostBody = new ThreadLocal<>();

    /**
     * Constructor for HTTPClient which sets the context used to access the stored user data.
     * @param activity The calling activity (not used).
     * @param context The context used to get the DataController instance.
     */
    public HTTPClient(Activity activity, Context context) {
        // Static assignment, so constructing a second HTTPClient replaces the context for every
        // user of the class, not just this instance.
        mContext = context;
    }

    // ============================= PRIVATE HELPER FUNCTIONS ======================================

    private static String buildUrl(String urlPostFix) {
        // The postfix is appended with no separator, so any slash between host and path must come
        // from the endpoint string. The fallback host applies only while address is the empty
        // string.
        return (address.isEmpty() ? "https://api.example" : address) + urlPostFix;
    }

    /**
     * Sends profile name, email, pin and app name as JSON. It goes through startPostRequest, the
     * one path that also works when no user is stored yet, in which case no Authorization or
     * Client headers are sent.
     */
    public static void addNewUser(String profile, String email, String pin, String app, Callback response) {
        String postURL = Constants.REST_REGISTER;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("name", profile);
        jsonBody.addProperty("email", email);
        jsonBody.addProperty("pin", pin);
        jsonBody.addProperty("appName", app);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }
    /**
     * Sends the credentials plus the instanceToken in one POST; environment and type are fixed
     * strings, so every login reports itself as a production Android client. The reply reaches the
     * callback untouched, so storing any returned token is left to the callback.
     */
    public static void login(String email, String pin, String app, String instanceToken, String profile, Callback response) {
        String postURL = Constants.REST_TOKEN;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("email", email);
        jsonBody.addProperty("pin", pin);
        jsonBody.addProperty("name", profile);
        jsonBody.addProperty("token", instanceToken);
        jsonBody.addProperty("appName", app);
        jsonBody.addProperty("environment", "production");
        jsonBody.addProperty("type", "Android");

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }
    /**
     * Path is REST_GET_DEVICES, then userID, then "/all", joined as given with no URL encoding.
     */
    public static void getUsersDevices(String userID, Callback response) {
        String postURL = Constants.REST_GET_DEVICES+userID+"/all";

        startGetRequest(postURL, response);
    }

    /**
     * The device UUID and numeric user id become two path segments, with a slash inserted only
     * between them.
     */
    public static void getSingleDevice(String device_UUID, int user_id, Callback response) {
        String postURL = Constants.REST_GET_SINGLE_DEVICE+device_UUID+"/"+user_id;

        startGetRequest(postURL, response);
    }

    /**
     * Starts the token refresh used by handleResponse on a 401. It takes no callback: the outcome
     * goes to the callback recorded for the current thread, so it must run on the thread whose
     * request was recorded.
     */
    public static void getRefreshToken() {

        String postURL = Constants.REST_REFRESH_TOKEN;

        startRefreshRequest(postURL);

    }

    /**
     * PUT with the device ID appended straight onto the endpoint string; details travel as one
     * JSON string field, so structured data must already be serialised by the caller.
     */
    public static void updateDeviceDetails(String details, int deviceID, Callback response) {
        String postURL = Constants.REST_UPDATE_DEVICE_DETAILS+deviceID;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceDetails", details);

        String json = jsonBody.toString();

        startPutRequest(postURL, json, response);
    }

    /**
     * Unlike most paths here, a slash is inserted before the numeric deviceID as well as before
     * the uuid.
     */
    public static void updateDeviceName(int deviceID, String uuid, String name, Callback response) {
        String postURL = Constants.REST_UPDATE_NAME+"/"+deviceID+"/"+uuid;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceName", name);

        String json = jsonBody.toString();

        startPutRequest(postURL, json, response);
    }

    /**
     * A fresh random eventID goes into each call's body. Because retry() replays the stored body
     * text, every replay of one call carries that same eventID, while a second call gets a new
     * one.
     */
    public static void pulseIOSwitch(int userID, int switchPin, int pulseTime, String uuid, Callback response) {
        String postURL = Constants.REST_SOCKET_SET_PULSE;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("pin", switchPin);
        jsonBody.addProperty("pulseTime", pulseTime);
        jsonBody.addProperty("user", userID);
        jsonBody.addProperty("eventID", UUID.randomUUID().toString());

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * Same body as pulseIOSwitch, posted to REST_SWITCH_VIRTUAL_PULSE.
     */
    public static void pulseIOSwitchVirtual(int userID, int switchPin, int pulseTime, String uuid, Callback response) {
        String postURL = Constants.REST_SWITCH_VIRTUAL_PULSE;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("pin", switchPin);
        jsonBody.addProperty("pulseTime", pulseTime);
        jsonBody.addProperty("user", userID);
        jsonBody.addProperty("eventID", UUID.randomUUID().toString());

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * A switchPin of -1 selects every pin: allPins becomes "all" and pin is still sent as -1. Any
     * other value, such as 2, sends allPins "no" with pin 2. The state is sent as a JSON boolean.
     */
    public static void switchIOSwitch(int userID, int switchPin, boolean switchState, String uuid, Callback response) {
        String postURL = Constants.REST_SOCKET_SET_STATE;

        String allPins = "no";
        if(switchPin == -1) {
            allPins = "all";
        }

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("allPins", allPins);
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("pin", switchPin);
        jsonBody.addProperty("state", switchState);
        jsonBody.addProperty("user", userID);
        jsonBody.addProperty("eventID", UUID.randomUUID().toString());

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * Same body rules as switchIOSwitch, including the -1 all-pins case, posted to
     * REST_SWITCH_VIRTUAL_SWITCH.
     */
    public static void switchIOVirtualSwitch(int userID, int switchPin, boolean switchState, String uuid, Callback response) {
        String postURL = Constants.REST_SWITCH_VIRTUAL_SWITCH;

        String allPins = "no";
        if(switchPin == -1) {
            allPins = "all";
        }

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("allPins", allPins);
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("pin", switchPin);
        jsonBody.addProperty("state", switchState);
        jsonBody.addProperty("user", userID);
        jsonBody.addProperty("eventID", UUID.randomUUID().toString());

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);


    }

    /**
     * Same body again, posted to API_VIRTUAL_SET_STATE; the three switch methods differ only in
     * the endpoint constant.
     */
    public static void switchVirtualIOSwitch(int userID, int switchPin, boolean switchState, String uuid, Callback response) {
        String postURL = Constants.API_VIRTUAL_SET_STATE;

        String allPins = "no";
        if(switchPin == -1) {
            allPins = "all";
        }

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("allPins", allPins);
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("pin", switchPin);
        jsonBody.addProperty("state", switchState);
        jsonBody.addProperty("user", userID);
        jsonBody.addProperty("eventID", UUID.randomUUID().toString());

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * GET with the uuid appended; only a 200 reaches onResponse, so the callback reads the answer
     * from that reply's body.
     */
    public static void checkDeviceExists(String uuid, Callback response) {
        String postURL = Constants.REST_CHECK_DEVICE_EXISTS+uuid;

        startGetRequest(postURL, response);
    }

    /**
     * The device UUID is sent under the key deviceID, and userID is sent as a JSON string.
     */
    public static void addDevice(String device_uuid, String userID, String deviceName, Callback response) {
        String postURL = Constants.REST_ADD_DEVICE;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceID", device_uuid);
        jsonBody.addProperty("userID", userID);
        jsonBody.addProperty("deviceName", deviceName);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * Leaving a device is a GET with userID and device UUID in the path; no body is sent.
     */
    public static void leaveDevice(int userID, String device_uuid, Callback response) {
        String postURL = Constants.REST_LEAVE_DEVICE+userID+"/"+device_uuid;

        startGetRequest(postURL, response);
    }

    public static void getDevicesUsers(String device_uuid, Callback response) {
        String postURL = Constants.REST_GET_DEVICES_USERS+device_uuid;

        startGetRequest(postURL, response);
    }

    /**
     * Path order is userID then device UUID, separated by one slash.
     */
    public static void getDeviceReminders(String userID, String device_uuid, Callback response) {
        String postURL = Constants.REST_GET_REMINDERS+userID+"/"+device_uuid;

        startGetRequest(postURL, response);
    }

    /**
     * Sends only the device and user IDs as JSON strings; no reminder time or days are included.
     */
    public static void createDeviceReminders(String userID, String device_uuid, Callback response) {
        String postURL = Constants.REST_CREATE_REMINDERS;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceID", device_uuid);
        jsonBody.addProperty("userID", userID);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * The reminder ID and numeric user ID form the path; active, timeDate and days go as JSON
     * strings, with timeDate sent under the key time.
     */
    public static void updateReminder(String active, String timeDate, String days, String reminderID, int userID, Callback response) {
        String postURL = Constants.REST_UPDATE_REMINDER+reminderID + "/" + userID;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("active", active);
        jsonBody.addProperty("time", timeDate);
        jsonBody.addProperty("days", days);

        String json = jsonBody.toString();

        startPutRequest(postURL, json, response);
    }

    /**
     * The fixed suffix "/app" follows the uuid in the path.
     */
    public static void getEventsLog(String uuid, Callback response) {
        String getURL = Constants.REST_GET_EVENTS_LOG + uuid + "/app";

        startGetRequest(getURL, response);
    }

    public static void updateFirmware(String uuid, Callback response) {
        // Firmware update is asked for with a plain GET to UPDATE_FIRMWARE, a slash and the uuid.
        String urlPostfix = Constants.UPDATE_FIRMWARE + "/" + uuid;

        //No body so easy!
        startGetRequest(urlPostfix, response);
    }

    /**
     * Posts all six invite fields as JSON strings, including device name and app name alongside
     * the invitee's email and role.
     */
    public static void inviteUser(String appName, String deviceID, String userID, String role, String email, String deviceName, Callback response) {
        String postURL = Constants.REST_INVITE_USER;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceID", deviceID);
        jsonBody.addProperty("userID", userID);
        jsonBody.addProperty("role", role);
        jsonBody.addProperty("email", email);
        jsonBody.addProperty("deviceName", deviceName);
        jsonBody.addProperty("appName", appName);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, response);
    }

    /**
     * All four values, the email included, are joined into the GET path as given, with no URL
     * encoding, in the order deviceID, userID, email, userToDelete.
     */
    public static void removeUser(String deviceID, String userID, String email, int userToDelete, Callback response) {
        String postURL = Constants.REST_REMOVE_USER + deviceID + "/" + userID + "/" + email + "/" + userToDelete;

        startGetRequest(postURL, response);
    }


    /**
     * The new PIN goes under the key pin and the previous one under oldPin.
     */
    public static void changePin(String oldPin, String newPin, String userID, Callback callback) {

        String postURL = Constants.REST_CHANGE_PIN;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userID", userID);
        jsonBody.addProperty("oldPin", oldPin);
        jsonBody.addProperty("pin", newPin);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * notificationBoolean is sent as a JSON string, so "true" arrives as the text "true", not as a
     * boolean.
     */
    public static void updateUserNotifications(String notificationBoolean, String userID, Callback callback) {
        String postURL = Constants.REST_UPDATE_USER_NOTIFICATIONS;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("userID", userID);
        jsonBody.addProperty("notifications", notificationBoolean);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * Carries only email and app name; through startPostRequest it also works with no stored user,
     * in which case no auth headers are sent.
     */
    public static void resetPin(String email, String application, Callback callback) {
        String postURL = Constants.REST_PIN_RESET;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("email", email);
        jsonBody.addProperty("appName", application);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * Posts the email alone; the answer is read from the reply by the callback.
     */
    public static void checkEmail(String email, Callback callback) {
        String postURL = Constants.REST_CHECK_EMAIL;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("email", email);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);

    }

    public static void getBeacons(String uuid, Callback callback) {
        String getURL = Constants.GET_BEACON + uuid;

        startGetRequest(getURL, callback);
    }

    /**
     * The device uuid is in the path and removeUUID is the only body field, sent under the key
     * beacon.
     */
    public static void updateBeacon(String uuid, String removeUUID, Callback callback) {
        String postURL = Constants.UPDATE_BEACON + uuid;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("beacon", removeUUID);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * ruleName goes under input, rule under inputRule, type under inputType and enabled under
     * active; the three int arguments become JSON numbers, the rest strings.
     */
    public static void updateInputRule(String uuid, String ruleName, String outputs, int rule, int type, int enabled, Callback callback) {
        String postURL = Constants.UPDATE_INPUT_RULE;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("input", ruleName);
        jsonBody.addProperty("outputs", outputs);
        jsonBody.addProperty("inputRule", rule);
        jsonBody.addProperty("inputType", type);
        jsonBody.addProperty("active", enabled);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * Same body as updateInputRule, posted to REST_UPDATE_VIRTUAL_INPUT_RULE.
     */
    public static void updateInputRuleVirtual(String uuid, String ruleName, String outputs, int rule, int type, int enabled, Callback callback) {
        String postURL = Constants.REST_UPDATE_VIRTUAL_INPUT_RULE;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("input", ruleName);
        jsonBody.addProperty("outputs", outputs);
        jsonBody.addProperty("inputRule", rule);
        jsonBody.addProperty("inputType", type);
        jsonBody.addProperty("active", enabled);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    public static void getInputRules(String uuid, Callback callback) {
        // A slash is inserted between GET_INPUT_RULES and the uuid.
        String postURL = Constants.GET_INPUT_RULES + "/" + uuid;

        startGetRequest(postURL, callback);
    }

    public static void getVirtualRelationships(String uuid, Callback callback) {
        String postURL = Constants.REST_VIRTUAL_RELATIONSHIPS + "/" + uuid;

        startGetRequest(postURL, callback);
    }

    public static void getVirtualInputRules(String uuid, Callback callback) {
        String postURL = Constants.REST_GET_VIRTUAL_INPUT_RULES + "/" + uuid;

        startGetRequest(postURL, callback);
    }

    public static void unlinkSigfoxDevice(String input, String uuid, Callback callback) {
        // Path is REST_DELETE_RELATIONSHIP, then input, then uuid, each preceded by a slash; it is
        // sent as a GET.
        String postURL = Constants.REST_DELETE_RELATIONSHIP + "/" + input + "/" + uuid;

        startGetRequest(postURL, callback);
    }

    /**
     * Parameters are renamed in the body: deviceID becomes device, virtual_input_name becomes
     * virtualInput and input_type_pin becomes virtualType.
     */
    public static void addSigfoxDevice(String deviceID, String pac, String uuid, String virtual_input_name, String input_type_pin, Callback callback) {
        String postURL = Constants.REST_ADD_SIGFOX;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("device", deviceID);
        jsonBody.addProperty("pac", pac);
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("virtualInput", virtual_input_name);
        jsonBody.addProperty("virtualType", input_type_pin);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * The parameter address shadows the static field of the same name, so the body gets the
     * argument, not the server base address. The username is always the fixed string admin.
     */
    public static void addCamect(String uuid, String address, String password, Callback callback) {
        String postURL = Constants.REST_ADD_CAMECT;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("address", address);
        jsonBody.addProperty("username", "admin");
        jsonBody.addProperty("password", password);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * Same fields as addCamect plus the id of the entry being edited.
     */
    public static void editCamect(String uuid, String id, String address, String password, Callback callback) {
        String postURL = Constants.REST_EDIT_CAMECT;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("id", id);
        jsonBody.addProperty("address", address);
        jsonBody.addProperty("username", "admin");
        jsonBody.addProperty("password", password);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    /**
     * Posts uuid, id and pin, all as JSON strings.
     */
    public static void updateCamectRelationship(String uuid, String id, String pin, Callback callback) {
        String postURL = Constants.REST_UPDATE_CAMECT_RELATIONSHIP;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("uuid", uuid);
        jsonBody.addProperty("id", id);
        jsonBody.addProperty("pin", pin);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }

    public static void getCamects(String uuid, Callback callback) {
        String postURL = Constants.REST_GET_CAMECTS + uuid;

        startGetRequest(postURL, callback);
    }

    /**
     * Deletion is a GET with uuid and id as path segments.
     */
    public static void deleteCamect(String uuid, String id, Callback callback) {
        String postURL = Constants.REST_DELETE_CAMECT + uuid + "/" + id;

        startGetRequest(postURL, callback);
    }

    public static void getCamectRelationships(String uuid, Callback callback) {
        String postURL = Constants.GET_CAMECT_RELATIONSHIPS + uuid;

        startGetRequest(postURL, callback);
    }

    public static void getCamectCameras(String uuid, String id, Callback callback) {
        // uuid and id follow GET_CAMECT_CAMS as two segments joined by one slash.
        String postURL = Constants.GET_CAMECT_CAMS + uuid + "/" + id;

        startGetRequest(postURL, callback);
    }

    /**
     * This is a function for people counter devices which tells the device to reset the counter of number of people.
     * @param uuid The device UUID
     * @param callback The callback when a response has been received.
     */
    public static void resetPeopleCount(String uuid, Callback callback){
        // The uuid is appended directly to the constant, and the request is a GET with no body.
        String getURL = Constants.REST_SOCKET_RESET_PEOPLE_COUNT + uuid;
        startGetRequest(getURL,callback);
    }

    /**
     * This is a function for people counter devices which asks the server for the number of people counted by a device.
     * @param uuid The device UUID
     * @param callback The callback when a response has been received.
     */
    public static void getPeopleCount(String uuid, Callback callback){
        String getURL = Constants.REST_SOCKET_GET_COUNT + uuid;
        startGetRequest(getURL, callback);
    }

    /**
     * This is a function for people counter devices which sets the notification threshold of a device.
     * @param uuid The device UUID
     * @param threshold The threshold at which you wish to be notified.
     * @param enabled The state of if a notification is enabled.
     * @param callback The callback when a response has been received.
     */
    public static void setPeopleCounterThresholds(String uuid, String threshold, String enabled, Callback callback){

        // threshold and enabled are strings, so they go out as JSON strings; a threshold of "10"
        // arrives as the text "10".
        String postURL = Constants.REST_SOCKET_SET_THRESHOLDS;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("notification", enabled);
        jsonBody.addProperty("threshold", threshold);
        jsonBody.addProperty("uuid", uuid);

        String json = jsonBody.toString();

        startPostRequest(postURL, json, callback);
    }


    /**
     * PUT with the numeric id appended directly; the extra details go as one JSON string field.
     */
    public static void updateDeviceDetailsExtra(String deviceExtra, int id, Callback callback) {
        String postURL = Constants.UPDATE_DEVICE_EXTRA_DETAILS+id;

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("deviceExtraDetails", deviceExtra);

        String json = jsonBody.toString();

        startPutRequest(postURL, json, callback);
    }

    public static void getScheduledActions(String uuid, Callback callback) {
        String postURL = Constants.REST_GET_SCHEDULED_ACTIONS + uuid;

        startGetRequest(postURL, callback);
    }

    /**
     * Nests the caller's object under reminders, beside deviceUUID, giving a body shaped like
     * {"reminders": {...}, "deviceUUID": uuid}.
     */
    public static void postScheduledActions(String uuid, JsonObject jsonBody, Callback callback) {
        String postURL = Constants.REST_POST_SCHEDULED_ACTIONS;

        JsonObject reminderJSON = new JsonObject();
        reminderJSON.add("reminders", jsonBody);
        reminderJSON.addProperty("deviceUUID", uuid);

        startPostRequest(postURL, reminderJSON.toString(), callback);
    }

    /**
     * Passes an empty string as the body, so startPutRequest takes its non-null branch and sends a
     * JSON content type with a zero-length body.
     */
    public static void overrideScheduledAction(String uuid, Callback callback) {
        String postURL = Constants.REST_OVERRIDE_ACTION + uuid;

        startPutRequest(postURL, "", callback);
    }

    // ===========================================

    /**
     * Called to send a synchronous POST request to the HTTP server.
     * @param apiEndPoint the API end point, should be after the actual API address (for example /api/vX.Y/myAPI)
     * @param postBody the body of the HTTP request, a JSON string should be passed through
     * @param callback should be the callback for when the request has been made and there is a response
     */
    private static void startPostRequest(final String apiEndPoint, final String postBody, final Callback callback) {
        // Recorded before anything else so that retry() and the refresh path can replay exactly
        // this call on this thread.
        lastURL.set(apiEndPoint);
        lastCallback.set(callback);
        lastPostBody.set(postBody);
        lastCallType.set(callType.POST);

        Response response;

        RequestBody body = RequestBody.create(postBody, JSON);
        Request request;

        // POST is the one method that works without a stored user, as registration and login need;
        // missing TOKEN or CLIENT entries become empty header values.
        if(DataController.getInstance(mContext).user != null){
            Map userDataMap = DataController.getInstance(mContext).user;

            String token = userDataMap.get("TOKEN") != null ? userDataMap.get("TOKEN").toString() : "";
            // This local String shadows the client field only inside this block; the newCall
            // below, outside it, still uses the shared OkHttpClient.
            String client = userDataMap.get("CLIENT") != null ? userDataMap.get("CLIENT").toString() : "";

            request = new Request.Builder()
                    .url(buildUrl(apiEndPoint))
                    .post(body)
                    .addHeader("Authorization", token)
                    .addHeader("Client", client)
                    .addHeader("Accepts", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build();

        } else {

            request = new Request.Builder()
                    .url(buildUrl(apiEndPoint))
                    .post(body)
                    .addHeader("Accepts", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build();

        }

        // Declared outside the try so the catch can pass it to onFailure.
        Call result = null;

        try {
            result = client.newCall(request);
            // execute() blocks this thread until the reply arrives or an IOException is thrown,
            // and the callback then runs on this same thread.
            response = result.execute();
            // handleResponse may replay the request through retry() or getRefreshToken(), so when
            // it returns the callback may already have run for a later attempt. An IOException
            // thrown from the callback's onResponse also lands in the catch below.
            handleResponse(result, response, callback);

        } catch (IOException e) {
            // Timeouts for example
            if (retries.get() < MAX_RETRIES) {
                // The retry is recursive. It replays the request stored for this thread, which is
                // this one.
                retry();
            } else{
                // Reset before reporting so the thread's next request starts with a full set of
                // replays.
                retries.set(0);
                callback.onFailure(result, e);
            }
        }
    }

    private static void startPutRequest(final String apiEndPoint, final String postBody, final Callback callback) {
        // Unlike POST, PUT reads TOKEN and CLIENT straight from the stored user map, so a stored
        // user holding both keys is a precondition.
        Map userDataMap = DataController.getInstance(mContext).user;


        String token = userDataMap.get("TOKEN").toString();
        String clientHeader = userDataMap.get("CLIENT").toString();

        Response response;

        // The token is read before this, on every call, so a replay after a refresh picks up the
        // new token.
        lastURL.set(apiEndPoint);
        lastCallback.set(callback);
        lastPostBody.set(postBody);
        lastCallType.set(callType.PUT);

        Request request;
        // overrideScheduledAction's empty string is not null, so it also takes this branch.
        if(postBody != null){
            RequestBody body = RequestBody.create(postBody, JSON);
            request = new Request.Builder()
                    .url(buildUrl(apiEndPoint))
                    .put(body)
                    .addHeader("Authorization", token)
                    .addHeader("Client", clientHeader)
                    .addHeader("Accepts", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(buildUrl(apiEndPoint))
                    .put(null)
                    .addHeader("Authorization", token)
                    .addHeader("Client", clientHeader)
                    .addHeader("Accepts", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .build();
        }





        Call result = null;

        try {
            result = client.newCall(request);
            response = result.execute();
            // Same outcome handling as in startPostRequest: delivery on 200, refresh on 401,
            // replay otherwise.
            handleResponse(result, response, callback);

        } catch (IOException e) {
            // Timeouts for example
            if (retries.get() < MAX_RETRIES) {
                // Replays through lastCallType, which this method set to PUT above, so the same
                // endpoint, body and callback are sent again.
                retry();
            } else{
                retries.set(0);
                callback.onFailure(result, e);
            }
        }
    }

    private static void startGetRequest(final String apiEndPoint, final Callback callback) {
        // GET also needs a stored user holding TOKEN and CLIENT; unlike POST there is no fallback
        // to empty headers.
        Map userDataMap = DataController.getInstance(mContext).user;

        String token = userDataMap.get("TOKEN").toString();
        String clientHeader = userDataMap.get("CLIENT").toString();

        Response response;

        lastURL.set(apiEndPoint);
        lastCallback.set(callback);
        // lastPostBody is left as it was; retry() does not read it for GET.
        lastCallType.set(callType.GET);

        // Only Authorization and Client headers are sent; GET carries no Accepts or Content-Type
        // header.
        Request request = new Request.Builder()
                .url(buildUrl(apiEndPoint))
                .get()
                .addHeader("Authorization", token)
                .addHeader("Client", clientHeader)
                .build();

        Call result = null;

        try {
            result = client.newCall(request);
            response = result.execute();
            handleResponse(result, response, callback);

        } catch (IOException e) {
            // Timeouts for example
            if (retries.get() < MAX_RETRIES) {
                // Each nested replay runs after retries has grown by one, so at most MAX_RETRIES
                // replays stack up on this thread.
                retry();
            } else{
                retries.set(0);
                callback.onFailure(result, e);
            }
        }

    }

    /**
     * Unlike the other start methods it records nothing in the last* fields, so the request
     * replayed afterwards is still the one that got the 401, and failures go to that request's
     * callback.
     */
    private static void startRefreshRequest(final String apiEndPoint) {

        Map userDataMap = DataController.getInstance(mContext).user;

        // With no stored user or refresh token there is nothing to refresh with, so the original
        // request fails.
        if (userDataMap == null || userDataMap.get("REFRESH_TOKEN") == null) {
            retries.set(0);
            lastCallback.get().onFailure(null, null);
            return;
        }

        // The refresh token is sent in the Authorization header in place of the access token.
        String token = userDataMap.get("REFRESH_TOKEN").toString();
        String clientHeader = userDataMap.get("CLIENT").toString();

        Response response;

        Request request = new Request.Builder()
                .url(buildUrl(apiEndPoint))
                .get()
                .addHeader("Authorization", token)
                .addHeader("Client", clientHeader)
                .build();

        try {
            // This response goes to no callback; it is read here and closed below.
            response = client.newCall(request).execute();

            Gson gson = new GsonBuilder().create();
            Map<String, String> returnedData = new HashMap();
            // TypeToken carries the generic Map<String, String> type to Gson, so the reply is
            // parsed as a flat object of string values.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            // Only a 200 reply is read; any other status leaves the map without a token.
            if (response.code() == SUCCESS) {
                returnedData = gson.fromJson(response.body().string(), type);
            }
            response.close();

            // The reply is expected to be a flat JSON object of strings with a "token" key. An
            // error status or an empty reply brings no token, so the original request fails.
            if (returnedData == null || returnedData.get("token") == null) {
                retries.set(0);
                lastCallback.get().onFailure(null, null);
                return;
            }
            String returnedToken = returnedData.get("token");

            // The new token replaces TOKEN in the shared user map, so later requests on any thread
            // send it; REFRESH_TOKEN and CLIENT stay as they were.
            DataController.getInstance(mContext).user.put("TOKEN", returnedToken);

            // Repeat the last request with the new token
            retry();



        } catch (IOException e) {
            // Timeouts for example
            if (retries.get() < MAX_RETRIES) {
                // An IOException here replays the recorded request, not the refresh; if that
                // request gets another 401, handleResponse starts a new refresh.
                retry();
            } else {
                // When retries run out here, the caller of the original request gets the error.
                retries.set(0);
                lastCallback.get().onFailure(null, e);
            }
        }
    }

    /**
     * Decides, for one attempt, between delivering the reply, refreshing the token, replaying or
     * failing, all on the calling thread. On a 200 the open response is handed to the callback,
     * which then reads and closes its body.
     */
    private static void handleResponse(Call call, Response response, Callback callback) throws IOException {
        int responseCode = response.code();
        // 200 succeeds, 401 refreshes the token, anything else is retried until the limit is reached
        switch (responseCode) {
            case SUCCESS:
                // Reset first, so requests that the callback starts on this thread begin at zero.
                retries.set(0);
                callback.onResponse(call, response);
                break;
            case NOT_AUTHORISED:
                // No retry is counted here. The refresh ends by calling retry(), which counts one
                // and replays the recorded request, and that request's result then reaches the
                // original callback. A 401 that persists through MAX_RETRIES refreshes fails.
                if (retries.get() < MAX_RETRIES)
                    getRefreshToken();
                else {
                    retries.set(0);
                    // Failure after the refresh limit carries the call but no exception, so
                    // onFailure implementations must accept a null exception.
                    callback.onFailure(call, null);
                }
                break;
            // Example: a server answering 500 every time gives the first attempt plus three
            // replays, then onFailure(call, null).
            default:
                if (retries.get() < MAX_RETRIES)
                    retry();
                else {
                    retries.set(0);
                    callback.onFailure(call, null);
                }
                break;
        }
    }

    /**
     * Counts one attempt, then re-sends whatever the current thread recorded last through the same
     * start method, which records it again and handles its reply the same way. It returns only
     * after the whole replay chain below it has finished.
     */
    private static void retry() {
        retries.set(retries.get() + 1);
        Log.d("TAG", "Retry #" + retries.get());
        // Only GET, PUT and POST have cases, and those are the three values the start methods
        // record.
        switch (lastCallType.get()){
            case GET: startGetRequest(lastURL.get(), lastCallback.get()); break;
            case PUT: startPutRequest(lastURL.get(), lastPostBody.get(), lastCallback.get()); break;
            case POST: startPostRequest(lastURL.get(), lastPostBody.get(), lastCallback.get()); break;

        }
    }

    /**
     * Tags the recorded request so retry() knows which start method to call again.
     */
    private enum callType {GET, POST, PUT, UPDATE, DELETE};

}
