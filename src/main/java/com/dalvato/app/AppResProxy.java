/*
 * Gathers the resource ids the app uses into nested classes named after the Android R resource
 * kinds (dimen, color, drawable, layout, id, raw, xml, string, style, array, styleable), so code
 * in com.dalvato.app writes AppResProxy.string.x rather than referring to the generated R class of
 * com.vallevel.phonebackup. Most fields copy an R constant under the same name. Some fields hold
 * literal integers or 0, and a few use a different name from their R source. The styleable int
 * arrays are fields of the outer class, and the nested styleable class gives the position of each
 * attribute inside them. getFont adds a three-slot typeface cache kept in static arrays that every
 * caller shares.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.vallevel.phonebackup.R;

/**
 * Everything in this class is static, including getFont and the constants in every nested class.
 * No code needs an instance, and every value is read through the outer class name, for example
 * AppResProxy.layout.about_activity.
 */
public class AppResProxy {

	/**
	 * Prefix added to each getFont debug message, which is logged under the tag "PHONEBACKUP". A
	 * message then reads "AppResProxy - getFont, FontName wanted: ...", which lets this class's
	 * lines be found among the app's other output.
	 */
	private static final String TAG = "AppResProxy - ";

	/**
	 * Size of the typeface cache. Both cache arrays are allocated with it, and the search loop and
	 * the shift loop in getFont run up to it, so changing it resizes the cache with no other edit.
	 * With 3, loading a fourth distinct font pushes out the oldest one.
	 */
	private static final int NB_FONT = 3;

