package com.quatalin.catgirl;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;
    public static int accentDim = 0x7f05001a;
    public static int accentInk = 0x7f05001b;
    public static int bg = 0x7f050024;
    public static int danger = 0x7f050033;
    public static int dim = 0x7f05005a;
    public static int dim2 = 0x7f05005b;
    public static int line = 0x7f050066;
    public static int panel = 0x7f0502f7;
    public static int panel2 = 0x7f0502f8;
    public static int side = 0x7f050307;
    public static int text = 0x7f05030e;
    private color() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f070077;
    public static int bg_avatar_round = 0x7f07007a;
    public static int bg_bubble_ai = 0x7f07007b;
    public static int bg_bubble_user = 0x7f07007c;
    public static int bg_button_accent = 0x7f07007d;
    public static int bg_input = 0x7f07007e;
    public static int bg_seg_off = 0x7f07007f;
    public static int bg_seg_on = 0x7f070080;
    public static int ic_back = 0x7f07008f;
    public static int ic_launcher = 0x7f070099;
    public static int ic_menu = 0x7f07009d;
    public static int ic_more = 0x7f07009e;
    public static int logo_round = 0x7f0700a5;
    public static int splash_logo_black = 0x7f0700ee;
    public static int splash_logo_white = 0x7f0700ef;
    private drawable() {}
  }

  public static final class id {
    public static int aboutAuthorRow = 0x7f08000e;
    public static int aboutRow = 0x7f08000f;
    public static int back = 0x7f080053;
    public static int bubble = 0x7f08005b;
    public static int chatDel = 0x7f080065;
    public static int chatList = 0x7f0801d8;
    public static int chatTitle = 0x7f080066;
    public static int checkUpdateRow = 0x7f080067;
    public static int clearHistoryRow = 0x7f08006c;
    public static int drawer = 0x7f0801d9;
    public static int emptyHint = 0x7f0800a0;
    public static int error = 0x7f0800a5;
    public static int input = 0x7f0800cf;
    public static int logo = 0x7f0800e1;
    public static int logoutRow = 0x7f0800e2;
    public static int menu = 0x7f0801da;
    public static int msgList = 0x7f080106;
    public static int newChat = 0x7f0801db;
    public static int password = 0x7f080145;
    public static int segLogin = 0x7f080171;
    public static int segRegister = 0x7f080172;
    public static int send = 0x7f080176;
    public static int settings = 0x7f080177;
    public static int showTimeSwitch = 0x7f08017b;
    public static int sizeLarge = 0x7f08017e;
    public static int sizeMedium = 0x7f08017f;
    public static int sizeSmall = 0x7f080180;
    public static int splashLogo = 0x7f080189;
    public static int submit = 0x7f08019c;
    public static int timeLabel = 0x7f0801bd;
    public static int title = 0x7f0801be;
    public static int username = 0x7f0801d5;
    public static int usernameValue = 0x7f0801d6;
    public static int versionText = 0x7f0801d7;
    private id() {}
  }

  public static final class layout {
    public static int activity_auth = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_settings = 0x7f0b001e;
    public static int activity_splash = 0x7f0b001f;
    public static int item_chat = 0x7f0b0032;
    public static int item_msg = 0x7f0b0033;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_Quatalin = 0x7f100274;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f120000;
    private xml() {}
  }
}
