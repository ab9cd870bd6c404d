/*
 * Replacement for the Bluetooth printer SDK's command table, which no package registry serves:
 * the ESC/POS commands the app sends, as bytes.
 */
package stubs.printer;

public final class PrinterCommands {
    /** ESC a 1: centre the lines that follow. */
    public static final byte[] ALIGN_CENTER = {0x1B, 'a', 1};
    /** ESC a 0: left-align the lines that follow. */
    public static final byte[] ALIGN_LEFT = {0x1B, 'a', 0};
}
