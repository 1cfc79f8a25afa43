/*
 * Shows one contest participant as a swipeable voting card and turns drags on it into vote, reject
 * or star-vote choices. bindParticipant loads the participant into the participant field, and
 * refreshUi fills the inflated child views from it, hiding the card when it is null. Only a card
 * with frontRole set gets the touch listener. That listener moves and rotates the card while
 * dragging and, on release, starts one of the exit animators, a return animator or a click. The
 * exit animators run the matching Runnable callback when they end. The animating flag follows the
 * view's own property animator through a shared listener.
 */
package com.belsatro.sdk.activity.contest.vote;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import java.util.concurrent.TimeUnit;

/**
 * This class handles everything related to the swipe vote card
 *
 */
public class SwipeVoteParticipantContainer extends FrameLayout {

    /**
     * Rotation limit in degrees: drags are clamped to plus or minus this value, and the vote and
     * reject exit animations end at exactly this tilt.
     */
    public static final float MAX_ROTATION = 15f;

    /**
     * Set and cleared only by animatorListener, which init registers on this view's property
     * animator.
     */
    public boolean animating;

    /**
     * When true, dragging the card up by more than a quarter of its height selects the star vote,
     * and this takes priority over the left and right choices.
     */
    public boolean starVoteEnabled;

    /**
     * Read by refreshUi and the touch listener; changing it through setFrontRole takes effect on
     * the next refreshUi call.
     */
    public boolean frontRole;

    /**
     * Run as the end action of getVoteAnimator, once the card has flown off to the right.
     */
    public Runnable choiceListener;

    /**
     * Run as the end action of getNopeAnimator, once the card has flown off to the lower left.
     */
    public Runnable nopeListener;

    /**
     * Run as the end action of getStarVoteAnimator, once the card has flown off the top.
     */
    public Runnable starVoteListener;

    /**
     * Null means the card is hidden (GONE) on the next refreshUi.
     */
    public @Nullable
    BelsatroParticipantData participant;

    /**
     * Used only as a fallback for the displayed number, shown one-based.
     */
    public int participantIndex;



