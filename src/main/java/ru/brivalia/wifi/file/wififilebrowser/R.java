package ru.brivalia.wifi.file.wififilebrowser;


public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int checked=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int play=0x7f020002;
        public static final int stop=0x7f020003;
        public static final int title_key=0x7f020004;
        public static final int wifi_file_service_bg=0x7f020005;
        public static final int wifi_file_service_button=0x7f020006;
        public static final int wifi_file_service_button_text_color=0x7f020007;
        public static final int wifi_file_service_checkbox=0x7f020008;
        public static final int wifi_file_service_checked=0x7f020009;
        public static final int wifi_file_service_edit_field=0x7f02000a;
        public static final int wifi_file_service_form_bg=0x7f02000b;
        public static final int wifi_file_service_play_button=0x7f02000c;
        public static final int wifi_file_service_stop_button=0x7f02000d;
        public static final int wifi_file_service_title_bg=0x7f02000e;
        public static final int wifi_file_service_unchecked=0x7f02000f;
    }
    public static final class id {
        public static final int action_settings=0x7f080011;
        public static final int wifi_file_service_access_header_id=0x7f08000a;
        public static final int wifi_file_service_access_menu_id=0x7f080009;
        public static final int wifi_file_service_passw_menu_id=0x7f080002;
        public static final int wifi_file_service_password_header_id=0x7f080001;
        public static final int wifi_file_service_select_http_id=0x7f080007;
        public static final int wifi_file_service_select_https_id=0x7f080008;
        public static final int wifi_file_service_select_menu_id=0x7f080006;
        public static final int wifi_file_service_title_id=0x7f080010;
        public static final int wifi_file_service_title_key_id=0x7f08000f;
        public static final int wifi_http_server_url_id=0x7f08000b;
        public static final int wifi_https_server_url_id=0x7f08000c;
        public static final int wifi_tmp_id=0x7f080000;
        public static final int wifi_web_server_passw_id=0x7f080005;
        public static final int wifi_web_server_save_passw_menu_id=0x7f080003;
        public static final int wifi_web_server_save_password_id=0x7f080004;
        public static final int wifi_web_server_start_id=0x7f08000d;
        public static final int wifi_web_server_stop_id=0x7f08000e;
    }
    public static final class layout {
        public static final int activity_mobile_utils=0x7f030000;
        public static final int activity_wifi_file_service=0x7f030001;
        public static final int wifi_file_service_title=0x7f030002;
    }
    public static final class menu {
        public static final int mobile_utils=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int wifi_file_service_font_family=0x7f050003;
        public static final int wifi_file_service_title=0x7f050004;
        public static final int wifi_file_service_title_key=0x7f050005;
        public static final int wifi_file_service_password_header=0x7f050006;
        public static final int wifi_web_server_password_hint=0x7f050007;
        public static final int wifi_web_server_save_password=0x7f050008;
        public static final int wifi_file_service_access_header=0x7f050009;
        public static final int wifi_web_server_start=0x7f05000a;
        public static final int wifi_web_server_stop=0x7f05000b;
        public static final int wifi_file_service_select_http=0x7f05000c;
        public static final int wifi_file_service_select_https=0x7f05000d;
        public static final int wifi_file_service_empty=0x7f05000e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int CustomWindowTitleBackground=0x7f060002;
        public static final int wifi_file_service_title_header_style=0x7f060003;
        public static final int wifi_file_service_password_header_style=0x7f060004;
        public static final int wifi_file_service_font_style=0x7f060005;
        public static final int wifi_file_service_password_field_style=0x7f060006;
        public static final int wifi_file_service_button_style=0x7f060007;
        public static final int wifi_file_service_password_save_button_style=0x7f060008;
        public static final int wifi_file_service_access_header_style=0x7f060009;
        public static final int wifi_file_service_access_url_style=0x7f06000a;
        public static final int wifi_file_service_button_start_style=0x7f06000b;
        public static final int wifi_file_service_button_stop_style=0x7f06000c;
        public static final int wifi_file_service_checkbox_style=0x7f06000d;
        public static final int wifi_file_service_select_http_style=0x7f06000e;
        public static final int wifi_file_service_select_https_style=0x7f06000f;
    }
}
