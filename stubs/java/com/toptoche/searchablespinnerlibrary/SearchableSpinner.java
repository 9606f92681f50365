// Stand-in for the SearchableSpinner library class of the same name, written for this project from
// how the app uses it. It is not the real library.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner whose tap opens a dialog instead of the usual list: a search field that filters the
 * adapter's items by their text, and the matching items, drawn by the adapter's drop-down views.
 * Picking one calls setSelection with its adapter position and closes the dialog.
 */
public class SearchableSpinner extends Spinner {

    private String title;
    private String positiveButton;
    private AlertDialog dialog;

    public SearchableSpinner(Context context) {
        this(context, null);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        // Dialog mode has no drag-to-open list, so only the search dialog ever opens.
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
        positiveButton = context.getString(android.R.string.ok);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(String text) {
        this.positiveButton = text;
    }

    /**
     * An ACTION_UP opens the dialog, also one that was not preceded by ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            showSearchDialog();
            return true;
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        showSearchDialog();
        return true;
    }

    /**
     * Does nothing without an adapter or while the dialog is showing, so a tap that also moves
     * focus to this spinner opens it once.
     */
    private void showSearchDialog() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        Context context = getContext();
        final ListView list = new ListView(context);
        final SearchAdapter rows = new SearchAdapter(adapter, list);
        list.setAdapter(rows);

        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(android.R.string.search_go);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                rows.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(positiveButton, null)
                .create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                dialog.dismiss();
                int position = rows.getItem(row);
                // A pick is reported even when it is the item already shown, which a Spinner skips.
                if (position == getSelectedItemPosition() && getOnItemSelectedListener() != null) {
                    getOnItemSelectedListener().onItemSelected(SearchableSpinner.this, getSelectedView(), position, getSelectedItemId());
                }
                setSelection(position);
            }
        });
        dialog.show();
    }

    /**
     * The rows of the dialog: the adapter positions whose text contains the search text, ignoring
     * case.
     */
    private static class SearchAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;
        private final String[] texts;
        private final List<Integer> shown = new ArrayList<>();

        SearchAdapter(SpinnerAdapter adapter, ViewGroup parent) {
            this.adapter = adapter;
            texts = new String[adapter.getCount()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = textOf(adapter.getDropDownView(i, null, parent)).toLowerCase(Locale.ROOT);
            }
            filter("");
        }

        void filter(String query) {
            String q = query.trim().toLowerCase(Locale.ROOT);
            shown.clear();
            for (int i = 0; i < texts.length; i++) {
                if (texts[i].contains(q)) {
                    shown.add(i);
                }
            }
            notifyDataSetChanged();
        }

        /** The text of every TextView in the row, separated by spaces. */
        private static String textOf(View view) {
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
            StringBuilder text = new StringBuilder();
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    text.append(textOf(group.getChildAt(i))).append(' ');
                }
            }
            return text.toString();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        /** The adapter position of the row. */
        @Override
        public Integer getItem(int row) {
            return shown.get(row);
        }

        @Override
        public long getItemId(int row) {
            return adapter.getItemId(shown.get(row));
        }

        @Override
        public int getViewTypeCount() {
            return Math.max(1, adapter.getViewTypeCount());
        }

        @Override
        public int getItemViewType(int row) {
            return adapter.getItemViewType(shown.get(row));
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(shown.get(row), convertView, parent);
        }
    }
}
