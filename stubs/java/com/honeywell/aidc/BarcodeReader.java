// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library: there is no scanner, and a decoded scan is delivered through scan().
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A reader made by AidcManager. It keeps its claim, its properties and its listeners until it is
 * closed. Only a claimed, open reader receives scans, and aim, light and decode need the claim.
 */
public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    /** Readers that are open, in creation order. */
    private static final List<BarcodeReader> OPEN_READERS = new CopyOnWriteArrayList<>();

    private final List<BarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    private final List<TriggerListener> triggerListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private volatile boolean claimed;
    private volatile boolean open = true;

    BarcodeReader() {
        OPEN_READERS.add(this);
    }

    /**
     * The device side: a decoded scan of data with the given AIM id (for example "]C1" for
     * GS1-128). Every claimed, open reader passes it to its barcode listeners, on the calling
     * thread.
     */
    public static void scan(String data, String aimId) {
        BarcodeReadEvent event = new BarcodeReadEvent(data, aimId);
        for (BarcodeReader reader : OPEN_READERS) {
            if (reader.claimed) {
                for (BarcodeListener listener : reader.barcodeListeners) {
                    listener.onBarcodeEvent(event);
                }
            }
        }
    }

    /** The scanner is one device: a claim takes it from any reader that held it. */
    public void claim() throws ScannerUnavailableException {
        if (!open) {
            throw new ScannerUnavailableException("The reader is closed");
        }
        for (BarcodeReader reader : OPEN_READERS) {
            reader.claimed = false;
        }
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    public void close() {
        claimed = false;
        open = false;
        OPEN_READERS.remove(this);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("The reader is not claimed");
        }
    }
}
