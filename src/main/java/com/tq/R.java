package com.tq;

/** Application resource identifiers. */
public final class R {
  private R() {}

  /** Resource identifiers for array resources. */
  public static final class array {
    public static final int languages = 0x7f030000;

    public static final int line_types = 0x7f030001;

    public static final int line_width_list = 0x7f030002;

    public static final int main_studies = 0x7f030003;

    public static final int spans = 0x7f030004;

    public static final int sub_studies = 0x7f030005;

    public static final int tele_dialog_items = 0x7f030006;

    private array() {}
  }

  /** Resource identifiers for attr resources. */
  public static final class attr {
    public static final int borderColor = 0x7f040042;

    private attr() {}
  }

  /** Resource identifiers for color resources. */
  public static final class color {
    public static final int black = 0x7f060021;

    public static final int orange = 0x7f060042;

    public static final int whitegrey = 0x7f060059;

    private color() {}
  }

  /** Resource identifiers for drawable resources. */
  public static final class drawable {
    public static final int about = 0x7f08004f;

    public static final int alert = 0x7f080050;

    public static final int alert_dialog_icon = 0x7f080051;

    public static final int back_hk = 0x7f080052;

    public static final int back_in = 0x7f080053;

    public static final int backrepeat = 0x7f080054;

    public static final int bar_blue = 0x7f080055;

    public static final int black = 0x7f080056;

    public static final int blue = 0x7f080057;

    public static final int btn_blue_back = 0x7f080058;

    public static final int btn_green_back = 0x7f08005d;

    public static final int btn_purple_back = 0x7f08005e;

    public static final int btn_red_back = 0x7f080063;

    public static final int chart = 0x7f080064;

    public static final int dark_blue = 0x7f080065;

    public static final int dark_blue0 = 0x7f080066;

    public static final int dark_blue1 = 0x7f080067;

    public static final int dark_blue_vintage0 = 0x7f080068;

    public static final int dark_blue_vintage1 = 0x7f080069;

    public static final int dark_blue_vintage2 = 0x7f08006a;

    public static final int dark_blue_vintage3 = 0x7f08006b;

    public static final int dark_gray = 0x7f08006c;

    public static final int dark_green = 0x7f08006d;

    public static final int dark_green_teck = 0x7f08006e;

    public static final int dark_orange_teck = 0x7f08006f;

    public static final int dark_red = 0x7f080070;

    public static final int dark_web2 = 0x7f080071;

    public static final int dark_web4 = 0x7f080072;

    public static final int dark_web5 = 0x7f080073;

    public static final int forex = 0x7f080074;

    public static final int friendship0 = 0x7f080075;

    public static final int friendship1 = 0x7f080076;

    public static final int friendship2 = 0x7f080077;

    public static final int friendship3 = 0x7f080078;

    public static final int friendship4 = 0x7f080079;

    public static final int friendship5 = 0x7f08007a;

    public static final int friendship6 = 0x7f08007b;

    public static final int future = 0x7f08007c;

    public static final int green = 0x7f08007d;

    public static final int hkstock = 0x7f08007e;

    public static final int icon = 0x7f08007f;

    public static final int icon_hk = 0x7f080080;

    public static final int icon_hk_edit = 0x7f080081;

    public static final int icon_in = 0x7f080082;

    public static final int icon_laotang = 0x7f080083;

    public static final int index = 0x7f080084;

    public static final int input_back = 0x7f080085;

    public static final int lang_set = 0x7f080086;

    public static final int lauch_chs = 0x7f080087;

    public static final int lauch_cht = 0x7f080088;

    public static final int lauch_eng = 0x7f080089;

    public static final int light_blue = 0x7f08008a;

    public static final int light_blue_vintage0 = 0x7f08008b;

    public static final int light_blue_vintage1 = 0x7f08008c;

    public static final int light_blue_vintage2 = 0x7f08008d;

    public static final int light_blue_vintage3 = 0x7f08008e;

    public static final int light_cyan_teck0 = 0x7f08008f;

    public static final int light_cyan_teck1 = 0x7f080090;

    public static final int light_gray = 0x7f080091;

    public static final int light_green = 0x7f080092;

    public static final int light_green_teck = 0x7f080093;

    public static final int light_orange_teck = 0x7f080094;

    public static final int light_orange_teck1 = 0x7f080095;

    public static final int light_red = 0x7f080096;

    public static final int light_yellow_teck0 = 0x7f080097;

    public static final int light_yellow_teck1 = 0x7f080098;

    public static final int light_yellow_teck2 = 0x7f080099;

    public static final int loading = 0x7f08009a;

    public static final int login = 0x7f08009b;

    public static final int logo = 0x7f08009c;

    public static final int logo_hk = 0x7f08009d;

    public static final int logo_in = 0x7f08009e;

    public static final int menu = 0x7f08009f;

    public static final int menu_pop_bg = 0x7f0800a0;

    public static final int monitor = 0x7f0800a1;

    public static final int more = 0x7f0800a2;

    public static final int nature_a0 = 0x7f0800a3;

    public static final int nature_a1 = 0x7f0800a4;

    public static final int nature_a2 = 0x7f0800a5;

    public static final int nature_a3 = 0x7f0800a6;

    public static final int nature_a4 = 0x7f0800a7;

    public static final int nature_a5 = 0x7f0800a8;

    public static final int nature_b0 = 0x7f0800a9;

    public static final int nature_b1 = 0x7f0800aa;

    public static final int nature_b2 = 0x7f0800ab;

    public static final int nature_b3 = 0x7f0800ac;

    public static final int nature_b4 = 0x7f0800ad;

    public static final int nature_c0 = 0x7f0800ae;

    public static final int nature_c1 = 0x7f0800af;

    public static final int nature_c2 = 0x7f0800b0;

    public static final int nature_c3 = 0x7f0800b1;

    public static final int nature_c4 = 0x7f0800b2;

    public static final int nature_d0 = 0x7f0800b3;

    public static final int nature_d1 = 0x7f0800b4;

    public static final int nature_d2 = 0x7f0800b5;

    public static final int nature_d3 = 0x7f0800b6;

    public static final int nature_d4 = 0x7f0800b7;

    public static final int news = 0x7f0800b8;

    public static final int nice = 0x7f0800b9;

    public static final int option = 0x7f0800c6;

    public static final int orange = 0x7f0800c7;

    public static final int orange0 = 0x7f0800c8;

    public static final int orange1 = 0x7f0800c9;

    public static final int orange2 = 0x7f0800ca;

    public static final int portfolio = 0x7f0800cb;

    public static final int progress_roll = 0x7f0800cc;

    public static final int quote = 0x7f0800cd;

    public static final int rank = 0x7f0800ce;

    public static final int red = 0x7f0800cf;

    public static final int relax4 = 0x7f0800d0;

    public static final int relax5 = 0x7f0800d1;

    public static final int sea_foam0 = 0x7f0800d2;

    public static final int sea_foam1 = 0x7f0800d3;

    public static final int search = 0x7f0800d4;

    public static final int search0 = 0x7f0800d5;

    public static final int search_1 = 0x7f0800d6;

    public static final int settings = 0x7f0800d7;

    public static final int settings_l = 0x7f0800d8;

    public static final int shape_gray = 0x7f0800d9;

    public static final int shape_green = 0x7f0800da;

    public static final int shape_red = 0x7f0800db;

    public static final int tab_dark = 0x7f0800dc;

    public static final int tab_light = 0x7f0800dd;

    public static final int trash = 0x7f0800e0;

    public static final int vintage_ex0 = 0x7f0800e1;

    public static final int vintage_ex1 = 0x7f0800e2;

    public static final int vintage_ex10 = 0x7f0800e3;

    public static final int vintage_ex11 = 0x7f0800e4;

    public static final int vintage_ex6 = 0x7f0800e5;

    public static final int vintage_ex7 = 0x7f0800e6;

    public static final int vintage_ex8 = 0x7f0800e7;

    public static final int vintage_ex9 = 0x7f0800e8;

    public static final int white = 0x7f0800e9;

    public static final int white_add = 0x7f0800ea;

    public static final int white_del = 0x7f0800eb;

    public static final int white_down = 0x7f0800ec;

    public static final int white_edit = 0x7f0800ed;

    public static final int white_go_bottom = 0x7f0800ee;

    public static final int white_go_top = 0x7f0800ef;

    public static final int white_search = 0x7f0800f0;

    public static final int white_setting = 0x7f0800f1;

    public static final int white_up = 0x7f0800f2;

    public static final int yellow = 0x7f0800f3;

    public static final int yummy_blue0 = 0x7f0800f4;

    public static final int yummy_blue1 = 0x7f0800f5;

    public static final int yummy_blue5 = 0x7f0800f6;

    public static final int yummy_blue6 = 0x7f0800f7;

    private drawable() {}
  }

  /** Resource identifiers for id resources. */
  public static final class id {
    public static final int Build = 0x7f090001;

    public static final int Cancel = 0x7f090003;

    public static final int CancelLayout = 0x7f090004;

    public static final int ItemImage = 0x7f090006;

    public static final int ItemText = 0x7f090007;

    public static final int TabHostChartSetting = 0x7f09000f;

    public static final int TabHostMainSetting = 0x7f090010;

    public static final int TabHostRank = 0x7f090011;

    public static final int aLab = 0x7f090012;

    public static final int aValue = 0x7f090013;

    public static final int add = 0x7f090049;

    public static final int alert__bw_tit_col1 = 0x7f09004b;

    public static final int alert_bw_tit_col3 = 0x7f09004c;

    public static final int alert_hist_items = 0x7f09004d;

    public static final int alert_items = 0x7f09004e;

    public static final int alert_tit_col1 = 0x7f09004f;

    public static final int alert_tit_col2 = 0x7f090050;

    public static final int alert_tit_col3 = 0x7f090051;

    public static final int alert_tit_col4 = 0x7f090052;

    public static final int alert_tit_col5 = 0x7f090053;

    public static final int alert_tit_col6 = 0x7f090054;

    public static final int alpha = 0x7f090056;

    public static final int ask = 0x7f09005b;

    public static final int ask_lab = 0x7f09005c;

    public static final int autologin = 0x7f090061;

    public static final int bLab = 0x7f090062;

    public static final int bValue = 0x7f090063;

    public static final int back = 0x7f090064;

    public static final int bid = 0x7f090069;

    public static final int bid_lab = 0x7f09006a;

    public static final int black_color = 0x7f09006b;

    public static final int blue_color = 0x7f09006d;

    public static final int broker_ask_items = 0x7f090070;

    public static final int broker_bid_items = 0x7f090071;

    public static final int broker_code = 0x7f090072;

    public static final int broker_codes = 0x7f090073;

    public static final int broker_name = 0x7f090074;

    public static final int btn_add = 0x7f090075;

    public static final int btn_cancel = 0x7f090076;

