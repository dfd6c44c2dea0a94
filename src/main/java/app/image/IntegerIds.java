/*
 * Integer resource identifiers: three literals plus R.integer lookups, where maxAdOpens,
 * maxAdOpenCount and ad_max_open_count all hold R.integer.ad_open_limit and so read the same
 * value.
 */
package app.image;

public abstract class IntegerIds {
    public static int integerA = 2131296258;
    public static int integerB = 2131296259;
    public static int integerC = 2131296261;

    public static int adIntervalMinutes = R.integer.adIntervalMinutes;
    public static int shownIntervalMinutes = R.integer.shownIntervalMinutes;
    public static int maxAdOpens = R.integer.ad_open_limit;
    public static int maxAdOpenCount = R.integer.ad_open_limit;
    public static int ad_max_open_count = R.integer.ad_open_limit;
}
