// Stand-in for the Honeywell Mobility print SDK interface of the same name, written for this
// project. It is not the real library.
package com.honeywell.mobility.print;

public interface PrintProgressListener {
    void receivedStatus(PrintProgressEvent event);
}