    public static final int btn_confirm = 0x7f090077;

    public static final int btn_del = 0x7f090078;

    public static final int btn_down = 0x7f090079;

    public static final int btn_edit = 0x7f09007a;

    public static final int btn_menu = 0x7f09007b;

    public static final int btn_up = 0x7f09007c;

    public static final int buttonLayout = 0x7f09007d;

    public static final int cLab = 0x7f09007f;

    public static final int cancelButton = 0x7f090081;

    public static final int ch_per = 0x7f090084;

    public static final int change = 0x7f090087;

    public static final int change_per = 0x7f090088;

    public static final int change_val = 0x7f090089;

    public static final int chart_line_type = 0x7f09008a;

    public static final int chart_main_study = 0x7f09008b;

    public static final int chart_set_bt = 0x7f09008c;

    public static final int chart_span = 0x7f09008d;

    public static final int chart_sub_study = 0x7f09008e;

    public static final int chart_sym = 0x7f09008f;

    public static final int chartpanel = 0x7f090090;

    public static final int check = 0x7f090091;

    public static final int chs = 0x7f090095;

    public static final int cht = 0x7f090096;

    public static final int clear = 0x7f090097;

    public static final int close = 0x7f090098;

    public static final int code = 0x7f090099;

    public static final int code_edit = 0x7f09009a;

    public static final int code_input = 0x7f09009b;

    public static final int code_layout = 0x7f09009c;

    public static final int col1 = 0x7f09009d;

    public static final int col10 = 0x7f09009e;

    public static final int col11 = 0x7f09009f;

    public static final int col12 = 0x7f0900a0;

    public static final int col13 = 0x7f0900a1;

    public static final int col2 = 0x7f0900a2;

    public static final int col3 = 0x7f0900a3;

    public static final int col4 = 0x7f0900a4;

    public static final int col5 = 0x7f0900a5;

    public static final int col6 = 0x7f0900a6;

    public static final int col7 = 0x7f0900a7;

    public static final int col8 = 0x7f0900a8;

    public static final int col9 = 0x7f0900a9;

    public static final int color_cancel = 0x7f0900ab;

    public static final int color_ok = 0x7f0900ac;

    public static final int confirm = 0x7f0900ad;

    public static final int content = 0x7f0900ae;

    public static final int copyright = 0x7f0900b0;

    public static final int curr_code_name = 0x7f0900b2;

    public static final int current_color = 0x7f0900b3;

    public static final int date = 0x7f0900b6;

    public static final int defaultbt = 0x7f0900bb;

    public static final int del = 0x7f0900bc;

    public static final int density = 0x7f0900be;

    public static final int div_line = 0x7f0900c6;

    public static final int done = 0x7f0900c7;

    public static final int down = 0x7f0900c8;

    public static final int edit = 0x7f0900d2;

    public static final int eng = 0x7f0900d5;

    public static final int ext = 0x7f0900d8;

    public static final int forex_cancel = 0x7f0900db;

    public static final int forex_items = 0x7f0900dc;

    public static final int forex_ok = 0x7f0900dd;

    public static final int forex_picker_items = 0x7f0900de;

    public static final int forex_tit_col1 = 0x7f0900df;

    public static final int forex_tit_col2 = 0x7f0900e0;

    public static final int forex_tit_col3 = 0x7f0900e1;

    public static final int forex_tit_col4 = 0x7f0900e2;

    public static final int future_items = 0x7f0900e4;

    public static final int future_name = 0x7f0900e5;

    public static final int future_sym = 0x7f0900e6;

    public static final int future_tit_col1 = 0x7f0900e7;

    public static final int future_tit_col10 = 0x7f0900e8;

    public static final int future_tit_col11 = 0x7f0900e9;

    public static final int future_tit_col12 = 0x7f0900ea;

    public static final int future_tit_col13 = 0x7f0900eb;

    public static final int future_tit_col2 = 0x7f0900ec;

    public static final int future_tit_col3 = 0x7f0900ed;

    public static final int future_tit_col4 = 0x7f0900ee;

    public static final int future_tit_col5 = 0x7f0900ef;

    public static final int future_tit_col6 = 0x7f0900f0;

    public static final int future_tit_col7 = 0x7f0900f1;

    public static final int future_tit_col8 = 0x7f0900f2;

    public static final int future_tit_col9 = 0x7f0900f3;

    public static final int gValue = 0x7f0900f4;

    public static final int goBottom = 0x7f0900f5;

    public static final int goTop = 0x7f0900f6;

    public static final int gray_color = 0x7f0900fa;

    public static final int green_color = 0x7f0900fb;

    public static final int hLab = 0x7f0900ff;

    public static final int high = 0x7f090100;

    public static final int high_lab = 0x7f090101;

    public static final int high_value = 0x7f090102;

    public static final int host1 = 0x7f090106;

    public static final int host1Lab = 0x7f090107;

    public static final int host2 = 0x7f090108;

    public static final int host2Lab = 0x7f090109;

    public static final int host3 = 0x7f09010a;

    public static final int host3Lab = 0x7f09010b;

    public static final int id = 0x7f09010e;

    public static final int image = 0x7f090112;

    public static final int index_items = 0x7f090113;

    public static final int index_tit_col1 = 0x7f090114;

    public static final int index_tit_col2 = 0x7f090115;

    public static final int index_tit_col3 = 0x7f090116;

    public static final int index_tit_col4 = 0x7f090117;

    public static final int inputLayout = 0x7f090119;

    public static final int intraday_items = 0x7f09011a;

    public static final int intraline = 0x7f09011b;

    public static final int isStockNumber = 0x7f09011d;

    public static final int is_dlg_tip = 0x7f09011e;

    public static final int isbid = 0x7f09011f;

    public static final int item = 0x7f090121;

    public static final int item_background = 0x7f090122;

    public static final int item_broker = 0x7f090123;

    public static final int item_intraday = 0x7f090124;

    public static final int keyboardLayout1 = 0x7f090128;

    public static final int keyboardLayout2 = 0x7f090129;

    public static final int keyboardLayout3 = 0x7f09012a;

    public static final int keyboardLayout4 = 0x7f09012b;

    public static final int keyboardLayout5 = 0x7f09012c;

    public static final int lLab = 0x7f09012d;

    public static final int lang_group = 0x7f09012e;

    public static final int last_lab = 0x7f09012f;

    public static final int last_value = 0x7f090130;

    public static final int layout_content = 0x7f090132;

    public static final int layout_down = 0x7f090133;

    public static final int layout_gain = 0x7f090134;

    public static final int layout_lang = 0x7f090135;

    public static final int layout_loss = 0x7f090136;

    public static final int layout_main_study = 0x7f090137;

    public static final int layout_normal = 0x7f090138;

    public static final int layout_root = 0x7f090139;

    public static final int layout_sub_study = 0x7f09013a;

    public static final int layout_timezone = 0x7f09013b;

    public static final int layout_tover = 0x7f09013c;

    public static final int layout_up = 0x7f09013d;

    public static final int layout_vol = 0x7f09013e;

    public static final int left_item_col0 = 0x7f090140;

    public static final int left_item_col1 = 0x7f090141;

    public static final int left_item_col2 = 0x7f090142;

    public static final int left_item_col3 = 0x7f090143;

    public static final int left_item_col4 = 0x7f090144;

    public static final int left_item_col5 = 0x7f090145;

    public static final int left_item_col6 = 0x7f090146;

    public static final int left_item_col7 = 0x7f090147;

    public static final int left_scrollview = 0x7f090148;

    public static final int limit = 0x7f090149;

    public static final int line_width = 0x7f09014c;

    public static final int linearLayout1 = 0x7f09014e;

    public static final int linearLayout2 = 0x7f09014f;

    public static final int linearLayout3 = 0x7f090150;

    public static final int linearLayout4 = 0x7f090151;

    public static final int linearLayout5 = 0x7f090152;

    public static final int linearLayout6 = 0x7f090153;

    public static final int linearLayout7 = 0x7f090154;

    public static final int linearLayout8 = 0x7f090155;

    public static final int ll_top_root = 0x7f090158;

    public static final int login = 0x7f090159;

    public static final int logo = 0x7f09015a;

    public static final int logo_image = 0x7f09015b;

    public static final int low = 0x7f09015c;

    public static final int low_lab = 0x7f09015d;

    public static final int low_limit = 0x7f09015e;

    public static final int low_value = 0x7f09015f;

    public static final int ltrade = 0x7f090160;

    public static final int ltrade_val = 0x7f090161;

    public static final int m1 = 0x7f090162;

    public static final int m10 = 0x7f090163;

    public static final int m11 = 0x7f090164;

    public static final int m12 = 0x7f090165;

    public static final int m2 = 0x7f090166;

    public static final int m3 = 0x7f090167;

    public static final int m4 = 0x7f090168;

    public static final int m5 = 0x7f090169;

    public static final int m6 = 0x7f09016a;

    public static final int m7 = 0x7f09016b;

    public static final int m8 = 0x7f09016c;

    public static final int m9 = 0x7f09016d;

    public static final int main_color_bt_1 = 0x7f09016e;

    public static final int main_color_bt_2 = 0x7f09016f;

    public static final int main_color_bt_3 = 0x7f090170;

    public static final int main_color_bt_4 = 0x7f090171;

    public static final int main_color_bt_5 = 0x7f090172;

    public static final int main_param_lab_1 = 0x7f090173;

    public static final int main_param_lab_2 = 0x7f090174;

    public static final int main_param_lab_3 = 0x7f090175;

    public static final int main_param_lab_4 = 0x7f090176;

    public static final int main_param_lab_5 = 0x7f090177;

    public static final int main_param_txt_1 = 0x7f090178;

    public static final int main_param_txt_2 = 0x7f090179;

    public static final int main_param_txt_3 = 0x7f09017a;

    public static final int main_param_txt_4 = 0x7f09017b;

    public static final int main_param_txt_5 = 0x7f09017c;

    public static final int menu = 0x7f09017d;

    public static final int menu_add = 0x7f09017e;

    public static final int menu_del = 0x7f09017f;

    public static final int menu_down = 0x7f090180;

    public static final int menu_edit = 0x7f090181;

    public static final int menu_up = 0x7f090182;

    public static final int monitor_items = 0x7f090185;

    public static final int monitor_name = 0x7f090186;

    public static final int monitor_tit_col1 = 0x7f090187;

    public static final int monitor_tit_col2 = 0x7f090188;

    public static final int monitor_tit_col3 = 0x7f090189;

    public static final int monitor_tit_col4 = 0x7f09018a;

    public static final int monitor_tit_col5 = 0x7f09018b;

    public static final int monitor_tit_col6 = 0x7f09018c;

    public static final int monitor_tit_col7 = 0x7f09018d;

    public static final int monitor_tit_col8 = 0x7f09018e;

    public static final int monitor_tit_col9 = 0x7f09018f;

