/*
 * Declares shared constant values and no behaviour: string keys, picture sizes, request and result
 * codes, friend-status and notification-type names, regex fragments, redirect paths, social
 * service names, and two enums that pair constants with strings. Most fields are static final, but
 * the redirect strings are static without final, so any code can reassign them at run time. The
 * two arrays near the top reference constants declared further down, which works because those are
 * compile-time constants.
 */
package de.melsanix.android.util;

public class ConstUtility {
	public static final String FRAGMENT_PARAM_FRAGMENT_CLICKABLE = "summary_clickable";//TODO:remove
	/**
	 * FRAGMENT_PARAM_EVENT_ID, EXTRA_EVENT_ID and EXTRA_TRACK_MENU_EVENT_ID all hold the same
	 * string, so used as keys in one key-value store they read and write the same entry.
	 */
	public static final String FRAGMENT_PARAM_EVENT_ID = "event_id";
	public static final String EXTRA_EVENT_ID = "event_id";//TODO: use const in LemonadeDatabaseEntry instead of this
	public static final String FRAGMENT_PARAM_SHOW_BACKGROUND = "show_background";//TODO:remove
	public static final String FRAGMENT_PARAM_PREVIEW = "preview";
	public static final String FRAGMENT_PARAM_SERVICE_NAME = "service_name";
	public static final String FRAGMENT_PARAM_TERMS_OF_USE = "terms_of_use";
	public static final String FRAGMENT_PARAM_TERMS_OF_USE_ACTION_TYPE = "terms_of_use_view_type";
	public static final String FRAGMENT_PARAM_NOTIFICATION_ID = "notification_id";
	public static final String FRAGMENT_PARAM_START_DATE = "start_date";//TODO:remove
	public static final String FRAGMENT_PARAM_END_DATE = "end_date";//TODO:remove
	public static final String FRAGMENT_PARAM_EVENT_FEED = "event_feed";
	public static final String FRAGMENT_PARAM_USER_ID = "user_id";
	public static final String FRAGMENT_PARAM_REPORT_ID = "report_id";
	public static final String FRAGMENT_PARAM_REPORT_HASH = "report_hash";
	public static final String FRAGMENT_PARAM_USER_NAME = "user_name";
	public static final String FRAGMENT_PARAM_COMMENT_ID = "comment_id";
	public static final String FRAGMENT_PARAM_PICTURE_CONTENT_ID = "picture_id";
	public static final String FRAGMENT_PARAM_PICTURE_PATH = "picture_url";
	public static final String FRAGMENT_PARAM_CONTENT_HASH = "content_hash";
	public static final String FRAGMENT_PARAM_TEXT = "text";
	public static final String FRAGMENT_PARAM_SPORTS_TYPE_ID = "sports_type_id";
	public static final String FRAGMENT_PARAM_EVENT_MEMBERS = "event_members";//TODO:remove
	public static final String FRAGMENT_PARAM_SHOW_MAP = "show_map";//TODO:remove
	public static final int PICTURE_EVENT_LIST_LOGO_WIDTH = 100;
	public static final int PICTURE_EVENT_LIST_LOGO_HEIGHT = 100;
	public static final int PICTURE_EVENT_DETAIL_SIZE = 300;
	public static final String EXTRA_EVENT_PICTURE_ID = "event_picture_id";//TODO: use const in LemonadeDatabaseEntry instead of this
	/**
	 * Request codes 10 to 13 are distinct, so comparing a code against them matches at most one; a
	 * new code needs a number not already used here, and the result codes 100 and 101 form a
	 * separate set.
	 */
	public static final int REQUEST_CODE_GALLERY = 10;//TODO:replace this
	public static final int REQUEST_CODE_COVER_IMAGE = 11;//TODO:replace this
	public static final int REQUEST_CODE_PROFILE_IMAGE = 12;//TODO:replace this
	public static final int REQUEST_CODE_REPORT_FORM = 13;
	public static final int RESULT_CODE_REPORT_FORM_UPDATE = 100;
	public static final int RESULT_CODE_REPORT_FORM_DELETE = 101;
	public static final String EXTRA_EVENT_IS_MY_LIST = "event_my_list";//TODO: use const in LemonadeDatabaseEntry instead of this
	public static final String FRIEND_STATUS_FRIEND = "friend";
	public static final String FRIEND_STATUS_FOLLOWER = "follower";
	public static final String FRIEND_STATUS_FOLLOWEE = "followee";
	public static final String FRIEND_STATUS_OTHER = "other";
	public static final String FRIEND_STATUS_MYSELF = "myself";
	/**
	 * One capturing group of one or more ASCII digits: against "1234", group 1 is "1234"; an empty
	 * string does not match because + needs at least one digit, and no sign is allowed, so -1 is
	 * not matched as a whole.
	 */
	public static final String REGEX_ID_GROUP = "([0-9]+)";
	/**
	 * Matches exactly 40 lowercase hex digits, as HashUtility makes them.
	 */
	public static final String REGEX_HASH_GROUP = "([0-9a-f]{40})";
	public static final String LEMONADE_USER_ME = "me";
	/**
	 * These two ids are different values, -1 and 0, so a check against one does not catch the
	 * other.
	 */
	public static final int LEMONADE_INVALID_ID = -1;
	public static final int NO_EVENT_ID = 0;
	/**
	 * The entries name constants declared further down; since those are static final Strings set
	 * from literals, they are inlined at compile time and the array holds no null despite the
	 * forward reference. The order is facebook, yahoojp, twitter, instagram, runkeeper, strava.
	 */
	public static final String[] SERVICE_LIST = { ConstUtility.SOCIAL_SERVICE_FACEBOOK, ConstUtility.SOCIAL_SERVICE_YAHOOJP, ConstUtility.SOCIAL_SERVICE_TWITTER,
			ConstUtility.SOCIAL_SERVICE_INSTAGRAM, ConstUtility.SOCIAL_SERVICE_RUNKEEPER, ConstUtility.SOCIAL_SERVICE_STRAVA };
	/**
	 * Only three of the notification types declared below are listed, in the order followed,
	 * comment add, like liked.
	 */
	public static final String[] NOTIFICATION_TYPE_LIST = { ConstUtility.NOTIFY_FOLLOWED, ConstUtility.NOTIFY_COMMENT_ADD, ConstUtility.NOTIFY_LIKE_LIKED };
	public static final float JAPANESE_FONT_RATIO = 0.88f;
	public static final int OVERLAY_IMAGE_SIZE_PX = 1280;
	public static final int ADMIN_USER_ID = 1;

