/*
 * Shows one image by key in a zoomable view, with a bottom sheet of title and description that a
 * tap on the image slides in or out. onLayoutCreated binds the views and reads the key and
 * optional intent text. It also collapses the sheet, fades it in after a shared-element transition
 * and records an analytics event. updateContent loads the image and starts the large bitmap behind
 * a spinner. It then calls loadImageData, which reads a detached Realm copy of the record and
 * passes it to bindImageData. With no record, fetchImage requests it and on success repeats both
 * steps. titleText and descriptionText, filled by bindImageData, decide through hasImageTexts
 * whether the sheet appears.
 */
package com.belsatro.sdk.activity.content.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.FetchImageData;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ortiz.touchview.TouchImageView;

public class BelsatroImageFragment extends BelsatroContentFragment {

    public View     bottomControlLayout;
    public TextView titleView;
    public TextView descriptionView;
    public View     divider;
    public TouchImageView imageView;
    public ProgressBar loadingProgressBar;

    /**
     * Set from the "intent_image_key" argument. The load, Realm read, fetch and analytics event
     * all use it.
     */
    public String imageKey = null;

    public String titleText;
    /**
     * When set, it replaces the record's title, and the record's description is then not used.
     */
    public String intentText;
    public String descriptionText;

    @Override
    public final int getLayout() {
        return R.layout.simple_image_activity;
    }