    public static final int monitor_title_items = 0x7f090190;

    public static final int month = 0x7f090191;

    public static final int more_bt = 0x7f090192;

    public static final int myGridView = 0x7f090195;

    public static final int myTitle = 0x7f090196;

    public static final int name = 0x7f090197;

    public static final int news_headlines = 0x7f090199;

    public static final int no_match_tip = 0x7f09019a;

    public static final int normal_axis_back_bt = 0x7f09019d;

    public static final int normal_axis_bt = 0x7f09019e;

    public static final int normal_back_bt = 0x7f09019f;

    public static final int normal_color_down = 0x7f0901a0;

    public static final int normal_color_up = 0x7f0901a1;

    public static final int normal_grid_bt = 0x7f0901a2;

    public static final int normal_line_width = 0x7f0901a3;

    public static final int normal_tick_lab = 0x7f0901a4;

    public static final int normal_tick_txt = 0x7f0901a5;

    public static final int oLab = 0x7f0901a9;

    public static final int okButton = 0x7f0901ab;

    public static final int open = 0x7f0901ad;

    public static final int open_lab = 0x7f0901ae;

    public static final int open_price = 0x7f0901af;

    public static final int open_value = 0x7f0901b0;

    public static final int option_cash_ch = 0x7f0901b1;

    public static final int option_cash_lab = 0x7f0901b2;

    public static final int option_cash_val = 0x7f0901b3;

    public static final int option_future_ch = 0x7f0901b4;

    public static final int option_future_lab = 0x7f0901b5;

    public static final int option_future_val = 0x7f0901b6;

    public static final int option_left_items = 0x7f0901b7;

    public static final int option_left_tit_col0 = 0x7f0901b8;

    public static final int option_left_tit_col1 = 0x7f0901b9;

    public static final int option_left_tit_col2 = 0x7f0901ba;

    public static final int option_left_tit_col3 = 0x7f0901bb;

    public static final int option_left_tit_col4 = 0x7f0901bc;

    public static final int option_left_tit_col5 = 0x7f0901bd;

    public static final int option_left_tit_col6 = 0x7f0901be;

    public static final int option_left_tit_col7 = 0x7f0901bf;

    public static final int option_name = 0x7f0901c0;

    public static final int option_price_items = 0x7f0901c1;

    public static final int option_price_tit = 0x7f0901c2;

    public static final int option_right_items = 0x7f0901c3;

    public static final int option_right_tit_col0 = 0x7f0901c4;

    public static final int option_right_tit_col1 = 0x7f0901c5;

    public static final int option_right_tit_col2 = 0x7f0901c6;

    public static final int option_right_tit_col3 = 0x7f0901c7;

    public static final int option_right_tit_col4 = 0x7f0901c8;

    public static final int option_right_tit_col5 = 0x7f0901c9;

    public static final int option_right_tit_col6 = 0x7f0901ca;

    public static final int option_right_tit_col7 = 0x7f0901cb;

    public static final int option_right_title = 0x7f0901cc;

    public static final int option_sym = 0x7f0901cd;

    public static final int other_main_bt = 0x7f0901ce;

    public static final int p0 = 0x7f0901cf;

    public static final int p1 = 0x7f0901d0;

    public static final int p10 = 0x7f0901d1;

    public static final int p11 = 0x7f0901d2;

    public static final int p12 = 0x7f0901d3;

    public static final int p13 = 0x7f0901d4;

    public static final int p2 = 0x7f0901d5;

    public static final int p3 = 0x7f0901d6;

    public static final int p4 = 0x7f0901d7;

    public static final int p5 = 0x7f0901d8;

    public static final int p55 = 0x7f0901d9;

    public static final int p6 = 0x7f0901da;

    public static final int p7 = 0x7f0901db;

    public static final int p8 = 0x7f0901dc;

    public static final int p9 = 0x7f0901dd;

    public static final int pbLarge = 0x7f0901e4;

    public static final int pickerView = 0x7f0901e6;

    public static final int pickerViewLayout = 0x7f0901e7;

    public static final int pink_color = 0x7f0901e8;

    public static final int portLab = 0x7f0901e9;

    public static final int port_items = 0x7f0901ea;

    public static final int port_tit_col1 = 0x7f0901eb;

    public static final int port_tit_col2 = 0x7f0901ec;

    public static final int port_tit_col3 = 0x7f0901ed;

    public static final int port_tit_col4 = 0x7f0901ee;

    public static final int port_tit_col5 = 0x7f0901ef;

    public static final int port_tit_col6 = 0x7f0901f0;

    public static final int port_tit_col7 = 0x7f0901f1;

    public static final int price = 0x7f0901f4;

    public static final int price_item = 0x7f0901f5;

    public static final int price_scrollview = 0x7f0901f6;

    public static final int progress = 0x7f0901f7;

    public static final int purple_color = 0x7f0901fa;

    public static final int quantity = 0x7f0901fb;

    public static final int quote_ask = 0x7f0901fc;

    public static final int quote_ask1 = 0x7f0901fd;

    public static final int quote_ask2 = 0x7f0901fe;

    public static final int quote_ask3 = 0x7f0901ff;

    public static final int quote_ask4 = 0x7f090200;

    public static final int quote_askv = 0x7f090201;

    public static final int quote_askv1 = 0x7f090202;

    public static final int quote_askv2 = 0x7f090203;

    public static final int quote_askv3 = 0x7f090204;

    public static final int quote_askv4 = 0x7f090205;

    public static final int quote_bid = 0x7f090206;

    public static final int quote_bid1 = 0x7f090207;

    public static final int quote_bid2 = 0x7f090208;

    public static final int quote_bid3 = 0x7f090209;

    public static final int quote_bid4 = 0x7f09020a;

    public static final int quote_bidv = 0x7f09020b;

    public static final int quote_bidv1 = 0x7f09020c;

    public static final int quote_bidv2 = 0x7f09020d;

    public static final int quote_bidv3 = 0x7f09020e;

    public static final int quote_bidv4 = 0x7f09020f;

    public static final int quote_name = 0x7f090210;

    public static final int rValue = 0x7f090211;

    public static final int rad1 = 0x7f090212;

    public static final int rad2 = 0x7f090213;

    public static final int rad3 = 0x7f090214;

    public static final int radioGroup = 0x7f090216;

    public static final int rank_down_items = 0x7f090217;

    public static final int rank_gain_items = 0x7f090218;

    public static final int rank_loss_items = 0x7f090219;

    public static final int rank_tit_tover = 0x7f09021a;

    public static final int rank_tit_vol = 0x7f09021b;

    public static final int rank_tover_items = 0x7f09021c;

    public static final int rank_up_items = 0x7f09021d;

    public static final int rank_vol_items = 0x7f09021e;

    public static final int recycler_content = 0x7f090221;

    public static final int red = 0x7f090222;

    public static final int red_color = 0x7f090223;

    public static final int rgbValue = 0x7f090225;

    public static final int right_item_col0 = 0x7f090228;

    public static final int right_item_col1 = 0x7f090229;

    public static final int right_item_col2 = 0x7f09022a;

    public static final int right_item_col3 = 0x7f09022b;

    public static final int right_item_col4 = 0x7f09022c;

    public static final int right_item_col5 = 0x7f09022d;

    public static final int right_item_col6 = 0x7f09022e;

    public static final int right_item_col7 = 0x7f09022f;

    public static final int right_scrollview = 0x7f090230;

    public static final int root = 0x7f090232;

    public static final int rv_item_right = 0x7f090233;

    public static final int rv_tab_right = 0x7f090234;

    public static final int scroll_view = 0x7f09023a;

    public static final int search = 0x7f09023b;

    public static final int search_items = 0x7f090242;

    public static final int search_key = 0x7f090243;

    public static final int seekBarAlpha = 0x7f090248;

    public static final int seekBarBlue = 0x7f090249;

    public static final int seekBarGreen = 0x7f09024a;

    public static final int seekBarRed = 0x7f09024b;

    public static final int setNews = 0x7f09024d;

    public static final int showpwd = 0x7f090252;

    public static final int spinnerPort = 0x7f090256;

    public static final int spinner_board = 0x7f090257;

    public static final int spinner_condition = 0x7f090258;

    public static final int spinner_market = 0x7f090259;

    public static final int sub_color_bt_1 = 0x7f090269;

    public static final int sub_color_bt_2 = 0x7f09026a;

    public static final int sub_color_bt_3 = 0x7f09026b;

    public static final int sub_param_lab_1 = 0x7f09026c;

    public static final int sub_param_lab_2 = 0x7f09026d;

    public static final int sub_param_lab_3 = 0x7f09026e;

    public static final int sub_param_txt_1 = 0x7f09026f;

    public static final int sub_param_txt_2 = 0x7f090270;

    public static final int sub_param_txt_3 = 0x7f090271;

    public static final int swipe_refresh = 0x7f090274;

    public static final int switch_broker = 0x7f090275;

    public static final int symbol = 0x7f090276;

    public static final int tele_52w = 0x7f090285;

    public static final int tele_52w_lab = 0x7f090286;

    public static final int tele_abt = 0x7f090287;

    public static final int tele_abt_lab = 0x7f090288;

    public static final int tele_abv = 0x7f090289;

    public static final int tele_abv_lab = 0x7f09028a;

    public static final int tele_ask = 0x7f09028b;

    public static final int tele_ask1 = 0x7f09028c;

    public static final int tele_ask10 = 0x7f09028d;

    public static final int tele_ask2 = 0x7f09028e;

    public static final int tele_ask3 = 0x7f09028f;

    public static final int tele_ask4 = 0x7f090290;

    public static final int tele_ask5 = 0x7f090291;

    public static final int tele_ask6 = 0x7f090292;

    public static final int tele_ask7 = 0x7f090293;

    public static final int tele_ask8 = 0x7f090294;

    public static final int tele_ask9 = 0x7f090295;

    public static final int tele_ask_lab = 0x7f090296;

    public static final int tele_askdiff = 0x7f090297;

    public static final int tele_base_linear = 0x7f090298;

    public static final int tele_bid = 0x7f090299;

    public static final int tele_bid1 = 0x7f09029a;

    public static final int tele_bid10 = 0x7f09029b;

    public static final int tele_bid2 = 0x7f09029c;

    public static final int tele_bid3 = 0x7f09029d;

    public static final int tele_bid4 = 0x7f09029e;

    public static final int tele_bid5 = 0x7f09029f;

    public static final int tele_bid6 = 0x7f0902a0;

    public static final int tele_bid7 = 0x7f0902a1;

    public static final int tele_bid8 = 0x7f0902a2;

    public static final int tele_bid9 = 0x7f0902a3;

    public static final int tele_bid_lab = 0x7f0902a4;

    public static final int tele_biddiff = 0x7f0902a5;

    public static final int tele_ch = 0x7f0902a6;

