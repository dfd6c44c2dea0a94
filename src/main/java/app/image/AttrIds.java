/*
 * Five public static int fields hold fixed literal resource identifiers.
 */
package app.image;

public abstract class AttrIds {
    public static int attrA = 2130771993;
    public static int attrB = 2130771994;
    public static int attrC = 2130771995;
    public static int attrD = 2130771996;
    public static int attrE = 2130771997;
}
