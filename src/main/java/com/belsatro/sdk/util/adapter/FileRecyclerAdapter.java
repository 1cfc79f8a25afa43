/*
 * Lists uploaded files two to a row: each file is stored under its own key, and binding shows its
 * name plus a delete control that appears only while edit is on. A tap on that control passes the
 * bound file's key to whichever delete listener is set at tap time.
 */
package com.belsatro.sdk.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Uploaded files, keyed by file key, in two columns: each row shows the file name and, while edit
 * is on, a delete control that reports the file key to the delete listener.
 */
public class FileRecyclerAdapter extends AdvancedAbstractAdapter<BelsatroFileData, FileRecyclerAdapter.FileViewHolder> {

    /**
     * Read only during binding, so rows already shown keep their delete visibility until rebound.
     */
    private boolean edit;
    private BelsatroResultListener<String> fileDeleteListener;

    public FileRecyclerAdapter() {
        setColumnCount(2);
    }

    public boolean add(BelsatroFileData file) {
        // The file's key is its adapter key and the string later given to the delete listener.
        return add(file.getKey(), file);
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setOnFileDeleteListener(BelsatroResultListener<String> fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    @Override
    public FileViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.survey_file_row, parent, false));
    }

    @Override
    public void onBindRowHolder(FileViewHolder holder, int position, BelsatroFileData file) {
        // A null row binds nothing, so the holder keeps its previous text and click listener.
        if (file == null) return;
        holder.name.setText(file.getFileName());
        holder.delete.setVisibility(edit ? View.VISIBLE : View.GONE);
        holder.delete.setOnClickListener(v -> {
            // The field is read on each tap, so a listener set after binding still receives it.
            if (fileDeleteListener != null) fileDeleteListener.onResult(file.getKey());
        });
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final View delete;

        FileViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.survey_file_row_name);
            delete = itemView.findViewById(R.id.survey_file_row_delete);
        }
    }
}
