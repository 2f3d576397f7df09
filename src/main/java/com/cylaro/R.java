package com.cylaro;

public final class R {

    public static final class anim {
        public static final int item_bg = 2130968576;
        public static final int lb_border = 2130968577;
        public static final int panel_shape = 2130968578;
    }

    public static final class attr {
        public static final int textColor = 2130771968;
        public static final int textSize = 2130771969;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        public static final int bg = 2130837504;
        public static final int ic_launcher = 2130837505;
        public static final int information = 2130837506;
        public static final int insulation_off = 2130837507;
        public static final int insulation_on = 2130837508;
        public static final int loading = 2130837509;
        public static final int logo = 2130837510;
        public static final int long100 = 2130837511;
        public static final int long65 = 2130837512;
        public static final int long80 = 2130837513;
        public static final int long95 = 2130837514;
        public static final int next = 2130837515;
        public static final int off_100 = 2130837516;
        public static final int off_65 = 2130837517;
        public static final int off_80 = 2130837518;
        public static final int off_95 = 2130837519;
        public static final int on_100 = 2130837520;
        public static final int on_100_1 = 2130837521;
        public static final int on_65 = 2130837522;
        public static final int on_65_1 = 2130837523;
        public static final int on_80 = 2130837524;
        public static final int on_80_1 = 2130837525;
        public static final int on_95 = 2130837526;
        public static final int on_95_1 = 2130837527;
        public static final int power_off = 2130837528;
        public static final int power_on = 2130837529;
        public static final int set_bg = 2130837530;
        public static final int short65 = 2130837531;
        public static final int short80 = 2130837532;
        public static final int short95 = 2130837533;
        public static final int title_back_normal = 2130837534;
        public static final int title_back_selected = 2130837535;
        public static final int wifi_off = 2130837536;
        public static final int wifi_on = 2130837537;
    }

    public static final class id {
        public static final int LySettings = 2131296280;
        public static final int action_settings = 2131296292;
        public static final int btnBack = 2131296270;
        public static final int cbPwd = 2131296285;
        public static final int deviceitem_body = 2131296286;
        public static final int etPassword = 2131296284;
        public static final int etwifiName = 2131296282;
        public static final int img100 = 2131296272;
        public static final int img65 = 2131296274;
        public static final int img80 = 2131296275;
        public static final int img95 = 2131296273;
        public static final int imgBoilCut = 2131296263;
        public static final int imgHome = 2131296259;
        public static final int imgInsulation = 2131296260;
        public static final int imgNext = 2131296258;
        public static final int imgSettings = 2131296279;
        public static final int imgSwitch = 2131296256;
        public static final int inputtem = 2131296276;
        public static final int lookup = 2131296277;
        public static final int lyIco = 2131296290;
        public static final int lyInfo = 2131296287;
        public static final int surface = 2131296278;
        public static final int tv100 = 2131296265;
        public static final int tv65 = 2131296267;
        public static final int tv80 = 2131296266;
        public static final int tv95 = 2131296264;
        public static final int tvCurrentThermometer = 2131296268;
        public static final int tvInsulation = 2131296269;
        public static final int tvPassword = 2131296283;
        public static final int tvState = 2131296261;
        public static final int tvTemperature = 2131296262;
        public static final int tvTip = 2131296271;
        public static final int tvWifiName = 2131296281;
        public static final int tvdescription = 2131296257;
        public static final int wifiICO = 2131296291;
        public static final int wifiName = 2131296288;
        public static final int wifiState = 2131296289;
    }

    public static final class layout {
        public static final int activity_config = 2130903040;
        public static final int boiling_water = 2130903041;
        public static final int boiling_water1 = 2130903042;
        public static final int main = 2130903043;
        public static final int thermometer = 2130903044;
        public static final int wifi_config = 2130903045;
        public static final int wifi_item_hos = 2130903046;
    }

    public static final class menu {
        public static final int boiling_water = 2131230720;
        public static final int config = 2131230721;
        public static final int main = 2131230722;
        public static final int thermometer = 2131230723;
        public static final int wifi_settings = 2131230724;
    }

    public static final class string {
        public static final int aborting_connection = 2131099672;
        public static final int app_name = 2131099648;
        public static final int channel_lost = 2131099671;
        public static final int chk_pwd_show = 2131099701;
        public static final int config_description = 2131099686;
        public static final int config_init_tip = 2131099702;
        public static final int connect_failed = 2131099670;
        public static final int connect_failed2 = 2131099703;
        public static final int connect_ok = 2131099675;
        public static final int connecting = 2131099676;
        public static final int direct_type = 2131099652;
        public static final int find_device_failed = 2131099674;
        public static final int five = 2131099656;
        public static final int getNetwork = 2131099654;
        public static final int get_ip_tip0 = 2131099694;
        public static final int get_ip_tip1 = 2131099695;
        public static final int get_ip_tip2 = 2131099696;
        public static final int get_ip_tip3 = 2131099697;
        public static final int get_ip_tip4 = 2131099698;
        public static final int get_ip_tip5 = 2131099699;
        public static final int home_type = 2131099693;
        public static final int insulation = 2131099664;
        public static final int insulation_off = 2131099665;
        public static final int keep_five = 2131099677;
        public static final int keep_ten = 2131099678;
        public static final int keep_thirty = 2131099680;
        public static final int keep_twenty = 2131099679;
        public static final int keep_warm1 = 2131099684;
        public static final int keep_warm_complete = 2131099683;
        public static final int monitorTime = 2131099659;
        public static final int next = 2131099651;
        public static final int not_kettle = 2131099681;
        public static final int not_watter = 2131099682;
        public static final int password = 2131099691;
        public static final int request_failed = 2131099673;
        public static final int setName = 2131099650;
        public static final int setting_btn = 2131099700;
        public static final int setting_tip = 2131099692;
        public static final int state_off = 2131099663;
        public static final int state_on = 2131099662;
        public static final int temperature = 2131099655;
        public static final int temperature2 = 2131099704;
        public static final int temperature3 = 2131099705;
        public static final int ten = 2131099657;
        public static final int thirty = 2131099658;
        public static final int title_activity_config = 2131099685;
        public static final int title_activity_wifi_settings = 2131099689;
        public static final int tv100 = 2131099669;
        public static final int tv65 = 2131099666;
        public static final int tv80 = 2131099667;
        public static final int tv95 = 2131099668;
        public static final int wifiConnectTip = 2131099653;
        public static final int wifiName = 2131099649;
        public static final int wifiState1 = 2131099660;
        public static final int wifiState2 = 2131099661;
        public static final int wifi_name = 2131099690;
        public static final int wifi_successed1 = 2131099687;
        public static final int wifi_successed2 = 2131099688;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }

    public static final class styleable {
        public static final int surfaceView1_textColor = 0;
        public static final int surfaceView1_textSize = 1;
        public static final int[] surfaceView1 = {R.attr.textColor, R.attr.textSize};
    }
}
