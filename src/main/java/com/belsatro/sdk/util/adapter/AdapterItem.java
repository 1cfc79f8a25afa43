package com.belsatro.sdk.util.adapter;

import android.view.View;

/**
 * One row of an {@link AdvancedAbstractAdapter}: a data item under its key and view type, a
 * header view, or the loading row. Header and loading rows carry the negative type ids below;
 * data rows carry the view type they were added with.
 */
public class AdapterItem {

    /** A header view that spans the whole row. */
    public static final int TYPE_HEADER = -41;
    /** A header view that takes one column only. */
    public static final int TYPE_SMALL_HEADER = -42;
    /** The loading row, across the whole row. */
    public static final int TYPE_LOADING = -43;
    /** The loading row, one column wide. */
    public static final int TYPE_SMALL_LOADING = -44;

    final String id;
    final Object item;
    final int typeID;
    final View view;

    AdapterItem(String id, Object item, int typeID, View view) {
        this.id = id;
        this.item = item;
        this.typeID = typeID;
        this.view = view;
    }

    public String getID() {
        return id;
    }

    public int getTypeID() {
        return typeID;
    }

    /**
     * True for data rows, false for header and loading rows.
     */
    boolean isData() {
        return typeID > TYPE_HEADER || typeID < TYPE_SMALL_LOADING;
    }

    boolean isHeader() {
        return typeID == TYPE_HEADER || typeID == TYPE_SMALL_HEADER;
    }
}
