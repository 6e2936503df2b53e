package biz.tortanix.tmstrack;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int emerald_green = 2131034213;
        public static int ghost_white = 2131034218;
        public static int purple_200 = 2131034885;
        public static int purple_500 = 2131034886;
        public static int purple_700 = 2131034887;
        public static int slate_dark = 2131034894;
        public static int slate_gray = 2131034895;
        public static int teal_200 = 2131034902;
        public static int teal_700 = 2131034903;
        public static int tech_blue = 2131034904;
        public static int tms_electric_cyan = 2131034905;
        public static int tms_emerald_green = 2131034906;
        public static int tms_navy_dark = 2131034907;
        public static int white = 2131034912;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;
        public static int ic_navigation_arrow = 2131165360;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int access_key_label = 2131689499;
        public static int access_key_placeholder = 2131689500;
        public static int app_name = 2131689502;
        public static int battery = 2131689504;
        public static int distance_today = 2131689544;
        public static int east = 2131689546;
        public static int enter_key_subtitle = 2131689547;
        public static int enter_key_title = 2131689548;
        public static int gcm_defaultSenderId = 2131689554;
        public static int google_api_key = 2131689555;
        public static int google_app_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689557;
        public static int google_storage_bucket = 2131689558;
        public static int heading = 2131689559;
        public static int history = 2131689561;
        public static int initializing = 2131689565;
        public static int km_h = 2131689567;
        public static int login_button = 2131689568;
        public static int logout = 2131689569;
        public static int moving = 2131689665;
        public static int no_internet = 2131689729;
        public static int north = 2131689730;
        public static int north_east = 2131689731;
        public static int north_west = 2131689732;
        public static int project_id = 2131689739;
        public static int recent_keys = 2131689742;
        public static int satellites = 2131689743;
        public static int select_date = 2131689748;
        public static int south = 2131689752;
        public static int south_east = 2131689753;
        public static int south_west = 2131689754;
        public static int stationary = 2131689758;
        public static int stationary_detail = 2131689759;
        public static int stationary_point = 2131689760;
        public static int updated_at = 2131689767;
        public static int west = 2131689768;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TMSTrack = 2131755641;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
