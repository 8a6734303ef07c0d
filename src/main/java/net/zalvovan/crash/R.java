package net.zalvovan.crash;

/**
 * @exclude
 */
public final class R {
	private R() {}

	/**
	 * Drawable 리소스들
	 */
	public static final class drawable {
		private drawable() {}

		public static final int nm_crash_network_error_character = 0x7f07008b;
		public static final int nm_crash_webview_close_button = 0x7f07008c;
		public static final int nm_crash_webview_round_rect = 0x7f07008d;
	}

	/**
	 * id 리소스들
	 */
	public static final class id {
		private id() {}

		public static final int nm_crash_alert_checkbox = 0x7f0800ce;
		public static final int nm_crash_alert_content = 0x7f0800cf;
		public static final int nm_crash_alert_privacy = 0x7f0800d0;
		public static final int nm_crash_alert_title = 0x7f0800d1;
		public static final int nm_crash_webview_close = 0x7f0800d2;
		public static final int nm_crash_webview_dimmed_stroke_view = 0x7f0800d3;
		public static final int nm_crash_webview_error_layout = 0x7f0800d4;
		public static final int nm_crash_webview_frame = 0x7f0800d5;
		public static final int nm_crash_webview_title = 0x7f0800d6;
		public static final int nm_crash_webview_title_stroke_view = 0x7f0800d7;
		public static final int nm_crash_webview_titlebar = 0x7f0800d8;
		public static final int nm_crash_webview_webview = 0x7f0800d9;
	}

	/**
	 * layout 리소스들
	 */
	public static final class layout {
		private layout() {}

		public static final int nm_crash_agreement_dialog = 0x7f0b002b;
		public static final int nm_crash_network_error = 0x7f0b002c;
		public static final int nm_crash_webview_dimmed = 0x7f0b002d;
	}

	/**
	 * string 리소스들
	 */
	public static final class string {
		private string() {}

		public static final int crash_popup_checkbox = 0x7f0d005a;
		public static final int crash_popup_complete_message = 0x7f0d005b;
		public static final int crash_popup_do_not_send = 0x7f0d005c;
		public static final int crash_popup_message = 0x7f0d005d;
		public static final int crash_popup_network_error = 0x7f0d005e;
		public static final int crash_popup_privacy = 0x7f0d005f;
		public static final int crash_popup_send = 0x7f0d0060;
		public static final int crash_popup_title = 0x7f0d0061;
	}
}
