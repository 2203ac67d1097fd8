/*
 * Holds only static data: arrays of image resource name strings grouped by prefix, plus one table
 * of four-integer rows. Nothing here has methods, so other code picks an entry by array index, and
 * a name's position in its array is what identifies it; inserting, removing or reordering an entry
 * shifts every later index for all readers. The two-dimensional arrays let one index select a row
 * of related frames or variants and a second index pick within that row. Every field is static,
 * non-final and package-private. Any class in the package therefore shares one copy and can
 * replace an array or overwrite its elements at runtime.
 */
package com.melnetix.nakedking1googleF;

// Static tables of image resource names and layout rectangles.
public class ResourceTable {

    /**
     * Only two entries, so valid indices are 0 and 1; any other index throws
     * ArrayIndexOutOfBoundsException, as it does for every array in this class.
     */
    static String[] advNames = {"adv0", "adv1"};
    /**
     * Every row holds exactly two names, so the second index is only ever 0 or 1. The first index
     * runs from 0 to 12 and matches the number in the row's first name; for example,
     * bgMapNames[3][0] is bg_map3_0.
     */
    static String[][] bgMapNames = {new String[]{"bg_map0_0", "bg_map0_1"}, new String[]{"bg_map1_0", "bg_map1_1"}, new String[]{"bg_map2_0", "bg_map2_1"}, new String[]{"bg_map3_0", "bg_map3_1"}, new String[]{"bg_map4_0", "bg_map4_1"}, new String[]{"bg_map5_0", "bg_map5_1"}, new String[]{"bg_map6_0", "bg_map6_1"}, new String[]{"bg_map7_0", "bg_map7_1"}, new String[]{"bg_map8_0", "bg_map4_1"}, new String[]{"bg_map9_0", "bg_map9_1"}, new String[]{"bg_map10_0", "bg_map10_1"}, new String[]{"bg_map11_0", "bg_map11_1"}, new String[]{"bg_map12_0", "bg_map12_1"}};
    /**
     * Index equals the numeric suffix for all nineteen entries, so bldNames[18] is bld18 and 19 is
     * out of range.
     */
    static String[] bldNames = {"bld0", "bld1", "bld2", "bld3", "bld4", "bld5", "bld6", "bld7", "bld8", "bld9", "bld10", "bld11", "bld12", "bld13", "bld14", "bld15", "bld16", "bld17", "bld18"};
    static String[] bufNames = {"buf0", "buf1", "buf2", "buf3", "buf4", "buf5", "buf6"};
    static String[] cntNames = {"cnt0", "cnt1", "cnt2", "cnt3", "cnt4", "cnt5"};
    /**
     * Twenty-one entries, cp0 to cp20, with index equal to suffix.
     */
    static String[] cpNames = {"cp0", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7", "cp8", "cp9", "cp10", "cp11", "cp12", "cp13", "cp14", "cp15", "cp16", "cp17", "cp18", "cp19", "cp20"};
    /**
     * Thirty-five entries, ef0 to ef34, with index equal to suffix, so efNames[34] is the last
     * valid lookup.
     */
    static String[] efNames = {"ef0", "ef1", "ef2", "ef3", "ef4", "ef5", "ef6", "ef7", "ef8", "ef9", "ef10", "ef11", "ef12", "ef13", "ef14", "ef15", "ef16", "ef17", "ef18", "ef19", "ef20", "ef21", "ef22", "ef23", "ef24", "ef25", "ef26", "ef27", "ef28", "ef29", "ef30", "ef31", "ef32", "ef33", "ef34"};
    /**
     * Not an index-aligned slice of efNames. ef22, ef23, ef32 and ef34 also appear there at
     * indices 22, 23, 32 and 34, but ef35, ef36 and ef44 lie past its last entry, so they cannot
     * be reached through an efNames index.
     */
    static String[] efGroupA = {"ef22", "ef23", "ef32", "ef34", "ef35", "ef36", "ef44"};
    /**
     * All three names also sit in efNames at the indices matching their suffixes: 24, 25 and 33.
     */
    static String[] efGroupB = {"ef24", "ef25", "ef33"};
    /**
     * None of these three names appears in efNames, whose last entry is ef34, so this array is the
     * only source for them here.
     */
    static String[] efGroupC = {"ef45", "ef46", "ef47"};
    static String[] gdNames = {"gd0", "gd1"};
    /**
     * The first two entries are the same strings as monFrameNames[0][2] and monFrameNames[1][2].
     * The remaining four are not in suffix order: index 2 gives help3, index 3 gives help2, then
     * help4 and help5.
     */
    static String[] helpNames = {"mon_m0_2", "mon_m1_2", "help3", "help2", "help4", "help5"};
    /**
     * Rows 0 to 3 and row 5 hold one name each, and only row 4 holds three. A second index above 0
     * is valid only for row 4, so callers that step through variants should bound the loop by the
     * row's length.
     */
    static String[][] itemNames = {new String[]{"item0_0"}, new String[]{"item1_0"}, new String[]{"item2_0"}, new String[]{"item3_0"}, new String[]{"item4_0", "item4_1", "item4_2"}, new String[]{"item5_0"}};
    static String[] kitemNames = {"kitem0", "kitem1", "kitem2", "kitem3", "kitem4", "kitem5", "kitem6"};
    static String[] logoNames = {"logo0", "logo1", "logo2", "logo3", "logo4", "logo5"};
    static String[] mcNames = {"mc0", "mc1", "mc2", "mc3", "mc4", "mc5", "mc6", "mc7", "mc8", "mc9", "mc10", "mc11", "mc12", "mc13", "mc14", "mc15", "mc16", "mc17", "mc18", "mc19", "mc20", "mc21", "mc22", "mc23", "mc24", "mc25", "mc26", "mc27", "mc28", "mc29", "mc30", "mc31", "mc32", "mc33", "mc34", "mc35", "mc36", "mc37", "mc38", "mc39", "mc40", "mc41", "mc42", "mc43", "mc44", "mc45", "mc46", "mc47", "mc47", "mc49", "mc50", "mc51", "mc52", "mc53", "mc54", "mc55", "mc56", "mc57", "mc58", "mc59", "mc60", "mc60", "mc60", "mc60", "mc64", "mc65", "mc66", "mc67", "mc68", "mc69", "mc70", "mc71", "mc72", "mc73", "mc73", "mc75", "mc75", "mc75"};
    static String[] mslNames = {"msl0", "msl1", "msl2", "msl3", "msl4", "msl5", "msl6", "msl7", "msl8", "msl9", "msl10", "msl11", "msl12", "msl13", "msl14", "msl15", "msl16", "msl17", "msl18", "msl19", "msl20", "msl21", "msl22", "msl23", "msl24", "msl25", "msl26", "msl27", "msl28", "msl29", "msl30", "msl31", "msl32", "msl33", "msl34", "msl35", "msl36", "msl37", "msl38", "msl39", "msl40", "msl41", "msl42", "msl43"};
    /**
     * Each non-empty row at index n holds names with the prefix mon_mn, numbered from _0 upward.
     * Row lengths differ, so frame loops must use the row's own length: row 30 has eight names,
     * row 19 six, row 2 three, and row 40 only two. For example, monFrameNames[3][4] is mon_m3_4,
     * while monFrameNames[2][3] is out of range.
     */
    static String[][] monFrameNames = {new String[]{"mon_m0_0", "mon_m0_1", "mon_m0_2", "mon_m0_3"}, new String[]{"mon_m1_0", "mon_m1_1", "mon_m1_2", "mon_m1_3"}, new String[]{"mon_m2_0", "mon_m2_1", "mon_m2_2"}, new String[]{"mon_m3_0", "mon_m3_1", "mon_m3_2", "mon_m3_3", "mon_m3_4"}, new String[]{"mon_m4_0", "mon_m4_1", "mon_m4_2", "mon_m4_3"}, new String[]{"mon_m5_0", "mon_m5_1", "mon_m5_2", "mon_m5_3"}, new String[]{"mon_m6_0", "mon_m6_1", "mon_m6_2", "mon_m6_3"}, new String[]{"mon_m7_0", "mon_m7_1", "mon_m7_2", "mon_m7_3"}, new String[]{"mon_m8_0", "mon_m8_1", "mon_m8_2", "mon_m8_3"}, new String[]{"mon_m9_0", "mon_m9_1", "mon_m9_2"}, new String[]{"mon_m10_0", "mon_m10_1", "mon_m10_2", "mon_m10_3"}, new String[]{"mon_m11_0", "mon_m11_1", "mon_m11_2", "mon_m11_3"}, new String[]{"mon_m12_0", "mon_m12_1", "mon_m12_2", "mon_m12_3"}, new String[]{"mon_m13_0", "mon_m13_1", "mon_m13_2", "mon_m13_3"}, new String[]{"mon_m14_0", "mon_m14_1", "mon_m14_2", "mon_m14_3"}, new String[]{"mon_m15_0", "mon_m15_1", "mon_m15_2"}, new String[]{"mon_m16_0", "mon_m16_1", "mon_m16_2", "mon_m16_3"}, new String[]{"mon_m17_0", "mon_m17_1", "mon_m17_2", "mon_m17_3"}, new String[]{"mon_m18_0", "mon_m18_1", "mon_m18_2", "mon_m18_3"}, new String[]{"mon_m19_0", "mon_m19_1", "mon_m19_2", "mon_m19_3", "mon_m19_4", "mon_m19_5"}, new String[]{"mon_m20_0", "mon_m20_1", "mon_m20_2", "mon_m20_3", "mon_m20_4"}, new String[]{"mon_m21_0", "mon_m21_1", "mon_m21_2", "mon_m21_3"}, new String[]{"mon_m22_0", "mon_m22_1", "mon_m22_2", "mon_m22_3"}, new String[]{"mon_m23_0", "mon_m23_1", "mon_m23_2", "mon_m23_3", "mon_m23_4"}, new String[]{"mon_m24_0", "mon_m24_1", "mon_m24_2", "mon_m24_3"}, new String[]{"mon_m25_0", "mon_m25_1", "mon_m25_2", "mon_m25_3"}, new String[]{"mon_m26_0", "mon_m26_1", "mon_m26_2", "mon_m26_3", "mon_m26_4"}, new String[]{"mon_m27_0", "mon_m27_1", "mon_m27_2", "mon_m27_3"}, new String[]{"mon_m28_0", "mon_m28_1", "mon_m28_2", "mon_m28_3"}, new String[]{"mon_m29_0", "mon_m29_1", "mon_m29_2", "mon_m29_3"}, new String[]{"mon_m30_0", "mon_m30_1", "mon_m30_2", "mon_m30_3", "mon_m30_4", "mon_m30_5", "mon_m30_6", "mon_m30_7"}, new String[]{"mon_m31_0", "mon_m31_1", "mon_m31_2", "mon_m31_3", "mon_m31_4", "mon_m31_5"}, new String[]{"mon_m32_0", "mon_m32_1", "mon_m32_2", "mon_m32_3", "mon_m32_4", "mon_m32_5", "mon_m32_6"}, new String[]{"mon_m33_0", "mon_m33_1", "mon_m33_2", "mon_m33_3", "mon_m33_4"}, new String[]{"mon_m34_0", "mon_m34_1", "mon_m34_2", "mon_m34_3", "mon_m34_4"}, new String[]{"mon_m35_0", "mon_m35_1", "mon_m35_2", "mon_m35_3", "mon_m35_4", "mon_m35_5", "mon_m35_6"}, new String[]{"mon_m36_0", "mon_m36_1", "mon_m36_2", "mon_m36_3", "mon_m36_4", "mon_m36_5"}, new String[]{"mon_m37_0", "mon_m37_1", "mon_m37_2", "mon_m37_3"}, new String[]{"mon_m38_0", "mon_m38_1", "mon_m38_2"}, new String[]{"mon_m39_0", "mon_m39_1", "mon_m39_2", "mon_m39_3", "mon_m39_4"}, new String[]{"mon_m40_0", "mon_m40_1"}, new String[]{"mon_m41_0", "mon_m41_1"}, new String[]{"mon_m42_0", "mon_m42_1", "mon_m42_2", "mon_m42_3", "mon_m42_4"}, new String[]{"mon_m43_0", "mon_m43_1"}, new String[]{"mon_m44_0", "mon_m44_1", "mon_m44_2", "mon_m44_3"}, new String[]{"mon_m45_0", "mon_m45_1", "mon_m45_2"}, new String[]{"mon_m46_0", "mon_m46_1", "mon_m46_2", "mon_m46_3"}, new String[]{"mon_m47_0", "mon_m47_1", "mon_m47_2", "mon_m47_3", "mon_m47_4"}, new String[]{"mon_m48_0", "mon_m48_1", "mon_m48_2"}, new String[]{"mon_m49_0", "mon_m49_1", "mon_m49_2", "mon_m49_3"}, new String[]{"mon_m50_0", "mon_m50_1", "mon_m50_2", "mon_m50_3"}, new String[]{"mon_m51_0", "mon_m51_1", "mon_m51_2", "mon_m51_3"}, new String[]{"mon_m52_0", "mon_m52_1", "mon_m52_2", "mon_m52_3"}, new String[]{"mon_m53_0", "mon_m53_1", "mon_m53_2", "mon_m53_3", "mon_m53_4"}, new String[]{"mon_m54_0", "mon_m54_1", "mon_m54_2", "mon_m54_3"}, new String[]{"mon_m55_0", "mon_m55_1", "mon_m55_2", "mon_m55_3"}, new String[]{"mon_m56_0", "mon_m56_1", "mon_m56_2", "mon_m56_3", "mon_m56_4", "mon_m56_5", "mon_m56_6"}, new String[]{"mon_m57_0", "mon_m57_1", "mon_m57_2", "mon_m57_3", "mon_m57_4", "mon_m57_5", "mon_m57_6"}, new String[]{"mon_m58_0", "mon_m58_1", "mon_m58_2"}, new String[]{"mon_m59_0", "mon_m59_1"}, new String[]{"mon_m60_0", "mon_m60_1"}, new String[]{"mon_m61_0", "mon_m61_1"}, new String[]{"mon_m62_0", "mon_m62_1"}, new String[]{"mon_m63_0", "mon_m63_1"}, new String[]{"mon_m64_0", "mon_m64_1", "mon_m64_2", "mon_m64_3", "mon_m64_4", "mon_m64_5"}, new String[]{"mon_m65_0", "mon_m65_1", "mon_m65_2", "mon_m65_3", "mon_m65_4", "mon_m65_5", "mon_m65_6"}, new String[]{"mon_m66_0", "mon_m66_1", "mon_m66_2", "mon_m66_3"}, new String[]{"mon_m67_0", "mon_m67_1", "mon_m67_2", "mon_m67_3", "mon_m67_4", "mon_m67_5", "mon_m67_6"}, new String[]{"mon_m68_0", "mon_m68_1", "mon_m68_2", "mon_m68_3"}, new String[]{"mon_m69_0", "mon_m69_1"}, new String[]{"mon_m70_0", "mon_m70_1", "mon_m70_2", "mon_m70_3", "mon_m70_4"}, new String[]{"mon_m71_0", "mon_m71_1", "mon_m71_2", "mon_m71_3"}, new String[]{"mon_m72_0", "mon_m72_1", "mon_m72_2", "mon_m72_3"}, new String[]{"mon_m73_0", "mon_m73_1", "mon_m73_2"}, new String[0], new String[]{"mon_m75_0", "mon_m75_1", "mon_m75_2"}, new String[]{"mon_m76_0", "mon_m76_1", "mon_m76_2"}};
    /**
     * Rows are not in numeric order. Row 0 carries the mon_m17s names, row 1 mon_m19s, and row 2
     * mon_m15s. Each row has the same length as the matching monFrameNames row: four for index 17,
     * six for index 19, and three for index 15. Frame index i therefore lines up between the two
     * tables; for example, skinFrameNames[2][1] pairs with monFrameNames[15][1].
     */
    static String[][] skinFrameNames = {new String[]{"mon_m17s_0", "mon_m17s_1", "mon_m17s_2", "mon_m17s_3"}, new String[]{"mon_m19s_0", "mon_m19s_1", "mon_m19s_2", "mon_m19s_3", "mon_m19s_4", "mon_m19s_5"}, new String[]{"mon_m15s_0", "mon_m15s_1", "mon_m15s_2"}};
    /**
     * Numbering starts at 1, so the index is the suffix minus one: nmeNames[0] is nme1 and
     * nmeNames[19] is nme20.
     */
    static String[] nmeNames = {"nme1", "nme2", "nme3", "nme4", "nme5", "nme6", "nme7", "nme8", "nme9", "nme10", "nme11", "nme12", "nme13", "nme14", "nme15", "nme16", "nme17", "nme18", "nme19", "nme20"};
    static String[] nNames = {"n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9", "n10", "n11", "n12", "n13", "n14", "n15", "n16", "n17", "n18", "n19", "n20", "n21", "n22", "n23", "n24", "n25", "n26", "n27", "n28", "n29", "n30", "n31", "n32", "n33", "n34", "n35", "n36", "n37", "n38", "n39", "n40", "n41", "n42", "n43", "n44", "n45", "n46", "n47", "n48", "n49", "n50", "n51", "n50", "n50", "n50", "n55"};
    /**
     * Also starts at 1 with twenty entries, so nmNames[i] and nmeNames[i] share the same number;
     * index 4 gives nm5 and nme5.
     */
    static String[] nmNames = {"nm1", "nm2", "nm3", "nm4", "nm5", "nm6", "nm7", "nm8", "nm9", "nm10", "nm11", "nm12", "nm13", "nm14", "nm15", "nm16", "nm17", "nm18", "nm19", "nm20"};
    /**
     * Four entries, title0 to title3, indexed 0 to 3.
     */
    static String[] titleNames = {"title0", "title1", "title2", "title3"};
    static String[] uiBldNames = {"ui_bld0", "ui_bld1", "ui_bld2", "ui_bld3", "ui_bld4", "ui_bld5", "ui_bld6", "ui_bld7", "ui_bld8", "ui_bld9", "ui_bld10", "ui_bld11", "ui_bld12", "ui_bld13", "ui_bld14", "ui_bld15"};
    static String[] uiDlgNames = {"ui_dlg0", "ui_dlg1"};
    static String[] uiGdNames = {"ui_gd0", "ui_gd1", "ui_gd2", "ui_gd3", "ui_gd4", "ui_gd5", "ui_gd6", "ui_gd7", "ui_gd8", "ui_gd9", "ui_gd10", "ui_gd11"};
    /**
     * ui_gm3 and ui_gm8 are absent, so from index 3 onward position and suffix differ. Index 3
     * gives ui_gm4, index 6 gives ui_gm7, and index 7, the last, gives ui_gm9. A wanted name must
     * be found by its position here, not by its number.
     */
    static String[] uiGmNames = {"ui_gm0", "ui_gm1", "ui_gm2", "ui_gm4", "ui_gm5", "ui_gm6", "ui_gm7", "ui_gm9"};
    static String[] uiMapNames = {"ui_map0", "ui_map1", "ui_map2", "ui_map3", "ui_map4", "ui_map5", "ui_map6", "ui_map7", "ui_map8", "ui_map9", "ui_map10", "ui_map11", "ui_map12", "ui_map13", "ui_map14", "ui_map15", "ui_map16", "ui_map17", "ui_map18"};
    static String[] uiModeNames = {"ui_mode0", "ui_mode1", "ui_mode2", "ui_mode3", "ui_mode4", "ui_mode5", "ui_mode6", "ui_mode7", "ui_mode8", "ui_mode9", "ui_mode10", "ui_mode11"};
    /**
     * Draws on three prefixes at once. ui_rui2 is also uiRuiNames[2], and ui_su12 and ui_su31 are
     * also uiSuNames[12] and uiSuNames[31]. ui_ui38 and ui_ui39 lie beyond uiUiNames, which ends
     * at ui_ui37, so they are reachable only through this array.
     */
    static String[] uiMixedNames = {"ui_rui2", "ui_ui38", "ui_ui39", "ui_su12", "ui_su31"};
    static String[] uiMuiNames = {"ui_mui0", "ui_mui1", "ui_mui2", "ui_mui3", "ui_mui4", "ui_mui5", "ui_mui6", "ui_mui7", "ui_mui8", "ui_mui9", "ui_mui10", "ui_mui11", "ui_mui12", "ui_mui13", "ui_mui14", "ui_mui15", "ui_mui16", "ui_mui17", "ui_mui18", "ui_mui19", "ui_mui20"};
    /**
     * The first four entries match uiOpNames exactly, so indices 0 to 3 give the same name in
     * either array. Only this array has index 4, ui_op4.
     */
    static String[] uiOpExtraNames = {"ui_op0", "ui_op1", "ui_op2", "ui_op3", "ui_op4"};
    static String[] uiOpNames = {"ui_op0", "ui_op1", "ui_op2", "ui_op3"};
    /**
     * Eleven entries, ui_rui0 to ui_rui10, with index equal to suffix.
     */
    static String[] uiRuiNames = {"ui_rui0", "ui_rui1", "ui_rui2", "ui_rui3", "ui_rui4", "ui_rui5", "ui_rui6", "ui_rui7", "ui_rui8", "ui_rui9", "ui_rui10"};
    /**
     * Forty entries, ui_su0 to ui_su39, with index equal to suffix.
     */
    static String[] uiSuNames = {"ui_su0", "ui_su1", "ui_su2", "ui_su3", "ui_su4", "ui_su5", "ui_su6", "ui_su7", "ui_su8", "ui_su9", "ui_su10", "ui_su11", "ui_su12", "ui_su13", "ui_su14", "ui_su15", "ui_su16", "ui_su17", "ui_su18", "ui_su19", "ui_su20", "ui_su21", "ui_su22", "ui_su23", "ui_su24", "ui_su25", "ui_su26", "ui_su27", "ui_su28", "ui_su29", "ui_su30", "ui_su31", "ui_su32", "ui_su33", "ui_su34", "ui_su35", "ui_su36", "ui_su37", "ui_su38", "ui_su39"};
    /**
     * Thirty-eight entries, ui_ui0 to ui_ui37, with index equal to suffix.
     */
    static String[] uiUiNames = {"ui_ui0", "ui_ui1", "ui_ui2", "ui_ui3", "ui_ui4", "ui_ui5", "ui_ui6", "ui_ui7", "ui_ui8", "ui_ui9", "ui_ui10", "ui_ui11", "ui_ui12", "ui_ui13", "ui_ui14", "ui_ui15", "ui_ui16", "ui_ui17", "ui_ui18", "ui_ui19", "ui_ui20", "ui_ui21", "ui_ui22", "ui_ui23", "ui_ui24", "ui_ui25", "ui_ui26", "ui_ui27", "ui_ui28", "ui_ui29", "ui_ui30", "ui_ui31", "ui_ui32", "ui_ui33", "ui_ui34", "ui_ui35", "ui_ui36", "ui_ui37"};

    /**
     * Each row is an int[4] chosen by row index, just as the name arrays are. In every row the
     * first two values may be negative (for example -640 or -360), while the last two are always
     * positive, ranging from 30 up to 2000 in the row {-600, -200, 2000, 350}. Neighbouring rows
     * often share their last two values; for example, rows 10 to 16 all end in 50, 70 and differ
     * only in their first two.
     */
    static int[][] rectTable = {new int[]{540, -360, 100, 100}, new int[]{500, -360, 120, 120}, new int[]{240, -360, 180, 120}, new int[]{430, -360, 100, 120}, new int[]{540, -360, 100, 120}, new int[]{-180, -200, 180, 80}, new int[]{-180, -100, 360, 280}, new int[]{530, -260, 100, 100}, new int[]{80, -320, 120, 150}, new int[]{280, 250, 120, 120}, new int[]{405, 5, 50, 70}, new int[]{270, 80, 50, 70}, new int[]{337, 80, 50, 70}, new int[]{405, 80, 50, 70}, new int[]{270, 155, 50, 70}, new int[]{337, 155, 50, 70}, new int[]{405, 155, 50, 70}, new int[]{-480, 220, 200, 100}, new int[]{-270, 220, 200, 100}, new int[]{-40, 200, 120, 120}, new int[]{295, 255, 55, 55}, new int[]{360, 255, 55, 55}, new int[]{425, 255, 55, 55}, new int[]{-480, 0, 200, 100}, new int[]{-560, 180, 120, 180}, new int[]{90, 240, 55, 70}, new int[]{150, 240, 55, 70}, new int[]{210, 240, 55, 70}, new int[]{270, 240, 55, 70}, new int[]{320, 130, 160, 110}, new int[]{220, 220, 160, 110}, new int[]{320, 250, 160, 110}, new int[]{460, 220, 160, 110}, new int[]{400, 180, 240, 100}, new int[]{-640, 180, 240, 100}, new int[]{35, 270, 70, 30}, new int[]{415, 270, 70, 30}, new int[]{300, -280, 120, 120}, new int[]{-100, 130, 200, 120}, new int[]{275, 75, 45, 45}, new int[]{335, 75, 45, 45}, new int[]{-160, -220, 320, 80}, new int[]{-150, 230, 300, 150}, new int[]{360, 230, 300, 150}, new int[]{-600, 230, 300, 150}, new int[]{460, -360, 100, 160}, new int[]{-100, 140, 200, 100}, new int[]{330, 240, 150, 50}, new int[]{-640, -320, 240, 100}, new int[]{120, 170, 135, 80}, new int[]{280, 70, 135, 80}, new int[]{280, 170, 135, 80}, new int[]{-240, 50, 160, 120}, new int[]{80, 50, 160, 120}, new int[]{-80, 50, 160, 200}, new int[]{-160, -140, 320, 90}, new int[]{-240, 110, 200, 70}, new int[]{80, 110, 200, 70}, new int[]{-100, 110, 200, 70}, new int[]{240, -120, 80, 70}, new int[]{300, 110, 55, 55}, new int[]{240, 110, 55, 55}, new int[]{210, 170, 100, 55}, new int[]{76, 84, 40, 50}, new int[]{142, 92, 40, 50}, new int[]{172, 39, 40, 50}, new int[]{262, 39, 40, 50}, new int[]{262, 112, 40, 50}, new int[]{381, 134, 40, 50}, new int[]{406, 64, 40, 50}, new int[]{320, 230, 74, 50}, new int[]{400, 230, 74, 50}, new int[]{240, 120, 320, 240}, new int[]{-600, -200, 2000, 350}, new int[]{-160, -180, 320, 80}, new int[]{-200, -140, 180, 70}, new int[]{-240, 110, 200, 70}, new int[]{80, 110, 200, 70}, new int[]{10, 10, 100, 50}, new int[]{180, 80, 60, 50}, new int[]{290, 80, 60, 50}, new int[]{-380, -250, 150, 150}, new int[]{240, 50, 160, 120}, new int[]{270, 220, 200, 100}, new int[]{-400, 50, 160, 120}, new int[]{35, 230, 130, 60}, new int[]{175, 230, 130, 60}, new int[]{315, 230, 130, 60}, new int[]{-240, -180, 480, 450}, new int[]{210, 77, 40, 50}, new int[]{283, 58, 40, 50}, new int[]{279, 132, 40, 50}, new int[]{325, 104, 40, 50}, new int[]{368, 64, 40, 50}};

}
