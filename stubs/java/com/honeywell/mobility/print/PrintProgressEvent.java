// Stand-in for the Honeywell Mobility print SDK class of the same name, written for this project.
// It is not the real library.
package com.honeywell.mobility.print;

public final class PrintProgressEvent {

    private final int messageType;

    PrintProgressEvent(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }
}
