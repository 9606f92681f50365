package dorravik.dk.itnvision.dorravik;

import android.support.v4.app.Fragment;

import dorravik.dk.itnvision.dorravik.Debitoor.dialogs.BasicModtagelseActivity;
import dorravik.dk.itnvision.dorravik.fragments.ModtagelseFragment;

/**
 * Receiving screen opened by SelectionModtagDialog: BasicModtagelseActivity (scanner, products,
 * extras, menu) hosting ModtagelseFragment, which casts its host to this class.
 */
public class ModtagelseActivity extends BasicModtagelseActivity {

    @Override
    protected Fragment newFragment() {
        return new ModtagelseFragment();
    }
}
