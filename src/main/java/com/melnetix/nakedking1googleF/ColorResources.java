/*
 * Holds named int constants for color entries as static final fields of a final class, with no
 * methods or state beyond them. Each field is set from a literal, so Java inlines its value into
 * every class that reads it, and a changed value only reaches those callers once they are
 * recompiled.
 */
package com.melnetix.nakedking1googleF;

public final class ColorResources {
    /**
     * The 27 values are distinct and fill 2131296256 through 2131296282 with no gaps. Fields are
     * declared alphabetically, so their order here says nothing about their order by value.
     */
    public static final int common_action_bar_splitter = 2131296265;
    /**
     * The dark text states run default 2131296256, pressed 2131296257, disabled 2131296258,
     * focused 2131296259, and the light text states repeat that order from 2131296260 to
     * 2131296263.
     */
    public static final int common_signin_btn_dark_text_default = 2131296256;
    public static final int common_signin_btn_dark_text_disabled = 2131296258;
    public static final int common_signin_btn_dark_text_focused = 2131296259;
    public static final int common_signin_btn_dark_text_pressed = 2131296257;
    public static final int common_signin_btn_default_background = 2131296264;
    public static final int common_signin_btn_light_text_default = 2131296260;
    public static final int common_signin_btn_light_text_disabled = 2131296262;
    public static final int common_signin_btn_light_text_focused = 2131296263;
    public static final int common_signin_btn_light_text_pressed = 2131296261;
    public static final int common_signin_btn_text_dark = 2131296279;
    public static final int common_signin_btn_text_light = 2131296280;
    public static final int wallet_bright_foreground_disabled_holo_light = 2131296271;
    public static final int wallet_bright_foreground_holo_dark = 2131296266;
    public static final int wallet_bright_foreground_holo_light = 2131296272;
    public static final int wallet_dim_foreground_disabled_holo_dark = 2131296268;
    public static final int wallet_dim_foreground_holo_dark = 2131296267;
    public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131296270;
    public static final int wallet_dim_foreground_inverse_holo_dark = 2131296269;
    public static final int wallet_highlighted_text_holo_dark = 2131296276;
    public static final int wallet_highlighted_text_holo_light = 2131296275;
    public static final int wallet_hint_foreground_holo_dark = 2131296274;
    public static final int wallet_hint_foreground_holo_light = 2131296273;
    public static final int wallet_holo_blue_light = 2131296277;
    public static final int wallet_link_text_light = 2131296278;
    public static final int wallet_primary_text_holo_light = 2131296281;
    public static final int wallet_secondary_text_holo_dark = 2131296282;
}
