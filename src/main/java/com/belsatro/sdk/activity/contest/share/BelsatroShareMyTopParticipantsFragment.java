package com.belsatro.sdk.activity.contest.share;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.AbstractContestSkinFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * <pre>
 * Class extends {@link AbstractContestSkinFragment}.
 *
 * Shows the participants the user has voted most for as a shareable card.
 * </pre>
 */
public class BelsatroShareMyTopParticipantsFragment extends AbstractContestSkinFragment {

    /**
     * The adapter reads the same dimension, so this fragment can size the list as a whole number
     * of rows.
     */
    public final int rowHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height);
    public final ContestMultiShareAdapter adapter = new ContestMultiShareAdapter();

    public ImageView shareImage;
    public TextView titleText;
    public TextView bottomText;
    public RecyclerView recyclerView;
    public ImageView bottomImage;
    public TextView bottomButtonText;
    public ImageView bottomButtonIcon;
    public CardView bottomButtonCard;
    public CardView backgroundCard;
    public View bottomTextLayout;
    public View innerLayout;

    public File shareImageFile;

    private Object listenedLoader;  // loader that already holds this fragment's data listener

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_share_fragment;
    }

    /**
     * Update content after first init or when contest data changes.
     *
     * @param contest      contest data
     * @param participants participants of the contest
     */
    public final void updateShareData(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
        // Set recycler height based on row height and wanted result count
        BelsatroContestConfig config = contest != null ? contest.getContestConfig() : null;
        // Stays 0 when there is no contest or config, which collapses the list to zero height.
        int resultCount = 0;

        if (config != null) {
            resultCount = config.getShareTopX();
            // A negative share count means "all". Here it is resolved to the number of ordering
            // positions. The adapter resolves the same value to the participant count instead.
            if (resultCount < 0) {
                // get max when all
                RealmList<BelsatroContestOrderingPositionData> positions = config.getOrdering() != null ? config.getOrdering().getPositions() : null;
                if (positions != null) {
                    resultCount = positions.size();
                }
            }
        }
        // The list is fixed to exactly resultCount rows. With 5 results and a 120 px row, it is
        // 600 px tall.
        BelsatroUtil.view(recyclerView).setViewHeight(resultCount * rowHeight);

        // Update list content (rows)
        adapter.setData(contest, participants);
        // setData fills the rows later, on a work thread and then the UI thread. Styling is
        // therefore usually applied before any row exists.
        applyStyle(contest);
    }

    /**
     * Handle share icon click
     */
    public final void onShareClicked(View v) {
        // The activity is captured here, before the background work starts. The lambda then holds
        // a reference that was non-null at click time.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Capturing, writing the JPEG and resolving the share intent all run on
        // BelsatroWorkService, not on the click thread.
        BelsatroWorkService.execute(() -> {
            Bitmap shareImage = BelsatroUtil.view(backgroundCard).loadBitmap();
            // Each click overwrites this field. Only the most recent file is the one onDestroy
            // marks for deletion.
            shareImageFile = BelsatroUtil.share().getShareImageFile();

            // save image to resolved name
            is.saveImageToFile(shareImage, shareImageFile, Bitmap.CompressFormat.JPEG, 90);

            // get share intent and start share activity
            BelsatroUtil.share().getShareIntent(activity, null, shareImageFile, intent -> {
                // When no intent is produced, nothing is started and the click has no visible
                // effect.
                if (intent != null) {
                    activity.startActivity(intent);
                }
            });
        });
    }

    /**
     * On configuration change re-apply the inner layout width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is the same width rule as in onLayoutCreated, and the two must stay in sync. It
        // keeps the card the same width in both orientations.
        int windowWidth = BelsatroUtil.view().getWindowWidth(innerLayout.getContext());
        int windowHeight = BelsatroUtil.view().getWindowHeight(innerLayout.getContext());
        int wantedWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        // The width is the smallest of window width, window height and the optimal content width.
        // On a 1080x2340 screen with a max of 720, it is 720 in both orientations. With a max of
        // 1200, it is 1080 both ways.
        windowWidth = Math.min(windowWidth, windowHeight);
        windowWidth = Math.min(windowWidth, wantedWidth);
        BelsatroUtil.view(innerLayout).setViewWidth(windowWidth);

        // Make sure all rows re-layout after configuration change (new screen width)
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // deleteOnExit only schedules removal for when the VM terminates. The file remains on disk
        // after the fragment is destroyed.
        if (shareImageFile != null) {
            // Delete image file when the VM exits
            shareImageFile.deleteOnExit();
        }
    }

    /**
     * Layout created, you can bind data and listeners here
     *
     * @param rootView           inflated root view
     * @param savedInstanceState bundle
     */
    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        // innerLayout must be looked up first, because its context is used to measure the window.
        innerLayout = findViewById(R.id.contest_share_inner_layout);
        int windowWidth = BelsatroUtil.view().getWindowWidth(innerLayout.getContext());
        int windowHeight = BelsatroUtil.view().getWindowHeight(innerLayout.getContext());
        int wantedWidth = BelsatroSettings.config().getOptimalMaxContentWidth();
        windowWidth = Math.min(windowWidth, windowHeight);
        windowWidth = Math.min(windowWidth, wantedWidth);
        // Width is capped as in onConfigurationChanged: min(window width, window height, optimal
        // content width).
        BelsatroUtil.view(innerLayout).setViewWidth(windowWidth);

        shareImage = findViewById(R.id.contest_share_image);
        titleText = findViewById(R.id.contest_share_title);
        bottomText = findViewById(R.id.contest_share_bottom_text);
        bottomTextLayout = findViewById(R.id.contest_share_bottom_text_layout);
        bottomImage = findViewById(R.id.contest_share_bottom_image);
        bottomButtonIcon = findViewById(R.id.contest_share_bottom_button_icon);
        bottomButtonText = findViewById(R.id.contest_share_bottom_button_text);
        // Only the button text is clickable. The surrounding card has no listener.
        bottomButtonText.setOnClickListener(this::onShareClicked);
        bottomButtonCard = findViewById(R.id.contest_share_bottom_button_card);
        backgroundCard = findViewById(R.id.contest_share_background_card);
        recyclerView = findViewById(R.id.contest_share_recycler_view);

        // Set up recycler
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // grid layout manager, replaced right below
        recyclerView.setLayoutManager(adapter.getGridLayoutManager(rootView.getContext(), 2));

        // set recycler layout to vertical scrollable list
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));

        recyclerView.setAdapter(adapter);
        // With no item animator, the clear-and-refill in the adapter swaps rows straight to their
        // final state.
        recyclerView.setItemAnimator(null);
    }

    /**
     * Registers for contest data changes and shows the current data.
     *
     * @param activity   BelsatroScreenActivity which is controlling this fragment
     * @param startFlags not used
     */
    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle startFlags) {
        // Wait for data event to update
        if (loader != null) {
            // All changes to contest data will output here
            if (listenedLoader != loader) {
                listenedLoader = loader;
                loader.addOnDataListener(this::updateShareData);
            }

            // The listener fires only on later changes, so the current contest is pushed once now.
            // Without a loader, nothing is ever shown.
            updateShareData(loader.getContest(), loader.getParticipants());
        }
    }

    /**
     * Apply style to header
     *
     * @param contest contest data to be loaded
     */
    public final void applyStyle(BelsatroContestData contest) {
        if (contest == null) {
            return;
        }

        // Style for main things
        BelsatroImageData image = contest.getImage();
        if (image != null) {
            // This sizes the header height from the image ratio. Loading still runs below even
            // when there is no image.
            BelsatroUtil.image(shareImage).setupViewHeight(image.getRatio());
        }
        contest.getImageChooser().to(shareImage);

        // Get style and colors for fragment
        BelsatroContestOrderingData ordering = contest.getContestConfig().getOrdering();
        BelsatroStyle contestStyle = contest.getStyle();

        String boldFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        String normalFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        // Get colors
        int bgColor = Color.WHITE;
        int textColor = Color.BLACK;
        int buttonColor = Color.WHITE;
        if (contestStyle != null) {
            bgColor = BelsatroUtil.color().hexToColor(contestStyle.getBgColor(), Color.WHITE);
        }

        // When an ordering exists, its position style wins even if it is null. In that case the
        // contest style is ignored and the defaults stay.
        BelsatroStyle style = ordering != null ? ordering.getPositionStyle() : contestStyle;
        int fragmentBgColor = Color.WHITE;
        if (style != null) {
            // The default text colour is the contrast of white, which matches the white default
            // backgrounds.
            textColor = BelsatroUtil.color().hexToColor(style.getTextColor(), BelsatroUtil.color().getContrastColor(Color.WHITE));
            buttonColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
            // When the style has no background colour, the card falls back to the primary colour.
            fragmentBgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), buttonColor);
        }
        BelsatroVoteButtonConfigData voteButton = contest.getContestConfig().getVoteButton();
        if (voteButton != null) {
            BelsatroStyle buttonStyle = voteButton.getStyle();
            if (buttonStyle != null) {
                // The vote button's background overrides only the button colour. The card colour
                // was already taken from the primary colour above, so it is unaffected.
                buttonColor = BelsatroUtil.color().hexToColor(buttonStyle.getBgColor(), buttonColor);
            }
        }

        // Set fragment layout background color
        if (layout != null) {
            // The outer layout uses the contest style's background, while the card uses the
            // position style's background.
            layout.setBackgroundColor(bgColor);
        }

        // Text and icon contrast are taken from the final button colour, after the vote-button
        // override.
        int buttonTextColor = BelsatroUtil.color().getContrastColor(buttonColor);

        backgroundCard.setCardBackgroundColor(fragmentBgColor);

        // Style for button
        bottomButtonCard.setCardBackgroundColor(buttonColor);
        bottomButtonText.setTextColor(buttonTextColor);
        BelsatroUtil.image(bottomButtonIcon).changeIconTint(buttonTextColor);

        // Footer image key from custom data
        JSONObject customData = contest.getCustomData();
        // optString returns an empty string for a missing key. That falls through to the text
        // footer below.
        String imageKey = customData != null ? customData.optString("share_footer_image_key") : null;

        // Set image or text
        if (!CTextUtils.isEmpty(imageKey)) {
            bottomImage.setVisibility(View.VISIBLE);
            bottomTextLayout.setVisibility(View.GONE);

            // Set full image and adjust image height according to view width and image aspect ratio
            BelsatroUtil.image().getImageChooserForKey(imageKey).setImageServiceListener((key, bitmap, idx) -> {
                if (bitmap != null) {
                    // The ratio is width over height. A 1200x300 bitmap gives 4.0, so the view is
                    // set to a quarter of its width in height.
                    double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                    BelsatroUtil.image(bottomImage).setupViewHeight(ratio);
                }
            }).to(bottomImage);
        } else {
            bottomImage.setVisibility(View.GONE);
            // Without a footer image key, the footer shows the text layout instead.
            bottomTextLayout.setVisibility(View.VISIBLE);
        }

        // Set texts
        BelsatroUtil.text(bottomText).setFont(normalFont).setTextColor(textColor).html(contest.getText());
        BelsatroUtil.text(titleText).setFont(boldFont).setTextColor(textColor).html(contest.getTitle());
    }
}
