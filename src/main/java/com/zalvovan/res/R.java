package com.zalvovan.res;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int push_icon = 0x7f0700f2;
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
    public static final int default_web_client_id = 0x7f0d0062;
    public static final int emailauth_client_id = 0x7f0d0063;
    public static final int gcm_defaultSenderId = 0x7f0d0070;
    public static final int gms_app_id = 0x7f0d0071;
    public static final int google_api_key = 0x7f0d0072;
    public static final int google_app_id = 0x7f0d0073;
    public static final int google_crash_reporting_api_key = 0x7f0d0074;
    public static final int google_storage_bucket = 0x7f0d0075;
    public static final int project_id = 0x7f0d00bc;

    private string() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 0x7f100000;
    public static final int network_security_config = 0x7f100002;
    public static final int nmconfiguration = 0x7f100003;
    public static final int nmplugin = 0x7f100004;
    private xml() {
    }
  }
}
