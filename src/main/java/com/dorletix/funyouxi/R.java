package com.dorletix.funyouxi;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int jpush_ic_richpush_actionbar_back = 0x7f020001;
		public static final int jpush_ic_richpush_actionbar_divider = 0x7f020002;
		public static final int jpush_richpush_btn_selector = 0x7f020003;
		public static final int jpush_richpush_progressbar = 0x7f020004;
	}

	public static final class id {
		public static final int actionbarLayoutId = 0x7f060002;
		public static final int fullWebView = 0x7f060008;
		public static final int imgRichpushBtnBack = 0x7f060004;
		public static final int imgView = 0x7f060005;
		public static final int popLayoutId = 0x7f060000;
		public static final int pushPrograssBar = 0x7f060007;
		public static final int push_notification_bg = 0x7f06000a;
		public static final int push_notification_big_icon = 0x7f060010;
		public static final int push_notification_content = 0x7f060011;
		public static final int push_notification_date = 0x7f06000f;
		public static final int push_notification_dot = 0x7f06000e;
		public static final int push_notification_layout_lefttop = 0x7f06000b;
		public static final int push_notification_small_icon = 0x7f06000c;
		public static final int push_notification_title = 0x7f06000d;
		public static final int push_root_view = 0x7f060009;
		public static final int rlRichpushTitleBar = 0x7f060003;
		public static final int tvRichpushTitle = 0x7f060006;
		public static final int wvPopwin = 0x7f060001;
	}

	public static final class layout {
		public static final int jpush_popwin_layout = 0x7f030000;
		public static final int jpush_webview_layout = 0x7f030001;
		public static final int push_notification = 0x7f030002;
	}

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int gcloud_game_id = 0x7f050001;
		public static final int gcloud_game_key = 0x7f050002;
	}

	public static final class style {
		public static final int MyDialogStyle = 0x7f040000;
	}
}
