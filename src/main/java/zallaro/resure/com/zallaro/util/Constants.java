/*
 * Holds the string constants used for server calls: relative paths for the versioned REST API
 * under /api/, routes under /socketio/, a set of uppercase request-type tags, and two plain keys.
 * None of the paths carries a scheme or host, so each must be joined to a base address before use.
 * Every field is a static final String set from a literal, so the Java compiler inlines its value
 * into each class that reads it. A changed value therefore takes effect only in classes recompiled
 * against it.
 */
package zallaro.resure.com.zallaro.util;

public class Constants {

	/**
	 * REST_CHECK_DEVICE_EXISTS, REST_SEARCH, REST_SET_PINS and REST_UPDATE_DEVICE_DETAILS all hold
	 * "/api/v1.0/device/". They are separate constants, so editing one leaves the others as they
	 * are.
	 */
	public static final String REST_CHECK_DEVICE_EXISTS = "/api/v1.0/device/";
	public static final String REST_GET_DEVICES="/api/v1.1/devices/";
	public static final String REST_RENAME_DEVICE_NAME = "/api/v1.0/relationship/";
	public static final String REST_MESSAGE = "/api/v1.0/deviceMessage";
	public static final String REST_PIN_RESET = "/api/v1.1/resetPin";
	public static final String REST_CHANGE_PIN = "/api/v1.0/changePin";
	/**
	 * REST_DELETE_USER and REST_USER share "/api/v1.0/user/", and REST_USERS and
	 * REST_GET_DEVICES_USERS share "/api/v1.0/users/".
	 */
	public static final String REST_DELETE_USER = "/api/v1.0/user/";
	public static final String REST_ADD_DEVICE = "/api/v1.0/relationship";
	/**
	 * The version segment differs between related routes: REST_DEVICES uses v1.0 while
	 * REST_GET_DEVICES uses v1.1 for a devices/ path.
	 */
	public static final String REST_DEVICES = "/api/v1.0/devices/";
	public static final String REST_SEARCH = "/api/v1.0/device/";
	public static final String REST_SET_PINS = "/api/v1.0/device/";
	public static final String REST_REG_DEVICE = "/api/v1.0/register/";
	public static final String REST_DEREG_DEVICE = "/api/v1.0/deregister/";
	public static final String REST_LEAVE_DEVICE = "/api/v1.0/leaveDevice/";
	public static final String REST_LOGOUT = "/api/v1.0/logout";
	public static final String REST_USERS = "/api/v1.0/users/";
	public static final String REST_UPDATE_SWITCH_TYPES = "/api/v1.1/updateSwitchTypes";

	/**
	 * Entries starting with /socketio/ form a tree separate from /api/. UPDATE_FIRMWARE has no
	 * REST_ prefix but is still a path.
	 */
	public static final String UPDATE_FIRMWARE = "/socketio/upgradeFirmware";
	public static final String REST_GET_EVENTS_LOG = "/api/v1.2/events/";
	
	public static final String REST_REMOVE_USER = "/api/v1.2/removeUser/";
	public static final String REST_USER = "/api/v1.0/user/";
	public static final String REST_GET_SINGLE_DEVICE = "/api/v1.2/device/";
	public static final String REST_INVITE_USER = "/api/v1.2/inviteUser";
	public static final String REST_GET_DEVICES_USERS ="/api/v1.0/users/";
	/**
	 * Two rename-pins routes exist: this one under v1.2 and REST_RENAME_PINS under v1.1.
	 */
	public static final String REST_RENAME_PINS_NEW = "/api/v1.2/renamePins/";
	public static final String REST_RENAME_PIN_STATUSES = "/api/v1.2/renamePinStatuses/";
	public static final String REST_UPDATE_DEVICE_DETAILS = "/api/v1.0/device/";
	public static final String REST_GET_NOTIF_DETAILS = "/api/v1.2/notifParams/";
	public static final String REST_UPDATE_NOTIF = "/api/v1.2/notifParams";
	public static final String REST_RENAME_PINS = "/api/v1.1/renamePins/";

	/**
	 * The phone registration routes split by platform segment, androidDevices here and iosDevices
	 * for REST_REG_APNS.
	 */
	public static final String REST_REG_PHONE = "/api/v1.0/mobiles/androidDevices";
	public static final String REST_REG_APNS = "/api/v1.0/mobiles/iosDevices";
	public static final String REST_REGISTER = "/api/v1.2/users";
	public static final String REST_TOKEN = "/api/v1.2/token";

