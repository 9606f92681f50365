package dorravik.dk.itnvision.dorravik.custom_views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

/**
 * Searchable spinner for the focus-driven screens: focus opens the list, and a pick moves focus on.
 * The custom listener is told of every pick, also of the item that was already selected, which
 * the plain OnItemSelectedListener does not report.
 */
public class CustomSpinner extends SearchableSpinner {

    public interface OnItemSelectedCustomListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemSelectedCustomListener customListener;

    /**
     * True while an adapter set with noSelection has had nothing picked. The Spinner itself still
     * selects its first row; the getters report no selection and the row is not drawn.
     */
    private boolean nothingSelected;

    private SpinnerAdapter observedAdapter;

    /**
     * Each change of the list starts it over with nothing selected, except a list of one item: that
     * item counts as selected, because the screens skip a spinner with only one choice.
     */
    private final DataSetObserver restartOnChange = new DataSetObserver() {
        @Override
        public void onChanged() {
            nothingSelected = observedAdapter.getCount() != 1;
            if (!nothingSelected) {
                CustomSpinner.super.setSelection(0);
            }
            invalidate();
        }
    };

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedCustomeListener(OnItemSelectedCustomListener listener) {
        this.customListener = listener;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        setAdapter(adapter, false);
    }

    /**
     * With noSelection true the spinner starts with nothing selected (position -1) until an item is
     * picked or set, and starts over whenever the adapter's items change. A list of one item is the
     * exception, see restartOnChange.
     */
    public void setAdapter(SpinnerAdapter adapter, boolean noSelection) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(restartOnChange);
            observedAdapter = null;
        }
        super.setAdapter(adapter);
        nothingSelected = false;
        if (noSelection && adapter != null) {
            observedAdapter = adapter;
            adapter.registerDataSetObserver(restartOnChange);
            restartOnChange.onChanged();
        }
    }

    /**
     * A pick from the search dialog lands here, so the custom listener is told.
     */
    @Override
    public void setSelection(int position) {
        setSelection(true, position);
    }

    /**
     * Selects position; notify tells the custom listener. A position outside the list changes
     * nothing and is not reported.
     */
    public void setSelection(boolean notify, int position) {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        nothingSelected = false;
        // The immediate form lays the new row out now, so getSelectedView() below is that row.
        super.setSelection(position, false);
        requestLayout();
        invalidate();
        if (notify && customListener != null) {
            customListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return nothingSelected ? INVALID_POSITION : super.getSelectedItemPosition();
    }

    @Override
    public long getSelectedItemId() {
        return nothingSelected ? INVALID_ROW_ID : super.getSelectedItemId();
    }

    /**
     * Measured as if the first row were shown, so the spinner keeps its height while empty-looking.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean none = nothingSelected;
        nothingSelected = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        nothingSelected = none;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!nothingSelected) {
            super.dispatchDraw(canvas);
        }
    }
}
