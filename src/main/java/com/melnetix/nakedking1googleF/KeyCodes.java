/*
 * Key code constants that are compared against the keyCode passed to key handlers. The D-pad,
 * digit, star, pound, back, menu and volume values equal Android KeyEvent codes, and aliases such
 * as KEY_BACK2 share a value.
 */
package com.melnetix.nakedking1googleF;

public interface KeyCodes
{
    int DPAD_DOWN = 20;
    int DPAD_CENTER = 23;
    int DPAD_LEFT = 21;
    int DPAD_RIGHT = 22;
    int DPAD_UP = 19;

    int KEY_0 = 7;
    int KEY_1 = 8;
    int KEY_2 = 9;
    int KEY_3 = 10;
    int KEY_4 = 11;
    int KEY_5 = 12;
    int KEY_6 = 13;
    int KEY_7 = 14;
    int KEY_8 = 15;
    int KEY_9 = 16;
    int KEY_POUND = 18;
    int KEY_STAR = 17;

    int KEY_BACK = 4;
    int KEY_BACK2 = 4;
    int KEY_CUSTOM_6 = 6;
    int KEY_LEFT_SOFT = -13;
    int KEY_MENU = 82;
    int KEY_MENU2 = 82;
    int KEY_RIGHT_SOFT = -14;
    int KEY_UNKNOWN = 0;
    int KEY_UNKNOWN2 = 0;
    int KEY_VOLUME_DOWN = 25;
    int KEY_VOLUME_UP = 24;
}