    public static final int tele_ch_lab = 0x7f0902a7;

    public static final int tele_ch_per = 0x7f0902a8;

    public static final int tele_ch_per_lab = 0x7f0902a9;

    public static final int tele_curr_div = 0x7f0902aa;

    public static final int tele_curr_div_lab = 0x7f0902ab;

    public static final int tele_currency = 0x7f0902ac;

    public static final int tele_currency_lab = 0x7f0902ad;

    public static final int tele_dps = 0x7f0902ae;

    public static final int tele_dps_lab = 0x7f0902af;

    public static final int tele_eps = 0x7f0902b0;

    public static final int tele_eps_lab = 0x7f0902b1;

    public static final int tele_ex_date = 0x7f0902b2;

    public static final int tele_ex_date_lab = 0x7f0902b3;

    public static final int tele_high = 0x7f0902b4;

    public static final int tele_high_lab = 0x7f0902b5;

    public static final int tele_hkex1 = 0x7f0902b6;

    public static final int tele_hkex2 = 0x7f0902b7;

    public static final int tele_hsi = 0x7f0902b8;

    public static final int tele_hsi_ch = 0x7f0902b9;

    public static final int tele_hsi_lab = 0x7f0902ba;

    public static final int tele_hsi_to = 0x7f0902bb;

    public static final int tele_hsi_to_lab = 0x7f0902bc;

    public static final int tele_hsic1 = 0x7f0902bd;

    public static final int tele_hsic1_ch = 0x7f0902be;

    public static final int tele_hsic1_lab = 0x7f0902bf;

    public static final int tele_hsic1_v = 0x7f0902c0;

    public static final int tele_hsic1_v_lab = 0x7f0902c1;

    public static final int tele_intra1 = 0x7f0902c2;

    public static final int tele_intra2 = 0x7f0902c3;

    public static final int tele_intra3 = 0x7f0902c4;

    public static final int tele_intra4 = 0x7f0902c5;

    public static final int tele_kd955 = 0x7f0902c6;

    public static final int tele_kd955_lab = 0x7f0902c7;

    public static final int tele_last = 0x7f0902c8;

    public static final int tele_last_lab = 0x7f0902c9;

    public static final int tele_low = 0x7f0902ca;

    public static final int tele_low_lab = 0x7f0902cb;

    public static final int tele_name = 0x7f0902cc;

    public static final int tele_oint = 0x7f0902cd;

    public static final int tele_oint_lab = 0x7f0902ce;

    public static final int tele_open = 0x7f0902cf;

    public static final int tele_open_lab = 0x7f0902d0;

    public static final int tele_pay_date = 0x7f0902d1;

    public static final int tele_pay_date_lab = 0x7f0902d2;

    public static final int tele_pclose = 0x7f0902d3;

    public static final int tele_pclose_lab = 0x7f0902d4;

    public static final int tele_per = 0x7f0902d5;

    public static final int tele_per_lab = 0x7f0902d6;

    public static final int tele_rsi18 = 0x7f0902d7;

    public static final int tele_rsi18_lab = 0x7f0902d8;

    public static final int tele_rsi9 = 0x7f0902d9;

    public static final int tele_rsi9_lab = 0x7f0902da;

    public static final int tele_sar14 = 0x7f0902db;

    public static final int tele_sar14_lab = 0x7f0902dc;

    public static final int tele_sma10 = 0x7f0902dd;

    public static final int tele_sma10_lab = 0x7f0902de;

    public static final int tele_sma50 = 0x7f0902df;

    public static final int tele_sma50_lab = 0x7f0902e0;

    public static final int tele_sym = 0x7f0902e1;

    public static final int tele_ts = 0x7f0902e2;

    public static final int tele_ts_lab = 0x7f0902e3;

    public static final int tele_turnover = 0x7f0902e4;

    public static final int tele_turnover_lab = 0x7f0902e5;

    public static final int tele_unit = 0x7f0902e6;

    public static final int tele_unit_lab = 0x7f0902e7;

    public static final int tele_volume = 0x7f0902e8;

    public static final int tele_volume_lab = 0x7f0902e9;

    public static final int tele_y = 0x7f0902ea;

    public static final int tele_y_lab = 0x7f0902eb;

    public static final int text_profile = 0x7f0902f0;

    public static final int text_story = 0x7f0902f1;

    public static final int time = 0x7f0902f2;

    public static final int timezone_group = 0x7f0902f3;

    public static final int title = 0x7f0902f4;

    public static final int titleLinear = 0x7f0902f6;

    public static final int titleLinear1 = 0x7f0902f7;

    public static final int title_cancel = 0x7f0902f8;

    public static final int title_down = 0x7f0902f9;

    public static final int title_linear = 0x7f0902fa;

    public static final int title_ok = 0x7f0902fb;

    public static final int title_up = 0x7f0902fd;

    public static final int toolbar = 0x7f0902ff;

    public static final int turnover_lab = 0x7f090305;

    public static final int turnover_value = 0x7f090306;

    public static final int tv_content_code = 0x7f090307;

    public static final int tv_content_name = 0x7f090308;

    public static final int tv_dialogContent = 0x7f090309;

    public static final int tv_dialogTitle = 0x7f09030a;

    public static final int tv_left_code = 0x7f09030b;

    public static final int tv_right_item_scroll = 0x7f09030c;

    public static final int tv_right_title_scroll = 0x7f09030d;

    public static final int tvol = 0x7f09030e;

    public static final int up = 0x7f090311;

    public static final int up_limit = 0x7f090312;

    public static final int userid = 0x7f090314;

    public static final int version = 0x7f090315;

    public static final int volume_lab = 0x7f09031b;

    public static final int volume_value = 0x7f09031c;

    public static final int warrent_bt = 0x7f09031d;

    public static final int warrent_items = 0x7f09031e;

    public static final int white_color = 0x7f09031f;

    public static final int yellow_color = 0x7f090323;

    private id() {}
  }

  /** Resource identifiers for layout resources. */
  public static final class layout {
    public static final int about = 0x7f0c001c;

    public static final int alert = 0x7f0c001d;

    public static final int alert_editor = 0x7f0c001e;

    public static final int alert_hist_item = 0x7f0c001f;

    public static final int alert_item = 0x7f0c0020;

    public static final int alert_title_bar = 0x7f0c0021;

    public static final int broker = 0x7f0c0022;

    public static final int broker_item_a = 0x7f0c0023;

    public static final int broker_item_b = 0x7f0c0024;

    public static final int chart = 0x7f0c0025;

    public static final int chart_header = 0x7f0c0026;

    public static final int chart_setting = 0x7f0c0027;

    public static final int color_picker_layout = 0x7f0c0028;

    public static final int forex = 0x7f0c002a;

    public static final int forex_item = 0x7f0c002b;

    public static final int forex_picker = 0x7f0c002c;

    public static final int forex_picker_item = 0x7f0c002d;

    public static final int forex_title_bar = 0x7f0c002e;

    public static final int future = 0x7f0c002f;

    public static final int future_header = 0x7f0c0030;

    public static final int future_item = 0x7f0c0031;

    public static final int future_title = 0x7f0c0032;

    public static final int hk_title_bar = 0x7f0c0033;

    public static final int index = 0x7f0c0034;

    public static final int index_item = 0x7f0c0035;

    public static final int index_title_bar = 0x7f0c0036;

    public static final int input = 0x7f0c0037;

    public static final int intraday = 0x7f0c0038;

    public static final int intraday_item = 0x7f0c0039;

    public static final int layout_dialog_fragment = 0x7f0c003a;

    public static final int layout_item_codename = 0x7f0c003b;

    public static final int layout_item_scroll = 0x7f0c003c;

    public static final int layout_title_scroll = 0x7f0c003d;

    public static final int loading = 0x7f0c003e;

    public static final int loading_chs = 0x7f0c003f;

    public static final int loading_cht = 0x7f0c0040;

    public static final int loading_en = 0x7f0c0041;

    public static final int login = 0x7f0c0042;

    public static final int main = 0x7f0c0043;

    public static final int menu_item = 0x7f0c0044;

    public static final int menu_list = 0x7f0c0045;

    public static final int monitor = 0x7f0c0046;

    public static final int monitor_item = 0x7f0c0047;

    public static final int monitor_menu_item = 0x7f0c0048;

    public static final int monitor_menu_title_bar = 0x7f0c0049;

    public static final int selralor = 0x7f0c004a;

    public static final int monitor_title_bar = 0x7f0c004b;

    public static final int monitor_title_editor = 0x7f0c004c;

    public static final int monitor_title_editor_bar = 0x7f0c004d;

    public static final int monitor_title_item = 0x7f0c004e;

    public static final int news = 0x7f0c004f;

    public static final int news_headline = 0x7f0c0050;

    public static final int news_search_editor = 0x7f0c0051;

    public static final int news_story = 0x7f0c0052;

    public static final int news_title_bar = 0x7f0c0053;

    public static final int night_item = 0x7f0c0054;

    public static final int option = 0x7f0c005b;

    public static final int option_header = 0x7f0c005c;

    public static final int option_item_left = 0x7f0c005d;

    public static final int option_item_price = 0x7f0c005e;

    public static final int option_item_right = 0x7f0c005f;

    public static final int option_title_left = 0x7f0c0060;

    public static final int option_title_price = 0x7f0c0061;

    public static final int option_title_right = 0x7f0c0062;

    public static final int popupmenu = 0x7f0c0063;

    public static final int port_editor = 0x7f0c0064;

    public static final int port_item = 0x7f0c0065;

    public static final int port_title_bar = 0x7f0c0066;

    public static final int portfolio = 0x7f0c0067;

    public static final int profile = 0x7f0c0068;

    public static final int quote = 0x7f0c0069;

    public static final int rank = 0x7f0c006a;

    public static final int rank_hs = 0x7f0c006b;

    public static final int rank_item = 0x7f0c006c;

    public static final int rank_sm = 0x7f0c006d;

    public static final int search = 0x7f0c006e;

    public static final int search_filter = 0x7f0c006f;

    public static final int search_header = 0x7f0c0070;

    public static final int search_item = 0x7f0c0071;

    public static final int setting = 0x7f0c0075;

    public static final int symbol_editor = 0x7f0c0077;

    public static final int tele_base = 0x7f0c0078;

    public static final int tele_bidask_intraday = 0x7f0c0079;

    public static final int teletext = 0x7f0c007a;

    public static final int titlebar = 0x7f0c007b;

    public static final int warrent_item = 0x7f0c007c;

    public static final int warrent_picker = 0x7f0c007d;

    private layout() {}
  }

  /** Resource identifiers for menu resources. */
  public static final class menu {
    public static final int listmenu = 0x7f0d0000;

    public static final int popup_menu = 0x7f0d0001;

    public static final int teletextmenu = 0x7f0d0002;

    private menu() {}
  }

