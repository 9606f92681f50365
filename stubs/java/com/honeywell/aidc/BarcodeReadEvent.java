// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library.
package com.honeywell.aidc;

/**
 * One decoded barcode: its data and its AIM symbology id.
 */
public final class BarcodeReadEvent {

    private final String barcodeData;
    private final String aimId;

    BarcodeReadEvent(String barcodeData, String aimId) {
        this.barcodeData = barcodeData;
        this.aimId = aimId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getAimId() {
        return aimId;
    }
}
