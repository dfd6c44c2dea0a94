/*
 * String resource identifiers stored as public static int fields. The forty-nine lettered fields,
 * stringA through stringUpperW, are fixed literals in ascending order, and the last three read
 * values from the generated R class.
 */
package app.image;

public abstract class StringIds {
    public static int stringA = 2131034150;
    public static int stringB = 2131034153;
    public static int stringC = 2131034154;
    public static int stringD = 2131034168;
    public static int stringE = 2131034169;
    public static int stringF = 2131034171;
    public static int stringG = 2131034179;
    public static int stringH = 2131034180;
    public static int stringI = 2131034181;
    public static int stringJ = 2131034182;
    public static int stringK = 2131034183;
    public static int stringL = 2131034184;
    public static int stringM = 2131034185;
    public static int stringN = 2131034186;
    public static int stringO = 2131034187;
    public static int stringP = 2131034188;
    public static int stringQ = 2131034189;
    public static int stringR = 2131034190;
    public static int stringS = 2131034191;
    public static int stringT = 2131034192;
    public static int stringU = 2131034193;
    public static int stringV = 2131034195;
    public static int stringW = 2131034196;
    public static int stringX = 2131034197;
    public static int stringY = 2131034198;
    public static int stringZ = 2131034199;
    /**
     * The upper-case names continue the same ascending sequence after stringZ, with gaps where
     * identifiers are skipped.
     */
    public static int stringUpperA = 2131034200;
    public static int stringUpperB = 2131034201;
    public static int stringUpperC = 2131034202;
    public static int stringUpperD = 2131034203;
    public static int stringUpperE = 2131034204;
    public static int stringUpperF = 2131034205;
    public static int stringUpperG = 2131034206;
    public static int stringUpperH = 2131034221;
    public static int stringUpperI = 2131034222;
    public static int stringUpperJ = 2131034223;
    public static int stringUpperK = 2131034234;
    public static int stringUpperL = 2131034237;
    public static int stringUpperM = 2131034246;
    public static int stringUpperN = 2131034265;
    public static int stringUpperO = 2131034267;
    public static int stringUpperP = 2131034268;
    public static int stringUpperQ = 2131034272;
    public static int stringUpperR = 2131034282;
    public static int stringUpperS = 2131034283;
    public static int stringUpperT = 2131034284;
    public static int stringUpperU = 2131034301;
    public static int stringUpperV = 2131034306;
    public static int stringUpperW = 2131034307;

    /**
     * These three hold color resource identifiers from R.color. default_path_color has the same
     * value as ColorIds.defaultPathColor because both read R.color.default_path_color.
     */
    public static int indicatorColor = R.color.indicatorColor;
    public static int base_color = R.color.base_color;
    public static int default_path_color = R.color.default_path_color;
}