	/**
	 * 180000 ms is 180 seconds, three minutes.
	 */
	public static final int REQUEST_UPLOAD_TIMEOUT_MS = 180000;
	
	public static final String EXTRA_TRACK_FILE_FORMAT = "track_file_format";//TODO: use const in LemonadeDatabaseEntry instead of this
	public static final String EXTRA_TRACK_IDS = "track_ids";
	public static final String EXTRA_TRACK_SPORTS_TYPE = "track_sports_type";
	public static final String EXTRA_TRACK_SPORTS_EVENT_ID = "track_sports_event_id";
	public static final String EXTRA_TRACK_MENU_TEXT = "track_menu_text";
	public static final String EXTRA_TRACK_MENU_EVENT_ID = "event_id";//TODO: use const in LemonadeDatabaseEntry instead of this

	//URL strings
	public static String REDIRECT_SCHEME = "lemonade";
	public static String REDIRECT_SOURCE = "redirect_source";
	
	/**
	 * These paths, like the two strings above, are static but not final: they are read at each use
	 * instead of being inlined, can be changed by any code at run time, and cannot serve as switch
	 * case labels.
	 */
	public static String REDIRECT_URL_SETTINGS = "/app/settings";
	public static String REDIRECT_URL_REPORT_FORM = "/app/report/form";
	public static String REDIRECT_URL_LOGIN_YAHOOJP = "/app/login/yahoojp";
	public static String REDIRECT_URL_ACTIVITIES = "/app/activities";
	public static String REDIRECT_URL_FEED = "/app/feed";
	public static String REDIRECT_URL_EVENT = "/app/event";
	public static String REDIRECT_URL_REPORT_DETAIL = "/app/report/detail";

	//Social Service Names
	public static final String SOCIAL_SERVICE_FACEBOOK= "facebook";
	public static final String SOCIAL_SERVICE_INSTAGRAM= "instagram";
	public static final String SOCIAL_SERVICE_STRAVA= "strava";
	public static final String SOCIAL_SERVICE_RUNKEEPER= "runkeeper";
	public static final String SOCIAL_SERVICE_TWITTER= "twitter";
	public static final String SOCIAL_SERVICE_YAHOOJP= "yahoojp";

	//Notifications Message Types
	public static final String NOTIFY_EVENT_UPDATED = "notify_event_updated";
	public static final String NOTIFY_EVENT_REMINDER = "notify_event_reminder";
	public static final String NOTIFY_EVENT_INVITED = "notify_event_invited";
	public static final String NOTIFY_COMMENT_REPLY = "notify_comment_reply";
	public static final String NOTIFY_COMMENT_ADD = "notify_comment_add";
	public static final String NOTIFY_LIKE_LIKED ="notify_like_liked";
	public static final String NOTIFY_FOLLOWED = "notify_followed";
	public static final String NOTIFY_FOLLOW_APPROVED = "notify_follow_approved";
	/**
	 * REQUEST_FOLLOW lacks the notify_ prefix that the other message types here carry, so a prefix
	 * test on "notify_" does not match it.
	 */
	public static final String REQUEST_FOLLOW = "request_follow";
	public static final String NOTIFY_FRIEND_JOIN_LEMONADE = "notify_friend_join_lemonade";

	/**
	 * Each constant passes the same string twice and the constructor stores its first argument as
	 * url, so getUrl and getParameter return equal values, for example "cover_title" for COVER.
	 */
	public enum PROFILE_UPDATE {
		ABOUT("about_me", "about_me"),COVER("cover_title", "cover_title"),NAME("name", "name");

		private String url;
		private String parameter;

		private PROFILE_UPDATE(String type, String parameter) {
			this.url = type;
			this.parameter = parameter;
		}

		public String getUrl() {
			return url;
		}

		public String getParameter() {
			return parameter;
		}
	} //TODO: Move this to some constants section

	/**
	 * Multiply kilometres by this to get miles: 10 km gives 6.21371 mi; divide miles by it to go
	 * back.
	 */
	public static final double KM_TO_MI = 0.621371;

	/**
	 * REPORT is the only constant, and its type() returns "report".
	 */
	public enum LIKE_TYPE {
		REPORT("report");

		private String type;

		private LIKE_TYPE(String type) {
			this.type = type;
		}

		public String type() {
			return type;
		}
	};
}
