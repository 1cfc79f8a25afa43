package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;

/**
 * The tabs above a contest's participants: "Participants" (the grid, {@link #TAB_GRID}) and
 * "Results" ({@link #TAB_RESULTS}). Either tab can be hidden; the row itself shows only while both
 * tabs are shown. The selected tab is bold in the selected colour, the other in the unselected
 * colour. A tap on the other tab selects it and tells the selection listener.
 */
public class ContestTabHeader extends LinearLayout {

    public static final int TAB_GRID = 0;
    public static final int TAB_RESULTS = 1;

    public interface SelectionListener {
        void onTabSelected(int tab);
    }

    private final TextView[] tabs = new TextView[2];
    private final boolean[] tabShown = {true, true};
    private int selectedTab = TAB_GRID;
    private int selectedColor = Color.BLACK;
    private int unselectedColor = Color.GRAY;
    private SelectionListener selectionListener;

    public ContestTabHeader(Context context) {
        super(context);
        init(context);
    }

    public ContestTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        int[] titles = {R.string.belsatro_contest_tab_participants, R.string.belsatro_contest_tab_results};
        for (int tab = 0; tab < tabs.length; tab++) {
            TextView view = new TextView(context);
            view.setText(titles[tab]);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            final int selected = tab;
            view.setOnClickListener(v -> select(selected, true));
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabs[tab] = view;
        }
        refresh();
    }

    void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Shows or hides a tab; when the selected tab is hidden, the other shown tab is selected
     * (without telling the listener).
     */
    void setTabShown(int tab, boolean shown) {
        tabShown[tab] = shown;
        if (!tabShown[selectedTab] && tabShown[1 - selectedTab]) selectedTab = 1 - selectedTab;
        refresh();
    }

    /**
     * Selects a shown tab; the listener is told when notify is set and the selection changed.
     */
    void select(int tab, boolean notify) {
        if (!tabShown[tab] || tab == selectedTab) return;
        selectedTab = tab;
        refresh();
        if (notify && selectionListener != null) selectionListener.onTabSelected(tab);
    }

    /**
     * The selected tab, or -1 when no tab is shown.
     */
    int getSelectedTab() {
        return tabShown[selectedTab] ? selectedTab : -1;
    }

    void setTabColors(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        refresh();
    }

    void refresh() {
        setVisibility(tabShown[TAB_GRID] && tabShown[TAB_RESULTS] ? View.VISIBLE : View.GONE);
        for (int tab = 0; tab < tabs.length; tab++) {
            boolean selected = tab == selectedTab;
            tabs[tab].setVisibility(tabShown[tab] ? View.VISIBLE : View.GONE);
            tabs[tab].setTextColor(selected ? selectedColor : unselectedColor);
            tabs[tab].setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }
}
