package com.dorlevan.weatherwidget;

public final class R {
    public static final class anim {
        public static final int rotate=0x7f040000;
    }
    public static final class array {
        public static final int day=0x7f060001;
        public static final int month=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int btn_refresh=0x7f020001;
        public static final int def_img=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int img_0=0x7f020004;
        public static final int img_1=0x7f020005;
        public static final int img_10=0x7f020006;
        public static final int img_11=0x7f020007;
        public static final int img_12=0x7f020008;
        public static final int img_13=0x7f020009;
        public static final int img_14=0x7f02000a;
        public static final int img_15=0x7f02000b;
        public static final int img_16=0x7f02000c;
        public static final int img_17=0x7f02000d;
        public static final int img_18=0x7f02000e;
        public static final int img_19=0x7f02000f;
        public static final int img_2=0x7f020010;
        public static final int img_20=0x7f020011;
        public static final int img_21=0x7f020012;
        public static final int img_22=0x7f020013;
        public static final int img_23=0x7f020014;
        public static final int img_24=0x7f020015;
        public static final int img_25=0x7f020016;
        public static final int img_26=0x7f020017;
        public static final int img_27=0x7f020018;
        public static final int img_28=0x7f020019;
        public static final int img_29=0x7f02001a;
        public static final int img_3=0x7f02001b;
        public static final int img_30=0x7f02001c;
        public static final int img_31=0x7f02001d;
        public static final int img_32=0x7f02001e;
        public static final int img_33=0x7f02001f;
        public static final int img_34=0x7f020020;
        public static final int img_35=0x7f020021;
        public static final int img_36=0x7f020022;
        public static final int img_37=0x7f020023;
        public static final int img_38=0x7f020024;
        public static final int img_39=0x7f020025;
        public static final int img_4=0x7f020026;
        public static final int img_40=0x7f020027;
        public static final int img_41=0x7f020028;
        public static final int img_42=0x7f020029;
        public static final int img_43=0x7f02002a;
        public static final int img_44=0x7f02002b;
        public static final int img_45=0x7f02002c;
        public static final int img_46=0x7f02002d;
        public static final int img_47=0x7f02002e;
        public static final int img_5=0x7f02002f;
        public static final int img_6=0x7f020030;
        public static final int img_7=0x7f020031;
        public static final int img_8=0x7f020032;
        public static final int img_9=0x7f020033;
        public static final int img_ok=0x7f020034;
        public static final int overlay=0x7f020035;
        public static final int preview=0x7f020036;
    }
    public static final class id {
        public static final int btn_update=0x7f090003;
        public static final int city=0x7f090009;
        public static final int date=0x7f090008;
        public static final int hour=0x7f090005;
        public static final int meteo=0x7f09000a;
        public static final int minute=0x7f090006;
        public static final int ok=0x7f090002;
        public static final int overlay=0x7f090007;
        public static final int progressBar=0x7f090001;
        public static final int refresh=0x7f09000c;
        public static final int spinner=0x7f09000d;
        public static final int txt_city=0x7f090000;
        public static final int weather=0x7f09000b;
        public static final int widget=0x7f090004;
    }
    public static final class layout {
        public static final int activity_layout=0x7f030000;
        public static final int widget_layout=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int app_widget=0x7f070001;
    }
    public static final class style {
        public static final int WidgetBackground=0x7f080000;
        public static final int city=0x7f080003;
        public static final int clock=0x7f080001;
        public static final int date=0x7f080002;
        public static final int meteo=0x7f080004;
    }
    public static final class xml {
        public static final int widget_provider=0x7f050000;
    }
}
