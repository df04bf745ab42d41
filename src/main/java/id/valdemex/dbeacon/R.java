package id.valdemex.dbeacon;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int background_light = 2131034143;

        public static int black = 2131034146;

        public static int blue = 2131034147;

        public static int card_blue = 2131034158;

        public static int design_default_color_on_primary = 2131034193;

        public static int gree = 2131034220;

        public static int ic_launcher_background = 2131034223;

        public static int primary = 2131035051;

        public static int primary_light = 2131035054;

        public static int purple_200 = 2131035061;

        public static int purple_500 = 2131035062;

        public static int purple_700 = 2131035063;

        public static int red = 2131035064;

        public static int teal_200 = 2131035077;

        public static int teal_700 = 2131035078;

        public static int white = 2131035081;

        public static int yellow = 2131035082;
    }
    public static final class drawable {
        private drawable() {}

        public static int border_card = 2131165307;

        public static int bottom = 2131165308;

        public static int female = 2131165343;

        public static int ic_arrow_back = 2131165346;

        public static int ic_baseline_keyboard_voice_24 = 2131165348;

        public static int ic_baseline_play_circle_filled_24 = 2131165349;

        public static int ic_baseline_play_circle_outline_24 = 2131165350;

        public static int ic_baseline_settings_24 = 2131165351;

        public static int ic_button_play = 2131165352;

        public static int ic_database = 2131165361;

        public static int ic_launcher_background = 2131165365;

        public static int ic_launcher_foreground = 2131165366;

        public static int ic_lock = 2131165367;

        public static int ic_pause_modern = 2131165380;

        public static int ic_person = 2131165381;

        public static int ic_person_outline = 2131165382;

        public static int ic_play_modern = 2131165383;

        public static int ic_signal = 2131165385;

        public static int ic_user_active = 2131165386;

        public static int ic_user_inactive = 2131165387;

        public static int logo_dishub = 2131165388;

        public static int male = 2131165401;

        public static int map = 2131165402;

        public static int maps = 2131165403;

        public static int near = 2131165458;

        public static int pause = 2131165477;

        public static int pin = 2131165479;

        public static int play = 2131165480;

        public static int refresh = 2131165482;

        public static int register = 2131165483;

        public static int warning = 2131165491;

        public static int warning2 = 2131165492;

        public static int weather2 = 2131165493;
    }
    public static final class id {
        private id() {}

        public static int btnLoadMore = 2131230827;

        public static int btnLogin = 2131230828;

        public static int btnOpenTts = 2131230829;

        public static int btnPreview = 2131230830;

        public static int btnSave = 2131230831;

        public static int btnStartScan = 2131230832;

        public static int btnSubmit = 2131230833;

        public static int btn_map_card = 2131230834;

        public static int btn_near_card = 2131230835;

        public static int btn_play_card = 2131230836;

        public static int btn_play_icon = 2131230837;

        public static int btn_setting_card = 2131230838;

        public static int emptyState = 2131230922;

        public static int etPassword = 2131230929;

        public static int etUsername = 2131230930;

        public static int imageView = 2131230975;

        public static int imgLogo = 2131230976;

        public static int imgRssi = 2131230977;

        public static int imgSaved = 2131230978;

        public static int ivNewsImage = 2131230987;

        public static int ivProfile = 2131230988;

        public static int lHujan = 2131230991;

        public static int lKeluar = 2131230992;

        public static int lMasuk = 2131230993;

        public static int latitudeEditText = 2131230995;

        public static int listView = 2131231005;

        public static int longitudeEditText = 2131231007;

        public static int newsProgressBar = 2131231080;

        public static int osmmap = 2131231109;

        public static int otherSettings = 2131231110;

        public static int pointSpinner = 2131231126;

        public static int progressBar = 2131231130;

        public static int rvNews = 2131231145;

        public static int spinnerCategory = 2131231186;

        public static int spinnerVoices = 2131231187;

        public static int swWeather = 2131231210;

        public static int text = 2131231227;

        public static int textView = 2131231234;

        public static int textView2 = 2131231235;

        public static int textView3 = 2131231236;

        public static int textView5 = 2131231237;

        public static int textView7 = 2131231238;

        public static int title = 2131231249;

        public static int toolbar = 2131231253;

        public static int tvNewsExcerpt = 2131231269;

        public static int tvNewsMeta = 2131231270;

        public static int tvNewsTitle = 2131231271;

        public static int txtHujan = 2131231272;

        public static int txtKeluar = 2131231273;

        public static int txtMac = 2131231274;

        public static int txtMajorMinor = 2131231275;

        public static int txtMasuk = 2131231276;

        public static int txtName = 2131231277;

        public static int txtNoNews = 2131231278;

        public static int txtRssi = 2131231279;

        public static int txtStatus = 2131231280;

        public static int txtUuid = 2131231281;

        public static int txt_play = 2131231282;

        public static int txt_version = 2131231283;
    }
    public static final class layout {
        private layout() {}

        public static int activity_form = 2131427356;

        public static int activity_login = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_map = 2131427359;

        public static int activity_near = 2131427360;

        public static int activity_setting = 2131427361;

        public static int activity_splash_screen = 2131427362;

        public static int beacon_activity = 2131427363;

        public static int item_near_beacon = 2131427383;

        public static int item_news = 2131427384;

        public static int log_itemlist = 2131427385;

        public static int notification_large = 2131427441;

        public static int notification_small = 2131427442;

        public static int pop_up_activity = 2131427447;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }
    public static final class string {
        private string() {}

        public static int api_base_url = 2131689502;

        public static int app_name = 2131689503;

        public static int default_web_client_id = 2131689554;

        public static int gcm_defaultSenderId = 2131689573;

        public static int google_api_key = 2131689574;

        public static int google_app_id = 2131689575;

        public static int google_crash_reporting_api_key = 2131689576;

        public static int google_storage_bucket = 2131689577;

        public static int project_id = 2131689727;
    }
    public static final class style {
        private style() {}

        public static int Theme_TestBle = 2131755704;
    }
    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131886084;
    }
}
