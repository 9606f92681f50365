/*
 * Names the preferences key that holds the saved printer's Bluetooth address.
 */
package dorravik.dk.itnvision.dorravik.receipt_printer;

public class Constants {
    public static final String DEFAULT_PRINTER_BT = "default_printer_mac_value";
}
