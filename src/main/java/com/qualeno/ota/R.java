package com.qualeno.ota;

public final class R {
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130771974;
        public static final int font = 2130772268;
        public static final int fontProviderAuthority = 2130772261;
        public static final int fontProviderCerts = 2130772264;
        public static final int fontProviderFetchStrategy = 2130772265;
        public static final int fontProviderFetchTimeout = 2130772266;
        public static final int fontProviderPackage = 2130772262;
        public static final int fontProviderQuery = 2130772263;
        public static final int fontStyle = 2130772267;
        public static final int fontWeight = 2130772269;
        public static final int keylines = 2130772234;
        public static final int layout_anchor = 2130772237;
        public static final int layout_anchorGravity = 2130772239;
        public static final int layout_behavior = 2130772236;
        public static final int layout_dodgeInsetEdges = 2130772241;
        public static final int layout_insetEdge = 2130772240;
        public static final int layout_keyline = 2130772238;
        public static final int statusBarBackground = 2130772235;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131755008;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131820544;
        public static final int notification_icon_bg_color = 2131820688;
        public static final int notification_material_background_media_default_color = 2131820689;
        public static final int primary_text_default_material_dark = 2131820707;
        public static final int ripple_material_light = 2131820712;
        public static final int secondary_text_default_material_dark = 2131820724;
        public static final int secondary_text_default_material_light = 2131820725;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131558571;
        public static final int compat_button_inset_vertical_material = 2131558572;
        public static final int compat_button_padding_horizontal_material = 2131558573;
        public static final int compat_button_padding_vertical_material = 2131558574;
        public static final int compat_control_corner_material = 2131558575;
        public static final int notification_action_icon_size = 2131558677;
        public static final int notification_action_text_size = 2131558678;
        public static final int notification_big_circle_margin = 2131558679;
        public static final int notification_content_margin_start = 2131558506;
        public static final int notification_large_icon_height = 2131558680;
        public static final int notification_large_icon_width = 2131558681;
        public static final int notification_main_column_padding_top = 2131558507;
        public static final int notification_media_narrow_margin = 2131558508;
        public static final int notification_right_icon_size = 2131558682;
        public static final int notification_right_side_padding_top = 2131558504;
        public static final int notification_small_icon_background_padding = 2131558683;
        public static final int notification_small_icon_size_as_large = 2131558684;
        public static final int notification_subtext_size = 2131558685;
        public static final int notification_top_pad = 2131558686;
        public static final int notification_top_pad_large_text = 2131558687;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837889;
        public static final int notification_bg = 2130837890;
        public static final int notification_bg_low = 2130837891;
        public static final int notification_bg_low_normal = 2130837892;
        public static final int notification_bg_low_pressed = 2130837893;
        public static final int notification_bg_normal = 2130837894;
        public static final int notification_bg_normal_pressed = 2130837895;
        public static final int notification_icon_background = 2130837896;
        public static final int notification_template_icon_bg = 2130838011;
        public static final int notification_template_icon_low_bg = 2130838012;
        public static final int notification_tile_bg = 2130837897;
        public static final int notify_panel_notification_icon_bg = 2130837898;
    }

    public static final class id {
        public static final int action0 = 2131886658;
        public static final int action_container = 2131886655;
        public static final int action_divider = 2131886662;
        public static final int action_image = 2131886656;
        public static final int action_text = 2131886657;
        public static final int actions = 2131886671;
        public static final int async = 2131886190;
        public static final int blocking = 2131886191;
        public static final int bottom = 2131886133;
        public static final int cancel_action = 2131886659;
        public static final int chronometer = 2131886667;
        public static final int end = 2131886134;
        public static final int end_padder = 2131886673;
        public static final int forever = 2131886192;
        public static final int icon = 2131886230;
        public static final int icon_group = 2131886672;
        public static final int info = 2131886668;
        public static final int italic = 2131886193;
        public static final int left = 2131886135;
        public static final int line1 = 2131886091;
        public static final int line3 = 2131886092;
        public static final int media_actions = 2131886661;
        public static final int none = 2131886151;
        public static final int normal = 2131886154;
        public static final int notification_background = 2131886669;
        public static final int notification_main_column = 2131886664;
        public static final int notification_main_column_container = 2131886663;
        public static final int right = 2131886136;
        public static final int right_icon = 2131886670;
        public static final int right_side = 2131886665;
        public static final int start = 2131886137;
        public static final int status_bar_latest_event_content = 2131886660;
        public static final int tag_transition_group = 2131886117;
        public static final int text = 2131886120;
        public static final int text2 = 2131886121;
        public static final int time = 2131886666;
        public static final int title = 2131886125;
        public static final int top = 2131886138;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131623942;
        public static final int max_length_name = 2131623947;
        public static final int status_bar_notification_info_maxnum = 2131623949;
    }

    public static final class layout {
        public static final int notification_action = 2131034302;
        public static final int notification_action_tombstone = 2131034303;
        public static final int notification_media_action = 2131034304;
        public static final int notification_media_cancel_action = 2131034305;
        public static final int notification_template_big_media = 2131034306;
        public static final int notification_template_big_media_custom = 2131034307;
        public static final int notification_template_big_media_narrow = 2131034308;
        public static final int notification_template_big_media_narrow_custom = 2131034309;
        public static final int notification_template_custom_big = 2131034310;
        public static final int notification_template_icon_group = 2131034311;
        public static final int notification_template_lines_media = 2131034312;
        public static final int notification_template_media = 2131034313;
        public static final int notification_template_media_custom = 2131034314;
        public static final int notification_template_part_chronometer = 2131034315;
        public static final int notification_template_part_time = 2131034316;
    }

    public static final class raw {
        public static final int cert_lcm = 2131296257;
        public static final int cert_lmb = 2131296258;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131361829;
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131689927;
        public static final int TextAppearance_Compat_Notification_Media = 2131689598;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689600;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689597;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689803;
        public static final int TextAppearance_Compat_Notification_Time = 2131689599;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689602;
        public static final int Widget_Compat_NotificationActionText = 2131689608;
        public static final int Widget_Compat_NotificationActionContainer = 2131689607;
        public static final int TextAppearance_Compat_Notification = 2131689595;
        public static final int TextAppearance_Compat_Notification_Title = 2131689601;
        public static final int TextAppearance_Compat_Notification_Info = 2131689596;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689802;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = new int[]{2130772234, 2130772235};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130772236, 2130772237, 2130772238, 2130772239, 2130772240, 2130772241};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_behavior = 1;
        public static final int CoordinatorLayout_Layout_layout_anchor = 2;
        public static final int CoordinatorLayout_Layout_layout_keyline = 3;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 6;
        public static final int[] FontFamily = new int[]{2130772261, 2130772262, 2130772263, 2130772264, 2130772265, 2130772266};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772267, 2130772268, 2130772269};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