    /**
     * Animator listener which allows us to know when the card is animating and when not.
     */
    public final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            animating = true;
        }
    };

    /**
     * Raw screen coordinates of the last ACTION_DOWN; each move sets the translation to the
     * finger's offset from this point.
     */
    public float touchStartX;
    public float touchStartY;

    public BelsatroModifiableImageView participantImage;
    public TextView participantName;
    public TextView participantNumber;
    public TextView participantInfo;
    public TextView voteCounter;
    public ImageButton voteStarButton;
    public TextView infoButton;
    public RelativeLayout guidePanel;

    public View borderColorView;
    public ImageView myChoiceIcon;
    public ImageView nopeIcon;

    public BelsatroVoteCountStar freeVoteCounter;
    public BelsatroVoteCountStar paidVoteCounter;

    public SwipeVoteParticipantContainer(Context context) {
        super(context);
        init();
    }

    public SwipeVoteParticipantContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeVoteParticipantContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Update all the UI elements based on the given participant. If participant is null the
     * card is hidden.
     */
    public final void refreshUi() {
        // Cancels any running swipe animation and puts the front card back at rest before it is
        // refilled.
        if(frontRole)
            resetAnimation();


        if(participant == null) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }

        // Loads the image with animations and cross-fade turned off, so a reused card swaps its
        // picture at once.
        participant.getImageChooser()
                .setAnimations(null, null)
                .setCrossFade(false)
                .to(participantImage);

        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        int freeVotes = myVotes.getFreeCount();
        int paidVotes = myVotes.getPaidCount();

        String freeFormatted = BelsatroUtil.text().formatNumber(freeVotes);
        String paidFormatted = BelsatroUtil.text().formatNumber(paidVotes);

        // The equality checks run before setText, so they compare the new formatted count with the
        // text still on screen.
        BelsatroVoteService.animateVotes(freeVoteCounter, freeFormatted.equals(freeVoteCounter.getText()));
        BelsatroVoteService.animateVotes(paidVoteCounter, paidFormatted.equals(paidVoteCounter.getText()));

        // Each counter is hidden when its count is zero or less.
        freeVoteCounter.setVisibility(freeVotes > 0 ? View.VISIBLE : View.GONE);
        freeVoteCounter.setText(freeFormatted);

        paidVoteCounter.setVisibility(paidVotes > 0 ? View.VISIBLE : View.GONE);
        paidVoteCounter.setText(paidFormatted);

        setFocusable(frontRole);
        setClickable(frontRole);
        if(frontRole){
            setFocusable(true);
            setClickable(true);
            setOnTouchListener(touchListener);
            // A tap detected by the touch listener reaches this handler through callOnClick.
            setOnClickListener(new OnBelsatroContentClick().setData(participant));
            guidePanel.setVisibility(View.VISIBLE);
        } else {
            setOnTouchListener(null);
            setOnClickListener(null);
            setFocusable(false);
            setClickable(false);
            guidePanel.setVisibility(View.GONE);
        }

        participantName.setText(participant.getTitle());

        String participantNumberText = participant.getNumberString();
        // An empty number string falls back to the index: index 0 shows "1", index 4 shows "5".
        participantNumberText = CTextUtils.isEmpty(participantNumberText) ? String.valueOf(participantIndex + 1) : participantNumberText;

        participantNumber.setText(participantNumberText);
        participantInfo.setText(participant.getTitle());

        // The total is shown raw through String.valueOf, unlike the formatted free and paid counts
        // above.
        voteCounter.setText(String.valueOf(participant.getVoteCountData().getTotalVoteCount()));

        BelsatroVoteService.setupVoteIcon(voteStarButton, participant);

        // A filled star marks a participant the user has already voted for, a hollow star one they
        // have not.
        if(participant.getVoteCountData().hasVoted()){
            voteStarButton.setBackgroundResource(R.drawable.belsatro_ic_star_filled);
        } else {
            voteStarButton.setBackgroundResource(R.drawable.belsatro_ic_star_hollow);
        }

        TooltipCompat.setTooltipText(infoButton, participant.getTitle());
    }

    /**
     * Stores the index first, so the fallback number is right even when the early return below
     * hides the card.
     */
    public void bindParticipant(String name, String contestId, int participantIndex) {

        this.participantIndex = participantIndex;

        // An empty name or contest id skips loading and hides the card at once.
        if(CTextUtils.isEmpty(name) || CTextUtils.isEmpty(contestId)) {
            participant = null;
            refreshUi();
            return;
        }

        // Loads the participant for the contest with a one-hour update interval. Both the data
        // callback and the error callback set the field and call refreshUi, so a failure hides the
        // card.
        BelsatroSDK.getSingleParticipant(contestId)
                .setUpdateInterval(TimeUnit.HOURS.toMillis(1))
                .onData(data -> {
                    participant = data;
                    refreshUi();
                })
                .onError((errorCode, errorMessage) -> {
                    participant = null;
                    refreshUi();
                })
                .load();
    }

    /**
     * Builds the reject exit on this view's shared property animator; starting it is left to the
     * caller. With width 400 and height 600 the card ends at x -700, y 900 and a tilt of -15
     * degrees, all over 300 ms.
     */
    public ViewPropertyAnimator getNopeAnimator(){
        ViewPropertyAnimator returnAnimator = animate()
                .translationX(-getWidth() - getHeight() / 2f)
                .translationY(getHeight() + getHeight() / 2f)
                .rotation(-MAX_ROTATION)
                .setDuration(300)
                .withStartAction(null)
                .withEndAction(nopeListener);

        // The start action reads the duration back from the animator, so the border and
        // reject-icon fades always last as long as the card movement.
        returnAnimator
                .withStartAction(() -> {
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_nope);
                    myChoiceIcon.setAlpha(0f);

                    borderColorView.animate()
                            .alpha(1f)
                            .setDuration(returnAnimator.getDuration())
                            .start();
                    nopeIcon.animate()
                            .alpha(1f)
                            .setDuration(returnAnimator.getDuration())
                            .start();
                });

        return returnAnimator;
    }

    /**
     * Returns null without a context; otherwise the caller must start the animator. Each call
     * inflates a new animator from the resource, forces its duration to 200 ms and targets this
     * view.
     */
    public Animator getReturnAnimator(){
        if(getContext() == null)
            return null;

        long time = System.currentTimeMillis();
        Animator returnAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.swipe_return);
        returnAnimator.setDuration(200);
        QLog.d("SwipeVoteParticipantContainer", "Time it took to load swipe animator from resources: " + (System.currentTimeMillis() - time));

        returnAnimator.addListener(new Animator.AnimatorListener() {

            // The border and both icons fade out over the same duration as the return, so the
            // colour hints disappear as the card settles back.
            @Override
            public void onAnimationStart(Animator animator) {
                createFadeOutAnimator(borderColorView, animator.getDuration()).start();
                createFadeOutAnimator(myChoiceIcon, animator.getDuration()).start();
                createFadeOutAnimator(nopeIcon, animator.getDuration()).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        returnAnimator.setTarget(this);

        return returnAnimator;
    }

    /**
     * Star-vote exit: the card rises straight up with no tilt by one and a quarter heights, so a
     * 600-pixel card ends at y -750 after 600 ms.
     */
    public ViewPropertyAnimator getStarVoteAnimator(){
        ViewPropertyAnimator returnAnimator = animate()
                .translationX(0)
                .translationY(-getHeight() - (getHeight() / 4f))
                .rotation(0)
                .setDuration(600)
                .withStartAction(null)
                .withEndAction(starVoteListener);

        returnAnimator
                .withStartAction(() -> {
                    // Hides both side icons, so that only the star-vote border colour fades in.
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_star_vote);
                    nopeIcon.setAlpha(0f);
                    myChoiceIcon.setAlpha(0f);

                    borderColorView.animate()
                            .alpha(1f)
                            .setDuration(returnAnimator.getDuration())
                            .start();

                });

        return returnAnimator;
    }

    /**
     * Vote exit mirrored to the upper right: with width 400 and height 600 the card ends at x 700,
     * y -900 and a tilt of +15 degrees, over 300 ms.
     */
    public ViewPropertyAnimator getVoteAnimator(){
        ViewPropertyAnimator returnAnimator = animate()
                .translationX(getWidth() + getHeight() / 2f)
                .translationY(-getHeight() - (getHeight() / 2f))
                .rotation(MAX_ROTATION)
                .setDuration(300)
                .withStartAction(null)
                .withEndAction(choiceListener);

        returnAnimator
                .withStartAction(() -> {
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_my_choice);
                    nopeIcon.setAlpha(0f);

                    borderColorView.animate()
                            .alpha(1f)
                            .setDuration(returnAnimator.getDuration())
                            .start();
                    myChoiceIcon.animate()
                            .alpha(1f)
                            .setDuration(returnAnimator.getDuration())
                            .start();
                });

        return returnAnimator;
    }

    public void hideGuidePanel(){
        // Does nothing if the panel is already GONE. Otherwise the property animation starts on
        // its own without start(), and only its end action sets GONE.
        if(guidePanel.getVisibility() != GONE) {
            guidePanel.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> guidePanel.setVisibility(GONE));
        }
    }

    /**
     * Called from every constructor. It inflates the card layout into this view, caches the child
     * views and ends with refreshUi. Because participant is still null then, a new card starts
     * hidden until a participant is bound.
     */
    public void init(){
        LayoutInflater.from(getContext())
                .inflate(R.layout.swipe_vote_participant_container, this, true);

        guidePanel = findViewById(R.id.swipe_vote_fragment_swipe_guide_panel);
        borderColorView = findViewById(R.id.swipe_vote_fragment_border_color_view);
        participantImage = findViewById(R.id.swipe_vote_fragment_participant_image);
        participantName = findViewById(R.id.swipe_vote_fragment_participant_name);
        participantNumber = findViewById(R.id.swipe_vote_fragment_participant_number);
        participantInfo = findViewById(R.id.swipe_vote_fragment_participant_info);
        voteCounter = findViewById(R.id.swipe_vote_fragment_vote_counter);
        voteStarButton = findViewById(R.id.swipe_vote_fragment_info_green_vote_star);
        infoButton = findViewById(R.id.swipe_vote_fragment_info_button);
        myChoiceIcon = findViewById(R.id.swipe_vote_fragment_my_choice_icon);
        nopeIcon = findViewById(R.id.swipe_vote_fragment_nope_icon);

        freeVoteCounter = findViewById(R.id.my_participant_vote_counts_layout_green);
        paidVoteCounter = findViewById(R.id.my_participant_vote_counts_layout_gold);
        // Clips the image to its outline so the picture follows the view's outline shape.
        participantImage.setOutlineProvider(participantImage.getOutlineProvider());
        participantImage.setClipToOutline(true);
        participantImage.setImageModifiers(2);

        // Registers the listener once on the view's shared property animator, so the animators
        // built later on animate() drive the animating flag.
        animate().setListener(animatorListener);

        refreshUi();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Turns the card back on once the window regains focus; a tap in the touch listener disables
     * it before firing the click.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            setEnabled(true);
        }
    }

    /**
     * Cancels the animations first, so a running animation cannot overwrite the reset values. The
     * card then snaps back to its resting position, and the border and both icons become fully
     * transparent.
     */
    public void resetAnimation(){
        animate().cancel();
        borderColorView.animate().cancel();
        myChoiceIcon.animate().cancel();
        nopeIcon.animate().cancel();

        setTranslationX(0);
        setTranslationY(0);
        setRotation(0);
        borderColorView.setAlpha(0);
        myChoiceIcon.setAlpha(0f);
        nopeIcon.setAlpha(0f);
    }
    public void setFrontRole(boolean frontRole) {
        this.frontRole = frontRole;
    }

    public void setOnChoiceListener(Runnable choiceListener) {
        this.choiceListener = choiceListener;
    }

    public void setOnNopeListener(Runnable nopeListener) {
        this.nopeListener = nopeListener;
    }

    public void setOnStarVoteListener(Runnable starVoteListener) {
        this.starVoteListener = starVoteListener;
    }

    public void setStarVoteEnabled(boolean starVoteEnabled){
        this.starVoteEnabled = starVoteEnabled;
    }

    /**
     * Handles the whole gesture and consumes each event of a front card.
     */
    public final OnTouchListener touchListener = (v, event) -> {

        // Runs even for back cards, so an enclosing scrolling parent does not take over the drag.
        v.getParent().requestDisallowInterceptTouchEvent(true);

        if(!frontRole)
            return false;

        // Pivots on the centre so the drag tilt rotates the card about its middle.
        setPivotX(getWidth() / 2f);
        setPivotY(getHeight() / 2f);

        float halfWidth = getWidth() / 2f;
        float halfHeight = getHeight() / 2f;
        float quarterWidth = getWidth() / 4f;
        float quarterHeight = getHeight() / 4f;

        switch (event.getAction()){
            case MotionEvent.ACTION_UP: {
                QLog.d("SwipeVoteParticipantContainer", "Action up " + frontRole);
                // Subtracting halfWidth from left gives translationX, so the checks below compare
                // the drag offset with a quarter of the size. With width 400, a release more than
                // 100 px right is a vote, and more than 100 px left is a reject.
                float left = getTranslationX() + halfWidth;
                float top = getTranslationY() + halfHeight;

                if(starVoteEnabled && top < halfHeight - quarterHeight){
                    getStarVoteAnimator().start();
                } else if (left > quarterWidth * 3f){
                    getVoteAnimator().start();
                } else if (left < quarterWidth){
                    getNopeAnimator().start();
                } else {
                    // A release within 10 px of the starting point on both axes counts as a tap
                    // rather than a short drag.
                    boolean action = Math.abs(left - (getWidth() / 2f)) < 10 && Math.abs(top - (getHeight() / 2f)) < 10;

                    if(action) {
                        setTranslationX(0);
                        setTranslationY(0);
                        setRotation(0);
                        borderColorView.setAlpha(0);
                        myChoiceIcon.setAlpha(0f);
                        nopeIcon.setAlpha(0f);
                        // Disabling the card blocks a second tap until window focus returns. The
                        // listener then returns whatever callOnClick returns.
                        setEnabled(false);
                        return callOnClick();
                    } else {
                        // A drag that reached no threshold animates back to the centre.
                        Animator returnAnim = getReturnAnimator();
                        if(returnAnim != null) returnAnim.start();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                QLog.d("SwipeVoteParticipantContainer", "Action down " + frontRole);
                // The first touch fades out the guide panel.
                hideGuidePanel();
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                QLog.d("SwipeVoteParticipantContainer", "Action move " + frontRole);
                float targetX = event.getRawX() - touchStartX;
                float targetY = event.getRawY() - touchStartY;

                setTranslationX(targetX);
                setTranslationY(targetY);

                float globalLeft = getTranslationX() + halfWidth;
                float globalTop = getTranslationY() + halfHeight;

                // Offsets as fractions of half the card size. With width 400, a drag 100 px right
                // gives relativeX 0.5, a tilt of 7.5 degrees and icon and border alpha 0.5. A drag
                // of 300 px gives a tilt of 22.5, which is clamped to 15.
                float relativeX = getTranslationX() / (getWidth() / 2f);
                float relativeY = getTranslationY() / (getHeight() / 2f);

                float rotation = relativeX * MAX_ROTATION;

                // Star-vote preview when the card has risen more than a quarter of its height.
                // With height 600, a 225 px rise gives relativeY -0.75 and border alpha 0.75. The
                // tilt is still kept on the side the card leans toward.
                if(starVoteEnabled && globalTop < halfHeight - quarterHeight){
                    myChoiceIcon.setAlpha(0f);
                    nopeIcon.setAlpha(0f);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_star_vote);
                    borderColorView.setAlpha(-relativeY );
                    if(globalLeft > halfWidth){
                        if(rotation > MAX_ROTATION) rotation = MAX_ROTATION;
                        if(rotation < 0) rotation = 0;
                    } else {
                        if(rotation < -MAX_ROTATION) rotation = -MAX_ROTATION;
                        if(rotation > 0) rotation = 0;
                    }
                }
                else if (globalLeft > halfWidth){
                    myChoiceIcon.setAlpha(relativeX);
                    nopeIcon.setAlpha(0f);
                    borderColorView.setAlpha(relativeX);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_my_choice);

                    if(rotation > MAX_ROTATION)
                        rotation = MAX_ROTATION;
                    if(rotation < 0) rotation = 0;
                } else if (globalLeft < halfWidth){
                    nopeIcon.setAlpha(-relativeX);
                    myChoiceIcon.setAlpha(0f);
                    borderColorView.setAlpha(-relativeX);
                    borderColorView.setBackgroundResource(R.color.belsatro_swipe_color_nope);

                    if(rotation < -MAX_ROTATION)
                        rotation = -MAX_ROTATION;
                    if(rotation > 0) rotation = 0;
                }

                setRotation(rotation);
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                QLog.d("SwipeVoteParticipantContainer", "Action cancel " + frontRole);
                // A cancelled gesture snaps back at once, without the return animation.
                resetAnimation();
                return true;
            }
        }

        // Any other action, such as a second pointer, is consumed without changes.
        return true;
    };
    /**
     * Each call inflates a new fade-out animator from resources and points it at the given target
     * with the given duration. The caller must start it.
     */
    public final Animator createFadeOutAnimator(Object target, long duration)
    {
        long time = System.currentTimeMillis();
        Animator animator = AnimatorInflater.loadAnimator(getContext(), R.animator.fade_out);
        QLog.d("SwipeVoteParticipantContainer", "Time it took to load fade out animator from resources: " + (System.currentTimeMillis() - time));

        animator.setTarget(target);
        animator.setDuration(duration);

        return animator;
    }
}
