package com.google.android.gms.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772054;
        public static final int adSizes = 2130772055;
        public static final int adUnitId = 2130772056;
        public static final int circleCrop = 2130772116;
        public static final int imageAspectRatio = 2130772115;
        public static final int imageAspectRatioAdjust = 2130772114;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131623979;
        public static final int common_signin_btn_dark_text_default = 2131623980;
        public static final int common_signin_btn_dark_text_disabled = 2131623981;
        public static final int common_signin_btn_dark_text_focused = 2131623982;
        public static final int common_signin_btn_dark_text_pressed = 2131623983;
        public static final int common_signin_btn_default_background = 2131623984;
        public static final int common_signin_btn_light_text_default = 2131623985;
        public static final int common_signin_btn_light_text_disabled = 2131623986;
        public static final int common_signin_btn_light_text_focused = 2131623987;
        public static final int common_signin_btn_light_text_pressed = 2131623988;
        public static final int common_signin_btn_text_dark = 2131624118;
        public static final int common_signin_btn_text_light = 2131624119;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837665;
        public static final int common_ic_googleplayservices = 2130837666;
        public static final int common_signin_btn_icon_dark = 2130837667;
        public static final int common_signin_btn_icon_disabled_dark = 2130837668;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837669;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837670;
        public static final int common_signin_btn_icon_disabled_light = 2130837671;
        public static final int common_signin_btn_icon_focus_dark = 2130837672;
        public static final int common_signin_btn_icon_focus_light = 2130837673;
        public static final int common_signin_btn_icon_light = 2130837674;
        public static final int common_signin_btn_icon_normal_dark = 2130837675;
        public static final int common_signin_btn_icon_normal_light = 2130837676;
        public static final int common_signin_btn_icon_pressed_dark = 2130837677;
        public static final int common_signin_btn_icon_pressed_light = 2130837678;
        public static final int common_signin_btn_text_dark = 2130837679;
        public static final int common_signin_btn_text_disabled_dark = 2130837680;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837681;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837682;
        public static final int common_signin_btn_text_disabled_light = 2130837683;
        public static final int common_signin_btn_text_focus_dark = 2130837684;
        public static final int common_signin_btn_text_focus_light = 2130837685;
        public static final int common_signin_btn_text_light = 2130837686;
        public static final int common_signin_btn_text_normal_dark = 2130837687;
        public static final int common_signin_btn_text_normal_light = 2130837688;
        public static final int common_signin_btn_text_pressed_dark = 2130837689;
        public static final int common_signin_btn_text_pressed_light = 2130837690;
        public static final int ic_plusone_medium_off_client = 2130837778;
        public static final int ic_plusone_small_off_client = 2130837779;
        public static final int ic_plusone_standard_off_client = 2130837780;
        public static final int ic_plusone_tall_off_client = 2130837781;
    }

    public static final class id {
        public static final int adjust_height = 2131427382;
        public static final int adjust_width = 2131427383;
        public static final int none = 2131427368;
        public static final int normal = 2131427364;
        public static final int wrap_content = 2131427393;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361798;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131034116;
    }

    public static final class string {
        public static final int accept = 2131100539;
        public static final int common_android_wear_notification_needs_update_text = 2131099661;
        public static final int common_android_wear_update_text = 2131099662;
        public static final int common_android_wear_update_title = 2131099663;
        public static final int common_google_play_services_enable_button = 2131099664;
        public static final int common_google_play_services_enable_text = 2131099665;
        public static final int common_google_play_services_enable_title = 2131099666;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099667;
        public static final int common_google_play_services_install_button = 2131099668;
        public static final int common_google_play_services_install_text_phone = 2131099669;
        public static final int common_google_play_services_install_text_tablet = 2131099670;
        public static final int common_google_play_services_install_title = 2131099671;
        public static final int common_google_play_services_invalid_account_text = 2131099672;
        public static final int common_google_play_services_invalid_account_title = 2131099673;
        public static final int common_google_play_services_needs_enabling_title = 2131099674;
        public static final int common_google_play_services_network_error_text = 2131099675;
        public static final int common_google_play_services_network_error_title = 2131099676;
        public static final int common_google_play_services_notification_needs_installation_title = 2131099677;
        public static final int common_google_play_services_notification_needs_update_title = 2131099678;
        public static final int common_google_play_services_notification_ticker = 2131099679;
        public static final int common_google_play_services_sign_in_failed_text = 2131099680;
        public static final int common_google_play_services_sign_in_failed_title = 2131099681;
        public static final int common_google_play_services_unknown_issue = 2131099682;
        public static final int common_google_play_services_unsupported_text = 2131099683;
        public static final int common_google_play_services_unsupported_title = 2131099684;
        public static final int common_google_play_services_update_button = 2131099685;
        public static final int common_google_play_services_update_text = 2131099686;
        public static final int common_google_play_services_update_title = 2131099687;
        public static final int common_open_on_phone = 2131099688;
        public static final int common_signin_button_text = 2131099689;
        public static final int common_signin_button_text_long = 2131099690;
        public static final int commono_google_play_services_api_unavailable_text = 2131099691;
        public static final int create_calendar_message = 2131100547;
        public static final int create_calendar_title = 2131100548;
        public static final int decline = 2131100549;
        public static final int store_picture_message = 2131100565;
        public static final int store_picture_title = 2131100566;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131231028;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130772054, 2130772055, 2130772056};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130772114, 2130772115, 2130772116};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
