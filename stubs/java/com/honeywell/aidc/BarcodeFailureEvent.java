// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library. The app reads nothing from it, and this stand-in never reports a failed read.
package com.honeywell.aidc;

public final class BarcodeFailureEvent {

    private BarcodeFailureEvent() {
    }
}
