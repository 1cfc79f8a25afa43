/*
 * Grid adapter for participants. Each participant is stored under its key and shown as a square
 * image cell with a title, a visible delete layout and a click handler built from its data. Row
 * holders and the header holder both get grid_image_height as their width and height, so the
 * header matches the size of a cell.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

public class MyGigParticipantAdapter extends AdvancedAbstractAdapter {

	public static class MyParticipantVH extends AbstractImageRecyclerAdapter.ImageViewHolder {

		public MyParticipantVH(View itemView, MultiSelectListener multiSelectListener, BelsatroResultListener<String> removeListener) {
			super(itemView, multiSelectListener, removeListener);
			// Forces the inflated row into a square of grid_image_height pixels. This relies on
			// inflate(..., parent, false) having set layout params from the parent, which
			// getLayoutParams then returns.
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			params.width = itemView.getResources().getDimensionPixelSize(R.dimen.grid_image_height);
			params.height = itemView.getResources().getDimensionPixelSize(R.dimen.grid_image_height);
			itemView.setLayoutParams(params);
		}
	}

	public MyGigParticipantAdapter(BelsatroBaseActivity act) {
		super(act);
		setHasStableIds(true);
	}

	/**
	 * The participant's key becomes the item key, so the participant must not be null.
	 */
	public void add(BelsatroParticipantData participant) {
		super.add(participant.getKey(), participant);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
		// The adapter itself is passed as the multi-select listener, and no remove listener is
		// given.
		return new MyParticipantVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_grid_row, parent, false), this, null);
	}

	@Override
	public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object obj) {
		MyParticipantVH mImageViewHolder = (MyParticipantVH) holder;
		BelsatroParticipantData data = (BelsatroParticipantData) obj;

		if (data == null)
			return;
		mImageViewHolder.participantKey = data.getKey();
		mImageViewHolder.imageKey = data.getImageKey();
		// The delete layout is made visible for every bound cell.
		mImageViewHolder.deleteLayout.setVisibility(View.VISIBLE);
		mImageViewHolder.imageButton.setOnClickListener(
				new OnBelsatroContentClick().setData(data)
		);
		// An empty title hides the text view, but its text is still set.
		mImageViewHolder.imageText.setVisibility(TextUtils.isEmpty(data.getTitle()) ? View.GONE : View.VISIBLE);
		mImageViewHolder.imageText.setText(data.getTitle());

		// The image is loaded through the participant's ImageChooser, using the holder's enter
		// animation.
		ImageChooser imageChooser = data.getImageChooser();
		imageChooser.setEnterAnimation(mImageViewHolder.enterAnimation);
		imageChooser.to(mImageViewHolder.image);
	}

	@Override
	public final EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
		// The header gets new layout params of the same square size, with resources taken from the
		// settings context rather than from the parent view.
		EmptyHeaderViewHolder holder = super.onCreateHeaderHolder(parent);

		Resources resources = BelsatroSettings.getContext().getResources();
		int width = resources.getDimensionPixelSize(R.dimen.grid_image_height);
		int height = resources.getDimensionPixelSize(R.dimen.grid_image_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		holder.layout.setLayoutParams(params);
		return holder;
	}
}
