/*
 * Renders the full-size participant card for rating contests, with running number, image, title,
 * rating bar and a video marker. createView inflates the layout, caches the child views and sets
 * white as the default text color, so it must run before onUpdate. onUpdate delegates to the
 * base-class update methods and then applies the running-number fallback. It also makes a tap on
 * the card open the participant's content and shows the video marker only for video entries.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class DefaultRatingParticipantSkin extends AbstractParticipantSkin {

    private View button;
    private TextView runningNumberText;
    private BelsatroRatingBar ratingBar;
    private ImageView participantImage;
    private TextView participantTitle;
    private View videoTag;

    public DefaultRatingParticipantSkin(StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_default_rating, null, false);

        button = view.findViewById(R.id.participant_skin_default_rating_button);
        videoTag = view.findViewById(R.id.participant_view_video_tag_card);
        ratingBar = view.findViewById(R.id.participant_skin_default_rating_bar);
        runningNumberText = view.findViewById(R.id.participant_skin_default_rating_running_number);
        participantImage = view.findViewById(R.id.participant_skin_default_rating_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_rating_title);

        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateParticipantRunningNumber(runningNumberText);
        updateRatingBar(ratingBar);
        final String runningNumber;
        // A non-empty base-class running number is used as is. Otherwise the participant's number
        // string is used, and if that is empty too, the text view is not touched.
        String number = this.getRunningNumber();
        if (TextUtils.isEmpty(number)) {
            runningNumber = data.getNumberString();
        } else {
            runningNumber = number;
        }
        if (!TextUtils.isEmpty(runningNumber)) {
            runningNumberText.setText(runningNumber);
        }
        // This skin has no vote button to forward the tap to, so the card always opens the
        // content.
        button.setOnClickListener(new OnBelsatroContentClick().setData(data));
        // GONE rather than INVISIBLE, so a non-video entry reserves no space for the marker.
        videoTag.setVisibility(BelsatroVideoData.isVideo(data.getVideo()) ? View.VISIBLE : View.GONE);
    }
}
