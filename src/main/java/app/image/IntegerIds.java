package app.image;

/**
 * Int identifiers in static fields that are not final and can be reassigned.
 */
public abstract class IntegerIds {
    public static int integerA = 2131296258;
    public static int integerB = 2131296259;
    public static int integerC = 2131296261;
}
