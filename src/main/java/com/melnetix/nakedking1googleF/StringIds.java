/*
 * Maps string names to fixed int ids, kept as compile-time constants that Java copies into every
 * class using them, so a changed value needs those classes recompiled.
 */
package com.melnetix.nakedking1googleF;

public final class StringIds {

    /**
     * The 30 values are distinct and fill the run from 2131427328 to 2131427357 without gaps;
     * declaration follows the names, not the values.
     */
    public static final int king_help = 2131427331;

    public static final int popup_messages = 2131427332;

    public static final int shot_messages = 2131427333;

    public static final int strBossDlg = 2131427343;

    public static final int strBossName = 2131427344;

    public static final int strDialog_1 = 2131427350;

    public static final int strDialog_2 = 2131427351;

    public static final int strDungeonItem = 2131427346;

    /**
     * strEvent holds the highest value of the run.
     */
    public static final int strEvent = 2131427357;

    public static final int strGlobal = 2131427355;

    public static final int strHelp = 2131427352;

    public static final int strInfo = 2131427329;

    public static final int strKingsItem = 2131427345;

    /**
     * strLoadHelp holds the lowest value of the run, and strInfo the next one.
     */
    public static final int strLoadHelp = 2131427328;

    public static final int strMonHelp = 2131427353;

    public static final int strOption = 2131427356;

    public static final int strPost = 2131427334;

    public static final int strReview = 2131427348;

    public static final int strStageName = 2131427347;

    public static final int strTip = 2131427354;

    public static final int strUnitName = 2131427336;

    public static final int strUnitStat = 2131427339;

    public static final int str_UnitTip = 2131427338;

    public static final int str_coinHelp = 2131427342;

    public static final int str_gameHelp = 2131427330;

    public static final int str_itemHelp = 2131427341;

    public static final int str_mission = 2131427340;

    public static final int str_thanks = 2131427335;

    public static final int str_unitDlg = 2131427337;

    public static final int str_verHelp = 2131427349;
}
