package raldeto.soft.BATTERY_NOPLAY;

public final class R {
    public static final class array {
        public static final int states=0x7f070001;
        public static final int themes=0x7f070000;
    }
    public static final class bool {
        public static final int DEBUG_PREV=0x7f060007;
        public static final int apTest=0x7f060004;
        public static final int drawText=0x7f060008;
        public static final int lb=0x7f060003;
        public static final int senddroid=0x7f060002;
        public static final int showAdMob=0x7f060001;
        public static final int show_whats_new=0x7f060000;
        public static final int textAlignHoriz=0x7f060005;
        public static final int textAlignVert=0x7f060006;
    }
    public static final class xml {
        public static final int widget_info=0x7f040000;
    }
    public static final class drawable {
        public static final int push_icon=0x7f02001f;
        public static final int shape=0x7f020020;
        public static final int shape2=0x7f020021;
    }
    public static final class layout {
        public static final int bonus_info=0x7f030000;
        public static final int themes=0x7f030001;
        public static final int widget=0x7f030002;
    }
    public static final class string {
        public static final int adMob=0x7f050003;
        public static final int apID=0x7f050007;
        public static final int app_name=0x7f050000;
        public static final int lbNotification=0x7f050006;
        public static final int package_name=0x7f050001;
        public static final int sdID=0x7f050004;
        public static final int sd_service=0x7f050005;
        public static final int whatsNew=0x7f050002;
    }
    public static final class color {
        public static final int shadowColor=0x7f090001;
        public static final int textColor=0x7f090000;
    }
    public static final class integer {
        public static final int dpHeight=0x7f080001;
        public static final int dpTextSize=0x7f080004;
        public static final int dpTextX=0x7f080002;
        public static final int dpTextY=0x7f080003;
        public static final int dpWidth=0x7f080000;
        public static final int layout_height=0x7f080007;
        public static final int layout_width=0x7f080006;
        public static final int margin_left=0x7f080008;
        public static final int margin_top=0x7f080009;
        public static final int minHeight=0x7f08000b;
        public static final int minWidth=0x7f08000a;
        public static final int shadow=0x7f080005;
    }
    public static final class id {
        public static final int backButton=0x7f0a0006;
        public static final int bonusInfoButtons=0x7f0a0005;
        public static final int bonusInfoLayout=0x7f0a0000;
        public static final int result=0x7f0a000b;
        public static final int status=0x7f0a0001;
        public static final int technology=0x7f0a0004;
        public static final int temperature=0x7f0a0003;
        public static final int text=0x7f0a000c;
        public static final int themesBackButton=0x7f0a0009;
        public static final int themesButtons=0x7f0a0008;
        public static final int themesText=0x7f0a0007;
        public static final int voltage=0x7f0a0002;
        public static final int widget=0x7f0a000a;
    }
}
