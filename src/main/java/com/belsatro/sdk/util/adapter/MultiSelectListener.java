package com.belsatro.sdk.util.adapter;

/**
 * Told when a row is selected or deselected.
 */
public interface MultiSelectListener {

    /**
     * @param selected true to select, false to deselect
     * @param id       the row's item id (its key's hash, see AdvancedAbstractAdapter#getLongId)
     * @return true when the change is taken; an adapter takes its own rule's answer, not its select
     *         listener's
     */
    boolean onItemSelected(boolean selected, long id);
}
