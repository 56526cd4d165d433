/*
 * Holds integer constants, one per message, in a single nested class so code can name each entry
 * by field rather than by number. The fields are compile-time constants, so callers get the values
 * inlined and must be recompiled after a change.
 */
package com.talvenor.sync;

public final class MessageIds {
	public static final class Messages {
		/**
		 * The values rise in ascending order through the whole list but are not contiguous, with
		 * gaps such as the jump between the abc_capital_on and abc_search_hint entries.
		 */
		public static final int abc_action_bar_home_description = 0x7f0f0008;
		public static final int abc_action_bar_home_description_format = 0x7f0f0009;
		public static final int abc_action_bar_home_subtitle_description_format = 0x7f0f000a;
		public static final int abc_action_bar_up_description = 0x7f0f000b;
		public static final int abc_action_menu_overflow_description = 0x7f0f000c;
		public static final int abc_action_mode_done = 0x7f0f000d;
		public static final int abc_activity_chooser_view_see_all = 0x7f0f000e;
		public static final int abc_activitychooserview_choose_application = 0x7f0f000f;
		public static final int abc_capital_off = 0x7f0f0010;
		public static final int abc_capital_on = 0x7f0f0011;
		public static final int abc_search_hint = 0x7f0f001e;
		public static final int abc_searchview_description_clear = 0x7f0f001f;
		public static final int abc_searchview_description_query = 0x7f0f0020;
		public static final int abc_searchview_description_search = 0x7f0f0021;
		public static final int abc_searchview_description_submit = 0x7f0f0022;
		public static final int abc_searchview_description_voice = 0x7f0f0023;
		public static final int abc_shareactionprovider_share_with = 0x7f0f0024;
		public static final int abc_shareactionprovider_share_with_application = 0x7f0f0025;
		public static final int abc_toolbar_collapse_description = 0x7f0f0026;
		public static final int app_name = 0x7f0f0040;
		public static final int auth_failed = 0x7f0f004b;
		/**
		 * The field is spelled auth_sucessful, so callers must use that exact name.
		 */
		public static final int auth_sucessful = 0x7f0f004c;
		/**
		 * Success and failure messages for transfers are separate constants, and nothing here
		 * links file_downloaded to download_failed or file_uploaded to upload_failed.
		 */
		public static final int download_failed = 0x7f0f00b2;
		public static final int file_downloaded = 0x7f0f00dc;
		public static final int file_uploaded = 0x7f0f00dd;
		public static final int status_bar_notification_info_overflow = 0x7f0f01d5;
		public static final int upload_failed = 0x7f0f0210;
	}
}
