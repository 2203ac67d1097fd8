/*
 * Shared constants that classes implement or reference by name. As interface fields, all of them
 * are implicitly public, static and final. Most are compile-time constants that the compiler
 * copies into each using class. GROUND_Y reads GameView.gridY, so it is computed once, when this
 * interface is first initialized, and Building anchors its ground line and score popups to it.
 */
package com.melnetix.nakedking1googleF;

public interface GameConstants {
    int DESIGN_WIDTH = 480;
    int DESIGN_HEIGHT = 320;
    int DESIGN_TALL_HEIGHT = 720;
    int DESIGN_WIDE_WIDTH = 480;
    int STATE_NONE = 0;
    int STATE_PLAY = 1;
    int STATE_PAUSE = 2;
    int MAX_LIVES = 5;
    byte MODE_A_IDLE = 0;
    byte MODE_A_RUN = 1;
    byte MODE_A_JUMP = 2;
    byte MODE_B_IDLE = 0;
    byte MODE_B_RUN = 1;
    byte MODE_B_JUMP = 2;
    byte LAYER_BACK = 0;
    byte LAYER_FRONT = 1;
    int STAGE_COUNT = 3;
    /**
     * A constant expression folded at compile time to 7200.
     */
    int TIME_LIMIT = 600 * 12;
    int MAX_PERCENT = 100;
    int ITEM_SLOTS = 10;
    int MAX_HP = 100;
    int MAX_ENERGY = 100;
    int SPEED_LIMIT = 40;
    int COMBO_WINDOW = 20;
    int STEP_COUNT = 5;
    int LEVEL_CAP = 21;
    /**
     * -1 marks the absence of a choice, so valid choices elsewhere must be non-negative.
     */
    int NO_SELECTION = -1;
    /**
     * Not a compile-time constant. It holds whatever GameView.gridY was when this interface was
     * initialized, and later changes to gridY are not reflected here. Building subtracts 30 from
     * it for its ground line.
     */
    int GROUND_Y = GameView.gridY + 120;
    int PANEL_WIDTH = 400;
    int PRICE_BASE = 4000;
    int PANEL_HEIGHT = 240;
    int PLAYER_COUNT = 4;
    int COIN_REWARD = 50;
    /**
     * Folded to 80 at compile time.
     */
    int BUTTON_SIZE = 40 * 2;
    byte NONE_ID = -1;
    /**
     * Groups reuse the same small numbers, since most start at 0, so a value alone does not
     * identify its group. Compare a variable only with constants from one group.
     */
    byte GROUP1_0 = 0;
    byte GROUP1_1 = 1;
    byte GROUP1_2 = 2;
    byte GROUP1_3 = 3;
    byte GROUP1_4 = 4;
    byte GROUP1_5 = 5;
    byte GROUP1_6 = 6;
    byte GROUP1_7 = 7;
    byte GROUP1_8 = 8;
    byte GROUP1_9 = 9;
    byte GROUP1_10 = 10;
    byte GROUP1_11 = 11;
    byte GROUP1_12 = 12;
    byte GROUP2_0 = 0;
    byte GROUP2_1 = 1;
    byte GROUP2_2 = 2;
    byte GROUP2_3 = 3;
    byte GROUP2_4 = 4;
    /**
     * Each of these names carries its own value. Suffixed copies such as NUMBER_6_SECOND are
     * separate fields, so changing one leaves the others as they are.
     */
    int NUMBER_35 = 35;
    int NUMBER_47 = 47;
    int NUMBER_100 = 100;
    int NUMBER_6 = 6;
    int NUMBER_20 = 20;
    int NUMBER_4 = 4;
    int NUMBER_5 = 5;
    int NUMBER_6_SECOND = 6;
    byte GROUP3_0 = 0;
    byte GROUP3_1 = 1;
    byte GROUP3_2 = 2;
    byte GROUP3_3 = 3;
    byte GROUP3_4 = 4;
    byte GROUP3_5 = 5;
    byte GROUP4_5 = 5;
    byte GROUP4_6 = 6;
    byte GROUP4_7 = 7;
    int NUMBER_8 = 8;
    int NUMBER_400 = 400;
    int NUMBER_9 = 9;
    int NUMBER_4_SECOND = 4;
    int NUMBER_32 = 32;
    int NUMBER_16 = 16;
    int NUMBER_50 = 50;
    int NUMBER_50_SECOND = 50;
    int NUMBER_240 = 240;
    /**
     * A compile-time string constant, so it is copied into each class that uses it. Changing it
     * needs a rebuild of those classes as well as this one.
     */
    String serverUrl = "http://game-server.example/app/";
    byte GROUP5_1 = 1;
    byte GROUP5_5 = 5;
    byte GROUP5_2 = 2;
    byte GROUP5_3 = 3;
    byte GROUP5_4 = 4;
    byte GROUP6_0 = 0;
    byte GROUP6_1 = 1;
    byte GROUP6_2 = 2;
    byte GROUP6_3 = 3;
    byte GROUP6_4 = 4;
    byte GROUP7_0 = 0;
    byte GROUP7_1 = 1;
    byte GROUP8_0 = 0;
    byte GROUP8_1 = 1;
    byte GROUP8_2 = 2;
    byte GROUP8_3 = 3;
    byte GROUP8_4 = 4;
    byte GROUP8_5 = 5;
    byte GROUP8_6 = 6;
    byte GROUP8_7 = 7;
    byte GROUP8_8 = 8;
    byte GROUP8_9 = 9;
    byte GROUP8_10 = 10;
    byte GROUP8_11 = 11;
    byte GROUP8_12 = 12;
    byte GROUP8_13 = 13;
    /**
     * The -1 member sits before the group's 0-based values as its empty marker.
     */
    byte GROUP9_NONE = -1;
    byte GROUP9_0 = 0;
    byte GROUP9_1 = 1;
    byte GROUP9_2 = 2;
    byte GROUP9_3 = 3;
    int NUMBER_70 = 70;
    int NUMBER_185 = 185;
    byte GROUP10_0 = 0;
    byte GROUP10_1 = 1;
    byte GROUP10_2 = 2;
    byte GROUP11_0 = 0;
    byte GROUP11_1 = 1;
    byte GROUP11_2 = 2;
    int NUMBER_52 = 52;
    byte GROUP12_0 = 0;
    byte GROUP12_1 = 1;
    byte GROUP13_0 = 0;
    byte GROUP13_1 = 1;
    byte GROUP13_2 = 2;
    byte GROUP13_3 = 3;
    byte GROUP14_0 = 0;
    byte GROUP14_1 = 1;
    byte GROUP15_0 = 0;
    byte GROUP15_1 = 1;
    byte GROUP15_2 = 2;
    byte GROUP5_0 = 0;
    String storeUrl = "https://play.google.com/store/apps/details?id=com.melnetix.nakedking1googleF";
    byte GROUP16_6 = 6;
    byte GROUP16_7 = 7;
    byte GROUP16_8 = 8;
    /**
     * Declared as byte, so it fits in a byte field without a cast. Values like these must stay
     * within -128..127.
     */
    byte NUMBER_69 = 69;
    byte NUMBER_76 = 76;
    byte NUMBER_77 = 77;
    byte GROUP17_0 = 0;
    byte GROUP17_1 = 1;
    byte GROUP17_2 = 2;
    byte GROUP17_3 = 3;
    byte GROUP17_4 = 4;
    byte GROUP17_5 = 5;
    byte GROUP17_6 = 6;
    byte GROUP17_7 = 7;
    byte GROUP18_0 = 0;
    byte GROUP18_1 = 1;
    byte GROUP18_2 = 2;
    byte GROUP18_3 = 3;
    byte GROUP19_0 = 0;
    byte GROUP19_1 = 1;
    byte GROUP19_2 = 2;
    byte GROUP19_3 = 3;
    byte GROUP19_4 = 4;
    byte GROUP20_0 = 0;
    byte GROUP20_1 = 1;
    byte GROUP20_2 = 2;
    byte GROUP8_14 = 14;
    byte GROUP8_15 = 15;
    byte GROUP8_16 = 16;
    byte NUMBER_12 = 12;
    byte NUMBER_13 = 13;
    byte GROUP21_0 = 0;
    byte GROUP21_1 = 1;
    byte GROUP21_2 = 2;
    byte GROUP21_3 = 3;
    byte GROUP21_4 = 4;
    byte GROUP21_5 = 5;
    byte GROUP21_6 = 6;
    byte GROUP21_7 = 7;
    byte GROUP22_0 = 0;
    byte GROUP22_1 = 1;
    byte GROUP22_2 = 2;
    byte GROUP22_3 = 3;
    byte GROUP22_4 = 4;
    byte GROUP22_5 = 5;
    byte GROUP22_6 = 6;
    byte GROUP16_0 = 0;
    byte GROUP16_1 = 1;
    byte GROUP16_2 = 2;
    byte GROUP16_3 = 3;
    byte GROUP16_4 = 4;
    byte GROUP16_5 = 5;
    String cafeUrl = "https://m.cafe.naver.com/examplecafe";
    byte GROUP23_3 = 3;
    byte GROUP24_0 = 0;
    byte GROUP24_1 = 1;
    byte GROUP24_2 = 2;
    byte GROUP24_3 = 3;
    byte GROUP24_4 = 4;
    byte GROUP24_5 = 5;
    byte GROUP24_6 = 6;
    byte GROUP25_0 = 0;
    byte GROUP25_1 = 1;
    byte GROUP25_2 = 2;
    byte GROUP25_3 = 3;
    byte GROUP26_0 = 0;
    byte GROUP26_1 = 1;
    byte GROUP26_2 = 2;
    byte GROUP27_0 = 0;
    byte GROUP27_1 = 1;
    byte GROUP27_2 = 2;
    byte GROUP27_3 = 3;
    byte GROUP27_4 = 4;
    byte NUMBER_3 = 3;
    byte NUMBER_6_THIRD = 6;
    int NUMBER_3_SECOND = 3;
    int NUMBER_3_THIRD = 3;
    int NUMBER_10 = 10;
    byte GROUP28_0 = 0;
    byte GROUP20_3 = 3;
    byte GROUP20_4 = 4;
    byte GROUP20_5 = 5;
    byte GROUP20_6 = 6;
    byte GROUP20_7 = 7;
    byte GROUP20_8 = 8;
    byte GROUP29_0 = 0;
    byte GROUP29_1 = 1;
    byte GROUP29_2 = 2;
    byte GROUP29_3 = 3;
    byte GROUP30_0 = 0;
    byte GROUP30_1 = 1;
    byte GROUP30_2 = 2;
    byte GROUP30_3 = 3;
    byte GROUP31_0 = 0;
    byte GROUP31_1 = 1;
    byte GROUP31_2 = 2;
    byte GROUP31_3 = 3;
    byte GROUP32_0 = 0;
    byte GROUP32_1 = 1;
    byte GROUP32_2 = 2;
    byte GROUP32_3 = 3;
    byte GROUP32_4 = 4;
    byte GROUP23_0 = 0;
    byte GROUP23_1 = 1;
    byte GROUP23_2 = 2;
    byte GROUP33_0 = 0;
    byte GROUP34_14 = 14;
    byte GROUP34_15 = 15;
    byte GROUP34_16 = 16;
    byte GROUP34_17 = 17;
    byte GROUP34_18 = 18;
    byte GROUP34_19 = 19;
    byte GROUP35_0 = 0;
    byte GROUP35_1 = 1;
    byte GROUP35_2 = 2;
    byte GROUP35_3 = 3;
    byte GROUP35_4 = 4;
    byte GROUP35_5 = 5;
    byte GROUP35_6 = 6;
    byte GROUP35_7 = 7;
    byte GROUP35_8 = 8;
    byte GROUP35_9 = 9;
    byte GROUP35_10 = 10;
    byte NUMBER_3_FOURTH = 3;
    int NUMBER_35_SECOND = 35;
    int NUMBER_37 = 37;
    int NUMBER_8_SECOND = 8;
    int NUMBER_3_FIFTH = 3;
    int NUMBER_3_SIXTH = 3;
    int NUMBER_100_SECOND = 100;
    int NUMBER_200 = 200;
    byte GROUP36_0 = 0;
    byte GROUP28_1 = 1;
    byte GROUP28_2 = 2;
    byte GROUP28_3 = 3;
    byte GROUP28_4 = 4;
    byte GROUP28_5 = 5;
    byte GROUP28_6 = 6;
    byte GROUP37_0 = 0;
    byte GROUP37_1 = 1;
    byte GROUP37_2 = 2;
    byte GROUP38_0 = 0;
    byte GROUP38_1 = 1;
    byte GROUP38_2 = 2;
    byte GROUP34_0 = 0;
    byte GROUP34_1 = 1;
    byte GROUP34_2 = 2;
    byte GROUP34_3 = 3;
    byte GROUP34_4 = 4;
    byte GROUP34_5 = 5;
    byte GROUP34_6 = 6;
    byte GROUP34_7 = 7;
    byte GROUP34_8 = 8;
    byte GROUP34_9 = 9;
    byte GROUP34_10 = 10;
    byte GROUP34_11 = 11;
    byte GROUP34_12 = 12;
    byte GROUP34_13 = 13;
    byte GROUP33_1 = 1;
    byte GROUP39_0 = 0;
    byte GROUP39_1 = 1;
    byte GROUP39_2 = 2;
    byte GROUP39_3 = 3;
    byte GROUP39_4 = 4;
    byte GROUP40_0 = 0;
    byte GROUP40_1 = 1;
    byte GROUP41_0 = 0;
    byte GROUP41_1 = 1;
    byte GROUP41_2 = 2;
    byte NUMBER_15 = 15;
    byte NUMBER_5_SECOND = 5;
    byte NUMBER_20_SECOND = 20;
    int NUMBER_36 = 36;
    byte GROUP42_0 = 0;
    byte GROUP42_1 = 1;
    byte GROUP36_1 = 1;
    int NUMBER_300 = 300;
    int NUMBER_70_SECOND = 70;
    byte GROUP43_0 = 0;
    byte GROUP43_1 = 1;
    byte GROUP44_0 = 0;
    byte GROUP44_2 = 2;
    /**
     * Another -1 empty marker ahead of a 0-based group, like GROUP9_NONE.
     */
    byte GROUP45_NONE = -1;
    byte GROUP45_0 = 0;
    byte GROUP45_1 = 1;
    byte GROUP46_NONE = -1;
    byte GROUP46_0 = 0;
    byte GROUP46_1 = 1;
    byte GROUP46_2 = 2;
    byte GROUP46_3 = 3;
    byte GROUP46_4 = 4;
    int NUMBER_200_SECOND = 200;
    int NUMBER_1 = 1;
    int NUMBER_1000 = 1000;
    int NUMBER_4_THIRD = 4;
    byte GROUP47_0 = 0;
    byte GROUP47_1 = 1;
    byte GROUP47_2 = 2;
    byte GROUP47_3 = 3;
    byte GROUP47_4 = 4;
    byte GROUP47_5 = 5;
    byte GROUP33_2 = 2;
    byte GROUP33_3 = 3;
    byte GROUP33_4 = 4;
    byte GROUP33_5 = 5;
    byte GROUP33_6 = 6;
    byte GROUP33_7 = 7;
    byte GROUP33_8 = 8;
    byte GROUP33_9 = 9;
    byte GROUP33_10 = 10;
    byte GROUP33_11 = 11;
    byte GROUP33_12 = 12;
    byte GROUP33_13 = 13;
    byte GROUP33_14 = 14;
    byte GROUP33_15 = 15;
    byte GROUP48_0 = 0;
    byte GROUP48_1 = 1;
    byte GROUP49_0 = 0;
    byte GROUP49_1 = 1;
    byte GROUP49_2 = 2;
    byte GROUP50_0 = 0;
}
