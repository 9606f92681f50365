// Stand-in for the Honeywell Mobility print SDK class of the same name, written for this project.
// It is not the real library.
package com.honeywell.mobility.print;

public class LabelPrinterException extends Exception {

    LabelPrinterException(String message) {
        super(message);
    }
}
