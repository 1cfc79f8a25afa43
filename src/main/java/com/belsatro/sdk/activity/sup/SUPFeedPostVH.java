package com.belsatro.sdk.activity.sup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class SUPFeedPostVH extends RecyclerView.ViewHolder {

    public final BelsatroModifiableImageView profileImage;
    public final TextView profileName;

    public final String supKey;

    /**
     * Inflated with no parent, so layout params on the root element of the layout file are not
     * applied.
     */
    public static SUPFeedPostVH create(Context context, String supKey) {
        View view = LayoutInflater.from(context).inflate(R.layout.belsatro_sup_feed_post_layout, null, false);
        return new SUPFeedPostVH(view, supKey);
    }

    public SUPFeedPostVH(View itemView, String supKey) {
        super(itemView);

        this.supKey = supKey;

        profileImage = itemView.findViewById(R.id.belsatro_sup_feed_post_profile_image);
        profileName = itemView.findViewById(R.id.belsatro_sup_feed_post_profile_name_text);

        itemView.findViewById(R.id.belsatro_sup_feed_post_profile_image_button).setOnClickListener(this::openSupPage);
        itemView.findViewById(R.id.belsatro_sup_feed_post_plus_button).setOnClickListener(this::openSupPage);

        // The profile loads once, when the holder is built; rebinding the holder does not refresh
        // it.
        loadProfile();
    }

    public final void loadProfile() {
        BelsatroSDK.getMyProfile().onData(user -> {
            // A null profile leaves the image and name views as they are.
            if (user != null) {
                user.getImageChooser().to(profileImage);
                profileName.setText(user.getFullName());
            }
        }).load();
    }

    /**
     * Opens the SUP page
     *
     * @param view - view that was clicked
     */
    public final void openSupPage(View view) {
        OnBelsatroContentClick.internalUrl("belsatro://sup/" + supKey).openContent();
    }
}
