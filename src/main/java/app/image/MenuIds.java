/*
 * Holds one menu resource identifier as a fixed literal.
 */
package app.image;

public abstract class MenuIds {
    public static int menuA = 2131492864;
}
