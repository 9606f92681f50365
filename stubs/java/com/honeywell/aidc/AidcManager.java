// Stand-in for the Honeywell AIDC SDK class of the same name, written for this project. It is not
// the real library: there is no scanner service, only what the app calls.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the scanner service. create hands the manager to its callback at once, on the
 * calling thread.
 */
public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private final List<BarcodeReader> readers = new ArrayList<>();

    private AidcManager() {
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        BarcodeReader reader = new BarcodeReader();
        readers.add(reader);
        return reader;
    }

    /**
     * Disconnects from the service, which closes every reader this manager created.
     */
    public void close() {
        for (BarcodeReader reader : readers) {
            reader.close();
        }
        readers.clear();
    }
}
