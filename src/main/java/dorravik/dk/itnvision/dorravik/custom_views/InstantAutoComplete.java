/*
 * An auto-complete text field that shows its suggestion list as soon as it gains focus, even with
 * nothing typed, and hides the list when focus leaves.
 */
package dorravik.dk.itnvision.dorravik.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets the base class filter and show suggestions for any text length,
        // including an empty field.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null){

            // Refilters the adapter with the current text so the list matches what is already in
            // the field.
            performFiltering(getText(), 0);
        }
        // Runs on both focus gain and loss; after a loss isFocused is false, so the list is
        // dismissed.
        showDropDownIfFocused();
    }

    private void showDropDownIfFocused() {
        if (enoughToFilter() && isFocused() && getWindowVisibility()==View.VISIBLE) {
            showDropDown();
        } else {
            dismissDropDown();
        }
    }
}