	public static final String REST_GET_LOG = "/api/v1.2/userevents/";
	public static final String REST_REG_HANDSET = "/api/v1.2/handset/androidDevices/";
	public static final String REST_UPDATE_NAME = "/api/v2.0/changeDeviceName";
	/**
	 * With the trailing slash, an appended ID forms a new segment: REST_GET_SCHEDULED_ACTIONS +
	 * "42" gives "/api/v2.0/actionReminders/42". The same append to REST_POST_SCHEDULED_ACTIONS
	 * gives "/api/v2.0/actionReminders42", so the two are not interchangeable.
	 */
	public static final String REST_GET_SCHEDULED_ACTIONS = "/api/v2.0/actionReminders/";
	public static final String REST_POST_SCHEDULED_ACTIONS = "/api/v2.0/actionReminders";
	public static final String REST_OVERRIDE_ACTION = "/api/v2.0/overrideActionReminders/";
	/**
	 * REST_CREATE_REMINDERS and REST_ADD_REMINDER are the same path; the get, update and delete
	 * reminder constants are that path plus a trailing slash.
	 */
	public static final String REST_CREATE_REMINDERS = "/api/v1.2/reminders";
	public static final String REST_ADD_REMINDER = "/api/v1.2/reminders";
	public static final String REST_GET_REMINDERS = "/api/v1.2/reminders/";
	public static final String REST_UPDATE_REMINDER = "/api/v1.2/reminders/";
	public static final String REST_DELETE_REMINDER = "/api/v1.2/reminders/";

	public static final String UPDATE_INPUT_RULE = "/socketio/setInputRule";
	/**
	 * UPDATE_BEACON and GET_BEACON hold the same path.
	 */
	public static final String UPDATE_BEACON = "/api/v2.0/beacon/";
	public static final String GET_BEACON = "/api/v2.0/beacon/";
	public static final String BEACON_LOG = "/api/v2.0/beaconLog/";
	public static final String UPDATE_DEVICE_EXTRA_DETAILS = "/api/v2.0/updateDeviceExtras/";

	/**
	 * Subscribe and unsubscribe both end in androidDevices/ with a trailing slash, unlike
	 * REST_REG_PHONE.
	 */
	public static final String REST_SUBSCRIBE = "/api/v1.2/subscribe/androidDevices/";
	public static final String REST_UNSUBSCRIBE = "/api/v1.2/unsubscribe/androidDevices/";

		/**
		 * From here to API_REG_DEVICE the values are short uppercase tags rather than paths.
		 */
		public static final String API_LOGIN = "LOGIN";
		public static final String API_GET_DEVICES = "GET_DEVICES";
		public static final String API_GET_NOTIF = "GET_NOTIF";
		public static final String API_GET_DEVICES_POLL = "GET_DEVICES_POLL";
		public static final String API_SEARCH = "SEARCH";
		public static final String API_GET_IO = "GET_IO";
		public static final String API_REFRESH_IO = "REFRESH_IO";
		public static final String API_GET_LOG = "GET_LOG";
		public static final String API_SUBSCRIBE = "SUBSCRIBE";
		public static final String API_REGISTER_DEVICE = "REGISTER_DEVICE";
		public static final String API_LOGIN_DEVICE = "LOGIN_DEVICE";
		public static final String API_GET_SUBUSER_DEVICES = "GET_SUBUSER_DEVICES";
		public static final String API_RENAME_PIN_STATUSES = "RENAME_PIN_STATUSES";
		public static final String API_RENAME_PINS = "RENAME_PINS";
		public static final String API_SET_IO = "SET_IO";
		public static final String API_PULSE_IO = "PULSE_IO";
		public static final String API_UPDATE_NOTIF = "UPDATE_NOTIF";
		public static final String API_DELETE_USER = "DELETE_USER";
		public static final String API_GET_USERS = "GET_USERS";
		public static final String API_GET_SINGLE_DEVICE = "GET_SINGLE_DEVICE";
		public static final String API_UNSUBSCRIBE = "UNSUBSCRIBE";
		public static final String API_UPDATE_REMINDER = "UPDATE_REMINDER";
		public static final String API_GET_REMINDERS = "GET_REMINDERS";
		public static final String API_DELETE_REMINDER = "DELETE_REMINDER";
		public static final String API_ADD_REMINDER = "ADD_REMINDER";
		public static final String API_DEREGISTER_DEVICE = "REGISTER_DEVICE";
		public static final String API_CREATE_ADMIN = "CREATE_ADMIN";
		public static final String API_GET_TOKEN = "GET_TOKEN";
		public static final String API_SET_SWITCH_TYPES = "UPDATE_SWITCH_TYPE";
		public static final String API_SET_PIN_NAMES = "SET_PIN_NAMES";
		public static final String API_SET_DEVICE_NAME = "SET_DEVICE_NAME";
		public static final String API_CHANGE_PIN = "CHANGE_PIN";
		public static final String API_UPDATE_FIRMWARE = "UPDATE_FIRMWARE";
		public static final String API_REG_PHONE = "REG_PHONE";
		public static final String API_REG_HANDSET = "REG_HANDSET";
		public static final String API_REG_DEVICE = "REG_DEVICE";

