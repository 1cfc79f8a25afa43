package com.belsatro.sdk.util.adapter;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An {@link AdvancedAbstractAdapter} whose rows can be dragged up and down to reorder them. Drags
 * start from {@link #startDrag} (e.g. on touching a drag handle), not by long press; a row moves
 * only while {@link #isDragAllowed} says so, and each step of a drag swaps the row with its
 * neighbour in the adapter's rows (headers move like any row).
 */
public abstract class AdvancedDragAndDropAdapter<T, VH extends RecyclerView.ViewHolder> extends AdvancedAbstractAdapter<T, VH> {

    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(isDragAllowed(viewHolder) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
            onItemMove(from, to, from.getAbsoluteAdapterPosition(), to.getAbsoluteAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            AdvancedDragAndDropAdapter.this.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            AdvancedDragAndDropAdapter.this.onSelectedChanged(viewHolder, actionState);
        }
    });

    public AdvancedDragAndDropAdapter(Activity activity) {
        super(activity);
    }

    public void setupDragAndDrop(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void startDrag(RecyclerView.ViewHolder holder) {
        if (isDragAllowed(holder)) touchHelper.startDrag(holder);
    }

    /**
     * Data rows may be dragged, header and loading rows not.
     */
    public boolean isDragAllowed(RecyclerView.ViewHolder viewHolder) {
        AdapterItem row = getAdapterItem(viewHolder.getAbsoluteAdapterPosition());
        return row != null && row.isData();
    }

    /**
     * Moves the row at fromPosition to toPosition and tells the RecyclerView.
     */
    public void onItemMove(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder, int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= getItemCount() || toPosition >= getItemCount()) return;
        moveRow(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The drag ended: the row's drag elevation and offset are reset.
     */
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(viewHolder.itemView);
    }

    /**
     * A drag started (ACTION_STATE_DRAG) or ended (ACTION_STATE_IDLE, viewHolder null): a dragged
     * row is lifted.
     */
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(viewHolder.itemView);
        }
    }
}
