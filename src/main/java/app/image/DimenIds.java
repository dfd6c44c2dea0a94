/*
 * Dimension resource identifiers as static int fields: seven fixed literals plus three read from
 * R.dimen, among them the two reserved heights.
 */
package app.image;

public abstract class DimenIds {
    public static int dimenA = 2131165302;
    public static int dimenB = 2131165303;
    public static int dimenC = 2131165321;
    public static int dimenD = 2131165323;
    public static int dimenE = 2131165354;
    public static int dimenF = 2131165369;
    public static int dimenG = 2131165370;

    public static int defaultScale = R.dimen.defaultScale;
    public static int reservedHeightPrimary = R.dimen.reservedHeightPrimary;
    public static int reservedHeightSecondary = R.dimen.reservedHeightSecondary;
}