  /** Resource identifiers for raw resources. */
  public static final class raw {
    public static final int alert = 0x7f0e0000;

    private raw() {}
  }

  /** Resource identifiers for string resources. */
  public static final class string {
    public static final int ABOUT = 0x7f0f0000;

    public static final int ACC_DENY = 0x7f0f0001;

    public static final int ADD = 0x7f0f0002;

    public static final int ADDUP = 0x7f0f0003;

    public static final int ALERT = 0x7f0f0004;

    public static final int ALERT_HIST = 0x7f0f0005;

    public static final int ALERT_LL = 0x7f0f0006;

    public static final int ALERT_NO_TIP = 0x7f0f0007;

    public static final int ALERT_NUM = 0x7f0f0008;

    public static final int ALERT_TIP = 0x7f0f0009;

    public static final int ALERT_UL = 0x7f0f000a;

    public static final int ALL_FAIL = 0x7f0f000b;

    public static final int ALL_TIT = 0x7f0f000c;

    public static final int ALREADY = 0x7f0f000d;

    public static final int AREUSURE = 0x7f0f000e;

    public static final int ASK = 0x7f0f000f;

    public static final int ATLEASTONEHOST = 0x7f0f0010;

    public static final int AUD = 0x7f0f0011;

    public static final int AUDIND = 0x7f0f0012;

    public static final int AUTOLOG = 0x7f0f0013;

    public static final int AXJO = 0x7f0f0014;

    public static final int BACK = 0x7f0f0015;

    public static final int BACKGROUND = 0x7f0f0016;

    public static final int BID = 0x7f0f0017;

    public static final int BLOCKMODE = 0x7f0f0018;

    public static final int BROKER = 0x7f0f0019;

    public static final int CAC = 0x7f0f001a;

    public static final int CAD = 0x7f0f001b;

    public static final int CADIND = 0x7f0f001c;

    public static final int CANCEL = 0x7f0f001d;

    public static final int CHART = 0x7f0f001e;

    public static final int CHART_AXIS = 0x7f0f001f;

    public static final int CHART_BACK = 0x7f0f0020;

    public static final int CHART_BAR = 0x7f0f0021;

    public static final int CHART_CANDLE = 0x7f0f0022;

    public static final int CHART_COLOR = 0x7f0f0023;

    public static final int CHART_COLOR_A = 0x7f0f0024;

    public static final int CHART_COLOR_B = 0x7f0f0025;

    public static final int CHART_COLOR_CUR = 0x7f0f0026;

    public static final int CHART_COLOR_G = 0x7f0f0027;

    public static final int CHART_COLOR_R = 0x7f0f0028;

    public static final int CHART_CROSS = 0x7f0f0029;

    public static final int CHART_DAILY = 0x7f0f002a;

    public static final int CHART_GRID = 0x7f0f002b;

    public static final int CHART_H = 0x7f0f002c;

    public static final int CHART_H2 = 0x7f0f002d;

    public static final int CHART_H3 = 0x7f0f002e;

    public static final int CHART_H4 = 0x7f0f002f;

    public static final int CHART_INF_OVER = 0x7f0f0030;

    public static final int CHART_INF_REQUEST = 0x7f0f0031;

    public static final int CHART_INF_WAITING = 0x7f0f0032;

    public static final int CHART_LINE = 0x7f0f0033;

    public static final int CHART_LINE_TYPE = 0x7f0f0034;

    public static final int CHART_M1 = 0x7f0f0035;

    public static final int CHART_M15 = 0x7f0f0036;

    public static final int CHART_M30 = 0x7f0f0037;

    public static final int CHART_M5 = 0x7f0f0038;

    public static final int CHART_MAIN = 0x7f0f0039;

    public static final int CHART_MONTHLY = 0x7f0f003a;

    public static final int CHART_NO = 0x7f0f003b;

    public static final int CHART_PARAM_ADV_TICKLAB = 0x7f0f003c;

    public static final int CHART_PARAM_BOLL_E = 0x7f0f003d;

    public static final int CHART_PARAM_BOLL_S = 0x7f0f003e;

    public static final int CHART_PARAM_BOLL_SW = 0x7f0f003f;

    public static final int CHART_PARAM_BOLL_W = 0x7f0f0040;

    public static final int CHART_PARAM_CHECK_WARNING_DOU = 0x7f0f0041;

    public static final int CHART_PARAM_CHECK_WARNING_INT = 0x7f0f0042;

    public static final int CHART_PARAM_DELAY = 0x7f0f0043;

    public static final int CHART_PARAM_KDLD = 0x7f0f0044;

    public static final int CHART_PARAM_KDLK = 0x7f0f0045;

    public static final int CHART_PARAM_MACD = 0x7f0f0046;

    public static final int CHART_PARAM_MOVE = 0x7f0f0047;

    public static final int CHART_PARAM_PERIOD = 0x7f0f0048;

    public static final int CHART_PARAM_PRECED = 0x7f0f0049;

    public static final int CHART_PARAM_SAR_MAX = 0x7f0f004a;

    public static final int CHART_PARAM_SAR_STEP = 0x7f0f004b;

    public static final int CHART_PARAM_STARD = 0x7f0f004c;

    public static final int CHART_PARAM_TITLE = 0x7f0f004d;

    public static final int CHART_PARAM_TRIX = 0x7f0f004e;

    public static final int CHART_PARAM_TURN = 0x7f0f004f;

    public static final int CHART_PARAM_VT_DOWN = 0x7f0f0050;

    public static final int CHART_PARAM_VT_UP = 0x7f0f0051;

    public static final int CHART_PERCHANGE = 0x7f0f0052;

    public static final int CHART_PERTICH = 0x7f0f0053;

    public static final int CHART_SEL_MAIN = 0x7f0f0054;

    public static final int CHART_SEL_MAIN_OTHER = 0x7f0f0055;

    public static final int CHART_SPAN = 0x7f0f0056;

    public static final int CHART_SUB = 0x7f0f0057;

    public static final int CHART_SYM_REQUEST = 0x7f0f0058;

    public static final int CHART_TIP_RETRANS = 0x7f0f0059;

    public static final int CHART_WARNING = 0x7f0f005a;

    public static final int CHART_WEEKLY = 0x7f0f005b;

    public static final int CHECKID = 0x7f0f005c;

    public static final int CHF = 0x7f0f005d;

    public static final int CH_RANGE = 0x7f0f005e;

    public static final int CLEAR = 0x7f0f005f;

    public static final int CLICK_EDIT = 0x7f0f0060;

    public static final int CODE = 0x7f0f0061;

    public static final int CONNECTBRK = 0x7f0f0062;

    public static final int CONNFAIL = 0x7f0f0063;

    public static final int COPYRIGHT = 0x7f0f0064;

    public static final int COPYRIGHT_IN = 0x7f0f0065;

    public static final int CURRENT = 0x7f0f0066;

    public static final int CURRENT_SEL = 0x7f0f0067;

    public static final int CUR_TIT = 0x7f0f0068;

    public static final int CUSTOM_NAME = 0x7f0f0069;

    public static final int DAX = 0x7f0f006a;

    public static final int DB_LOGIN = 0x7f0f006b;

    public static final int DEFAULT_HOST = 0x7f0f006c;

    public static final int DEFAUT_CODES = 0x7f0f006d;

    public static final int DEL = 0x7f0f006e;

    public static final int DJIA = 0x7f0f006f;

    public static final int DN = 0x7f0f0070;

    public static final int DN_ASK = 0x7f0f0071;

    public static final int DN_AV = 0x7f0f0072;

    public static final int DN_BID = 0x7f0f0073;

    public static final int DN_BV = 0x7f0f0074;

    public static final int DN_CHP_S = 0x7f0f0075;

    public static final int DN_CH_S = 0x7f0f0076;

    public static final int DN_CODE = 0x7f0f0077;

    public static final int DN_HIGH = 0x7f0f0078;

    public static final int DN_LOW = 0x7f0f0079;

    public static final int DN_LTRADE = 0x7f0f007a;

    public static final int DN_MONTH = 0x7f0f007b;

    public static final int DN_NAME = 0x7f0f007c;

    public static final int DN_OINT = 0x7f0f007d;

    public static final int DN_OPRICE = 0x7f0f007e;

    public static final int DN_PCLOSE = 0x7f0f007f;

    public static final int DN_SETT = 0x7f0f0080;

    public static final int DN_TIME = 0x7f0f0081;

    public static final int DN_TOVER = 0x7f0f0082;

    public static final int DN_VOL = 0x7f0f0083;

    public static final int DONE = 0x7f0f0084;

    public static final int EDIT = 0x7f0f0085;

    public static final int EUR = 0x7f0f0086;

    public static final int EURIND = 0x7f0f0087;

    public static final int EXIT = 0x7f0f0088;

    public static final int FONT_ADD = 0x7f0f0089;

    public static final int FONT_L = 0x7f0f008a;

    public static final int FONT_M = 0x7f0f008b;

    public static final int FONT_REDUCE = 0x7f0f008c;

    public static final int FONT_S = 0x7f0f008d;

    public static final int FONT_SIZE = 0x7f0f008e;

    public static final int FONT_VL = 0x7f0f008f;

    public static final int FONT_VS = 0x7f0f0090;

    public static final int FOREX = 0x7f0f0091;

    public static final int FTSE = 0x7f0f0092;

    public static final int FUTURE = 0x7f0f0093;

    public static final int GBP = 0x7f0f0094;

    public static final int GBPIND = 0x7f0f0095;

    public static final int GOTO = 0x7f0f0096;

    public static final int GO_BOTTOM = 0x7f0f0097;

    public static final int GO_TOP = 0x7f0f0098;

    public static final int HELP = 0x7f0f0099;

    public static final int HKD = 0x7f0f009a;

    public static final int HKDRMB = 0x7f0f009b;

    public static final int HKSTOCK = 0x7f0f009c;

    public static final int HOST1 = 0x7f0f009d;

    public static final int HOST2 = 0x7f0f009e;

    public static final int HOST3 = 0x7f0f009f;

    public static final int HOST_PORT = 0x7f0f00a0;

    public static final int HSI = 0x7f0f00a1;

    public static final int IDCANTEMPTY = 0x7f0f00a2;

    public static final int IND = 0x7f0f00a3;

    public static final int INPUT = 0x7f0f00a4;

    public static final int INSEI = 0x7f0f00a5;

    public static final int INTRADAY = 0x7f0f00a6;

    public static final int ISBID = 0x7f0f00a7;

    public static final int JKSCI = 0x7f0f00a8;

    public static final int JPY = 0x7f0f00a9;

    public static final int JPYIND = 0x7f0f00aa;

    public static final int KCOM = 0x7f0f00ab;

    public static final int KD955 = 0x7f0f00ac;

    public static final int KEY = 0x7f0f00ad;

    public static final int KL = 0x7f0f00ae;

    public static final int KOR = 0x7f0f00af;

