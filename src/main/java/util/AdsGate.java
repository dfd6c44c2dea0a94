/*
 * A singleton holding one ads flag, which stays false until setEnabled is called.
 */
package util;

/**
 * The ads switch of the info screen, handed on at start from the stored preference.
 */
public final class AdsGate {
    public static final AdsGate INSTANCE = new AdsGate();

    private boolean enabled;

    private AdsGate() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
