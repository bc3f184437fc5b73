package com.miletix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f05002d;

    public static int colorBackground = 0x7f05002e;

    public static int colorGray = 0x7f05002f;

    public static int colorGreen = 0x7f050030;

    public static int colorPrimary = 0x7f050031;

    public static int colorPrimaryDark = 0x7f050032;

    public static int colorRed = 0x7f050033;

    public static int colorWhite = 0x7f050034;
  }

  public static final class drawable {
    private drawable() {}

    public static int circle_gray = 0x7f070081;

    public static int circle_green = 0x7f070082;

    public static int ic_launcher = 0x7f07008c;
  }

  public static final class id {
    private id() {}

    public static int btnCancel = 0x7f080062;

    public static int btnClearLog = 0x7f080063;

    public static int btnConfig = 0x7f080064;

    public static int btnInitSdk = 0x7f080065;

    public static int btnReload = 0x7f080066;

    public static int btnSave = 0x7f080067;

    public static int btnSaveDevice = 0x7f080068;

    public static int btnStartFacePay = 0x7f080069;

    public static int btnStartService = 0x7f08006a;

    public static int btnStopService = 0x7f08006b;

    public static int etDeviceId = 0x7f0800bc;

    public static int etHttpPort = 0x7f0800bd;

    public static int etMerNo = 0x7f0800be;

    public static int etOrgNo = 0x7f0800bf;

    public static int etSignKey = 0x7f0800c0;

    public static int etStoreId = 0x7f0800c1;

    public static int etTermNo = 0x7f0800c2;

    public static int tvAmount = 0x7f0801ee;

    public static int tvConfigSource = 0x7f0801ef;

    public static int tvHttpStatus = 0x7f0801f0;

    public static int tvLog = 0x7f0801f1;

    public static int tvOrderNo = 0x7f0801f2;

    public static int tvSdkStatus = 0x7f0801f3;

    public static int tvServerPort = 0x7f0801f4;

    public static int tvStatus = 0x7f0801f5;

    public static int tvWxParams = 0x7f0801f6;

    public static int viewHttpStatus = 0x7f0801fd;

    public static int viewSdkStatus = 0x7f0801fe;
  }

  public static final class layout {
    private layout() {}

    public static int activity_config = 0x7f0b001c;

    public static int activity_face_pay = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int btn_config = 0x7f0e0024;

    public static int btn_init_sdk = 0x7f0e0025;

    public static int btn_start_service = 0x7f0e0026;

    public static int btn_stop_service = 0x7f0e0027;

    public static int hint_device_id = 0x7f0e0032;

    public static int hint_store_id = 0x7f0e0033;

    public static int notification_channel_name = 0x7f0e009a;

    public static int notification_text = 0x7f0e009b;

    public static int notification_title = 0x7f0e009c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f000b;

    public static int Theme_FacePay = 0x7f0f0229;

    public static int Theme_FacePay_Fullscreen = 0x7f0f022a;

    public static int WxpayfaceTheme = 0x7f0f0460;
  }
}
