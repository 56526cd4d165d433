/*
 * Groups integer constants into three nested holders for views, strings and layouts, so callers
 * can refer to each entry by a field name instead of a raw number. Each field is a compile-time
 * constant, so Java inlines its value into any code that reads it, and changing a value here takes
 * effect only once those callers are recompiled.
 */
package com.talvenor.android;

public final class ResourceIds {
	/**
	 * Each nested holder only carries constants and has no methods, so the same field name could
	 * appear in two holders without clashing.
	 */
	public static final class Views {
		public static final int checkBox = 0x7f090055;
		public static final int icon = 0x7f0900c5;
		public static final int name = 0x7f090130;
		public static final int textView = 0x7f0901a4;
	}
	public static final class Strings {
		public static final int _day = 0x7f0f0000;
		public static final int _days = 0x7f0f0001;
		public static final int _month = 0x7f0f0003;
		public static final int _months = 0x7f0f0004;
		public static final int _year = 0x7f0f0005;
		public static final int _years = 0x7f0f0006;
		public static final int ads_blocked = 0x7f0f002e;
		public static final int be_text = 0x7f0f005b;
		public static final int be_title = 0x7f0f005c;
		public static final int d = 0x7f0f0094;
		public static final int do_not_show_again = 0x7f0f00af;
		public static final int m = 0x7f0f011d;
		public static final int rating_text = 0x7f0f018e;
		public static final int rating_title = 0x7f0f018f;
		public static final int share = 0x7f0f01bb;
		public static final int te_text = 0x7f0f01ee;
		public static final int te_title = 0x7f0f01ef;
		public static final int y = 0x7f0f0218;
	}
	/**
	 * Layout entries are kept apart from views and strings, and each is reached through its
	 * enclosing holder name.
	 */
	public static final class Layouts {
		public static final int img_spinner_drop = 0x7f0b0045;
		public static final int img_spinner_sel = 0x7f0b0046;
		public static final int text_dialog = 0x7f0b007c;
	}
}
