/*
 * Wraps a scanner from the AIDC library so that scans reach a caller-supplied delegate. The
 * constructor only starts creating the AidcManager; the reader is built, configured, given this
 * object as its trigger and barcode listener, and claimed later, inside the creation callback.
 * After that, pressing or releasing the hardware trigger reaches onTriggerEvent, which switches
 * aiming, light and decoding on or off. Each successful read is passed on unchanged to the
 * delegate. Until the callback has run, both manager and reader are null, so callers must allow
 * for that.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.Context;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

public class BarcodeScannerBLL implements BarcodeReader.TriggerListener, BarcodeReader.BarcodeListener {

    /**
     * Stays null until the creation callback runs. The close and release methods check for null
     * for that reason.
     */
    private AidcManager manager;
    private BarcodeReader barcodeReader;
    private BarcodeEventDelegate delegate;
    private Context context;

    /**
     * Receives each successful read exactly as the library reports it. Failed reads are not
     * forwarded.
     */
    public interface BarcodeEventDelegate {
        public abstract void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent);
    }

    public BarcodeScannerBLL(Context context, final BarcodeEventDelegate delegate) {

        this.delegate = delegate;
        this.context = context;

        // Runs asynchronously after AidcManager.create, so the constructor returns before any
        // reader exists.
        AidcManager.CreatedCallback createdCallback = new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;
                barcodeReader = manager.createBarcodeReader();
                try {
                    // Client control means the trigger does not scan on its own. onTriggerEvent
                    // below must start and stop aiming, light and decoding.
                    barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
                    Map<String,Object> properties = new HashMap<String, Object>();
                    properties.put("DEC_CODE128_ENABLED", true);
                    properties.put("DEC_GS1_128_ENABLED", true);
                    properties.put("DEC_QR_ENABLED", true);
                    properties.put("DEC_CODE39_ENABLED",true);
                    properties.put("DEC_CODABAR_ENABLED", true);
                    properties.put("DEC_DATAMATRIX_ENABLED", true);
                    properties.put("DEC_UPCA_ENABLE",true);
                    properties.put("DEC_EAN13_ENABLED", true);
                    properties.put("DEC_AZTEC_ENABLED", true);
                    // PDF417 is the only symbology in this map that is switched off.
                    properties.put("DEC_PDF417_ENABLED", false );

                    properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
                    properties.put("DEC_I25_ENABLED", true);
                    // Code 39 reads longer than 20 characters are not accepted.
                    properties.put("DEC_CODE39_MAX_LENGTH", 20);

                    properties.put("DEC_WINDOW_MODE", true);
                    properties.put("NTF_BAD_READ_ENABLED", true);

                    // All decoder settings are applied in one call. If the trigger-mode call above
                    // throws, this map is never applied. Either way the empty catch lets listener
                    // registration and the claim still run.
                    barcodeReader.setProperties(properties);
                } catch (UnsupportedPropertyException e) {
                }

                // The listeners are registered only after configuration, so no event arrives
                // before the properties are set.
                barcodeReader.addTriggerListener(BarcodeScannerBLL.this);
                barcodeReader.addBarcodeListener(BarcodeScannerBLL.this);
                // Claiming happens here because this is the first moment a reader exists.
                claim();
            }
        };

        // Starts the asynchronous manager creation that the callback above completes.
        AidcManager.create(context, createdCallback);
    }

    public BarcodeReader getBarcodeReader(){
        return barcodeReader;
    }

    public AidcManager getManager(){
        return manager;
    }

    public BarcodeEventDelegate getDelegate() {
        return delegate;
    }

    public void closeBarcodeReader(){
        if(barcodeReader != null) barcodeReader.close();
    }

    public void closeManager(){
        if(manager != null) manager.close();
    }

    /**
     * Closes the reader before the manager it was created from.
     */
    public void close(){
        if(barcodeReader != null) barcodeReader.close();
        if(manager != null) manager.close();
    }

    /**
     * A scanner that is unavailable or held by another app is told with a toast. Other exceptions
     * are swallowed, including the null dereference when this runs before the creation callback,
     * which claims once the reader exists.
     */
    public void claim(){
        try{
            barcodeReader.claim();
        }
        catch (ScannerUnavailableException ex){
            ex.printStackTrace();
            Toast.makeText(context, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex){}
    }

    /**
     * Gives up the claim without closing the reader. Calling claim() again resumes scanning.
     */
    public void release() {
        if(barcodeReader != null) barcodeReader.release();
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        delegate.onBarcodeEvent(barcodeReadEvent);
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        try {
            // The state is true while the trigger is held and false on release. Passing it to all
            // three calls turns scanning on when pressed and off when let go.
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            barcodeReader.decode(triggerStateChangeEvent.getState());
        }
        catch (ScannerNotClaimedException e) {
            e.printStackTrace();
            Toast.makeText(context, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
        }
        catch (ScannerUnavailableException e) {
            e.printStackTrace();
            Toast.makeText(context, "Scanner unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) { }
}
