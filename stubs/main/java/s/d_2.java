/*
 * Replacement for the Bluetooth printer SDK's command table, which no package registry serves:
 * the ESC/POS commands the app sends, as bytes.
 */
package s;

public final class d_2 {
    /** ESC a 1: centre the lines that follow. */
    public static final byte[] H = {0x1B, 'a', 1};
    /** ESC a 0: left-align the lines that follow. */
    public static final byte[] G = {0x1B, 'a', 0};
}
