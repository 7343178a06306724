package com.rensator.app;

public final class R {

	private R() {}

	public static final class color {
		private color() {}

		public static int colorAccent = 0x7f050033;
		public static int colorPrimary = 0x7f050034;
		public static int colorPrimaryDark = 0x7f050035;
		public static int splash_background = 0x7f050088;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_stop = 0x7f0700d2;
		public static int splash_logo = 0x7f070201;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f0c0000;
		public static int ic_launcher_foreground = 0x7f0c0001;
		public static int ic_launcher_round = 0x7f0c0002;
	}

	public static final class string {
		private string() {}

		public static int app_name = 0x7f0e001c;
		public static int custom_url_scheme = 0x7f0e0028;
		public static int package_name = 0x7f0e0054;
		public static int title_activity_main = 0x7f0e0067;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f0f0006;
		public static int AppTheme_NoActionBar = 0x7f0f0007;
		public static int AppTheme_NoActionBarLaunch = 0x7f0f0008;
	}

	public static final class xml {
		private xml() {}

		public static int config = 0x7f110001;
		public static int file_paths = 0x7f110002;
		public static int network_security_config = 0x7f110005;
	}
}
