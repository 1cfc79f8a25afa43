/*
 * Shows an announcement screen for either a survey or a contest. It has a title, an optional
 * description, up to three participant images and a countdown to the start date. setData chooses
 * the data source, and the survey wins when both are set; onResume then fills the views through
 * updateContent. updateContent and updateAnnouncedState share startDate and endDate, and both
 * report a state string of "upcoming", "running", "ended" or null to stateListener. When the
 * countdown finishes, updateAnnouncedState runs again and recomputes the state from the current
 * time.
 */
package com.belsatro.sdk.activity.content.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.time.CountDownTimeView;

import java.util.Date;
import java.util.List;

public class BelsatroAnnouncedFragment extends BelsatroContentFragment {
    public BelsatroSurveyData surveyData;
    public BelsatroContestData contestData;

    public ImageView centerImage;
    public ImageView leftImage;
    public ImageView rightImage;
    public TextView titleView;
    public TextView descriptionView;

    public RelativeLayout imagesLayout;
    public CountDownTimeView countDownView;
    public TextView closedView;
    public BelsatroResultListener stateListener;

    /**
     * Copied from whichever data source updateContent handled; updateAnnouncedState reads them
     * later, including from the countdown callback.
     */
    public Date startDate, endDate;

    /**
     * Raw list set by the contest overload of setData; only its first three entries are ever
     * drawn.
     */
    public List participants;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_announced_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        centerImage = findViewById(R.id.announced_layout_center_image);
        leftImage = findViewById(R.id.announced_layout_left_image);
        rightImage = findViewById(R.id.announced_layout_right_image);
        titleView = findViewById(R.id.announced_layout_title);
        descriptionView = findViewById(R.id.announced_layout_description);
        imagesLayout = findViewById(R.id.announced_layout_images);
        countDownView = findViewById(R.id.announced_layout_time_view);
        closedView = findViewById(R.id.announced_layout_closed);

        // When the countdown reaches its target the state is recomputed, so an upcoming item can
        // switch to running without another resume. This reads startDate, so updateContent must
        // have set it first.
        countDownView.setOnCountDownFinishedListener(o -> updateAnnouncedState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so content and state are rebuilt each time the
        // fragment comes back.
        updateContent();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        activity.startContentPhase();

        // Survey data is checked first, so if both setData overloads were used the contest data is
        // ignored.
        if (surveyData != null) {
            imagesLayout.setVisibility(View.GONE);

            this.startDate = surveyData.getStart();
            this.endDate = surveyData.getEnd();

            titleView.setText(surveyData.getTitle());
            titleView.setVisibility(View.VISIBLE);

            if (surveyData.getText() != null && !CTextUtils.isEmpty(surveyData.getText())) {
                descriptionView.setText(surveyData.getText());
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // The state is computed only when a start date exists, because updateAnnouncedState
            // compares against startDate and would throw on null.
            if (startDate != null) {
                countDownView.setCountDownToDate(startDate);

                updateAnnouncedState();
            }
        } else if (contestData != null) {
            if (participants != null) {
                // At most three images are filled, in the order center, left, right; with two
                // participants, for example, only center and left are set and right keeps whatever
                // it showed before.
                int count = Math.min(3, participants.size());

                ImageView[] imageViews = new ImageView[] {centerImage, leftImage, rightImage};
                for (int i = 0; i < count; i++) {
                    // The list is raw, so every element must be a BelsatroParticipantData or this
                    // cast throws.
                    BelsatroParticipantData participant = (BelsatroParticipantData) participants.get(i);
                    participant.getImageChooser().to(imageViews[i]);
                }
            }

            titleView.setText(contestData.getTitle());

            if (contestData.getText() != null && !CTextUtils.isEmpty(contestData.getText())) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(contestData.getText());
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            startDate = contestData.getContestConfig().getStart();
            endDate = contestData.getContestConfig().getEnd();

            countDownView.setCountDownToDate(startDate);

            BelsatroContestData.ContestState contestState = BelsatroContestData.ContestState.getContestState(contestData);
            String state = null;
            // SETUP and ANNOUNCED both count as upcoming and start the countdown, and RUNNING
            // hides it. Any other state matches no case, so state stays null and the listener
            // receives null.
            switch (contestState) {
                case SETUP:
                case ANNOUNCED:
                    countDownView.startTimer();
                    state = "upcoming";
                    break;
                case RUNNING:
                    countDownView.setVisibility(View.GONE);
                    state = "running";
                    break;
            }

            if (stateListener != null) {
                stateListener.onResult(state);
            }
        }
    }

    /**
     * Running means strictly between start and end. At exactly the start or end instant no branch
     * matches, and the listener gets null. startDate must be non-null, because Date.after and
     * Date.before throw on null. A null endDate means there is no end.
     */
    public final void updateAnnouncedState() {
        Date now = BelsatroUtil.time().getDateNow();

        String state = null;
        // For a start of 10:00 and an end of 12:00: at 11:00 the first branch reports running; at
        // 09:00 the second restarts the countdown and reports upcoming; at 13:00 the third hides
        // the countdown, shows the closed label and reports ended.
        if (now.after(startDate) && (endDate == null || now.before(endDate))) {
            state = "running";
        } else if (now.before(startDate)) {
            countDownView.startTimer();
            state = "upcoming";
        } else if (endDate != null && now.after(endDate)) {
            countDownView.setVisibility(View.GONE);
            closedView.setVisibility(View.VISIBLE);
            state = "ended";
        }

        if (stateListener != null) {
            stateListener.onResult(state);
        }
    }

    /**
     * Only stores the contest and its participants; nothing is drawn until the next updateContent.
     */
    public BelsatroAnnouncedFragment setData(BelsatroContestData newContestData, List<BelsatroParticipantData> participants) {
        this.contestData = newContestData;
        this.participants = participants;

        return this;
    }

    /**
     * Only stores the survey; it takes precedence over any contest data in updateContent.
     */
    public BelsatroAnnouncedFragment setData(BelsatroSurveyData newSurveyData) {
        this.surveyData = newSurveyData;
        return this;
    }

    /**
     * Writes straight to the view, so onLayoutCreated must have run, and the next updateContent
     * overwrites it with the data's title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Same as setTitle: needs the views created and is overwritten by the next updateContent when
     * the data has text.
     */
    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public BelsatroAnnouncedFragment setOnAnnouncedStateListener(BelsatroResultListener<String> listener) {
        this.stateListener = listener;
        return this;
    }

    public void setCenterImage(String imageUrl) {
        // The callback fills the center image once load delivers a result; a null result leaves
        // the view as it was.
        BelsatroSDK.getImage(imageUrl).onData(chImage -> {
            if (chImage == null) return;

            chImage.getImageChooser().to(centerImage);
        }).load();
    }

    public void setLeftImage(String imageUrl) {
        BelsatroSDK.getImage(imageUrl).onData(chImage -> {
            if (chImage == null) return;

            chImage.getImageChooser().to(leftImage);
        }).load();
    }

    public void setRightImage(String imageUrl) {
        BelsatroSDK.getImage(imageUrl).onData(chImage -> {
            if (chImage == null) return;

            chImage.getImageChooser().to(rightImage);
        }).load();
    }

    /**
     * Only retargets the countdown view; it neither starts the timer nor changes startDate, which
     * updateAnnouncedState keeps using.
     */
    public void setTime(Date time) {
        countDownView.setCountDownToDate(time);
    }
}