    @Override
    public final void onLayoutCreated(View root, Bundle savedInstanceState) {
        bottomControlLayout   = root.findViewById(R.id.image_activity_bottom_control_layout);
        titleView             = root.findViewById(R.id.image_fragment_image_text_title);
        descriptionView       = root.findViewById(R.id.image_fragment_image_text);
        divider               = root.findViewById(R.id.image_fragment_divider);
        imageView             = root.findViewById(R.id.image_fragment_image);
        loadingProgressBar    = root.findViewById(R.id.image_fragment_large_image_loading_progressbar);

        BelsatroUtil.color().setupSpinnerColorResource(loadingProgressBar, R.color.belsatro_primary);

        imageView.setOnClickListener(imageClickListener);

        bottomControlLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        Bundle args = getArguments();
        // Arguments win as a whole: if any are present, the saved state is ignored even when the
        // arguments lack these keys.
        Bundle bundle = args != null ? args : savedInstanceState;
        if(bundle != null) {
            imageKey = bundle.getString("intent_image_key");
            intentText = bundle.getString("intent_text");
        }

        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomControlLayout);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // The dimension is multiplied by 1.4 and truncated, so 100 px gives a peek height of 140
        // px.
        behavior.setPeekHeight((int)(BelsatroSettings.getDimensionPixelSize(R.dimen.image_activity_bottom_peek) * 1.4));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        Activity activity = getActivity();
        if(activity != null) {
            Transition sharedElementEnterTransition = activity.getWindow().getSharedElementEnterTransition();
            // Only a shared-element enter transition with a positive duration hides the sheet by
            // alpha. It fades back in on end, cancel or pause. This alpha is separate from the
            // sheet's visibility.
            if(sharedElementEnterTransition != null && sharedElementEnterTransition.getDuration() > 0) {
                bottomControlLayout.setAlpha(0f);
                sharedElementEnterTransition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(@NonNull Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(@NonNull Transition transition) {
                        bottomControlLayout.animate().alpha(1f).start();
                    }

                    @Override
                    public void onTransitionCancel(@NonNull Transition transition) {
                        bottomControlLayout.animate().alpha(1f).start();
                    }

                    @Override
                    public void onTransitionPause(@NonNull Transition transition) {
                        bottomControlLayout.animate().alpha(1f).start();
                    }

                    @Override
                    public void onTransitionResume(@NonNull Transition transition) {

                    }
                });
            }
        }

        // No event is recorded for an empty or null key. Otherwise the event follows this
        // fragment's lifecycle.
        if(!TextUtils.isEmpty(imageKey)) {
            BelsatroAnalytic
                    .event("image")
                    .setAction("open", "close")
                    .addData("id", imageKey)
                    .startObservingLifecycle(this);
        }

    }

    /**
     * Taps do nothing without a title or description. A hidden sheet is made visible and slid in.
     * A visible one is slid out and handed to AnimationEndListener; its visibility is not changed
     * here.
     */
    public final View.OnClickListener imageClickListener = v -> {
        if(!hasImageTexts()) { // no need to animate if no image texts
            return;
        }
        boolean hidden = bottomControlLayout.getVisibility() == View.GONE;
        if(hasImageTexts()) {
            if(hidden) {
                bottomControlLayout.setVisibility(View.VISIBLE);
                Animation in = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_in_bottom);
                bottomControlLayout.startAnimation(in);
            } else {
                Animation out = AnimationUtils.loadAnimation(bottomControlLayout.getContext(), R.anim.slide_out_bottom);
                out.setAnimationListener(new AnimationEndListener(bottomControlLayout));
                bottomControlLayout.startAnimation(out);
            }
        }
    };

    @Override
    public void pressBack() {
        // Hide bottom view when exiting
        bottomControlLayout.setAlpha(0f);
        super.pressBack();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        BelsatroSDK.getImage(imageKey)
                .onData(image -> {
                    // The large chooser skips the default resource, and its listener hides the
                    // spinner once the large bitmap arrives. With a null image no chooser is made.
                    ImageChooser largeChooser = null;
                    if(image != null){
                        largeChooser = image.getImageChooser(BelsatroImageSize.LARGE)
                                .useDefaultResource(false)
                                .setImageServiceListener((key, bitmap, imageServiceType) -> {
                                    d("[%s]large image ready",  key);
                                    loadingProgressBar.setVisibility(View.GONE);
                                });
                    }

                    if(largeChooser != null) {

                        if(!is.hasImage(largeChooser)) {
                            loadingProgressBar.setVisibility(View.VISIBLE);
                        }
                        is.setImage(largeChooser, imageView);
                    }
                    // Runs even when no image came back, so a missing record can still lead to a
                    // fetch.
                    loadImageData();
                })
                .load();
    }

    public final void loadImageData() {
        // load image data
        BelsatroRealmHelper
                .read(realm -> {
                    // copyFromRealm returns an unmanaged object, so the result stays readable
                    // after the transaction. A missing record is passed on as null.
                    BelsatroImageData image = BelsatroImageData.getImage(realm, imageKey);
                    if(image != null) {
                        image = realm.copyFromRealm(image);
                    }
                    return image;
                })
                .onResult(this::bindImageData)
                .runTransactionAsync();
    }

    public final void bindImageData(BelsatroImageData imageData) {
        // Failed to find data
        // Execute image api request to receive data
        if(imageData == null) {
           // A successful request updates all content and repeats this lookup. A failed one only
           // logs a warning.
           fetchImage(this.imageKey);
           return;
        }

        // treat the placeholder title as no title
        String title = imageData.getTitle();
        // Example: "Title" or "TITLE" becomes null, so a description, if present, is used instead.
        if("title".equalsIgnoreCase(title)) {
            title = null;
        }
        String description = imageData.getDescription();

        // No intent text exists, use data from image data to find relevant data to show
        if(intentText == null) {

            // hide overlay if data does not exist
            if (CTextUtils.isEmpty(title) && CTextUtils.isEmpty(description)) {
                // With neither a usable title nor a description the sheet is hidden, but any
                // earlier titleText and descriptionText are kept.
                bottomControlLayout.setVisibility(View.GONE);
            } else {
                // Prioritize title
                if (!CTextUtils.isEmpty(title)) {
                    // The title wins over the description. With title "Bridge" and description "At
                    // night", only titleText is set; descriptionText is filled only when the title
                    // is empty.
                    titleText = title;

                } else if (!CTextUtils.isEmpty(description)) {
                    descriptionText = description;

                } else {
                    titleText = null;
                }
            }
        } else {
            titleText = intentText;
        }

        BelsatroUtil.text(titleView).html(titleText);
        BelsatroUtil.text(descriptionView).html(descriptionText);

        // The sheet is only ever shown here, never hidden, so earlier texts can show it again
        // after a hide above.
        if(hasImageTexts()) {
            bottomControlLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void fetchImage(String imageKey) {

        FetchImageData fetchImage = new FetchImageData(imageKey)
                .setOnAfterRequestListener(success -> {
                    if(success) {
                        updateContent(); // retry updating all content
                        loadImageData();
                    } else {
                        w("image fetch error");
                    }
                });

        fetchImage.runRequest();
    }

    /**
     * True when either text is non-empty. Each call writes a debug log.
     */
    public final boolean hasImageTexts() {
        boolean state = !TextUtils.isEmpty(titleText) || !TextUtils.isEmpty(descriptionText);
        d("showImageTexts: %s", state);
        return state;
    }
}
