package com.zalvovan.res;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int push_icon = 0x7f0700ef;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int GOOGLE_CLIENT_ID = 0x7f0d0005;
        public static final int GOOGLE_CLIENT_SECRET = 0x7f0d0006;
        public static final int app_name = 0x7f0d0023;
        public static final int default_web_client_id = 0x7f0d0042;
        public static final int emailauth_client_id = 0x7f0d0043;
        public static final int gcm_defaultSenderId = 0x7f0d0050;
        public static final int gms_app_id = 0x7f0d0051;
        public static final int google_api_key = 0x7f0d0052;
        public static final int google_app_id = 0x7f0d0053;
        public static final int google_crash_reporting_api_key = 0x7f0d0054;
        public static final int google_storage_bucket = 0x7f0d0055;
        public static final int project_id = 0x7f0d0098;

        private string() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f100001;
        public static final int network_security_config = 0x7f100003;
        public static final int nmconfiguration = 0x7f100004;
        public static final int nmplugin = 0x7f100005;

        private xml() {
        }
    }
}