    public static final int LANG = 0x7f0f00b0;

    public static final int LANG_AUTO = 0x7f0f00b1;

    public static final int LANG_EN = 0x7f0f00b2;

    public static final int LANG_SC = 0x7f0f00b3;

    public static final int LANG_TC = 0x7f0f00b4;

    public static final int LAST_COL = 0x7f0f00b5;

    public static final int LGD = 0x7f0f00b6;

    public static final int LINE_WIDTH = 0x7f0f00b7;

    public static final int LOGFAIL = 0x7f0f00b8;

    public static final int LOGIN = 0x7f0f00b9;

    public static final int LOGING = 0x7f0f00ba;

    public static final int LOGOUT = 0x7f0f00bb;

    public static final int LPL = 0x7f0f00bc;

    public static final int LSI = 0x7f0f00bd;

    public static final int MAX_LINES = 0x7f0f00be;

    public static final int MAX_MIN_SENS = 0x7f0f00bf;

    public static final int MENU = 0x7f0f00c0;

    public static final int MENU_ALERT = 0x7f0f00c1;

    public static final int MENU_FOREX = 0x7f0f00c2;

    public static final int MENU_FUTURE = 0x7f0f00c3;

    public static final int MENU_INDEX = 0x7f0f00c4;

    public static final int MENU_MONITOR = 0x7f0f00c5;

    public static final int MENU_QUOTE = 0x7f0f00c6;

    public static final int MENU_RANK = 0x7f0f00c7;

    public static final int MENU_TELE = 0x7f0f00c8;

    public static final int MONITOR = 0x7f0f00c9;

    public static final int MORE = 0x7f0f00ca;

    public static final int NDXI = 0x7f0f00cb;

    public static final int NETNOTAVL = 0x7f0f00cc;

    public static final int NEWS = 0x7f0f00cd;

    public static final int NEWS_GROUP_SET = 0x7f0f00ce;

    public static final int NEWS_IS_STOCK = 0x7f0f00cf;

    public static final int NEWS_KEYWORD = 0x7f0f00d0;

    public static final int NEWS_NOT_EMPTY = 0x7f0f00d1;

    public static final int NEWS_SEARCH = 0x7f0f00d2;

    public static final int NEW_NOTFOUND = 0x7f0f00d3;

    public static final int NEXT = 0x7f0f00d4;

    public static final int NIFTY = 0x7f0f00d5;

    public static final int NO = 0x7f0f00d6;

    public static final int NOTCONN = 0x7f0f00d7;

    public static final int NOT_ENOUGH = 0x7f0f00d8;

    public static final int NO_DOT = 0x7f0f00d9;

    public static final int NO_MATCH = 0x7f0f00da;

    public static final int NO_NEWS = 0x7f0f00db;

    public static final int NZD = 0x7f0f00dc;

    public static final int OK = 0x7f0f00dd;

    public static final int OPTION = 0x7f0f00de;

    public static final int OP_A_V = 0x7f0f00df;

    public static final int OP_B_V = 0x7f0f00e0;

    public static final int OP_CASH = 0x7f0f00e1;

    public static final int OP_CHG = 0x7f0f00e2;

    public static final int OP_DOWN = 0x7f0f00e3;

    public static final int OP_FUTURE = 0x7f0f00e4;

    public static final int OP_H_L = 0x7f0f00e5;

    public static final int OP_LTRADE = 0x7f0f00e6;

    public static final int OP_L_V = 0x7f0f00e7;

    public static final int OP_OINT = 0x7f0f00e8;

    public static final int OP_P_O = 0x7f0f00e9;

    public static final int OP_STRIKE = 0x7f0f00ea;

    public static final int OP_UP = 0x7f0f00eb;

    public static final int OP_VOL = 0x7f0f00ec;

    public static final int PAD = 0x7f0f00ed;

    public static final int PORT = 0x7f0f00ee;

    public static final int PORT_COST = 0x7f0f00ef;

    public static final int PORT_GL = 0x7f0f00f0;

    public static final int PORT_GL_P = 0x7f0f00f1;

    public static final int PORT_LV_C = 0x7f0f00f2;

    public static final int PORT_LV_P = 0x7f0f00f3;

    public static final int PORT_MKTVAL = 0x7f0f00f4;

    public static final int PORT_OP = 0x7f0f00f5;

    public static final int PORT_QT = 0x7f0f00f6;

    public static final int PREF_FUTURE = 0x7f0f00f7;

    public static final int PREF_NAME = 0x7f0f00f8;

    public static final int PREV = 0x7f0f00f9;

    public static final int PRICE = 0x7f0f00fa;

    public static final int PWDERR = 0x7f0f00fb;

    public static final int QT_CH = 0x7f0f00fc;

    public static final int QT_CHP = 0x7f0f00fd;

    public static final int QT_CLS = 0x7f0f00fe;

    public static final int QT_HIGH = 0x7f0f00ff;

    public static final int QT_LAST = 0x7f0f0100;

    public static final int QT_LOW = 0x7f0f0101;

    public static final int QT_OPEN = 0x7f0f0102;

    public static final int QT_STOCK = 0x7f0f0103;

    public static final int QT_VOL = 0x7f0f0104;

    public static final int QUOTE = 0x7f0f0105;

    public static final int RANK_CALL_W = 0x7f0f0106;

    public static final int RANK_DW = 0x7f0f0107;

    public static final int RANK_GAIN = 0x7f0f0108;

    public static final int RANK_HSCCI = 0x7f0f0109;

    public static final int RANK_HSCEI = 0x7f0f010a;

    public static final int RANK_LOS = 0x7f0f010b;

    public static final int RANK_PUT_W = 0x7f0f010c;

    public static final int RANK_STOCK = 0x7f0f010d;

    public static final int RANK_TURN = 0x7f0f010e;

    public static final int RANK_UP = 0x7f0f010f;

    public static final int RANK_VOL = 0x7f0f0110;

    public static final int REACH = 0x7f0f0111;

    public static final int RM = 0x7f0f0112;

    public static final int RMB = 0x7f0f0113;

    public static final int RP = 0x7f0f0114;

    public static final int RSI18 = 0x7f0f0115;

    public static final int RSI9 = 0x7f0f0116;

    public static final int SAR14 = 0x7f0f0117;

    public static final int SEARCH = 0x7f0f0118;

    public static final int SEARCH_ALL = 0x7f0f0119;

    public static final int SEARCH_BOARD = 0x7f0f011a;

    public static final int SEARCH_CODE = 0x7f0f011b;

    public static final int SEARCH_CON = 0x7f0f011c;

    public static final int SEARCH_INALL = 0x7f0f011d;

    public static final int SEARCH_KEY = 0x7f0f011e;

    public static final int SEARCH_MARKET = 0x7f0f011f;

    public static final int SEARCH_NOTFOUND = 0x7f0f0120;

    public static final int SEARCH_N_CONTAIN = 0x7f0f0121;

    public static final int SEARCH_N_START = 0x7f0f0122;

    public static final int SEARCH_OPTION = 0x7f0f0123;

    public static final int SEARCH_SEARCH = 0x7f0f0124;

    public static final int SELECT = 0x7f0f0125;

    public static final int SENS_ADD = 0x7f0f0126;

    public static final int SENS_REDUCE = 0x7f0f0127;

    public static final int SET = 0x7f0f0128;

    public static final int SH = 0x7f0f0129;

    public static final int SHB = 0x7f0f012a;

    public static final int SHIB = 0x7f0f012b;

    public static final int SHICOM = 0x7f0f012c;

    public static final int SHOWPWD = 0x7f0f012d;

    public static final int SI = 0x7f0f012e;

    public static final int SIKL = 0x7f0f012f;

    public static final int SIN = 0x7f0f0130;

    public static final int SINC1 = 0x7f0f0131;

    public static final int SINX = 0x7f0f0132;

    public static final int SISE4 = 0x7f0f0133;

    public static final int SMA10 = 0x7f0f0134;

    public static final int SMA50 = 0x7f0f0135;

    public static final int SNI = 0x7f0f0136;

    public static final int SPX = 0x7f0f0137;

    public static final int STORY = 0x7f0f0138;

    public static final int STUDY_ARBR = 0x7f0f0139;

    public static final int STUDY_ATR = 0x7f0f013a;

    public static final int STUDY_BOLL = 0x7f0f013b;

    public static final int STUDY_BWAG = 0x7f0f013c;

    public static final int STUDY_CCI = 0x7f0f013d;

    public static final int STUDY_DMI = 0x7f0f013e;

    public static final int STUDY_EMA = 0x7f0f013f;

    public static final int STUDY_F1 = 0x7f0f0140;

    public static final int STUDY_HLC = 0x7f0f0141;

    public static final int STUDY_ICH = 0x7f0f0142;

    public static final int STUDY_KDL = 0x7f0f0143;

    public static final int STUDY_MACD = 0x7f0f0144;

    public static final int STUDY_OBT = 0x7f0f0145;

    public static final int STUDY_OBV = 0x7f0f0146;

    public static final int STUDY_PCI = 0x7f0f0147;

    public static final int STUDY_PIVOTAL = 0x7f0f0148;

    public static final int STUDY_PSY = 0x7f0f0149;

    public static final int STUDY_RSI = 0x7f0f014a;

    public static final int STUDY_SAR = 0x7f0f014b;

    public static final int STUDY_SKDL = 0x7f0f014c;

    public static final int STUDY_SKDL2 = 0x7f0f014d;

    public static final int STUDY_SMA = 0x7f0f014e;

    public static final int STUDY_SMI = 0x7f0f014f;

    public static final int STUDY_TRIX = 0x7f0f0150;

    public static final int STUDY_WILL = 0x7f0f0151;

    public static final int STUDY_WMA = 0x7f0f0152;

    public static final int SURE_EXIT = 0x7f0f0153;

    public static final int SWITCH = 0x7f0f0154;

    public static final int SYM_EXISTED = 0x7f0f0155;

    public static final int SYM_HELP = 0x7f0f0156;

    public static final int SYM_NOTFOUND = 0x7f0f0157;

    public static final int SZ = 0x7f0f0158;

    public static final int SZB = 0x7f0f0159;

    public static final int SZC = 0x7f0f015a;

    public static final int SZI9901 = 0x7f0f015b;

    public static final int SZIB = 0x7f0f015c;

    public static final int SZICOM = 0x7f0f015d;

    public static final int SZSH = 0x7f0f015e;

    public static final int SZZ = 0x7f0f015f;

    public static final int TELE_52W = 0x7f0f0160;

    public static final int TELE_ABT = 0x7f0f0161;

    public static final int TELE_ABV = 0x7f0f0162;

    public static final int TELE_ASK = 0x7f0f0163;

    public static final int TELE_BID = 0x7f0f0164;

    public static final int TELE_BREAK_EVEN = 0x7f0f0165;

