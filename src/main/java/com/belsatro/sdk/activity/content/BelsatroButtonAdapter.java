package com.belsatro.sdk.activity.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;

/**
 * Each row holds one BelsatroNavigationView showing a button config.
 */
public class BelsatroButtonAdapter extends AdvancedAbstractAdapter {


    /**
     * Read only when a holder is created, so it must be set before rows are created. Holders
     * created earlier keep the listener they were given.
     */
    public View.OnClickListener onItemClickListener;

    /**
     * Add button config to us.
     *
     * @param buttonConfig BelsatroButtonConfig to show.
     */
    public boolean add(BelsatroButtonConfig buttonConfig) {
        // The config's id is the row key; buttonConfig must not be null.
        return add(buttonConfig.getId(), buttonConfig);
    }

    /**
     * The application needs to register to handle the binding process for its row models.
     * Handle the binding inside onBindRowHolder by casting the row model to its own type.
     *
     * @param holder   ViewHolder from onCreateHolder.
     * @param position Position on the list.
     * @param model    The item associated to the row holder.
     */
    @Override
    public final void onBindRowHolder(@NonNull RecyclerView.ViewHolder holder, int position, Object model) {
        final ButtonConfigVH vh = (ButtonConfigVH) holder;
        final BelsatroButtonConfig buttonConfig = (BelsatroButtonConfig) model;
        vh.navigationView.setButtonConfig(buttonConfig);
    }

    /**
     * Return the ViewHolder subclass for the row.
     *
     * @param parent   ViewGroup where the holder view should be added.
     * @param viewType int giving information about the view type.
     * @return ViewHolder
     */
    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.belsatro_button_row, parent, false);
        return new ButtonConfigVH(v, onItemClickListener);
    }

    /**
     * Set on item click listener for setButtonRow view click events.
     *
     * @param onItemClickListener View.OnClickListener or null.
     */
    public void setOnItemClick(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    // ########## INNER CLASSES ######################################################################

    public static class ButtonConfigVH extends RecyclerView.ViewHolder {
        final BelsatroNavigationView navigationView;

        public ButtonConfigVH(@NonNull View itemView, View.OnClickListener onItemClickListener) {
            super(itemView);
            navigationView = itemView.findViewById(R.id.belsatro_button_row_navigation_view);
            // Each row lays its buttons out horizontally in reversed order. The click listener,
            // which may be null, goes on the navigation view rather than the row itself.
            navigationView.setOrientation(LinearLayout.HORIZONTAL);
            navigationView.reverseLayout();
            navigationView.setOnClickListener(onItemClickListener);
        }
    }

}
