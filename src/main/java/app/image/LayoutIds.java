/*
 * Layout resource identifiers held in static int fields: thirteen fixed literals and four R.layout
 * lookups.
 */
package app.image;

public abstract class LayoutIds {
    public static int layoutA = 2131427356;
    public static int layoutB = 2131427357;
    public static int layoutC = 2131427358;
    public static int layoutD = 2131427359;
    public static int layoutE = 2131427360;
    public static int layoutF = 2131427361;
    public static int layoutG = 2131427362;
    public static int layoutH = 2131427363;
    public static int layoutI = 2131427370;
    public static int layoutJ = 2131427371;
    public static int layoutK = 2131427372;
    public static int layoutL = 2131427374;
    public static int layoutM = 2131427375;

    /**
     * These four take their values from the generated R class, so they follow the build's resource
     * table rather than being fixed numbers like the fields above.
     */
    public static int player = R.layout.player;
    public static int activity_select_color = R.layout.activity_select_color;
    public static int imageDetail = R.layout.activity_image_detail;
    public static int save = R.layout.activity_save;
}
