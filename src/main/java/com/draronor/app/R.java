package com.draronor.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int header = 2131230939;
        public static int btn_settings_header = 2131230828;
        public static int status_dot = 2131231169;
        public static int status_label = 2131231170;
        public static int voice_visual_wrapper = 2131231241;
        public static int voice_icon = 2131231239;
        public static int voice_center = 2131231238;
        public static int voice_status_text = 2131231240;
        public static int tv_mode_picker = 2131231223;
        public static int recording_indicator = 2131231090;
        public static int message_list = 2131231005;
        public static int btn_main_call = 2131230824;
        public static int btn_main_text = 2131230825;
        public static int main_icon_start = 2131230977;
        public static int main_icon_stop = 2131230978;
        public static int btn_settings_bottom = 2131230827;
        public static int control_bar = 2131230861;
        public static int kv_cache_label = 2131230965;
        public static int queue_overlay = 2131231086;
        public static int queue_label = 2131231085;
        public static int queue_progress = 2131231087;
        public static int camera_preview = 2131230832;
        public static int btn_flip_camera = 2131230822;
        public static int btn_interrupt = 2131230823;
        public static int btn_save = 2131230826;
        public static int input_base_url = 2131230956;
        public static int input_instructions = 2131230957;
        public static int btn_clear = 2131230821;
        public static int btn_help = 2131231242;
        public static int advanced_header = 2131230792;
        public static int toggle_icon = 2131231211;
        public static int advanced_content = 2131230791;
        public static int msg_avatar = 2131231015;
        public static int msg_content = 2131231016;
        public static int msg_text = 2131231017;
        public static int msg_time = 2131231018;
        public static int ai_bubble = 2131230793;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int item_message = 2131427374;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
        public static int mode_title = 2131689586;
        public static int click_to_start = 2131689525;
        public static int reconnecting = 2131689659;
        public static int speaking = 2131689670;
        public static int listening = 2131689547;
        public static int start_call = 2131689671;
        public static int end_call = 2131689533;
        public static int settings = 2131689667;
        public static int save_settings = 2131689660;
        public static int advanced_settings = 2131689499;
        public static int call_ended = 2131689514;
        public static int ai_label = 2131689500;
        public static int queue_position = 2131689656;
        public static int context_full = 2131689530;
        public static int permission_audio_need = 2131689654;
        public static int permission_denied = 2131689655;
        public static int set_api_key_first = 2131689666;
        public static int stop_before_settings = 2131689673;
        public static int confirm_end_call = 2131689526;
        public static int base_url_hint = 2131689507;
        public static int default_base_url = 2131689531;
        public static int connecting = 2131689528;
        public static int error = 2131689534;
        public static int connection_failed = 2131689529;
        public static int queued = 2131689657;
        public static int flip_camera = 2131689540;
        public static int camera_switched_front = 2131689519;
        public static int camera_switched_back = 2131689518;
        public static int camera_open_failed = 2131689516;
        public static int instructions_hint = 2131689544;
        public static int default_instructions = 2131689532;
        public static int go_to_settings = 2131689541;
        public static int me = 2131689585;
        public static int connected = 2131689527;
        public static int video_mode_hint = 2131689675;
        public static int session_timeout = 2131689665;
        public static int ready = 2131689658;
        public static int camera_permission_need = 2131689517;
        public static int thinking = 2131689674;
        public static int camera_cannot_flip_in_call = 2131689515;
        public static int api_key_desc = 2131689502;
        public static int api_key_hint = 2131689503;
        public static int api_key_title = 2131689504;
        public static int clear_settings = 2131689523;
        public static int instructions_title = 2131689545;
        public static int voice_title = 2131689676;
    }

    public static final class color {
        private color() {}
        public static int bg_primary = 2131034148;
        public static int bg_secondary = 2131034149;
        public static int bg_card = 2131034147;
        public static int text_primary = 2131034866;
        public static int text_secondary = 2131034867;
        public static int text_muted = 2131034865;
        public static int text_dimmed = 2131034864;
        public static int accent_green = 2131034138;
        public static int accent_cyan = 2131034137;
        public static int danger_red = 2131034163;
        public static int speaking_green = 2131034856;
        public static int listening_cyan = 2131034213;
        public static int warning_orange = 2131034870;
        public static int semi_transparent = 2131034855;
        public static int primary_start = 2131034844;
        public static int primary_end = 2131034841;
        public static int black = 2131034150;
        public static int white = 2131034871;
        public static int info_blue = 2131034212;
        public static int success_green = 2131034857;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_input_field = 2131165313;
        public static int bg_msg_ai = 2131165314;
        public static int bg_msg_user = 2131165315;
        public static int bg_btn_start = 2131165308;
        public static int bg_btn_stop = 2131165309;
        public static int bg_control_btn = 2131165311;
        public static int bg_rounded_btn = 2131165316;
        public static int bg_save_btn = 2131165317;
        public static int bg_clear_btn = 2131165310;
        public static int bg_voice_area = 2131165319;
        public static int bg_voice_icon = 2131165320;
        public static int bg_help_btn = 2131165312;
        public static int ic_arrow_right = 2131165335;
        public static int ic_help = 2131165339;
        public static int ic_settings_gear = 2131165350;
        public static int icon_circle_white = 2131165351;
        public static int ic_eye_off = 2131165338;
        public static int status_dot_connected = 2131165426;
        public static int status_dot_speaking = 2131165429;
        public static int status_dot_idle = 2131165428;
        public static int status_dot_error = 2131165427;
        public static int pulse_ring = 2131165425;
        public static int pulse_dot = 2131165424;
        public static int ic_launcher_fg = 2131165341;
        public static int bg_avatar_ai = 2131165306;
        public static int bg_avatar_user = 2131165307;
        public static int bg_ai_bubble = 2131165305;
        public static int icon_square_white = 2131165352;
        public static int bg_tip_btn = 2131165318;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int StatusDot = 2131755406;
        public static int RoundButton = 2131755326;
        public static int SettingsInput = 2131755345;
        public static int SettingsSection = 2131755346;
        public static int SaveButton = 2131755344;
        public static int Theme_DraroNorVoiceCall = 2131755629;
    }

}
