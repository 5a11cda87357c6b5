// Stand-in for MaterialSearchView's br.com.mauker.materialsearchview.MaterialSearchView (mauker,
// served by no registry): a search box that reports text changes and submits (IME action) to its
// OnQueryTextListener and opening/closing to its SearchViewListener.
package br.com.mauker.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewOpened();

        void onSearchViewClosed();
    }

    private final EditText input;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private boolean open;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (queryTextListener != null) return queryTextListener.onQueryTextSubmit(input.getText().toString());
            return false;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void openSearch() {
        if (open) return;
        open = true;
        setVisibility(View.VISIBLE);
        input.requestFocus();
        if (searchViewListener != null) searchViewListener.onSearchViewOpened();
    }

    public boolean isOpen() {
        return open;
    }

    public void closeSearch() {
        if (!open && getVisibility() != View.VISIBLE) return;
        open = false;
        input.setText("");
        input.clearFocus();
        setVisibility(View.GONE);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
    }
}
