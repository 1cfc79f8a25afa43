/*
 * Inflates a search bar with a search icon, a text field, a clear button and a hint list, and
 * passes user actions to two optional listeners. Each change to the field's text toggles the clear
 * button and posts the current text to searchListener. Tapping the field reports true to
 * clickListener. Hints given to setSearchHints fill the SearchHintAdapter, and tapping a hint
 * writes its term into the field, which then runs through the same text-change path as typing. A
 * listener left null is simply skipped.
 */
package com.belsatro.sdk.activity.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

public class BelsatroSearchView extends FrameLayout implements TextWatcher {

    /**------------------------------------------------------------------------------------------------
     * Callbacks
     *------------------------------------------------------------------------------------------------*/
    public BelsatroResultListener<Boolean> clickListener;
    /**
     * Receives the whole field text after every change, including changes made in code by
     * setSearchTerm, setSearchText, a hint tap or the clear button, not only typing.
     */
    public BelsatroResultListener<String> searchListener;

    public final SearchHintAdapter hintAdapter = new SearchHintAdapter();
    public final ImageButton searchIcon;
    public final EditText searchEditText;
    public final ImageButton clearButton;
    public final RecyclerView hintRecycler;

    public BelsatroSearchView(Context context) {
        this(context, null);
    }

    public BelsatroSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BelsatroSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the layout's views become children of this FrameLayout; the
        // final fields below are assigned from findViewById and depend on this inflate running
        // first.
        LayoutInflater.from(context).inflate(R.layout.belsatro_search_view, this, true);
        searchIcon = findViewById(R.id.search_view_search_image);
        searchEditText = findViewById(R.id.search_view_edit_text);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnClickListener(this::onEditClick);
        clearButton = findViewById(R.id.search_view_clear_button);
        clearButton.setOnClickListener(this::onClearClick);
        hintRecycler = findViewById(R.id.search_view_hint_recycler);
        // A hint tap goes through setSearchText, so it fires afterTextChanged and reaches
        // searchListener exactly as typed text would.
        hintAdapter.setOnSearchHintClick(this::setSearchText);
        hintRecycler.setAdapter(hintAdapter);
    }

    @Override
    public void clearFocus() {
        searchEditText.clearFocus();
    }

    public void hideKeyboard() {
        BelsatroUtil.text().toggleKeyboard(searchEditText, false);
    }

    public void openKeyboard() {
        searchEditText.requestFocus();
        BelsatroUtil.text().toggleKeyboard(searchEditText, true);
    }

    public void setShowSearchButton(boolean show) {
        searchIcon.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSearchIconSize(int height, int width) {
        if (searchIcon == null) return;
        // New params carry only a size, so any margins or weight the icon had in XML are dropped;
        // note the constructor takes width before height, the reverse of this method's arguments.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        searchIcon.setLayoutParams(params);
    }

    public void setSearchTextFieldPadding(int top, int left, int bottom, int right) {
        if (searchEditText == null) return;
        // View.setPadding takes left, top, right, bottom, so the arguments are reordered from this
        // method's top, left, bottom, right order.
        searchEditText.setPadding(left, top, right, bottom);
    }

    public void setSearchTerm(String term) {
        searchEditText.setText(term);
    }

    public void setLines(int lines) {
        searchEditText.setLines(lines);
    }

    public void setSelection(int position) {
        searchEditText.setSelection(position);
    }

    public final void onClearClick(View view) {
        // Emptying the field triggers afterTextChanged with "", which hides the clear button and
        // sends "" to searchListener.
        searchEditText.setText(null);
    }

    public final void onEditClick(View view) {
        if (clickListener != null) clickListener.onResult(true);
    }

    public final void setSearchText(String item) {
        searchEditText.setText(item);
    }

    public void setSearchHints(List<BelsatroSearchHelp> hints) {
        QLog.d("C-SearchView", "setSearchHints: "+hints);
        // A null list keeps the current hints; an empty list clears them and hides the recycler
        // below.
        if (hints == null) return;
        hintAdapter.clear();
        for (BelsatroSearchHelp hint : hints) {
            String term = hint.getTerm();
            hintAdapter.add(term, hint);
        }
        hintAdapter.notifyDataSetChanged();
        // The recycler takes no space when there are no rows, e.g. an empty hint list sets it to
        // GONE.
        hintRecycler.setVisibility(hintAdapter.getRealItemCount() > 0 ? VISIBLE : GONE);
    }

    /**
     * This overloads View.setOnClickListener with a different parameter type rather than
     * overriding it; only taps on the edit text reach this listener.
     */
    public void setOnClickListener(BelsatroResultListener<Boolean> listener) {
        this.clickListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = searchEditText.getText().toString();

        // INVISIBLE rather than GONE keeps the button's space, so the field does not change width
        // as text appears and disappears.
        clearButton.setVisibility(CTextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);

        // text is captured when the edit happens, so the posted callback delivers that value even
        // if the field changes before it runs.
        BelsatroWorkService.runOnUiThread(() -> {
            if (searchListener != null) searchListener.onResult(text);
        });
    }

    public void setOnSearchListener(BelsatroResultListener<String> listener) {
        this.searchListener = listener;
    }

}
