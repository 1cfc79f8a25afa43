package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.CTextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * RecyclerView adapter over keyed rows. Every row is an {@link AdapterItem}: a data item (its key,
 * the item and a view type), a header view, or the loading row, all in one ordered list.
 * <p>
 * Positions and indexes: a <b>position</b> (onBindRowHolder, getItemViewType, getAdapterItem,
 * removePosition) counts every row; an <b>index</b> (getItem, getRealItemCount, and the first
 * argument of add, addHeader, addSmallHeader and setLoading) counts data rows only. Inserting at
 * index i puts the new row just before the data row that has index i, or at the end when there is
 * none, e.g. {@code addHeader(getRealItemCount(), v)} adds a header after all data rows and
 * {@code add(0, key, item, type)} makes the item the first data row. Adding without an index
 * appends at the end (before a trailing loading row). Adding a row or adding and removing a header
 * notifies the RecyclerView; after other changes callers call notifyDataSetChanged.
 * <p>
 * Ids are stable: a row's id is its key's hash ({@link #getLongId}). The selection is a set of
 * ids, so it may be set before the rows exist and it survives {@link #clear()}.
 * <p>
 * Paging: with a next token and an {@link OnFetchMoreListener}, binding the last row asks the
 * listener once for the next page, and the token is used up until setNextToken gives a new one.
 *
 * @param <T>  the data items
 * @param <VH> the holder of the data rows
 */
public abstract class AdvancedAbstractAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiSelectListener {

    private static final String LOADING_KEY = "belsatro_adapter_loading";

    protected final WeakReference<Activity> weakActivity;
    /** Selected row ids. */
    protected final Set<Long> selected = new LinkedHashSet<>();

    private final List<AdapterItem> rows = new ArrayList<>();

    private Integer maxSelectCount;
    private boolean deSelectAllowed = true;
    private MultiSelectListener selectListener;

    private int columnCount = 1;
    private WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    private boolean stickyHeaders;

    private String nextToken;
    private OnFetchMoreListener fetchMoreListener;

    public AdvancedAbstractAdapter() {
        this(null);
    }

    public AdvancedAbstractAdapter(Activity activity) {
        weakActivity = new WeakReference<>(activity);
        setHasStableIds(true);
    }

    /**
     * The holder of a data row of the given view type.
     */
    public abstract VH onCreateHolder(ViewGroup parent, int viewType);

    /**
     * Binds a data row.
     *
     * @param position the row's adapter position (the same as its index when no header or loading
     *                 row comes before it)
     */
    public abstract void onBindRowHolder(VH holder, int position, T item);

    // ---------------------------------------- Data rows ----------------------------------------

    public boolean add(String key, T item) {
        return add(key, item, 0);
    }

    /**
     * Appends the item, or replaces the item of the data row that already has the key (in place).
     *
     * @return true when a row was added, false when an existing row was replaced
     */
    public boolean add(String key, T item, int viewType) {
        int position = findRow(key, true);
        AdapterItem row = new AdapterItem(key, item, viewType, null);
        boolean added = position < 0;
        if (added) rows.add(appendPosition(), row);
        else rows.set(position, row);
        changed();
        return added;
    }

    /**
     * Inserts the item so that it becomes the data row with the given index (see the class
     * comment); a data row with the same key is removed first.
     */
    public void add(int index, String key, T item, int viewType) {
        int old = findRow(key, true);
        if (old >= 0) rows.remove(old);
        rows.add(positionForIndex(index), new AdapterItem(key, item, viewType, null));
        changed();
    }

    /**
     * Removes the data row with the key.
     */
    public void remove(String key) {
        int position = findRow(key, true);
        if (position >= 0) rows.remove(position);
    }

    /**
     * Removes the row at the adapter position, whatever its kind.
     */
    public void removePosition(int position) {
        if (position >= 0 && position < rows.size()) rows.remove(position);
    }

    /**
     * Removes every data row; header rows, the loading row and the selection stay.
     */
    public void clear() {
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).isData()) rows.remove(i);
        }
    }

    /**
     * The item of the data row with this index, or null.
     */
    @SuppressWarnings("unchecked")
    public T getItem(int index) {
        int position = positionOfIndex(index);
        return position >= 0 ? (T) rows.get(position).item : null;
    }

    /**
     * The number of data rows.
     */
    public int getRealItemCount() {
        int count = 0;
        for (AdapterItem row : rows) {
            if (row.isData()) count++;
        }
        return count;
    }

    /**
     * The number of rows that show content: data and header rows, without the loading row.
     */
    public int getRowCount() {
        int count = 0;
        for (AdapterItem row : rows) {
            if (row.isData() || row.isHeader()) count++;
        }
        return count;
    }

    /**
     * The number of rows of every kind.
     */
    public int getAdapterItemSize() {
        return rows.size();
    }

    /**
     * The adapter position of the first data row, or -1 when there is none.
     */
    public int getRealFirstItemIndex() {
        return positionOfIndex(0);
    }

    public AdapterItem getAdapterItem(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    public int getItemPosition(AdapterItem item) {
        return rows.indexOf(item);
    }

    public AdapterItem getAdapterItemForID(long id) {
        for (AdapterItem row : rows) {
            if (row.isData() && getLongId(row.id) == id) return row;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public T getItemForID(long id) {
        AdapterItem row = getAdapterItemForID(id);
        return row != null ? (T) row.item : null;
    }

    /**
     * The id of a key: its hash; {@link RecyclerView#NO_ID} for null.
     */
    public long getLongId(String key) {
        return key == null ? RecyclerView.NO_ID : key.hashCode();
    }

    /**
     * The id of the data row with the key, or {@link RecyclerView#NO_ID} when no row has it.
     */
    public long getItemIdForStringId(String key) {
        return findRow(key, true) >= 0 ? getLongId(key) : RecyclerView.NO_ID;
    }

    /**
     * The key of the data row with the id, or null.
     */
    public String getStringId(long id) {
        AdapterItem row = getAdapterItemForID(id);
        return row != null ? row.id : null;
    }

    // ---------------------------------------- Headers ------------------------------------------

    /**
     * Adds the header before the first data row.
     */
    public void addHeader(View view) {
        addHeader(0, view);
    }

    public void addHeader(int index, View view) {
        addHeader(index, view, headerKey(view));
    }

    /**
     * Adds a full-width header row at the index (see the class comment). A header with the same
     * view or key is removed first, so adding a header again moves it.
     */
    public void addHeader(int index, View view, String key) {
        insertHeader(index, view, key, AdapterItem.TYPE_HEADER);
    }

    /**
     * Adds a header that takes a single column of a grid.
     */
    public void addSmallHeader(int index, View view) {
        insertHeader(index, view, headerKey(view), AdapterItem.TYPE_SMALL_HEADER);
    }

    public void removeHeader(View view) {
        dropHeader(view);
        changed();
    }

    public void clearHeaders() {
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).isHeader()) rows.remove(i);
        }
    }

    public int getHeaderCount() {
        int count = 0;
        for (AdapterItem row : rows) {
            if (row.isHeader()) count++;
        }
        return count;
    }

    /**
     * The keys of the header rows, in row order.
     */
    public Set<String> getHeaderKeySet() {
        Set<String> keys = new LinkedHashSet<>();
        for (AdapterItem row : rows) {
            if (row.isHeader()) keys.add(row.id);
        }
        return keys;
    }

    public View getHeader(String key) {
        int position = findRow(key, false);
        return position >= 0 ? rows.get(position).view : null;
    }

    /**
     * Whether header rows stick to the top of a {@link BelsatroStickyHeaderFrame} once scrolled
     * past; off unless set.
     */
    public void setHasStickyHeaders(boolean stickyHeaders) {
        this.stickyHeaders = stickyHeaders;
    }

    boolean hasStickyHeaders() {
        return stickyHeaders;
    }

    public EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        return new EmptyHeaderViewHolder(new FrameLayout(parent.getContext()));
    }

    /**
     * Puts the header view into the holder's frame, taking it out of its former parent.
     */
    public void onBindHeaderVH(EmptyHeaderViewHolder holder, int position, View header) {
        holder.layout.setMinimumHeight(0);
        if (header == null || header.getParent() == holder.layout) return;
        holder.layout.removeAllViews();
        ViewParent parent = header.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(header);
        holder.layout.addView(header);
    }

    // ---------------------------------------- Loading ------------------------------------------

    /**
     * Shows a full-width loading row after the data rows, or removes the loading row.
     */
    public void setLoading(boolean loading) {
        setLoading(getRealItemCount(), loading, false);
    }

    public void setLoading(int index, boolean loading) {
        setLoading(index, loading, false);
    }

    /**
     * Shows the single loading row at the index (see the class comment), or removes it.
     *
     * @param small true for a loading cell one column wide
     */
    public void setLoading(int index, boolean loading, boolean small) {
        int old = findRow(LOADING_KEY, false);
        if (old >= 0 && !rows.get(old).isData() && !rows.get(old).isHeader()) rows.remove(old);
        if (loading) {
            int type = small ? AdapterItem.TYPE_SMALL_LOADING : AdapterItem.TYPE_LOADING;
            rows.add(positionForIndex(index), new AdapterItem(LOADING_KEY, null, type, null));
        }
        changed();
    }

    // ---------------------------------------- Selection ----------------------------------------

    /**
     * Selects or deselects the row with the id. With a max select count of 1 a new selection
     * replaces the old one; with a larger count, selecting beyond it is refused; deselecting is
     * refused when not allowed. The select listener is then told of the accepted change; its
     * answer does not undo it.
     *
     * @return true when the request was accepted
     */
    @Override
    public boolean onItemSelected(boolean select, long id) {
        if (select) {
            if (!selected.contains(id)) {
                if (maxSelectCount != null && maxSelectCount == 1) {
                    selected.clear();
                } else if (maxSelectCount != null && maxSelectCount > 1 && selected.size() >= maxSelectCount) {
                    return false;
                }
                selected.add(id);
            }
        } else {
            if (!deSelectAllowed && selected.contains(id)) return false;
            selected.remove(id);
        }
        if (selectListener != null) selectListener.onItemSelected(select, id);
        return true;
    }

    public boolean isSelected(String key) {
        return key != null && selected.contains(getLongId(key));
    }

    /**
     * The items of the selected data rows, in row order.
     */
    @SuppressWarnings("unchecked")
    public Set<T> getSelected() {
        Set<T> items = new LinkedHashSet<>();
        for (AdapterItem row : rows) {
            if (row.isData() && row.item != null && selected.contains(getLongId(row.id))) items.add((T) row.item);
        }
        return items;
    }

    public void setSelectListener(MultiSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * @param maxSelectCount null or below 1: no limit; 1: single selection
     */
    public void setMaxSelectCount(Integer maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public void setDeSelectAllowed(boolean deSelectAllowed) {
        this.deSelectAllowed = deSelectAllowed;
    }

    // ---------------------------------------- Grid ---------------------------------------------

    public GridLayoutManager getGridLayoutManager(Context context) {
        return getGridLayoutManager(context, columnCount);
    }

    /**
     * The grid manager of the RecyclerView this adapter is attached to, or a new one, with the
     * column count set; header and full loading rows take the whole width.
     */
    public GridLayoutManager getGridLayoutManager(Context context, int columns) {
        setColumnCount(columns);
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return (GridLayoutManager) recyclerView.getLayoutManager();
        }
        GridLayoutManager manager = new GridLayoutManager(context, columnCount);
        installSpanSizes(manager);
        return manager;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = Math.max(1, columnCount);
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(this.columnCount);
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Columns a data row of the view type takes in a grid of spanCount columns; 1 unless a
     * subclass says otherwise.
     */
    protected int getItemSpanSize(int viewType, int spanCount) {
        return 1;
    }

    private void installSpanSizes(GridLayoutManager manager) {
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = manager.getSpanCount();
                AdapterItem row = getAdapterItem(position);
                if (row == null || row.typeID == AdapterItem.TYPE_HEADER || row.typeID == AdapterItem.TYPE_LOADING) {
                    return spanCount;
                }
                if (!row.isData()) return 1;
                return Math.max(1, Math.min(spanCount, getItemSpanSize(row.typeID, spanCount)));
            }
        });
    }

    // ---------------------------------------- Paging -------------------------------------------

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public void setFetchMoreListener(OnFetchMoreListener fetchMoreListener) {
        this.fetchMoreListener = fetchMoreListener;
    }

    // ---------------------------------------- RecyclerView -------------------------------------

    @Override
    public int getItemCount() {
        return getAdapterItemSize();
    }

    @Override
    public int getItemViewType(int position) {
        AdapterItem row = getAdapterItem(position);
        return row != null ? row.typeID : 0;
    }

    @Override
    public long getItemId(int position) {
        AdapterItem row = getAdapterItem(position);
        return row != null ? getLongId(row.id) : RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case AdapterItem.TYPE_HEADER:
            case AdapterItem.TYPE_SMALL_HEADER:
                return onCreateHeaderHolder(parent);
            case AdapterItem.TYPE_LOADING:
            case AdapterItem.TYPE_SMALL_LOADING:
                return new LoadingViewHolder(parent.getContext());
            default:
                return onCreateHolder(parent, viewType);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AdapterItem row = rows.get(position);
        if (row.isHeader()) {
            onBindHeaderVH((EmptyHeaderViewHolder) holder, position, row.view);
        } else if (row.isData()) {
            onBindRowHolder((VH) holder, position, (T) row.item);
        }
        if (position == rows.size() - 1 && fetchMoreListener != null && !CTextUtils.isEmpty(nextToken)) {
            String token = nextToken;
            nextToken = null;
            fetchMoreListener.onFetchMore(token);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            installSpanSizes((GridLayoutManager) recyclerView.getLayoutManager());
        }
    }

    // ---------------------------------------- Rows ---------------------------------------------

    /**
     * Moves the row at one position to another (AdvancedDragAndDropAdapter).
     */
    void moveRow(int fromPosition, int toPosition) {
        rows.add(toPosition, rows.remove(fromPosition));
    }

    private void dropHeader(View view) {
        rows.removeIf(row -> row.isHeader() && row.view == view);
    }

    private void insertHeader(int index, View view, String key, int type) {
        dropHeader(view);
        int old = findRow(key, false);
        if (old >= 0) rows.remove(old);
        rows.add(positionForIndex(index), new AdapterItem(key, null, type, view));
        changed();
    }

    /**
     * Tells the RecyclerView that the rows changed; while it computes a layout, right after it.
     */
    private void changed() {
        RecyclerView recycler = recyclerRef.get();
        if (recycler != null && recycler.isComputingLayout()) recycler.post(this::notifyDataSetChanged);
        else notifyDataSetChanged();
    }

    private static String headerKey(View view) {
        return "header:" + System.identityHashCode(view);
    }

    /**
     * The position of the data row (data true) or of the header or loading row (data false) with
     * the key, or -1.
     */
    private int findRow(String key, boolean data) {
        for (int i = 0; i < rows.size(); i++) {
            AdapterItem row = rows.get(i);
            if (row.isData() == data && CTextUtils.isSame(row.id, key)) return i;
        }
        return -1;
    }

    /**
     * The position of the data row with the index, or -1.
     */
    private int positionOfIndex(int index) {
        if (index < 0) return -1;
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).isData()) {
                if (count == index) return i;
                count++;
            }
        }
        return -1;
    }

    /**
     * Where a row inserted at the index goes: before the data row with that index, else at the
     * end.
     */
    private int positionForIndex(int index) {
        int position = positionOfIndex(Math.max(0, index));
        return position >= 0 ? position : appendPosition();
    }

    /**
     * The end of the list, before the loading row when that is last.
     */
    private int appendPosition() {
        int size = rows.size();
        if (size > 0) {
            int type = rows.get(size - 1).typeID;
            if (type == AdapterItem.TYPE_LOADING || type == AdapterItem.TYPE_SMALL_LOADING) return size - 1;
        }
        return size;
    }

    /**
     * The loading row: a spinner in the middle of a frame.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(Context context) {
            super(new FrameLayout(context));
            FrameLayout frame = (FrameLayout) itemView;
            frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
