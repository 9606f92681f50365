// Stand-in for the Honeywell Mobility print SDK class of the same name, written for this project.
// It is not the real library: there is no printer behind it, and the profile format below is this
// stand-in's own.
package com.honeywell.mobility.print;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A label printer reached through portUri. The profiles JSON maps each printer name to its labels,
 * and each label name to its text, in which {@code ${NAME}} stands for a variable:
 * <pre>{"PR3": {"URL_QRLabel": "QR ${URL}\n"}}</pre>
 * writeLabel fills the variables into the label text and counts its UTF-8 bytes as written.
 * Nothing leaves the app.
 */
public class LabelPrinter {

    public static class ExtraSettings {
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }
    }

    public static class VarDictionary {
        private final Map<String, String> values = new LinkedHashMap<>();

        public void put(String name, String value) {
            values.put(name, value);
        }
    }

    /** The message type reported to progress listeners after each label is written. */
    private static final int MESSAGE_LABEL_WRITTEN = 1;

    private final JSONObject labels;
    private final String portUri;
    private final List<PrintProgressListener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;
    private boolean closed;
    private int bytesWritten;

    /**
     * Throws when the profiles are missing or not JSON, or name no printer printerName.
     */
    public LabelPrinter(String jsonProfiles, String printerName, String portUri, ExtraSettings settings)
            throws LabelPrinterException {
        if (jsonProfiles == null) {
            throw new LabelPrinterException("No printer profiles");
        }
        try {
            JSONObject printer = new JSONObject(jsonProfiles).optJSONObject(printerName);
            if (printer == null) {
                throw new LabelPrinterException("No profile for printer " + printerName);
            }
            this.labels = printer;
        } catch (JSONException e) {
            throw new LabelPrinterException("Printer profiles are not valid JSON: " + e.getMessage());
        }
        this.portUri = portUri;
    }

    public void addPrintProgressListener(PrintProgressListener listener) {
        listeners.add(listener);
    }

    public void connect() throws LabelPrinterException {
        if (closed) {
            throw new LabelPrinterException("The printer is closed");
        }
        if (portUri == null || portUri.isEmpty()) {
            throw new LabelPrinterException("No port");
        }
        connected = true;
    }

    public void writeLabel(String labelName, VarDictionary vars) throws LabelPrinterException {
        if (!connected) {
            throw new LabelPrinterException("Not connected to " + portUri);
        }
        String text = labels.optString(labelName, null);
        if (text == null) {
            throw new LabelPrinterException("No label " + labelName);
        }
        for (Map.Entry<String, String> var : vars.values.entrySet()) {
            text = text.replace("${" + var.getKey() + "}", var.getValue());
        }
        bytesWritten += text.getBytes(StandardCharsets.UTF_8).length;
        for (PrintProgressListener listener : listeners) {
            listener.receivedStatus(new PrintProgressEvent(MESSAGE_LABEL_WRITTEN));
        }
    }

    /**
     * Bytes written since this printer was made.
     */
    public int getBytesWritten() {
        return bytesWritten;
    }

    public void disconnect() {
        connected = false;
    }

    public void close() {
        connected = false;
        closed = true;
    }
}
