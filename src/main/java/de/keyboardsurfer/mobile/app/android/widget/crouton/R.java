package de.keyboardsurfer.mobile.app.android.widget.crouton;

/**
 * Wrapper class for Crouton resources
 */
public final class R {
    private R() {}

    public static final class attr {
        public static final int font=2130968703;
        public static final int fontProviderAuthority=2130968705;
        public static final int fontProviderCerts=2130968706;
        public static final int fontProviderFetchStrategy=2130968707;
        public static final int fontProviderFetchTimeout=2130968708;
        public static final int fontProviderPackage=2130968709;
        public static final int fontProviderQuery=2130968710;
        public static final int fontStyle=2130968711;
        public static final int fontWeight=2130968713;
        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=2131034112;
        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter=2131099728;
        public static final int notification_icon_bg_color=2131099730;
        public static final int notification_material_background_media_default_color=2131099731;
        public static final int primary_text_default_material_dark=2131099736;
        public static final int ripple_material_light=2131099741;
        public static final int secondary_text_default_material_dark=2131099742;
        public static final int secondary_text_default_material_light=2131099743;
        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=2131165259;
        public static final int compat_button_inset_vertical_material=2131165260;
        public static final int compat_button_padding_horizontal_material=2131165261;
        public static final int compat_button_padding_vertical_material=2131165262;
        public static final int compat_control_corner_material=2131165263;
        public static final int notification_action_icon_size=2131165280;
        public static final int notification_action_text_size=2131165281;
        public static final int notification_big_circle_margin=2131165282;
        public static final int notification_content_margin_start=2131165283;
        public static final int notification_large_icon_height=2131165284;
        public static final int notification_large_icon_width=2131165285;
        public static final int notification_main_column_padding_top=2131165286;
        public static final int notification_media_narrow_margin=2131165287;
        public static final int notification_right_icon_size=2131165288;
        public static final int notification_right_side_padding_top=2131165289;
        public static final int notification_small_icon_background_padding=2131165290;
        public static final int notification_small_icon_size_as_large=2131165291;
        public static final int notification_subtext_size=2131165292;
        public static final int notification_top_pad=2131165293;
        public static final int notification_top_pad_large_text=2131165294;
        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background=2131230891;
        public static final int notification_bg=2131230892;
        public static final int notification_bg_low=2131230893;
        public static final int notification_bg_low_normal=2131230894;
        public static final int notification_bg_low_pressed=2131230895;
        public static final int notification_bg_normal=2131230896;
        public static final int notification_bg_normal_pressed=2131230897;
        public static final int notification_icon_background=2131230898;
        public static final int notification_template_icon_bg=2131230899;
        public static final int notification_template_icon_low_bg=2131230900;
        public static final int notification_tile_bg=2131230901;
        public static final int notify_panel_notification_icon_bg=2131230902;
        private drawable() {}
    }

    public static final class id {
        public static final int action0=2131296319;
        public static final int action_container=2131296328;
        public static final int action_divider=2131296331;
        public static final int action_image=2131296334;
        public static final int action_text=2131296342;
        public static final int actions=2131296343;
        public static final int async=2131296354;
        public static final int blocking=2131296358;
        public static final int cancel_action=2131296371;
        public static final int chronometer=2131296376;
        public static final int end_padder=2131296408;
        public static final int forever=2131296417;
        public static final int icon=2131296426;
        public static final int icon_group=2131296427;
        public static final int info=2131296433;
        public static final int italic=2131296436;
        public static final int line1=2131296454;
        public static final int line3=2131296455;
        public static final int media_actions=2131296464;
        public static final int normal=2131296478;
        public static final int notification_background=2131296480;
        public static final int notification_main_column=2131296481;
        public static final int notification_main_column_container=2131296482;
        public static final int right_icon=2131296521;
        public static final int right_side=2131296522;
        public static final int status_bar_latest_event_content=2131296568;
        public static final int text=2131296579;
        public static final int text2=2131296580;
        public static final int time=2131296585;
        public static final int title=2131296587;
        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=2131361794;
        public static final int status_bar_notification_info_maxnum=2131361803;
        private integer() {}
    }

    public static final class layout {
        public static final int notification_action=2131427392;
        public static final int notification_action_tombstone=2131427393;
        public static final int notification_media_action=2131427394;
        public static final int notification_media_cancel_action=2131427395;
        public static final int notification_template_big_media=2131427396;
        public static final int notification_template_big_media_custom=2131427397;
        public static final int notification_template_big_media_narrow=2131427398;
        public static final int notification_template_big_media_narrow_custom=2131427399;
        public static final int notification_template_custom_big=2131427400;
        public static final int notification_template_icon_group=2131427401;
        public static final int notification_template_lines_media=2131427402;
        public static final int notification_template_media=2131427403;
        public static final int notification_template_media_custom=2131427404;
        public static final int notification_template_part_chronometer=2131427405;
        public static final int notification_template_part_time=2131427406;
        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow=2131558728;
        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification=2131624183;
        public static final int TextAppearance_Compat_Notification_Info=2131624184;
        public static final int TextAppearance_Compat_Notification_Info_Media=2131624185;
        public static final int TextAppearance_Compat_Notification_Line2=2131624186;
        public static final int TextAppearance_Compat_Notification_Line2_Media=2131624187;
        public static final int TextAppearance_Compat_Notification_Media=2131624188;
        public static final int TextAppearance_Compat_Notification_Time=2131624189;
        public static final int TextAppearance_Compat_Notification_Time_Media=2131624190;
        public static final int TextAppearance_Compat_Notification_Title=2131624191;
        public static final int TextAppearance_Compat_Notification_Title_Media=2131624192;
        public static final int Widget_Compat_NotificationActionContainer=2131624297;
        public static final int Widget_Compat_NotificationActionText=2131624298;
        private style() {}
    }

    public static final class styleable {
        public static final int[] FontFamily={ 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710 };
        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int FontFamilyFont_android_fontVariationSettings=4;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamilyFont_android_ttcIndex=3;
        public static final int FontFamilyFont_font=5;
        public static final int FontFamilyFont_fontStyle=6;
        public static final int FontFamilyFont_fontVariationSettings=7;
        public static final int FontFamilyFont_fontWeight=8;
        public static final int FontFamilyFont_ttcIndex=9;
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;
        public static final int[] FontFamilyFont={ 16844082, 16844083, 16844095, 16844143, 16844144, 2130968703, 2130968711, 2130968712, 2130968713, 2130968881 };
        private styleable() {}
    }
}