		/**
		 * Despite its API_ prefix, API_VIRTUAL_SET_STATE is a path like the REST_ constants, not a
		 * tag.
		 */
		public static final String API_VIRTUAL_SET_STATE = "/api/v2.0/virtual/deviceState";
		public static final String REST_GET_VIRTUAL_INPUT_RULES = "/api/v2.0/virtual/listInputRules";
		public static final String REST_DELETE_RELATIONSHIP = "/api/v2.0/virtual/deleteRelationship";
		public static final String REST_VIRTUAL_RELATIONSHIPS = "/api/v2.0/virtual/relationships";
		/**
		 * REST_SWITCH_VIRTUAL_PULSE and REST_SWITCH_VIRTUAL_SWITCH hold the same socketio route,
		 * while the non-virtual state and pulse routes below are distinct.
		 */
		public static final String REST_SWITCH_VIRTUAL_PULSE = "/socketio/virtualDeviceState";
		public static final String REST_SWITCH_VIRTUAL_SWITCH = "/socketio/virtualDeviceState";
		public static final String REST_SOCKET_SET_STATE = "/socketio/deviceState";
		public static final String REST_SOCKET_SET_PULSE = "/socketio/pulse";
		public static final String REST_UPDATE_VIRTUAL_INPUT_RULE = "/api/v2.0/virtual/setInputRule";
		public static final String REST_CHECK_EMAIL = "/api/v2.0/checkEmail";
		public static final String GET_INPUT_RULES = "/socketio/getInputRules";
		/**
		 * The people-counter count and reset routes end in a slash; the thresholds route does not.
		 */
		public static final String REST_SOCKET_GET_COUNT = "/socketio/peoplecounter/count/";
		public static final String REST_SOCKET_SET_THRESHOLDS = "/socketio/peoplecounter/thresholds";
		public static final String REST_SOCKET_RESET_PEOPLE_COUNT = "/socketio/peoplecounter/reset/";
		public static final String REST_UPDATE_USER_NOTIFICATIONS = "/api/v2.0/userNotifications";
		public static final String REST_SOCKET_STATES = "/socketio/deviceStates/";
		public static final String REST_REFRESH_STATES = "/socketio/refreshStates/";
		public static final String REST_REFRESH_TOKEN = "/api/v2.0/refreshToken";
		public static final String REST_GET_CAMECTS = "/socketio/getCamects/";
		public static final String GET_CAMECT_RELATIONSHIPS = "/socketio/getCamectRelationships/";

		public static final String GET_CAMECT_CAMS = "/socketio/getCamectCameras/";
		public static final String REST_ADD_CAMECT = "/socketio/addCamect";
		public static final String REST_EDIT_CAMECT = "/socketio/updateCamect/";
		public static final String REST_DELETE_CAMECT = "/socketio/deleteCamect/";
		public static final String REST_ADD_SIGFOX = "/api/v2.0/addSigfoxRelationship";
		public static final String REST_UPDATE_CAMECT_RELATIONSHIP = "/socketio/updateCamectRelationship/";

	/**
	 * These two are plain keys with no slash, unlike the paths above.
	 */
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";



}