    public static final int TELE_CH = 0x7f0f0166;

    public static final int TELE_CHP_S = 0x7f0f0167;

    public static final int TELE_CURRENCY = 0x7f0f0168;

    public static final int TELE_CURR_DIV = 0x7f0f0169;

    public static final int TELE_DPS = 0x7f0f016a;

    public static final int TELE_DPS_W = 0x7f0f016b;

    public static final int TELE_ED = 0x7f0f016c;

    public static final int TELE_EPS = 0x7f0f016d;

    public static final int TELE_EPS_W = 0x7f0f016e;

    public static final int TELE_EX_DATE = 0x7f0f016f;

    public static final int TELE_HFI = 0x7f0f0170;

    public static final int TELE_HIGH = 0x7f0f0171;

    public static final int TELE_HSCCI = 0x7f0f0172;

    public static final int TELE_HSCEI = 0x7f0f0173;

    public static final int TELE_LOW = 0x7f0f0174;

    public static final int TELE_LT = 0x7f0f0175;

    public static final int TELE_MONEYNESS = 0x7f0f0176;

    public static final int TELE_OINT = 0x7f0f0177;

    public static final int TELE_OINT_S = 0x7f0f0178;

    public static final int TELE_OPEN = 0x7f0f0179;

    public static final int TELE_PAY_DATE = 0x7f0f017a;

    public static final int TELE_PC = 0x7f0f017b;

    public static final int TELE_PC_S = 0x7f0f017c;

    public static final int TELE_PER = 0x7f0f017d;

    public static final int TELE_PER_W = 0x7f0f017e;

    public static final int TELE_TIME_MAT = 0x7f0f017f;

    public static final int TELE_TO = 0x7f0f0180;

    public static final int TELE_TO2 = 0x7f0f0181;

    public static final int TELE_TO_S = 0x7f0f0182;

    public static final int TELE_TS = 0x7f0f0183;

    public static final int TELE_UNIT = 0x7f0f0184;

    public static final int TELE_V = 0x7f0f0185;

    public static final int TELE_V2 = 0x7f0f0186;

    public static final int TELE_V_S = 0x7f0f0187;

    public static final int TELE_WARR = 0x7f0f0188;

    public static final int TELE_Y = 0x7f0f0189;

    public static final int TELE_Y_W = 0x7f0f018a;

    public static final int TIMEZONE = 0x7f0f018b;

    public static final int TIP = 0x7f0f018c;

    public static final int TIP_ISLOGINNOW = 0x7f0f018d;

    public static final int TIP_LOGOUT = 0x7f0f018e;

    public static final int TIP_SETTING = 0x7f0f018f;

    public static final int TIT = 0x7f0f0190;

    public static final int TQ = 0x7f0f0191;

    public static final int TSEI = 0x7f0f0192;

    public static final int UP = 0x7f0f0193;

    public static final int VERSION = 0x7f0f0194;

    public static final int VERSION_CURR = 0x7f0f0195;

    public static final int VERSION_DETECTED = 0x7f0f0196;

    public static final int VERSION_UP = 0x7f0f0197;

    public static final int WAIT = 0x7f0f0198;

    public static final int WARNING = 0x7f0f0199;

    public static final int WHITOUT = 0x7f0f019a;

    public static final int YES = 0x7f0f019b;

    public static final int app_name = 0x7f0f01b7;

    public static final int app_name_full = 0x7f0f01b8;

    public static final int app_name_full_in = 0x7f0f01b9;

    public static final int lOGOK = 0x7f0f01ba;

    public static final int serverurl = 0x7f0f01bc;

    private string() {}
  }

  /** Resource identifiers for style resources. */
  public static final class style {
    public static final int ActionBar_Black = 0x7f100000;

    public static final int ActionBar_Blue = 0x7f100001;

    public static final int AlertItem = 0x7f100004;

    public static final int AlertItem_F16 = 0x7f100005;

    public static final int AlertItem_F20 = 0x7f100006;

    public static final int AlertTitle = 0x7f100007;

    public static final int BaseLabel = 0x7f1000a7;

    public static final int BaseLabel_F14 = 0x7f1000a8;

    public static final int BaseLabel_F14_A = 0x7f1000a9;

    public static final int BaseLabel_F14_B = 0x7f1000aa;

    public static final int BaseLabel_F15 = 0x7f1000ab;

    public static final int BaseLabel_F15_A = 0x7f1000ac;

    public static final int BaseLabel_F15_B = 0x7f1000ad;

    public static final int BaseLabel_F16 = 0x7f1000ae;

    public static final int BaseLabel_F16_A = 0x7f1000af;

    public static final int BaseLabel_F16_B = 0x7f1000b0;

    public static final int BaseLabel_F17 = 0x7f1000b1;

    public static final int BaseLabel_F17_A = 0x7f1000b2;

    public static final int BaseLabel_F17_B = 0x7f1000b3;

    public static final int BaseLabel_F18 = 0x7f1000b4;

    public static final int BaseLabel_F18_A = 0x7f1000b5;

    public static final int BaseLabel_F18_B = 0x7f1000b6;

    public static final int BaseLabel_F19 = 0x7f1000b7;

    public static final int BaseLabel_F19_A = 0x7f1000b8;

    public static final int BaseLabel_F19_B = 0x7f1000b9;

    public static final int BaseLabel_F20 = 0x7f1000ba;

    public static final int BaseLabel_F20_A = 0x7f1000bb;

    public static final int BaseLabel_F20_B = 0x7f1000bc;

    public static final int BaseLabel_F22 = 0x7f1000bd;

    public static final int BaseLabel_F22_A = 0x7f1000be;

    public static final int BaseLabel_F22_B = 0x7f1000bf;

    public static final int BaseLabel_F24 = 0x7f1000c0;

    public static final int BaseLabel_F24_A = 0x7f1000c1;

    public static final int BaseLabel_F24_B = 0x7f1000c2;

    public static final int BaseLinear = 0x7f1000c3;

    public static final int BaseLinear_Min1024 = 0x7f1000c4;

    public static final int BaseLinear_Min1024_1 = 0x7f1000c5;

    public static final int BaseLinear_Min1280 = 0x7f1000c6;

    public static final int BaseLinear_Min1280_1 = 0x7f1000c7;

    public static final int BaseLinear_Min1280_2 = 0x7f1000c8;

    public static final int BaseLinear_Min480 = 0x7f1000c9;

    public static final int BaseLinear_Min480_1 = 0x7f1000ca;

    public static final int BaseLinear_Min800 = 0x7f1000cb;

    public static final int BaseLinear_Min800_1 = 0x7f1000cc;

    public static final int BaseLinear_Min800_1280 = 0x7f1000cd;

    public static final int BaseLinear_Min800_1280_1 = 0x7f1000ce;

    public static final int BaseLinear_Min800_1280_2 = 0x7f1000cf;

    public static final int BaseLinear_Min854 = 0x7f1000d0;

    public static final int BaseLinear_Min854_1 = 0x7f1000d1;

    public static final int BaseLinear_Min_lpx = 0x7f1000d2;

    public static final int BaseLinear_Min_lpx_1 = 0x7f1000d3;

    public static final int BaseLinear_Min_npx = 0x7f1000d4;

    public static final int BaseLinear_Min_npx_1 = 0x7f1000d5;

    public static final int BaseValue = 0x7f1000d6;

    public static final int BaseValue_F14 = 0x7f1000d7;

    public static final int BaseValue_F14_A = 0x7f1000d8;

    public static final int BaseValue_F14_B = 0x7f1000d9;

    public static final int BaseValue_F15 = 0x7f1000da;

    public static final int BaseValue_F15_A = 0x7f1000db;

    public static final int BaseValue_F15_B = 0x7f1000dc;

    public static final int BaseValue_F16 = 0x7f1000dd;

    public static final int BaseValue_F16_A = 0x7f1000de;

    public static final int BaseValue_F16_B = 0x7f1000df;

    public static final int BaseValue_F17 = 0x7f1000e0;

    public static final int BaseValue_F17_A = 0x7f1000e1;

    public static final int BaseValue_F17_B = 0x7f1000e2;

    public static final int BaseValue_F18 = 0x7f1000e3;

    public static final int BaseValue_F18_A = 0x7f1000e4;

    public static final int BaseValue_F18_B = 0x7f1000e5;

    public static final int BaseValue_F19 = 0x7f1000e6;

    public static final int BaseValue_F19_A = 0x7f1000e7;

    public static final int BaseValue_F19_B = 0x7f1000e8;

    public static final int BaseValue_F20 = 0x7f1000e9;

    public static final int BaseValue_F20_A = 0x7f1000ea;

    public static final int BaseValue_F20_B = 0x7f1000eb;

    public static final int BaseValue_F22 = 0x7f1000ec;

    public static final int BaseValue_F22_A = 0x7f1000ed;

    public static final int BaseValue_F22_B = 0x7f1000ee;

    public static final int BaseValue_F24 = 0x7f1000ef;

    public static final int BaseValue_F24_A = 0x7f1000f0;

    public static final int BaseValue_F24_B = 0x7f1000f1;

    public static final int ChartTitle = 0x7f1000f2;

    public static final int ChartTitle_F18 = 0x7f1000f3;

    public static final int Dialog_Light = 0x7f1000f4;

    public static final int ForexItem = 0x7f1000f5;

    public static final int ForexItem_F14 = 0x7f1000f6;

    public static final int ForexItem_F14_Land = 0x7f1000f7;

    public static final int ForexItem_F14_npx = 0x7f1000f8;

    public static final int ForexItem_F14_npx_Land = 0x7f1000f9;

    public static final int ForexItem_F15 = 0x7f1000fa;

    public static final int ForexItem_F16 = 0x7f1000fb;

    public static final int ForexItem_F16_Land = 0x7f1000fc;

    public static final int ForexItem_F16_npx = 0x7f1000fd;

    public static final int ForexItem_F16_npx_Land = 0x7f1000fe;

    public static final int ForexItem_F17 = 0x7f1000ff;

    public static final int ForexItem_F17_F800 = 0x7f100100;

    public static final int ForexItem_F17_F854 = 0x7f100101;

    public static final int ForexItem_F18 = 0x7f100102;

    public static final int ForexItem_F20 = 0x7f100103;

    public static final int ForexItem_F28 = 0x7f100104;

    public static final int ForexItem_F30 = 0x7f100105;

    public static final int ForexTitle = 0x7f100106;

    public static final int ForexTitle_F16 = 0x7f100107;

    public static final int ForexTitle_F18 = 0x7f100108;

    public static final int ForexTitle_F20 = 0x7f100109;

    public static final int FutureItem = 0x7f10010a;

    public static final int FutureItem_F14 = 0x7f10010b;

    public static final int FutureItem_F16 = 0x7f10010c;

    public static final int FutureItem_F18 = 0x7f10010d;

    public static final int FutureItem_F20 = 0x7f10010e;

