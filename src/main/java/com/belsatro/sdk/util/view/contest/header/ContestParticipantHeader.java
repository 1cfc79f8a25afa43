package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Header of the default contest screen's participant list: a custom header view (the contest's
 * image, texts and the user's images) above a {@link ContestTabHeader}. The grid tab shows while
 * the grid is not hidden, the results tab while votes are not hidden; participants are shown while
 * either tab is.
 */
public class ContestParticipantHeader extends LinearLayout {

    private final FrameLayout customHeaderFrame;
    private final ContestTabHeader tabHeader;

    public ContestParticipantHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customHeaderFrame = new FrameLayout(context);
        addView(customHeaderFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabHeader = new ContestTabHeader(context);
        addView(tabHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCustomHeader(View header) {
        customHeaderFrame.removeAllViews();
        if (header == null) return;
        ViewParent parent = header.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(header);
        customHeaderFrame.addView(header);
    }

    /**
     * Told when the user picks the other tab.
     */
    public void setTabHeaderSelectionListener(ContestTabHeader.SelectionListener listener) {
        tabHeader.setSelectionListener(listener);
    }

    public void showGrid(boolean show) {
        tabHeader.setTabShown(ContestTabHeader.TAB_GRID, show);
    }

    public void showResults(boolean show) {
        tabHeader.setTabShown(ContestTabHeader.TAB_RESULTS, show);
    }

    public boolean isShowingParticipants() {
        return tabHeader.getSelectedTab() != -1;
    }

    public boolean isGridSelected() {
        return tabHeader.getSelectedTab() == ContestTabHeader.TAB_GRID;
    }

    public boolean isResultsSelected() {
        return tabHeader.getSelectedTab() == ContestTabHeader.TAB_RESULTS;
    }

    /**
     * Selects the results tab, if shown, without telling the listener.
     */
    public void toggleResults() {
        tabHeader.select(ContestTabHeader.TAB_RESULTS, false);
    }

    /**
     * Switches to the other shown tab, as a swipe across the tabs does, and tells the listener.
     */
    public void toggleSwipe() {
        int selected = tabHeader.getSelectedTab();
        if (selected != -1) tabHeader.select(1 - selected, true);
    }

    /**
     * Shows the tabs as they are now selected.
     */
    public void update() {
        tabHeader.refresh();
    }

    public void setTabColors(int selectedColor, int unselectedColor) {
        tabHeader.setTabColors(selectedColor, unselectedColor);
    }
}
