package androidx.viewpager;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static final int alpha = 0x7f03002f;
        public static final int font = 0x7f030262;
        public static final int fontProviderAuthority = 0x7f030264;
        public static final int fontProviderCerts = 0x7f030265;
        public static final int fontProviderFetchStrategy = 0x7f030267;
        public static final int fontProviderFetchTimeout = 0x7f030268;
        public static final int fontProviderPackage = 0x7f030269;
        public static final int fontProviderQuery = 0x7f03026a;
        public static final int fontStyle = 0x7f03026c;
        public static final int fontVariationSettings = 0x7f03026d;
        public static final int fontWeight = 0x7f03026e;
        public static final int ttcIndex = 0x7f0305d2;
    }
    public static final class color {
        private color() {}
        public static final int notification_action_color_filter = 0x7f0503d0;
        public static final int notification_icon_bg_color = 0x7f0503d1;
        public static final int ripple_material_light = 0x7f0503dd;
        public static final int secondary_text_default_material_light = 0x7f0503df;
    }
    public static final class dimen {
        private dimen() {}
        public static final int compat_button_inset_horizontal_material = 0x7f060062;
        public static final int compat_button_inset_vertical_material = 0x7f060063;
        public static final int compat_button_padding_horizontal_material = 0x7f060064;
        public static final int compat_button_padding_vertical_material = 0x7f060065;
        public static final int compat_control_corner_material = 0x7f060066;
        public static final int compat_notification_large_icon_max_height = 0x7f060067;
        public static final int compat_notification_large_icon_max_width = 0x7f060068;
        public static final int notification_action_icon_size = 0x7f06045a;
        public static final int notification_action_text_size = 0x7f06045b;
        public static final int notification_big_circle_margin = 0x7f06045c;
        public static final int notification_content_margin_start = 0x7f06045d;
        public static final int notification_large_icon_height = 0x7f06045e;
        public static final int notification_large_icon_width = 0x7f06045f;
        public static final int notification_main_column_padding_top = 0x7f060460;
        public static final int notification_media_narrow_margin = 0x7f060461;
        public static final int notification_right_icon_size = 0x7f060462;
        public static final int notification_right_side_padding_top = 0x7f060463;
        public static final int notification_small_icon_background_padding = 0x7f060464;
        public static final int notification_small_icon_size_as_large = 0x7f060465;
        public static final int notification_subtext_size = 0x7f060466;
        public static final int notification_top_pad = 0x7f060467;
        public static final int notification_top_pad_large_text = 0x7f060468;
    }
    public static final class drawable {
        private drawable() {}
        public static final int notification_action_background = 0x7f0701df;
        public static final int notification_bg = 0x7f0701e0;
        public static final int notification_bg_low = 0x7f0701e1;
        public static final int notification_bg_low_normal = 0x7f0701e2;
        public static final int notification_bg_low_pressed = 0x7f0701e3;
        public static final int notification_bg_normal = 0x7f0701e4;
        public static final int notification_bg_normal_pressed = 0x7f0701e5;
        public static final int notification_icon_background = 0x7f0701e6;
        public static final int notification_template_icon_bg = 0x7f0701e8;
        public static final int notification_template_icon_low_bg = 0x7f0701e9;
        public static final int notification_tile_bg = 0x7f0701ea;
        public static final int notify_panel_notification_icon_bg = 0x7f0701eb;
    }
    public static final class id {
        private id() {}
        public static final int action_container = 0x7f080040;
        public static final int action_divider = 0x7f080042;
        public static final int action_image = 0x7f080043;
        public static final int action_text = 0x7f08004a;
        public static final int actions = 0x7f08004b;
        public static final int async = 0x7f08007c;
        public static final int blocking = 0x7f080090;
        public static final int chronometer = 0x7f0800ac;
        public static final int forever = 0x7f080112;
        public static final int icon = 0x7f08012d;
        public static final int icon_group = 0x7f08012e;
        public static final int info = 0x7f08013c;
        public static final int italic = 0x7f080142;
        public static final int line1 = 0x7f080169;
        public static final int line3 = 0x7f08016a;
        public static final int normal = 0x7f0801d4;
        public static final int notification_background = 0x7f0801d6;
        public static final int notification_main_column = 0x7f0801d7;
        public static final int notification_main_column_container = 0x7f0801d8;
        public static final int right_icon = 0x7f08021c;
        public static final int right_side = 0x7f08021d;
        public static final int tag_transition_group = 0x7f080276;
        public static final int tag_unhandled_key_event_manager = 0x7f080277;
        public static final int tag_unhandled_key_listeners = 0x7f080278;
        public static final int text = 0x7f08027b;
        public static final int text2 = 0x7f08027c;
        public static final int time = 0x7f08028d;
        public static final int title = 0x7f08028e;
    }
    public static final class integer {
        private integer() {}
        public static final int status_bar_notification_info_maxnum = 0x7f090049;
    }
    public static final class layout {
        private layout() {}
        public static final int notification_action = 0x7f0b0096;
        public static final int notification_action_tombstone = 0x7f0b0097;
        public static final int notification_template_custom_big = 0x7f0b009e;
        public static final int notification_template_icon_group = 0x7f0b009f;
        public static final int notification_template_part_chronometer = 0x7f0b00a3;
        public static final int notification_template_part_time = 0x7f0b00a4;
    }
    public static final class string {
        private string() {}
        public static final int status_bar_notification_info_overflow = 0x7f110226;
    }
    public static final class style {
        private style() {}
        public static final int TextAppearance_Compat_Notification = 0x7f120237;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f120238;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f12023a;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f12023d;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f12023f;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f12044e;
        public static final int Widget_Compat_NotificationActionText = 0x7f12044f;
    }
    public static final class styleable {
        private styleable() {}
        public static final int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, 0x7f03002f, 0x7f0302e5 };
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = { 0x7f030264, 0x7f030265, 0x7f030266, 0x7f030267, 0x7f030268, 0x7f030269, 0x7f03026a, 0x7f03026b };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f030262, 0x7f03026c, 0x7f03026d, 0x7f03026e, 0x7f0305d2 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int[] GradientColorItem = { 0x010101a5, 0x01010514 };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
    }
}