    public static final int FutureItem_F20_Land = 0x7f10010f;

    public static final int FutureTitle = 0x7f100110;

    public static final int FutureTitle_F14 = 0x7f100111;

    public static final int FutureTitle_F16 = 0x7f100112;

    public static final int FutureTitle_F18 = 0x7f100113;

    public static final int IndexItem = 0x7f100114;

    public static final int IndexItem_F16 = 0x7f100115;

    public static final int IndexItem_F17 = 0x7f100116;

    public static final int IndexItem_F17_F800 = 0x7f100117;

    public static final int IndexItem_F17_F800_Land = 0x7f100118;

    public static final int IndexItem_F17_npx = 0x7f100119;

    public static final int IndexItem_F18 = 0x7f10011a;

    public static final int IndexItem_F18_F800 = 0x7f10011b;

    public static final int IndexItem_F18_F854 = 0x7f10011c;

    public static final int IndexItem_F18_F960 = 0x7f10011d;

    public static final int IndexItem_F20 = 0x7f10011e;

    public static final int IndexItem_F20_F1024 = 0x7f10011f;

    public static final int IndexItem_F28 = 0x7f100120;

    public static final int IndexItem_F30 = 0x7f100121;

    public static final int IndexTitle = 0x7f100122;

    public static final int IndexTitle_F16 = 0x7f100123;

    public static final int IndexTitle_F18 = 0x7f100124;

    public static final int IndexTitle_F20 = 0x7f100125;

    public static final int IntraHkex = 0x7f100126;

    public static final int IntraHkex_Min1024 = 0x7f100127;

    public static final int IntraHkex_Min1280 = 0x7f100128;

    public static final int IntraHkex_Min480 = 0x7f100129;

    public static final int IntraHkex_Min800 = 0x7f10012a;

    public static final int IntraHkex_Min800_1280 = 0x7f10012b;

    public static final int IntraHkex_Min_lpx = 0x7f10012c;

    public static final int IntraHkex_Min_npx = 0x7f10012d;

    public static final int IntraLabBA = 0x7f10012e;

    public static final int IntraLabBA_N = 0x7f10012f;

    public static final int IntraLabBA_N_F12 = 0x7f100130;

    public static final int IntraLabBA_N_F13 = 0x7f100131;

    public static final int IntraLabBA_N_F14 = 0x7f100132;

    public static final int IntraLabBA_N_F14_R = 0x7f100133;

    public static final int IntraLabBA_N_F16 = 0x7f100134;

    public static final int IntraLabBA_N_F16_R = 0x7f100135;

    public static final int IntraLabBA_N_F20 = 0x7f100136;

    public static final int IntraLabBA_N_F22 = 0x7f100137;

    public static final int IntraLabBA_N_F24 = 0x7f100138;

    public static final int IntraLabBA_T = 0x7f100139;

    public static final int IntraLabBA_T_F13 = 0x7f10013a;

    public static final int IntraLabBA_T_F14 = 0x7f10013b;

    public static final int IntraLabBA_T_F16 = 0x7f10013c;

    public static final int IntraLabBA_T_F20 = 0x7f10013d;

    public static final int IntraLabBA_T_F24 = 0x7f10013e;

    public static final int IntraLinear = 0x7f10013f;

    public static final int IntraLinear_Min1024 = 0x7f100140;

    public static final int IntraLinear_Min1280 = 0x7f100141;

    public static final int IntraLinear_Min480 = 0x7f100142;

    public static final int IntraLinear_Min800 = 0x7f100143;

    public static final int IntraLinear_Min800_1280 = 0x7f100144;

    public static final int IntraLinear_Min854 = 0x7f100145;

    public static final int IntraLinear_Min_lpx = 0x7f100146;

    public static final int IntraLinear_Min_lpx_1 = 0x7f100147;

    public static final int IntraLinear_Min_npx = 0x7f100148;

    public static final int IntraVal = 0x7f100149;

    public static final int IntraVal_Min1024 = 0x7f10014a;

    public static final int IntraVal_Min1280 = 0x7f10014b;

    public static final int IntraVal_Min480 = 0x7f10014c;

    public static final int IntraVal_Min800 = 0x7f10014d;

    public static final int IntraVal_Min800_1280 = 0x7f10014e;

    public static final int IntraVal_Min_lpx = 0x7f10014f;

    public static final int IntraVal_Min_npx = 0x7f100150;

    public static final int MonitorItem = 0x7f100151;

    public static final int MonitorItem_F14 = 0x7f100152;

    public static final int MonitorItem_F16 = 0x7f100153;

    public static final int MonitorItem_F18 = 0x7f100154;

    public static final int MonitorItem_F20 = 0x7f100155;

    public static final int MonitorTitle = 0x7f100156;

    public static final int MonitorTitle_F16 = 0x7f100157;

    public static final int MonitorTitle_F18 = 0x7f100158;

    public static final int MyTheme_ActionBar_TitleTextStyle = 0x7f100159;

    public static final int OptionHeader = 0x7f10015a;

    public static final int OptionHeader_Lab = 0x7f10015b;

    public static final int OptionHeader_Lab_F20 = 0x7f10015c;

    public static final int OptionHeader_Val = 0x7f10015d;

    public static final int OptionHeader_Val_F20 = 0x7f10015e;

    public static final int OptionItem = 0x7f10015f;

    public static final int OptionItem_CP = 0x7f100160;

    public static final int OptionItem_CP_F11 = 0x7f100161;

    public static final int OptionItem_CP_F12 = 0x7f100162;

    public static final int OptionItem_CP_F18 = 0x7f100163;

    public static final int OptionItem_PRICE = 0x7f100164;

    public static final int OptionItem_PRICE_F12 = 0x7f100165;

    public static final int OptionItem_PRICE_F14 = 0x7f100166;

    public static final int OptionItem_PRICE_F20 = 0x7f100167;

    public static final int OptionTitle = 0x7f100168;

    public static final int OptionTitle_F12 = 0x7f100169;

    public static final int OptionTitle_F14 = 0x7f10016a;

    public static final int OptionTitle_F16 = 0x7f10016b;

    public static final int OptionTitle_F18 = 0x7f10016c;

    public static final int PortItem = 0x7f100177;

    public static final int PortItem_F16 = 0x7f100178;

    public static final int PortItem_F20 = 0x7f100179;

    public static final int PortTitle = 0x7f10017a;

    public static final int PortTitle_F16 = 0x7f10017b;

    public static final int QuoteLine = 0x7f10017c;

    public static final int QuoteLine_Ask = 0x7f10017d;

    public static final int QuoteLine_AskPrice = 0x7f100180;

    public static final int QuoteLine_Ask_Land = 0x7f10017e;

    public static final int QuoteLine_Ask_LandPrice = 0x7f10017f;

    public static final int QuoteLine_Bid = 0x7f100181;

    public static final int QuoteLine_BidPrice = 0x7f100184;

    public static final int QuoteLine_Bid_Land = 0x7f100182;

    public static final int QuoteLine_Bid_LandPrice = 0x7f100183;

    public static final int QuoteLine_LVal = 0x7f100185;

    public static final int QuoteLine_Lab = 0x7f100186;

    public static final int QuoteLine_Lab_Land = 0x7f100187;

    public static final int QuoteLine_Val = 0x7f100188;

    public static final int QuoteLine_Val_Land = 0x7f100189;

    public static final int QuoteLinear = 0x7f10018a;

    public static final int RankItem = 0x7f10018b;

    public static final int RankItem_Code = 0x7f10018c;

    public static final int RankItem_Code_F12 = 0x7f10018d;

    public static final int RankItem_Code_F14 = 0x7f10018e;

    public static final int RankItem_Code_F15 = 0x7f10018f;

    public static final int RankItem_Code_F16 = 0x7f100190;

    public static final int RankItem_Code_F18 = 0x7f100191;

    public static final int RankItem_Code_F20 = 0x7f100192;

    public static final int RankItem_Code_F22 = 0x7f100193;

    public static final int RankItem_Name = 0x7f100194;

    public static final int RankItem_Name_F10 = 0x7f100195;

    public static final int RankItem_Name_F12 = 0x7f100196;

    public static final int RankItem_Name_F15 = 0x7f100197;

    public static final int RankItem_Name_F16 = 0x7f100198;

    public static final int RankItem_Name_F18 = 0x7f100199;

    public static final int RankItem_Name_F20 = 0x7f10019a;

    public static final int RankItem_Name_F22 = 0x7f10019b;

    public static final int RankItem_Name_F8 = 0x7f10019c;

    public static final int RankItem_Value = 0x7f10019d;

    public static final int RankItem_Value_F15 = 0x7f10019e;

    public static final int RankItem_Value_F16 = 0x7f10019f;

    public static final int RankItem_Value_F18 = 0x7f1001a0;

    public static final int RankItem_Value_F20 = 0x7f1001a1;

    public static final int RankItem_Value_F22 = 0x7f1001a2;

    public static final int RankTitle = 0x7f1001a3;

    public static final int RankTitle_Gain = 0x7f1001a4;

    public static final int RankTitle_Gain_Code = 0x7f1001a5;

    public static final int RankTitle_Gain_Name = 0x7f1001a6;

    public static final int RankTitle_Gain_Value = 0x7f1001a7;

    public static final int RankTitle_Loss = 0x7f1001a8;

    public static final int RankTitle_Loss_Code = 0x7f1001a9;

    public static final int RankTitle_Loss_Name = 0x7f1001aa;

    public static final int RankTitle_Loss_Value = 0x7f1001ab;

    public static final int RankTitle_Tover = 0x7f1001ac;

    public static final int RankTitle_Tover_Code = 0x7f1001ad;

    public static final int RankTitle_Tover_Name = 0x7f1001ae;

    public static final int RankTitle_Tover_Value = 0x7f1001af;

    public static final int RankTitle_Vol = 0x7f1001b0;

    public static final int RankTitle_Vol_Code = 0x7f1001b1;

    public static final int RankTitle_Vol_Name = 0x7f1001b2;

    public static final int RankTitle_Vol_Value = 0x7f1001b3;

    public static final int StatusBarBackground = 0x7f1001c5;

    public static final int ThemeLoginDialog = 0x7f100214;

    public static final int XTheme = 0x7f100269;

    public static final int XThemeActionBar_Black = 0x7f10026a;

    public static final int XThemeActionBar_Blue = 0x7f10026b;

    public static final int XWindowTitle = 0x7f10026c;

    public static final int chartInput = 0x7f10026d;

    private style() {}
  }

  /** Resource identifiers for styleable resources. */
  public static final class styleable {
    public static final int TextViewBorder_borderColor = 0;

    public static final int[] TextViewBorder = {
      0x7f040042
    };

    private styleable() {}
  }

  public static final class xml {
    public static final int urls_config = 0x7f120000;

    private xml() {}
  }
}
