/*
 * Color resource identifiers kept as public static int fields: eleven lettered fixed literals,
 * while statusBar and defaultPathColor come from the generated R class.
 */
package app.image;

public abstract class ColorIds {
    public static int colorA = 2131099737;
    public static int colorB = 2131099738;
    public static int colorC = 2131099743;
    public static int colorD = 2131099754;
    public static int colorE = 2131099762;
    public static int colorF = 2131099763;
    public static int colorG = 2131099767;
    public static int colorH = 2131099787;
    public static int colorI = 2131099788;
    public static int colorJ = 2131099798;
    public static int colorK = 2131099853;

    public static int statusBar = R.color.statusBar;
    public static int defaultPathColor = R.color.default_path_color;
}
