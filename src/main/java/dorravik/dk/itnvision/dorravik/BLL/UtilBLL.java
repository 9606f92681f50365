/*
 * Small device helpers: one asks the user to turn Bluetooth on, one reports whether the adapter is
 * on, and a static formatter puts colons into a bare 12-character MAC string.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class UtilBLL {

    private Context context;

    public UtilBLL(Context context){
        this.context = context;
    }


    public void turnBluetoothOn(){
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // The stored Context must be an Activity; the user's answer comes back to that
            // Activity's onActivityResult with request code 1.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)this.context).startActivityForResult(enableBtIntent, 1);
        }
    }

    public boolean isBlueToothConnected(){
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // This reports only whether the adapter is enabled, not whether a device is connected.
        return bluetoothAdapter.isEnabled();
    }

    public static String formatMacAddress (String str)
    {
        if (str!=null && str.length() == 12 && !str.contains(":"))
        {
            int len = str.length();
            // For 12 input characters the buffer is 12 + 5 = 17: six pairs plus five colons.
            char[] s=new char[len+(len/2-1)];

            for(int i=0,j=0;i<len;i+=2,j++)
            {
                str.getChars(i,i+2, s, j);
                // Together with the loop's j++, this skips the colon slot, so pairs land at 0, 3,
                // 6… and colons at 2, 5…; after the last pair j is 17, so no trailing colon is
                // written.
                j+=2;

                if(j<s.length)
                {
                    s[j]=':';
                }
            }
            return new String(s);
        }
        // Null input, input of the wrong length, or input that already has colons is returned
        // unchanged.
        return str;
    }
}
