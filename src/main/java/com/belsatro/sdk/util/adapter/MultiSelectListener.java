package com.belsatro.sdk.util.adapter;

/**
 * Told when a row is selected or deselected.
 */
public interface MultiSelectListener {

    /**
     * @param selected true to select, false to deselect
     * @param id       the row's item id (its key's hash, see AdvancedAbstractAdapter#getLongId)
     * @return true to accept the change, false to refuse it
     */
    boolean onItemSelected(boolean selected, long id);
}