	// ///////////////////////////////////////////////////////////////////////
	// DIMEN R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public static final class dimen {
		/**
		 * These three are literal integers, not R.dimen references, so they keep these exact
		 * values whatever ids the resource build produces. This is also the only nested class
		 * declared static; the others are inner classes whose static constants are still read
		 * without an outer instance.
		 */
		public static final int text_add_photo = 2131361794;
		public static final int thumbnail_size = 2131361819;
		public static final int thumbnail_spacing = 2131361820;
	}

	// ///////////////////////////////////////////////////////////////////////
	// COLOR R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class color {

		/**
		 * Color fields copy R.color ids, so a Resources color lookup with them resolves against
		 * the app's own color resources. The two exceptions are set to 0, further down.
		 */
		public final static int transparent = R.color.transparent;

		public final static int window_background = R.color.window_background;
		public final static int title_color = R.color.title_color;
		public final static int text_color = R.color.text_color;
		public final static int link_text_color = R.color.link_text_color;
		/**
		 * solid_grey_dark and list_item_text hold 0 instead of an R.color id. 0 is never a valid
		 * resource id, so a caller that passes either one to a Resources color lookup gets no
		 * color and must test for 0 first.
		 */
		public final static int solid_grey_dark = 0;
		public final static int list_item_text = 0;
		/**
		 * selected_thumbnail_filter keeps its R name. It is the only color here whose name does
		 * not describe a general window or text role.
		 */
		public final static int selected_thumbnail_filter = R.color.selected_thumbnail_filter;

	}

	// ///////////////////////////////////////////////////////////////////////
	// DRAWABLE R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class drawable {
		/**
		 * Drawable fields marked NA are 0, and the others copy R.drawable ids. media_check_off is
		 * 0 while its partner media_check_on is set, so only the checked state of that pair names
		 * a real drawable.
		 */
		public static final int media_check_off = 0; // NA
		/**
		 * media_check_on points at R.drawable.check_poto, not at a resource with its own name. A
		 * search of the res folder for media_check_on therefore finds nothing; search for
		 * check_poto instead.
		 */
		public static final int media_check_on = R.drawable.check_poto;
		/**
		 * btn_check_off and btn_check_on are aliases for the toggle_off_normal and
		 * toggle_on_normal drawables. If those files are renamed, only the right-hand side here
		 * changes, and callers keep using the btn_check names.
		 */
		public static final int btn_check_off = R.drawable.toggle_off_normal;
		public static final int btn_check_on = R.drawable.toggle_on_normal;

		/**
		 * These dialer and expander drawables all equal 0, the same value as every other NA entry
		 * in this class. Code cannot tell them apart by value, and a switch over drawable ids
		 * could use at most one of them as a case label.
		 */
		public static final int expander_ic_expandablelistview = 0; // NA
		public static final int btn_dial_delete = 0; // NA
		public static final int btn_dial_delete_active = 0; // NA
		public static final int btn_dial_textfield = 0; // NA
		public static final int btn_dial_textfield_active = 0; // NA
		public static final int ic_dial_number = 0; // NA

		/**
		 * The avatar entries in this group and avatar_default_man below are all 0, so none of them
		 * can be handed to setImageResource or getDrawable and still produce an image.
		 */
		public static final int avatar_default_man_60 = 0; // NA
		public static final int avatar_default_man_128 = 0; // NA
		public static final int avatar_default_man_thumbnail = 0; // NA

		/**
		 * my_arrow is one of the drawables kept under its R name, so the field and the resource
		 * file share one name.
		 */
		public static final int my_arrow = R.drawable.my_arrow;

		/**
		 * avatar_default_man, picto_avatar_library, picto_photos_contact and picto_take_picture
		 * are all 0, like the other NA entries.
		 */
		public static final int avatar_default_man = 0; // NA
		public static final int picto_avatar_library = 0; // NA

		public static final int picto_photos_contact = 0; // NA
		public static final int picto_take_picture = 0; // NA

		/**
		 * The normal and warning status bar icons both copy R.drawable entries of the same name,
		 * as does icon_phone below them.
		 */
		public final static int icon_status_bar = R.drawable.icon_status_bar;
		public final static int icon_status_bar_warning = R.drawable.icon_status_bar_warning;
		public final static int icon_phone = R.drawable.icon_phone;

		/**
		 * icon_account through icon_more_info map one-to-one onto R.drawable entries with
		 * identical names. Renaming a drawable file here means editing only the right-hand side.
		 */
		public final static int icon_account = R.drawable.icon_account;
		public final static int icon_settings = R.drawable.icon_settings;
		public final static int icon_backup = R.drawable.icon_backup;
		public final static int icon_restore = R.drawable.icon_restore;
		public final static int icon_history = R.drawable.icon_history;
		public final static int icon_sync = R.drawable.icon_sync;
		public final static int icon_about = R.drawable.icon_about;
		public final static int icon_more_info = R.drawable.icon_more_info;

		/**
		 * icon_home_24 through icon_mobile_24 are all 0. They are equal to each other and to every
		 * other zero entry in this class.
		 */
		public final static int icon_home_24 = 0; // NA
		public final static int icon_mail_24 = 0; // NA
		public final static int icon_work_24 = 0; // NA
		public final static int icon_mobile_24 = 0; // NA

		/**
		 * status_notification copies its R.drawable id under the same name.
		 */
		public final static int status_notification = R.drawable.status_notification;

		/**
		 * These six default icons copy R.drawable ids one for one: contacts, music, video, sms,
		 * calendar and photo, each under its R name.
		 */
		public final static int ic_default_contacts = R.drawable.ic_default_contacts;
		public final static int ic_default_music = R.drawable.ic_default_music;
		public final static int ic_default_video = R.drawable.ic_default_video;
		public final static int ic_default_sms = R.drawable.ic_default_sms;
		public final static int ic_default_calendar = R.drawable.ic_default_calendar;
		public final static int ic_default_photo = R.drawable.ic_default_photo;
	}

	// ///////////////////////////////////////////////////////////////////////
	// LAYOUT R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class layout {

		/**
		 * Each layout field copies an R.layout id under the same name, ready for setContentView or
		 * a LayoutInflater. The two entries set to 0 further down name no layout.
		 */
		public static final int about_activity = R.layout.about_activity;
		public static final int about_notice_activity = R.layout.about_notice_activity;

		/**
		 * auth_needed_activity, language_selection, welcome_activity and the entries after them
		 * keep their R names. A search for a layout file name finds both the resource and this
		 * field.
		 */
		public final static int auth_needed_activity = R.layout.auth_needed_activity;

		public static final int language_selection = R.layout.language_selection;
		public static final int select_language_list_item = R.layout.select_language_list_item;

		public final static int welcome_activity = R.layout.welcome_activity;

		public final static int terms_conditions_activity = R.layout.terms_conditions_activity;

		public final static int settings_activity = R.layout.settings_activity;

		/**
		 * The settings_* layouts map one-to-one to R.layout, with the same spelling on both sides.
		 */
		public final static int settings_autosync_dayofmonth_activity = R.layout.settings_autosync_dayofmonth_activity;
		public final static int settings_autosync_dayofweek_activity = R.layout.settings_autosync_dayofweek_activity;
		public final static int settings_account_activity = R.layout.settings_account_activity;
		public final static int settings_mode_activity = R.layout.settings_mode_activity;
		public final static int settings_roaming_activity = R.layout.settings_roaming_activity;
		public final static int settings_checker_activity = R.layout.settings_checker_activity;

		/**
		 * From phonebackup_activity to help_activity, each field repeats its R.layout name
		 * exactly. The names with an _item suffix sit next to their list screens, for example
		 * history_list_item next to history_list_activity.
		 */
		public final static int phonebackup_activity = R.layout.phonebackup_activity;
		public static final int splashscreen_activity = R.layout.splashscreen_activity;
		public final static int history_list_activity = R.layout.history_list_activity;
		public static final int history_list_item = R.layout.history_list_item;
		public final static int select_db_list_item = R.layout.select_db_list_item;
		public final static int select_db_activity = R.layout.select_db_activity;
		public static final int sync_history = R.layout.sync_history;
		public static final int sync_history_empty_item = R.layout.sync_history_empty_item;
		public static final int sync_history_full = R.layout.sync_history_full;
		public static final int sync_history_header = R.layout.sync_history_header;
		public static final int sync_history_item = R.layout.sync_history_item;
		public final static int sync_activity = R.layout.sync_activity;
		public final static int reminder_activity = R.layout.reminder_activity;
		public static final int two_buttons_bar = R.layout.two_buttons_bar;
		public static final int floating_button_bar = R.layout.floating_button_bar;
		public static final int notification_progress_bar = R.layout.notification_progress_bar;
		public final static int sim_import_activity = R.layout.sim_import_activity;
		public final static int help_activity = R.layout.help_activity;

		/**
		 * add_photo and image_cropping are 0. Inflating 0 throws Resources.NotFoundException, so
		 * these two can only go where 0 is tested for first.
		 */
		public static final int add_photo = 0;
		public static final int image_cropping = 0;
		/**
		 * The media_* layouts and video_player copy R.layout ids directly. The header, footer and
		 * row layouts are separate resources.
		 */
		public static final int media_thumbnail = R.layout.media_thumbnail;
		public static final int media_thumbnail_music = R.layout.media_thumbnail_music;
		public static final int video_player = R.layout.video_player;
		public static final int media_selection_activity = R.layout.media_selection_activity;
		public static final int media_gallery_footer = R.layout.media_gallery_footer;
		public static final int media_gallery_header = R.layout.media_gallery_header;
		public static final int media_gallery_row = R.layout.media_gallery_row;

		/**
		 * methods_list_dlg and methods_list_item copy R.layout ids under the same names.
		 */
		public static final int methods_list_dlg = R.layout.methods_list_dlg;
		public static final int methods_list_item = R.layout.methods_list_item;

		/**
		 * item_list, menu_item_separator, popup_activity and discover_activity end the layout
		 * list. Each copies the R.layout entry of the same name.
		 */
		public final static int item_list = R.layout.item_list;

		public final static int menu_item_separator = R.layout.menu_item_separator;
		public final static int popup_activity = R.layout.popup_activity;
		public final static int discover_activity = R.layout.discover_activity;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ID R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class id {

		/**
		 * The dialer button ids are negative literals, not R.id references. Ids generated for an
		 * app package are positive, so none of these equals an R.id value copied further down.
		 */
		public static final int dialer_button_latest = -20;
		public static final int dialer_button_call = -21;
		public static final int dialer_button_save = -22;

		/**
		 * Digit keys follow one pattern: the constant for digit n holds -n, so nine is -9. star is
		 * -10, pound -11, backspace -12 and digits -13, which extends the run, and the dialer
		 * buttons use -20 to -22. zero is 0, so it shares its value with buttonCancel, buttonOk,
		 * cropZoneSquare, cropZoneCircle, parent, image and handle.
		 */
		public static final int zero = 0;
		public static final int one = -1;
		public static final int two = -2;
		public static final int three = -3;
		public static final int four = -4;
		public static final int five = -5;
		public static final int six = -6;
		public static final int seven = -7;
		public static final int eight = -8;
		public static final int nine = -9;
		/**
		 * backspace, digits, pound and star are declared out of numeric order. Their values, not
		 * their positions in this file, are what matter when matching a key code.
		 */
		public static final int backspace = -12;
		public static final int digits = -13;
		public static final int pound = -11;
		public static final int star = -10;

		/**
		 * buttonCancel and buttonOk hold 0, while discardButton and saveButton copy real R.id
		 * values. Only the second pair can be found with findViewById in an inflated layout.
		 */
		public static final int buttonCancel = 0; // NA
		public static final int buttonOk = 0; // NA
		public static final int discardButton = R.id.discardButton;
		public static final int saveButton = R.id.saveButton;

		/**
		 * cropZoneSquare and cropZoneCircle are both 0. A comparison against either one cannot
		 * tell which crop zone is meant.
		 */
		public static final int cropZoneSquare = 0; // NA
		public static final int cropZoneCircle = 0; // NA

		/**
		 * parent is 0, like the other NA ids.
		 */
		public static final int parent = 0; // NA

		/**
		 * From here to the end of this class, every field copies the R.id value of the same name,
		 * except image and handle, which are 0.
		 */
		public static final int account_login = R.id.account_login;
		public static final int account_password = R.id.account_password;
		public static final int account_credential_text = R.id.account_credential_text;
		/**
		 * Several names here, such as about_text2, db_sync_status, welcome_text, stop_sync,
		 * history_server and photo, also exist in the string class. The nested class decides
		 * whether the value is a view id or a string id, so the qualifier must match the call it
		 * feeds.
		 */
		public static final int about_text2 = R.id.about_text2;
		public static final int about_version = R.id.about_version;
		public static final int account = R.id.account;
		public static final int account_divider = R.id.account_divider;
		public static final int account_url = R.id.account_url;
		public static final int account_url_wifi = R.id.account_url_wifi;
		public static final int account_url_wifi_text = R.id.account_url_wifi_text;

		/**
		 * These are the view ids for the account screen and the shared screen chrome, such as
		 * button_bar, screen_header and status_bar_title, each copied from R.id.
		 */
		public static final int account_url_text = R.id.account_url_text;
		public static final int animation = R.id.animation;
		public static final int button_bar = R.id.button_bar;
		public static final int button_next = R.id.button_next;
		public static final int button_left = R.id.button_left;
		public static final int button_right = R.id.button_right;
		public static final int button_negative = R.id.button_negative;
		public static final int button_positive = R.id.button_positive;
		public static final int screen_header = R.id.screen_header;
		public static final int status = R.id.status;
		public static final int status_bar_text = R.id.status_bar_text;
		public static final int status_bar_title = R.id.status_bar_title;
		public static final int details = R.id.details;
		public static final int details_web_text = R.id.details_web_text;
		public static final int root = R.id.root;

		/**
		 * The button_* view ids below each copy an R.id value and are looked up in whichever
		 * layout holds them.
		 */
		public static final int button_tell_a_friend = R.id.button_tell_a_friend;
		public static final int button_faq = R.id.button_faq;
		public static final int button_discover = R.id.button_discover;
		public static final int button_help = R.id.button_help;
		public static final int button_detail = R.id.button_detail;
		public static final int button_terms = R.id.button_terms;
		public static final int button_decline = R.id.button_decline;
		public static final int button_accept = R.id.button_accept;
		public static final int button_quit = R.id.button_quit;
		public static final int button_activate = R.id.button_activate;
		public static final int button_device = R.id.button_device;
		public static final int button_server = R.id.button_server;

		/**
		 * terms_text, welcome_text and welcome_link_terms are view ids. The text they show comes
		 * from the string class entries of similar names.
		 */
		public static final int terms_text = R.id.terms_text;
		public static final int welcome_text = R.id.welcome_text;
		public static final int welcome_link_terms = R.id.welcome_link_terms;

		/**
		 * stop_sync here is a view id. string.stop_sync is the label text and has a different
		 * value.
		 */
		public static final int stop_sync = R.id.stop_sync;
		public static final int help_text = R.id.help_text;

		/**
		 * button_wifi_settings and button_dont_remind copy their R.id values under the same names.
		 */
		public static final int button_wifi_settings = R.id.button_wifi_settings;
		public static final int button_dont_remind = R.id.button_dont_remind;

		/**
		 * The buttonmode* ids and the item_mode_* ids further down cover the same five choices (at
		 * changes, daily, weekly, monthly, manual) but are distinct R.id values. One set cannot
		 * stand in for the other.
		 */
		public static final int buttonmodeatchanges = R.id.buttonmodeatchanges;
		public static final int buttonmodedaily = R.id.buttonmodedaily;
		public static final int buttonmodeweekly = R.id.buttonmodeweekly;
		public static final int buttonmodemonthly = R.id.buttonmodemonthly;
		public static final int buttonmodemanual = R.id.buttonmodemanual;

		/**
		 * daily, weekly and monthly are view ids separate from the buttonmode* and item_mode_* ids
		 * for the same periods.
		 */
		public static final int daily = R.id.daily;
		public static final int weekly = R.id.weekly;
		public static final int monthly = R.id.monthly;

		/**
		 * textmodeweekly and textmodemonthly have no daily or manual counterpart in this class.
		 */
		public static final int textmodeweekly = R.id.textmodeweekly;
		public static final int textmodemonthly = R.id.textmodemonthly;

		/**
		 * There is one button id per weekday, Monday through Sunday, each with its own R.id value.
		 * Nothing here ties a button to a day number.
		 */
		public static final int buttondaymonday = R.id.buttondaymonday;
		public static final int buttondaytuesday = R.id.buttondaytuesday;
		public static final int buttondaywednesday = R.id.buttondaywednesday;
		public static final int buttondaythursday = R.id.buttondaythursday;
		public static final int buttondayfriday = R.id.buttondayfriday;
		public static final int buttondaysaturday = R.id.buttondaysaturday;
		public static final int buttondaysunday = R.id.buttondaysunday;

		/**
		 * date_picker and time copy their R.id values under the same names.
		 */
		public static final int date_picker = R.id.date_picker;
		public static final int time = R.id.time;

		/**
		 * These are the toggle and radio ids used by the settings rows, copied from R.id under the
		 * same names.
		 */
		public static final int toggle_button = R.id.toggle_button;
		public static final int toggle_layout = R.id.toggle_layout;
		public static final int toggle_text = R.id.toggle_text;
		public static final int radio_group = R.id.radio_group;

		/**
		 * item_mode_* are the list-row counterparts of the buttonmode* ids above, with separate
		 * values.
		 */
		public static final int item_mode_at_changes = R.id.item_mode_at_changes;
		public static final int item_mode_daily = R.id.item_mode_daily;
		public static final int item_mode_weekly = R.id.item_mode_weekly;
		public static final int item_mode_monthly = R.id.item_mode_monthly;
		public static final int item_mode_manual = R.id.item_mode_manual;

		/**
		 * item_text and the mode_* ids copy R.id values under the same names.
		 */
		public static final int item_text = R.id.item_text;
		public static final int mode = R.id.mode;
		public static final int mode_layout = R.id.mode_layout;
		public static final int mode_list = R.id.mode_list;
		public static final int mode_text = R.id.mode_text;
		public static final int mode_title = R.id.mode_title;

		/**
		 * reminder and roaming are view ids, not settings values.
		 */
		public static final int reminder = R.id.reminder;
		public static final int roaming = R.id.roaming;

		public static final int backup_reminder_text = R.id.backup_reminder_text;

		/**
		 * progressbar, language, text and the two popup ids copy their R.id values under the same
		 * names.
		 */
		public static final int progressbar = R.id.progressbar;
		public static final int language = R.id.language;
		public static final int text = R.id.text;
		public static final int popup_title = R.id.popup_title;
		public static final int popup_text = R.id.popup_text;

		/**
		 * title and selected_count copy R.id values. grid and musicgrid are separate ids, so a
		 * lookup picks one grid or the other by name.
		 */
		public static final int title = R.id.title;
		public static final int selected_count = R.id.selected_count;
		public static final int grid = R.id.grid;
		public static final int musicgrid = R.id.musicgrid;

		/**
		 * The contact_* ids copy their R.id values under the same names.
		 */
		public static final int contact_name = R.id.contact_name;
		public static final int contact_count = R.id.contact_count;
		public static final int contact_progress_bar = R.id.contact_progress_bar;

		public static final int icon = R.id.icon;
		/**
		 * image is 0 while its neighbours icon and photo carry real ids. findViewById with image
		 * matches only a view whose id was set to 0 in code.
		 */
		public static final int image = 0;
		public static final int name = R.id.name;
		public static final int type = R.id.type;
		public static final int popup_separator = R.id.popup_separator;
		public static final int popup_icon = R.id.popup_icon;

		/**
		 * splash_step and import_step copy their R.id values under the same names.
		 */
		public static final int splash_step = R.id.splash_step;
		public static final int import_step = R.id.import_step;

		/**
		 * The history_* ids name the fields of one history entry, with separate server and device
		 * counts for added, deleted and modified items.
		 */
		public static final int history_list = R.id.history_list;
		public static final int history_item = R.id.history_item;
		public static final int history_date = R.id.history_date;
		public static final int history_type = R.id.history_type;
		public static final int history_type_text = R.id.history_type_text;

		public static final int history_status = R.id.history_status;

		public static final int history_size = R.id.history_size;
		public static final int history_server = R.id.history_server;
		public static final int history_added_server = R.id.history_added_server;
		public static final int history_deleted_server = R.id.history_deleted_server;
		public static final int history_modified_server = R.id.history_modified_server;
		public static final int history_device = R.id.history_device;
		public static final int history_added_device = R.id.history_added_device;
		public static final int history_deleted_device = R.id.history_deleted_device;
		public static final int history_modified_device = R.id.history_modified_device;
		public static final int history_duration = R.id.history_duration;

		/**
		 * database_name and db_sync_status are row-level ids for the database selection list. The
		 * string class has its own db_sync_status with a different value.
		 */
		public static final int database_selection_list = R.id.database_selection_list;
		public static final int database_name = R.id.database_name;
		public static final int db_sync_status = R.id.db_sync_status;

		/**
		 * The separator ids and divider copy R.id values under the same names.
		 */
		public static final int separator_top = R.id.separator_top;
		public static final int separator_type = R.id.separator_type;
		public static final int separator_device = R.id.separator_device;
		public static final int divider = R.id.divider;

		/**
		 * The sync_* ids are view ids. Several share a name with string ids, such as
		 * sync_result_details and sync_result_details_media.
		 */
		public static final int sync_date = R.id.sync_date;
		public static final int sync_status = R.id.sync_status;
		public static final int sync_type = R.id.sync_type;
		public static final int sync_result = R.id.sync_result;
		public static final int sync_result_details = R.id.sync_result_details;

		public static final int sync_history_list = R.id.sync_history_list;
		/**
		 * handle is 0, the last zero-valued id in this class.
		 */
		public static final int handle = 0; // NA

		public static final int sync_result_details_media = R.id.sync_result_details_media;

		/**
		 * music_file_name and the notification progress ids copy R.id values under the same names.
		 */
		public static final int music_file_name = R.id.music_file_name;
		public static final int detailprogressbar = R.id.detailprogressbar;
		public static final int iconimage = R.id.iconimage;
		public static final int textnotification = R.id.textnotification;

		/**
		 * picker_text, the seek ids, photo and video_preview copy R.id values under the same
		 * names.
		 */
		public static final int picker_text = R.id.picker_text;
		public static final int seek_bar = R.id.seek_bar;
		public static final int seek_text = R.id.seek_text;
		public static final int photo = R.id.photo;
		public static final int video_preview = R.id.video_preview;

		public static final int checkbox = R.id.checkbox;

		/**
		 * sync_result_url_web is a view id. The similar string.sync_result_url is text.
		 */
		public static final int sync_result_url_web = R.id.sync_result_url_web;

		/**
		 * text1_sub to text4_sub sit next to text2 and text3, but this class has no text1 or
		 * text4.
		 */
		public static final int text1_sub = R.id.text1_sub;
		public static final int text2 = R.id.text2;
		public static final int text2_sub = R.id.text2_sub;
		public static final int text3 = R.id.text3;
		public static final int text3_sub = R.id.text3_sub;
		public static final int text4_sub = R.id.text4_sub;
	}

	/**
	 * raw has a single entry, the legal_notice resource. Resources.openRawResource can read it as
	 * a stream.
	 */
	public class raw {
		public final static int legal_notice = R.raw.legal_notice;
	}

	// ///////////////////////////////////////////////////////////////////////
	// XML R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class xml {
		/**
		 * Only servicefactory maps to R.xml. account, excluded_account_for_edition and
		 * excluded_account are 0, so Resources.getXml with any of them finds no resource.
		 */
		public static final int account = 0; // NA
		public static final int servicefactory = R.xml.servicefactory;
		public static final int excluded_account_for_edition = 0; // NA
		public static final int excluded_account = 0; // NA
	}

	// ///////////////////////////////////////////////////////////////////////
	// STRING R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class string {
		/**
		 * Most string fields copy an R.string id of the same name. The exceptions are the six zero
		 * entries and three aliases: media_local_selection_button_select_all,
		 * media_local_selection_button_select_new and backup_help_text.
		 */
		public final static int splash_step = R.string.splash_step;
		public static final int alphabet = R.string.alphabet;

		/**
		 * The three add_photo strings are 0, so Context.getString with any of them throws
		 * Resources.NotFoundException instead of returning text.
		 */
		public static final int add_photo_avatar = 0;
		public static final int add_photo_camera = 0;
		public static final int add_photo_camera_album = 0;

		/**
		 * app_name, detail_url, the account error string and sim_swap copy their R.string ids
		 * under the same names.
		 */
		public final static int app_name = R.string.app_name;

		public final static int detail_url = R.string.detail_url;

		public final static int error_creating_account_alreadyexist = R.string.error_creating_account_alreadyexist;

		public final static int sim_swap = R.string.sim_swap;

		/**
		 * The relative-date labels are separate ids, not one plural resource. The code that reads
		 * them has to choose among today, yesterday, days, weeks and months ago by itself.
		 */
		public final static int dateutils_datetime_prefix = R.string.dateutils_datetime_prefix;
		public final static int dateutils_days_ago = R.string.dateutils_days_ago;
		public final static int dateutils_months_ago = R.string.dateutils_months_ago;
		public final static int dateutils_weeks_ago = R.string.dateutils_weeks_ago;
		public final static int dateutils_yesterday = R.string.dateutils_yesterday;
		public final static int dateutils_today = R.string.dateutils_today;
		public final static int dateutils_last_week = R.string.dateutils_last_week;
		public final static int dateutils_last_month = R.string.dateutils_last_month;
		/**
		 * The phone_* strings cover the account name and the home, mobile and work labels, each
		 * copied from R.string.
		 */
		public final static int phone_account_name = R.string.phone_account_name;
		public final static int phone_label_home = R.string.phone_label_home;
		public final static int phone_label_mobile = R.string.phone_label_mobile;
		public final static int phone_label_work = R.string.phone_label_work;

		/**
		 * Time units come as general ids (time_minutes, time_hours, time_hours_ago, time_years)
		 * paired with singular ids (time_one_minute, time_one_hour, time_one_hour_ago,
		 * time_one_year). The caller picks one by the count: 1 hour takes time_one_hour, and 3
		 * hours take time_hours.
		 */
		public final static int time_minutes = R.string.time_minutes;
		public final static int time_hours = R.string.time_hours;
		public final static int time_hours_ago = R.string.time_hours_ago;
		public final static int time_min_ago = R.string.time_min_ago;
		public final static int time_seconds = R.string.time_seconds;

		/**
		 * These singular forms cover only minute, hour and hour-ago. time_seconds and time_min_ago
		 * have no singular counterpart, and time_one_year appears further down.
		 */
		public final static int time_one_minute = R.string.time_one_minute;
		public final static int time_one_hour = R.string.time_one_hour;
		public final static int time_one_hour_ago = R.string.time_one_hour_ago;

		public final static int sim_swap_toast = R.string.sim_swap_toast;

		/**
		 * The welcome_* strings copy their R.string ids. welcome_text also exists as a view id
		 * with a different value.
		 */
		public final static int welcome_text = R.string.welcome_text;
		public final static int welcome_header = R.string.welcome_header;
		public final static int welcome_bad_provider_text = R.string.welcome_bad_provider_text;

		/**
		 * The three check_*history strings keep their R names.
		 */
		public static final int check_restore_history = R.string.check_restore_history;
		public static final int check_backup_history = R.string.check_backup_history;
		public static final int check_history = R.string.check_history;

		public final static int ui_activity_authenticating_waiting = R.string.ui_activity_authenticating_waiting;

		/**
		 * terms_header and terms are distinct strings. terms_link and more_info_url_terms, further
		 * down, are separate ids again.
		 */
		public final static int terms_header = R.string.terms_header;
		public final static int terms = R.string.terms;
		public static final int wifi_required = R.string.wifi_required;
		public static final int backup_help_text_edit_url_available = R.string.backup_help_text_edit_url_available;
		public static final int backup_help_text_edit_url_unavailable = R.string.backup_help_text_edit_url_unavailable;

		/**
		 * service_app_status_started is a real id, while app_status_blacklisted and
		 * app_status_roaming are 0. Only the first can be passed to getString.
		 */
		public final static int service_app_status_started = R.string.service_app_status_started;
		public static final int app_status_blacklisted = 0;
		public static final int app_status_roaming = 0;

		/**
		 * The service_sync_* strings copy their R.string ids under the same names.
		 */
		public static final int service_sync_label = R.string.service_sync_label;
		public static final int service_sync_contact = R.string.service_sync_contact;
		public static final int service_sync_file = R.string.service_sync_file;
		public static final int service_sync_started = R.string.service_sync_started;

		/**
		 * There is one header per screen: photo and video selection for backup and restore, plus
		 * the backup, restore and reminder headers.
		 */
		public static final int photo_selection_backup_header = R.string.photo_selection_backup_header;
		public static final int photo_selection_restore_header = R.string.photo_selection_restore_header;
		public static final int video_selection_backup_header = R.string.video_selection_backup_header;
		public static final int video_selection_restore_header = R.string.video_selection_restore_header;
		public static final int backup_header = R.string.backup_header;
		public static final int restore_header = R.string.restore_header;
		public static final int reminder_header = R.string.reminder_header;

		/**
		 * These two fields carry a local_ in their names that their R sources lack: they read
		 * R.string.media_selection_button_select_all and select_new. A search for the field names
		 * in res finds nothing.
		 */
		public static final int media_local_selection_button_select_all = R.string.media_selection_button_select_all;
		public static final int media_local_selection_button_select_new = R.string.media_selection_button_select_new;
		/**
		 * The remaining media_local_* and media_remote_* strings keep their R names.
		 * media_selection_count is the one string of this group without local or remote in its
		 * name.
		 */
		public static final int media_local_selection_text = R.string.media_local_selection_text;
		public static final int media_local_selection_text2 = R.string.media_local_selection_text2;
		public static final int media_local_selection_title_first_backup = R.string.media_local_selection_title_first_backup;
		public static final int media_local_selection_title_next_backup = R.string.media_local_selection_title_next_backup;
		public static final int media_remote_selection_text = R.string.media_remote_selection_text;
		public static final int media_remote_selection_text2 = R.string.media_remote_selection_text2;
		public static final int media_remote_selection_title = R.string.media_remote_selection_title;
		public static final int media_selection_count = R.string.media_selection_count;

		/**
		 * The popup_* strings are titles and messages for dialogs, each copied from R.string under
		 * the same name.
		 */
		public static final int popup_error_title = R.string.popup_error_title;
		public static final int popup_login_missing = R.string.popup_login_missing;
		public static final int popup_password_missing = R.string.popup_password_missing;
		public static final int popup_new_sync = R.string.popup_new_sync;
		public static final int popup_import_sim_title = R.string.popup_import_sim_title;
		public static final int popup_import_sim_text = R.string.popup_import_sim_text;
		public static final int popup_stop_sim_import = R.string.popup_stop_sim_import;
		public static final int popup_renew_token_forbidden_error = R.string.popup_renew_token_forbidden_error;

		/**
		 * Prefix and suffix pairs, such as popup_backup_changes_prefix and
		 * popup_backup_changes_suffix, are separate strings. The caller places a count between
		 * them, for example prefix, then 5, then suffix.
		 */
		public static final int popup_sync_changes = R.string.popup_sync_changes;
		public static final int popup_backup_changes_prefix = R.string.popup_backup_changes_prefix;
		public static final int popup_backup_changes_suffix = R.string.popup_backup_changes_suffix;
		public static final int popup_backup_time = R.string.popup_backup_time;
		public static final int popup_backup_interrupted = R.string.popup_backup_interrupted;
		public static final int popup_restore_time = R.string.popup_restore_time;
		public static final int popup_restore_interrupted = R.string.popup_restore_interrupted;
		public static final int popup_last_backup_failure = R.string.popup_last_backup_failure;
		public static final int popup_last_restore_failure = R.string.popup_last_restore_failure;
		public static final int popup_wifi_required_for_backup = R.string.popup_wifi_required_for_backup;
		public static final int popup_wifi_required_for_restore = R.string.popup_wifi_required_for_restore;
		public static final int popup_sync_changes_suffix = R.string.popup_sync_changes_suffix;
		public static final int popup_sync_interrupted = R.string.popup_sync_interrupted;
		public static final int popup_last_sync_failure = R.string.popup_last_sync_failure;
		public static final int popup_sync_issue = R.string.popup_sync_issue;
		public static final int popup_sync_unknown_device = R.string.popup_sync_unknown_device;
		public static final int popup_network_issue = R.string.popup_network_issue;
		public static final int popup_network_issue_wifi_auth = R.string.popup_network_issue_wifi_auth;
		public static final int popup_history_detail_wifi = R.string.popup_history_detail_wifi;
		public static final int popup_no_login = R.string.popup_no_login;
		public static final int popup_no_password = R.string.popup_no_password;
		public static final int popup_account_error = R.string.popup_account_error;
		public static final int popup_reminder = R.string.popup_reminder;

		/**
		 * popup_request_backup_title and popup_request_backup_text form one title and message
		 * pair.
		 */
		public static final int popup_request_backup_title = R.string.popup_request_backup_title;
		public static final int popup_request_backup_text = R.string.popup_request_backup_text;

		/**
		 * The database_full popups come in client and server forms, with a _media variant of each,
		 * so four ids cover the combinations.
		 */
		public static final int popup_backup_changes = R.string.popup_backup_changes;
		public static final int popup_database_client_full = R.string.popup_database_client_full;
		public static final int popup_database_server_full = R.string.popup_database_server_full;
		public static final int popup_database_client_full_media = R.string.popup_database_client_full_media;
		public static final int popup_database_server_full_media = R.string.popup_database_server_full_media;
		public static final int popup_roaming = R.string.popup_roaming;

		/**
		 * ok here and button_ok further down are two different R.string ids.
		 */
		public static final int ok = R.string.ok;
		/**
		 * One display name per database kind, each copied from R.string, from contact through sn.
		 */
		public static final int database_contact = R.string.database_contact;
		public static final int database_sms = R.string.database_sms;
		public static final int database_message = R.string.database_message;
		public static final int database_event = R.string.database_event;
		public static final int database_photo = R.string.database_photo;
		public static final int database_video = R.string.database_video;
		public static final int database_music = R.string.database_music;
		public static final int database_file = R.string.database_file;
		public static final int database_profile = R.string.database_profile;
		public static final int database_feed = R.string.database_feed;
		public static final int database_sn = R.string.database_sn;
		/**
		 * The restore and autosync selection screens each have their own list title and header
		 * string.
		 */
		public static final int database_selection_restore_list_title = R.string.database_selection_restore_list_title;
		public static final int database_selection_restore_header = R.string.database_selection_restore_header;
		public static final int database_selection_autosync_list_title = R.string.database_selection_autosync_list_title;
		public static final int database_selection_autosync_header = R.string.database_selection_autosync_header;
		public static final int db_sync_status = R.string.db_sync_status;

		/**
		 * The button_* labels and the stop_backup and stop_restore texts copy their R.string ids
		 * under the same names.
		 */
		public static final int button_cancel = R.string.button_cancel;
		public static final int button_ok = R.string.button_ok;
		public static final int button_done = R.string.button_done;
		public static final int button_quit = R.string.button_quit;
		public static final int button_stop = R.string.button_stop;
		public static final int stop_backup = R.string.stop_backup;
		public static final int stop_restore = R.string.stop_restore;

		/**
		 * The history_* strings name the data kinds, the server and device sides, the size units
		 * and the result states shown for each history entry.
		 */
		public static final int history_contact = R.string.history_contact;
		public static final int history_sms = R.string.history_sms;
		public static final int history_event = R.string.history_event;
		public static final int history_photo = R.string.history_photo;
		public static final int history_video = R.string.history_video;
		public static final int history_music = R.string.history_music;
		public static final int history_server = R.string.history_server;
		public static final int history_device = R.string.history_device;
		/**
		 * history_size_kb and history_size_mb are unit labels only. Choosing the unit for a given
		 * size is left to the formatting code.
		 */
		public static final int history_size_kb = R.string.history_size_kb;
		public static final int history_size_mb = R.string.history_size_mb;
		/**
		 * There is one status string per recorded outcome, from ok and ko through the network,
		 * battery, sim swap and full-database cases.
		 */
		public static final int history_status_ok = R.string.history_status_ok;
		public static final int history_status_ko = R.string.history_status_ko;
		public static final int history_status_partial_sync = R.string.history_status_partial_sync;
		public static final int history_status_stopped = R.string.history_status_stopped;
		public static final int history_status_bad_auth = R.string.history_status_bad_auth;
		public static final int history_status_token_expired = R.string.history_status_token_expired;
		public static final int history_status_network_roaming = R.string.history_status_network_roaming;
		public static final int history_status_network_wifi = R.string.history_status_network_wifi;
		public static final int history_status_network_unavailable = R.string.history_status_network_unavailable;
		public static final int history_status_low_battery = R.string.history_status_low_battery;
		public static final int history_status_sim_swap_forbidden = R.string.history_status_sim_swap_forbidden;
		public static final int history_status_database_client_full = R.string.history_status_database_client_full;
		public static final int history_status_database_server_full = R.string.history_status_database_server_full;
		public static final int history_type_backup = R.string.history_type_backup;
		public static final int history_type_restore = R.string.history_type_restore;
		/**
		 * The message_* strings cover delivery states and failure reasons, each copied from
		 * R.string.
		 */
		public static final int message_delivered = R.string.message_delivered;
		public static final int message_sent = R.string.message_sent;
		public static final int message_sending = R.string.message_sending;
		public static final int message_unsent = R.string.message_unsent;
		public static final int message_unsent_radio_off = R.string.message_unsent_radio_off;
		public static final int message_unsent_no_service = R.string.message_unsent_no_service;
		public static final int message_unsent_null_pdu = R.string.message_unsent_null_pdu;
		public static final int message_unsent_generic_failure = R.string.message_unsent_generic_failure;
		public static final int message_authentification_failed = R.string.message_authentification_failed;

		/**
		 * update_title pairs with either update_available_text or update_critical_text.
		 */
		public static final int update_title = R.string.update_title;
		public static final int update_available_text = R.string.update_available_text;
		public static final int update_critical_text = R.string.update_critical_text;
		public static final int tell_a_friend_text = R.string.tell_a_friend_text;
		public static final int about_url = R.string.about_url;
		public static final int version_prefix = R.string.version_prefix;
		/**
		 * backup_help_text reads R.string.backup_restore_help_text, not a string of its own name.
		 * It is the only field in this group whose name differs from its source.
		 */
		public static final int backup_help_text = R.string.backup_restore_help_text;
		public static final int sync_help_text = R.string.sync_help_text;
		public static final int sync_help_text_edit_url_available = R.string.sync_help_text_edit_url_available;
		public static final int sync_help_text_edit_url_unavailable = R.string.sync_help_text_edit_url_unavailable;
		/**
		 * The main_* strings are the menu labels. main_sync appears further down with the sync
		 * strings.
		 */
		public static final int main_backup = R.string.main_backup;
		public static final int main_history = R.string.main_history;
		public static final int main_restore = R.string.main_restore;
		public static final int main_settings = R.string.main_settings;
		public static final int main_about = R.string.main_about;
		public static final int main_more_info = R.string.main_more_info;

		/**
		 * The three more_info_url_* strings are stored as string resources, so changing a link
		 * means editing the resource, not this class.
		 */
		public static final int more_info_url_faq = R.string.more_info_url_faq;
		public static final int more_info_url_help = R.string.more_info_url_help;
		public static final int more_info_url_terms = R.string.more_info_url_terms;

		/**
		 * button_save, terms_link, account_credential_wap_url and about_text2 copy their R.string
		 * ids under the same names.
		 */
		public static final int button_save = R.string.button_save;
		public static final int terms_link = R.string.terms_link;
		public static final int account_credential_wap_url = R.string.account_credential_wap_url;
		public static final int about_text2 = R.string.about_text2;

		/**
		 * The sync_* progress strings name each stage of a sync, from initializing and connecting
		 * through sending, receiving and finalizing.
		 */
		public static final int sync_progress = R.string.sync_progress;
		public static final int sync_success = R.string.sync_success;
		public static final int sync_terminated = R.string.sync_terminated;
		public static final int sync_finalizing = R.string.sync_finalizing;
		public static final int sync_partial = R.string.sync_partial;
		public static final int sync_intializing = R.string.sync_intializing;
		public static final int sync_checking_differences = R.string.sync_checking_differences;
		public static final int sync_receive_item = R.string.sync_receive_item;
		public static final int sync_send_item = R.string.sync_send_item;
		public static final int sync_sync_item = R.string.sync_sync_item;
		public static final int sync_renew_token = R.string.sync_renew_token;
		public static final int sync_authenticating = R.string.sync_authenticating;
		public static final int sync_connecting = R.string.sync_connecting;
		public static final int sync_receiving = R.string.sync_receiving;
		public static final int sync_sending = R.string.sync_sending;
		/**
		 * sync_result_url and the two sync_result_details strings are text. The view ids with
		 * matching names are in the id class.
		 */
		public static final int sync_result_url = R.string.sync_result_url;
		public static final int sync_result_details = R.string.sync_result_details;
		public static final int sync_result_details_media = R.string.sync_result_details_media;
		/**
		 * sync_forbidden and the sync_error_* strings copy their R.string ids under the same
		 * names.
		 */
		public static final int sync_forbidden = R.string.sync_forbidden;
		public static final int sync_error_creating_account = R.string.sync_error_creating_account;
		public static final int sync_error_updating_account = R.string.sync_error_updating_account;
		/**
		 * Each suspending message has a sync, backup and restore form, and sync_suspended covers
		 * the end state.
		 */
		public static final int sync_sync_suspending = R.string.sync_sync_suspending;
		public static final int sync_backup_suspending = R.string.sync_backup_suspending;
		public static final int sync_restore_suspending = R.string.sync_restore_suspending;
		public static final int sync_suspended = R.string.sync_suspended;
		/**
		 * sync_server_url and sync_server_url_wifi are stored as strings, one for each connection
		 * type.
		 */
		public static final int sync_server_url = R.string.sync_server_url;
		public static final int sync_server_url_wifi = R.string.sync_server_url_wifi;

		/**
		 * There is one sync_*_db label per data kind, seven in all, from contact to file.
		 */
		public static final int sync_contact_db = R.string.sync_contact_db;
		public static final int sync_sms_db = R.string.sync_sms_db;
		public static final int sync_event_db = R.string.sync_event_db;
		public static final int sync_photo_db = R.string.sync_photo_db;
		public static final int sync_video_db = R.string.sync_video_db;
		public static final int sync_music_db = R.string.sync_music_db;
		public static final int sync_file_db = R.string.sync_file_db;

		/**
		 * sync_cannotrun_lowbattery copies its R.string id under the same name.
		 */
		public static final int sync_cannotrun_lowbattery = R.string.sync_cannotrun_lowbattery;

		/**
		 * time_years and time_one_year follow the general and singular pattern of the other time
		 * strings above.
		 */
		public static final int time_years = R.string.time_years;
		public static final int time_one_year = R.string.time_one_year;

		/**
		 * Singular and plural nouns come as separate ids, for example photo and photos. music has
		 * no plural entry here.
		 */
		public static final int audio = R.string.audio;
		public static final int audios = R.string.audios;
		public static final int photo = R.string.photo;
		public static final int photos = R.string.photos;
		public static final int item_selected = R.string.item_selected;
		public static final int music = R.string.music;
		public static final int video = R.string.video;
		public static final int videos = R.string.videos;

		/**
		 * Three language names are mapped: Arabic, English and French.
		 */
		public static final int language_arabic = R.string.language_arabic;
		public static final int language_english = R.string.language_english;
		public static final int language_french = R.string.language_french;

		/**
		 * The backup and restore strings each have progress, partial and success forms, and the
		 * sync header and first-use strings sit alongside them.
		 */
		public final static int sync_header = R.string.sync_header;
		public final static int backup_progress = R.string.backup_progress;
		public final static int restore_progress = R.string.restore_progress;
		public final static int backup_partial = R.string.backup_partial;
		public final static int restore_partial = R.string.restore_partial;
		public final static int backup_success = R.string.backup_success;
		public final static int restore_success = R.string.restore_success;
		public final static int sync_first_use = R.string.sync_first_use;
		public final static int sync_first_use_toast = R.string.sync_first_use_toast;
		public final static int main_sync = R.string.main_sync;

		/**
		 * The reminder headers and texts come in sync and backup pairs.
		 */
		public final static int sync_reminder_header = R.string.sync_reminder_header;
		public final static int sync_reminder_text = R.string.sync_reminder_text;

		public final static int backup_reminder_header = R.string.backup_reminder_header;
		public final static int backup_reminder_text = R.string.backup_reminder_text;

		/**
		 * settings_reminder and settings_reminder_text copy their R.string ids under the same
		 * names.
		 */
		public final static int settings_reminder = R.string.settings_reminder;
		public final static int settings_reminder_text = R.string.settings_reminder_text;

		/**
		 * The auth_needed_* strings give separate title and text pairs for the never and expired
		 * cases, plus one shared header.
		 */
		public final static int auth_needed_never_title = R.string.auth_needed_never_title;
		public final static int auth_needed_never_text = R.string.auth_needed_never_text;
		public final static int auth_needed_expired_title = R.string.auth_needed_expired_title;
		public final static int auth_needed_expired_text = R.string.auth_needed_expired_text;
		public final static int auth_needed_header = R.string.auth_needed_header;

		/**
		 * settings_account copies its R.string id under the same name.
		 */
		public final static int settings_account = R.string.settings_account;

		/**
		 * There is one weekday name per day, Monday to Sunday. Nothing here ties a string to a day
		 * number.
		 */
		public final static int settings_monday = R.string.settings_monday;
		public final static int settings_tuesday = R.string.settings_tuesday;
		public final static int settings_wednesday = R.string.settings_wednesday;
		public final static int settings_thursday = R.string.settings_thursday;
		public final static int settings_friday = R.string.settings_friday;
		public final static int settings_saturday = R.string.settings_saturday;
		public final static int settings_sunday = R.string.settings_sunday;

		/**
		 * The four monthly suffix strings serve English-style ordinals such as 1st, 2nd, 3rd and
		 * 4th. Choosing the suffix for a day of the month is left to the caller.
		 */
		public final static int settings_mode_daily = R.string.settings_mode_daily;
		public final static int settings_mode_weekly = R.string.settings_mode_weekly;
		public final static int settings_mode_monthly = R.string.settings_mode_monthly;
		public final static int settings_mode_monthly_st = R.string.settings_mode_monthly_st;
		public final static int settings_mode_monthly_nd = R.string.settings_mode_monthly_nd;
		public final static int settings_mode_monthly_rd = R.string.settings_mode_monthly_rd;
		public final static int settings_mode_monthly_th = R.string.settings_mode_monthly_th;
		public final static int settings_mode_at_any_change = R.string.settings_mode_at_any_change;
		public final static int settings_mode_manual = R.string.settings_mode_manual;

		/**
		 * settings_mode_sync and its header string copy their R.string ids, as does
		 * settings_choose_sync_mode.
		 */
		public final static int settings_mode_sync = R.string.settings_mode_sync;
		public final static int settings_mode_sync_header = R.string.settings_mode_sync_header;
		public final static int settings_choose_sync_mode = R.string.settings_choose_sync_mode;

		/**
		 * The format strings are templates, so a caller fills in the day or date when it formats
		 * the text.
		 */
		public final static int settings_weekly_format = R.string.settings_weekly_format;
		public final static int settings_monthly_format = R.string.settings_monthly_format;
		public final static int settings_dayofmonth_format = R.string.settings_dayofmonth_format;
		/**
		 * The roaming setting has one string for the activated state and one for the deactivated
		 * state.
		 */
		public final static int settings_roaming_activated = R.string.settings_roaming_activated;
		public final static int settings_roaming_deactivated = R.string.settings_roaming_deactivated;

		/**
		 * The every-n-changes text is split into a prefix and a suffix, with the count placed
		 * between them, for example prefix, then 10, then suffix.
		 */
		public final static int settings_mode_at_every_n_changes_prefix = R.string.settings_mode_at_every_n_changes_prefix;
		public final static int settings_mode_at_every_n_changes_suffix = R.string.settings_mode_at_every_n_changes_suffix;

		/**
		 * The three sim_import_done strings are separate ids, and the caller chooses among them.
		 */
		public final static int sim_import_done = R.string.sim_import_done;
		public final static int sim_import_done_0 = R.string.sim_import_done_0;
		public final static int sim_import_done_1 = R.string.sim_import_done_1;

		/**
		 * The button_* labels here complete the button set, and stop_sync is the text counterpart
		 * of id.stop_sync.
		 */
		public final static int button_yes = R.string.button_yes;
		public final static int button_no = R.string.button_no;
		public final static int button_negative_popup_reminder = R.string.button_negative_popup_reminder;
		public final static int button_positive_popup_reminder = R.string.button_positive_popup_reminder;
		public final static int stop_sync = R.string.stop_sync;
		public final static int button_sync_now = R.string.button_sync_now;
		public final static int button_continue = R.string.button_continue;
		public final static int button_activate_wifi = R.string.button_activate_wifi;

		// ////////////// NOTIFICATIONS ///////////////////////
		public final static int notification_discover = R.string.notification_discover;
		/**
		 * Notification strings come in title and text pairs where both exist. Some entries, such
		 * as notification_cannotsyncschedule_text, are text only.
		 */
		public final static int notification_reminder_title = R.string.notification_reminder_title;
		public final static int notification_reminder_text = R.string.notification_reminder_text;
		public final static int notification_no_connection_title = R.string.notification_no_connection_title;
		public final static int notification_no_connection_text = R.string.notification_no_connection_text;
		public final static int notification_cannotsyncschedule_text = R.string.notification_cannotsyncschedule_text;
		public final static int notification_database_client_full = R.string.notification_database_client_full;
		public final static int notification_database_server_full = R.string.notification_database_server_full;
		public final static int notification_authneeded_title = R.string.notification_authneeded_title;
		public final static int notification_authneeded_text = R.string.notification_authneeded_text;
		/**
		 * The resume-sync buttons have a positive and a negative label.
		 */
		public final static int button_resume_sync_positive = R.string.button_resume_sync_positive;
		public final static int button_resume_sync_negative = R.string.button_resume_sync_negative;
		/**
		 * sync_token_expires_soon is 0, so getString with it throws Resources.NotFoundException.
		 */
		public static final int sync_token_expires_soon = 0;
	}

	// ///////////////////////////////////////////////////////////////////////
	// STYLE R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class style {
		/**
		 * The two style ids are animation styles, copied under R names that use underscores in
		 * place of dots.
		 */
		public static final int Animation_TypingFilter = R.style.Animation_TypingFilter;
		public static final int Animation_TypingFilterRestore = R.style.Animation_TypingFilterRestore;
	}

	// ///////////////////////////////////////////////////////////////////////
	// ARRAY R CLASS
	// ///////////////////////////////////////////////////////////////////////
	public class array {

		/**
		 * These four fields use snake_case names for arrays whose R names are camelCase:
		 * main_menu_order reads R.array.mainMenuOrder. A search must use both spellings.
		 */
		public static final int main_menu_order = R.array.mainMenuOrder;
		public static final int scheduled_sync_menu_order = R.array.scheduledSyncMenuOrder;
		public static final int settings_option_menu_order = R.array.settingsOptionMenuOrder;
		public static final int setting_main_menu_order = R.array.settingMainMenuOrder;

		/**
		 * The database array ids keep their R names. The id alone does not tell whether
		 * getStringArray or getIntArray fits; that follows the array's definition in res.
		 */
		public static final int databasesForAutoSync = R.array.databasesForAutoSync;
		public static final int databasesSelectedForAutoSync = R.array.databasesSelectedForAutoSync;
		public static final int databasesForContactAutoSync = R.array.databasesForContactAutoSync;
		public static final int databasesForContactSan = R.array.databasesForContactSan;
		public static final int databasesForFirstSync = R.array.databasesForFirstSync;
		public static final int databasesSelectedForSync = R.array.databasesSelectedForSync;
		public static final int databasesToSync = R.array.databasesToSync;

		/**
		 * The backup and restore arrays come in selected and to-process pairs. Each keeps its R
		 * name.
		 */
		public static final int databasesSelectedForBackup = R.array.databasesSelectedForBackup;
		public static final int databasesSelectedForRestore = R.array.databasesSelectedForRestore;
		public static final int databasesToBackup = R.array.databasesToBackup;
		public static final int databasesToRestore = R.array.databasesToRestore;
		/**
		 * There is one *SyncModes array per kind of run: autosync, contact autosync, first sync,
		 * backup, restore and sync.
		 */
		public static final int databasesAutoSyncSyncModes = R.array.databasesAutoSyncSyncModes;
		public static final int databasesContactAutoSyncSyncModes = R.array.databasesContactAutoSyncSyncModes;
		public static final int databasesFirstSyncSyncModes = R.array.databasesFirstSyncSyncModes;
		public static final int databasesBackupSyncModes = R.array.databasesBackupSyncModes;
		public static final int databasesRestoreSyncModes = R.array.databasesRestoreSyncModes;
		public static final int databasesSyncSyncModes = R.array.databasesSyncSyncModes;

	}

	// /////////////////////////////////////////////////////////////
	// STYLEABLE R CLASS
	// /////////////////////////////////////////////////////////////
	public static final int[] styleable_TabItem = R.styleable.TabItem;
	/**
	 * The styleable arrays are outer-class fields that share the same array objects as the
	 * R.styleable fields, assigned by reference, not copied. These are the arrays to pass to
	 * obtainStyledAttributes, and the constants in the nested styleable class index into the
	 * resulting TypedArray.
	 */
	public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
	public static final int[] styleable_BImageButton = R.styleable.BImageButton;
	public static final int[] styleable_BNavBar = R.styleable.BNavBar;
	public static final int[] styleable_MyListView = R.styleable.MyListView;
	public static final int[] styleable_StatusBar = R.styleable.StatusBar;
	public static final int[] styleable_ToolbarWidget = R.styleable.ToolbarWidget;
	public static final int[] styleable_MyRadioButton = R.styleable.MyRadioButton;
	public static final int[] styleable_ButtonGridLayout = R.styleable.ButtonGridLayout;
	public static final int[] styleable_BubbleTextView = R.styleable.BubbleTextView;
	public static final int[] styleable_MyTextView = R.styleable.MyTextView;

	// Attribute indexes inside the styleable arrays above
	public class styleable {
		/**
		 * TabItem indexes run from 0 to 11 with no gaps, so styleable_TabItem needs at least 12
		 * entries for TabItem_font, at 11, to be read. Each index must match the position of its
		 * attribute in that array, or the read returns a different attribute.
		 */
		public static final int TabItem_bckNormal = 0;
		public static final int TabItem_bckSelected = 1;
		public static final int TabItem_bckPressed = 2;
		public static final int TabItem_textColorNormal = 3;
		public static final int TabItem_textColorSelected = 4;
		public static final int TabItem_textColorPressed = 5;
		public static final int TabItem_tag = 6;
		public static final int TabItem_leftMargin = 7;
		public static final int TabItem_rightMargin = 8;
		public static final int TabItem_activity = 9;
		public static final int TabItem_selected = 10;
		public static final int TabItem_font = 11;

		/**
		 * BDrawableButton indexes are not in declaration order. They form three blocks of three,
		 * one each for on, off and clicked, and each block is ordered center, right, left. So
		 * srcCenterOn is 0, srcRightOn 1 and srcLeftOn 2, while srcCenterOff is 3 and
		 * srcCenterClicked 6.
		 */
		public static final int BDrawableButton_srcCenterOn = 0;
		public static final int BDrawableButton_srcCenterOff = 3;
		public static final int BDrawableButton_srcLeftOn = 2;
		public static final int BDrawableButton_srcLeftOff = 5;
		public static final int BDrawableButton_srcRightOn = 1;
		public static final int BDrawableButton_srcRightOff = 4;
		public static final int BDrawableButton_srcLeftClicked = 8;
		public static final int BDrawableButton_srcRightClicked = 7;
		public static final int BDrawableButton_srcCenterClicked = 6;

		/**
		 * BImageButton places the unchecked states at 0 to 2 and the checked states at 3 to 5 in
		 * the same order. Each checked index is its unchecked one plus 3; for example,
		 * srcOnChecked is srcOn + 3.
		 */
		public static final int BImageButton_srcOn = 0;
		public static final int BImageButton_srcOff = 1;
		public static final int BImageButton_srcClicked = 2;
		public static final int BImageButton_srcOnChecked = 3;
		public static final int BImageButton_srcOffChecked = 4;
		public static final int BImageButton_srcClickedChecked = 5;

		/**
		 * The four BNavBar indexes run from 0 to 3 in declaration order.
		 */
		public static final int BNavBar_buttonLeft = 0;
		public static final int BNavBar_buttonRight = 1;
		public static final int BNavBar_textCenter = 2;
		public static final int BNavBar_animation = 3;

		/**
		 * MyListView indexes start at 2. No constant here reads positions 0 and 1 of
		 * styleable_MyListView.
		 */
		public static final int MyListView_bckg_default = 2;
		public static final int MyListView_bckg_selected = 3;
		public static final int MyListView_bckg_pressed = 4;
		public static final int MyListView_dividerColor = 5;

		/**
		 * StatusBar has one named index, the title text at 0.
		 */
		public static final int StatusBar_titleText = 0;

		/**
		 * ToolbarWidget indexes run from 0 to 5: the background first, then the four separator
		 * corners, then the separator color.
		 */
		public static final int ToolbarWidget_bckDrawable = 0;
		public static final int ToolbarWidget_sepLeftCorner = 1;
		public static final int ToolbarWidget_sepRightCorner = 2;
		public static final int ToolbarWidget_sepTopCorner = 3;
		public static final int ToolbarWidget_sepBottomCorner = 4;
		public static final int ToolbarWidget_sepColor = 5;

		/**
		 * Each of these single-attribute styleables reads its only named attribute at index 0.
		 */
		public static final int MyRadioButton_tabMode = 0;

		public static final int ButtonGridLayout_columns = 0;

		/**
		 * BubbletextView_bckColor is spelled with a lower-case t, unlike styleable_BubbleTextView,
		 * so a search on one spelling misses the other.
		 */
		public static final int BubbletextView_bckColor = 0;

		/**
		 * MyTextView_fontName is the one index here that yields a font asset name, the kind of
		 * string getFont takes.
		 */
		public static final int MyTextView_fontName = 0;
	}

	/**
	 * Cache keys, one asset path per slot, null while the slot is empty. Slot 0 holds the font
	 * loaded most recently and higher slots hold older ones. getFont writes and shifts
	 * arrayFontStr[i] and arrayFont[i] together, so the two arrays stay aligned.
	 */
	private static String[] arrayFontStr = new String[NB_FONT];
	/**
	 * Cached typefaces, parallel to arrayFontStr. They are static, so every caller in the process
	 * shares one cache, and entries stay until they are shifted out.
	 */
	private static Typeface[] arrayFont = new Typeface[NB_FONT];

	/**
	 * Returns the typeface for an asset path: from the cache when the name is already there,
	 * otherwise loaded with Typeface.createFromAsset and stored in slot 0. When
	 * AppConfig.FONT_ENABLED is false it returns null without touching the cache, so callers must
	 * handle null and keep their default typeface.
	 */
	public static Typeface getFont(Context a_Context, String a_strFontName) {
		// Stays null on a miss until the font is loaded, and stays null throughout when fonts are
		// disabled. The null test after the search relies on this to tell a miss from a hit.
		Typeface ret = null;

		// When this is false, nothing is read, loaded or cached, and the only work is the debug
		// log in the else branch.
		if (AppConfig.FONT_ENABLED) {

			// The requested name is logged before the search, so the log shows every call, hits
			// included.
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", TAG + "getFont, FontName wanted: " + a_strFontName);

			// The loop checks every slot and does not stop at a hit. A hit does not move its entry
			// to slot 0, so entries are evicted in load order, not by use. With A, B and C loaded,
			// the cache is [C, B, A], and loading D gives [D, C, B] even if A was just read.
			for (int i = 0; i < NB_FONT; i++) {
				// Empty slots hold null and are skipped before equals is called, which keeps a
				// partly filled cache from throwing on its first calls.
				if (arrayFontStr[i] != null) {
					// The names are compared with String.equals, so they must match exactly, case
					// included. Two different spellings of the same path are cached as separate
					// entries.
					if (arrayFontStr[i].equals(a_strFontName)) {
						// Already in the cache, so get it
						ret = arrayFont[i];
					}
				}
			}

			// ret is still null only when no slot matched, so only a miss reaches the asset load.
			if (ret == null) {
				// Not in the cache, so need to get it
				ret = Typeface.createFromAsset(a_Context.getAssets(), a_strFontName);

				// Only a non-null result is cached. A load that yields null leaves the cache as it
				// was, and the next call for that name tries again.
				if (ret != null) {
					// shift font cache
					for (int i = (NB_FONT - 1); i > 0; i--) {
						// The shift runs from the last slot toward the front, so each slot is
						// copied before it is overwritten. The entry in the last slot, index 2, is
						// dropped. Copying front to back would instead spread slot 0 into every
						// slot.
						arrayFontStr[i] = arrayFontStr[i - 1];
						arrayFont[i] = arrayFont[i - 1];
					}

					// After the shift, slot 0 repeats slot 1 and is overwritten here with the new
					// name and typeface, both written together.
					arrayFontStr[0] = a_strFontName;
					arrayFont[0] = ret;
				}
			}

		} else {
			// This runs only when fonts are disabled. It logs that fact, and ret stays null.
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", TAG + "getFont, AppConfig.FONT_ENABLED disabled");
		}

		// Returns a cached or newly loaded typeface, or null when fonts are disabled.
		return ret;
	}
}
