/*
 * Reports the pallet save result on the given BasicModtagelseFragment: when the response is
 * present and its flag is true it shows the success text and clears the fragment's fields,
 * otherwise it shows the problem text.
 */
package dorravik.dk.itnvision.dorravik.Debitoor.dialogs;

import android.widget.Toast;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.background_tasks.SaveModtDataPalleAsyncTask;
import dorravik.dk.itnvision.dorravik.model.ServerResponse;

/**
 * Callback for the pallet save request.
 */
class PalleSaveCallback implements SaveModtDataPalleAsyncTask.SaveModtDataPalle {


    /**
     * The fragment's activity and resources are read only when the result arrives.
     */
    final BasicModtagelseFragment fragment;

    PalleSaveCallback(BasicModtagelseFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void isSaved(ServerResponse response) {
        if (response != null && response.getD()) {
            // If saved successfully
            Toast.makeText(fragment.getActivity(),
                    fragment.getResources().getString(R.string.saveModtDataSuccessResponse),
                    Toast.LENGTH_LONG).show();
            // Clearing happens only on success, so a failed entry can be sent again.
            fragment.clearSettings();


        } else {
            Toast.makeText(fragment.getActivity(),
                    fragment.getResources().getString(R.string.prodblemTxt),
                    Toast.LENGTH_LONG).show();
        }
    }

}
