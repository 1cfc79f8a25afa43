/*
 * Drives a card-swiping contest voting widget. It loads a contest by key, fetches the contest's
 * participant list once, shows the participant at currentParticipantIndex on the front card, and
 * preloads the following participant on the back card. Swipe callbacks on the front card and the
 * skip, vote and star buttons end in onChoice, onNope or onStarVote. onChoice and onNope record a
 * vote or a down vote and call nextParticipant, which reruns updateContent and rebinds the cards;
 * onStarVote opens the shop and returns the card instead. Participants whose free quota is used up
 * are skipped automatically, and once the index passes the list end a thanks panel replaces the
 * cards.
 */
package com.belsatro.sdk.util.view.contest;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.activity.contest.vote.SwipeVoteParticipantContainer;
import com.belsatro.sdk.activity.purchase.ShopMessageHelper;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.toast.ImageToast;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle-aware frame layout, so onResume is delivered by the hosting lifecycle owner.
 */
public class SwipeVoteView extends BelsatroLifecycleFrameLayout {

	private static final String TAG = "SwipeVoteView";
	/**
	 * Milliseconds that the second phase of a button-triggered card animation waits before
	 * starting.
	 */
	private static final long START_DELAY = 100;

	/**
	 * Only the front container gets swipe listeners; the back container just displays the next
	 * participant underneath.
	 */
	private SwipeVoteParticipantContainer frontSwipeVoteParticipantContainer;
	private SwipeVoteParticipantContainer backSwipeVoteParticipantContainer;
	private TextView participantCount;
	private ProgressBar loadingSpinner;
	private ViewGroup votingActivePanel;
	private ViewGroup votingInactivePanel;
	private TextView votingInactiveText;
	private ImageButton restartSwipingButton;
	private ImageButton starVoteButton;
	private ImageButton voteButton;
	private View voteButtonLayout;
	private View starVoteLayout;
	private TextView unusedVoteCounter;

	/**
	 * Null means the list has not been loaded for the current contest, and updateContent fetches
	 * it. A non-null list is reused until the contest key changes or a fetch fails.
	 */
	@Nullable
	private List<BelsatroParticipantData> participants;
	@Nullable
	private BelsatroContestData contestData;
	@Nullable
	private String currentParticipantKey;
	/**
	 * May equal participants.size(), meaning every participant has been swiped; updateParticipants
	 * treats that as the finished state.
	 */
	private int currentParticipantIndex;

	/**
	 * Set when a star vote opens the shop, and consumed exactly once in onResume when the user
	 * comes back.
	 */
	@Nullable
	private ShopMessageHelper shopMessageHelper;

	/**
	 * Every constructor inflates and wires the view through init.
	 */
	public SwipeVoteView(Context context) {
		super(context);
		init();
	}

	public SwipeVoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeVoteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Views of the thanks panel, shown by showThanksContent after the last participant.
	 */
	LinearLayout thanksContainer;
	LinearLayout thanksContentLayout;
	BelsatroArticleView thanksArticle;
	BelsatroTextView thanksTitle;
	BelsatroTextView thanksDetails;
	BelsatroImageView thanksImage;
	LinearLayout thanksTextHolder;

	/**
	 * Inflates with attachToRoot true, so the findViewById calls below resolve children inside
	 * this view.
	 */
	private void init() {
		LayoutInflater.from(this.getContext()).inflate(R.layout.swipe_vote_view, this, true);

		loadingSpinner = findViewById(R.id.swipe_vote_widget_loading_spinner);
		votingActivePanel = findViewById(R.id.voting_active);
		votingInactivePanel = findViewById(R.id.voting_inactive);
		votingInactiveText = findViewById(R.id.voting_inactive_text);
		restartSwipingButton = findViewById(R.id.restart_swiping);
		participantCount = findViewById(R.id.participant_count);
		starVoteLayout = findViewById(R.id.star_vote_layout);
		voteButtonLayout = findViewById(R.id.swipe_vote_view_green_star_layout);
		starVoteButton = findViewById(R.id.vote_star_button);
		voteButton = findViewById(R.id.swipe_vote_view_vote_button);
		unusedVoteCounter = findViewById(R.id.vote_free_unused_count);

		frontSwipeVoteParticipantContainer = findViewById(R.id.swipe_vote_fragment_front_container); // top card
		backSwipeVoteParticipantContainer = findViewById(R.id.swipe_vote_fragment_behind_container); // card behind

		thanksContainer = findViewById(R.id.voting_thanks_container);
		thanksContentLayout = findViewById(R.id.thanks_content_layout);
		thanksImage = findViewById(R.id.voting_thanks_image);
		thanksTextHolder = findViewById(R.id.thanks_content_layout);
		thanksArticle = findViewById(R.id.thanks_article);

		// The thanks panel starts hidden and becomes visible only once swiping reaches the end of
		// the list.
		thanksContainer.setVisibility(GONE);
		thanksTitle = findViewById(R.id.voting_thanks_title);
		thanksDetails = findViewById(R.id.voting_thanks_details);

		final ImageButton skipButton =
			findViewById(R.id.skip_button);
		skipButton.setOnClickListener(skipButtonOnClickListener);

		restartSwipingButton.setOnClickListener(restartSwipingButtonOnClickListener);

		frontSwipeVoteParticipantContainer.setFrontRole(true);
		backSwipeVoteParticipantContainer.setFrontRole(false);

		// The three card callbacks are the same runnables the buttons trigger at the end of their
		// animations, so swipes and taps share one code path.
		frontSwipeVoteParticipantContainer.setOnChoiceListener(onChoice);
		frontSwipeVoteParticipantContainer.setOnNopeListener(onNope);
		frontSwipeVoteParticipantContainer.setOnStarVoteListener(onStarVote);
	}

	/**
	 * Returns true when the participant may still receive free votes. Down votes count toward the
	 * same per-participant limit. A limit of -1 means unlimited. Example: limit 3, free 2, down 1
	 * gives total 3, which matches, so the method advances to the next participant and returns
	 * false. With free 1 and down 1 the total is 2, so it returns true. Only an exact match
	 * blocks.
	 */
	private boolean isFreeVoteAvailable(@Nullable BelsatroParticipantData participantData) {
		if (participantData == null || contestData == null) {
			return false;
		}

		if (contestData.getContestConfig().getFree().getMaxParticipant() == -1) {
			return true;
		}

		final int maxFreeVotesPerParticipant = contestData.getContestConfig().getFree().getMaxParticipant();
		final int freeCount = participantData.getVoteCountData().getMyVotes().getFreeCount();
		final int downVoteCount = participantData.getVoteCountData().getMyVotes().getDownVoteCount();

		final int totalFreeVotes = freeCount + downVoteCount;

		if (totalFreeVotes != maxFreeVotesPerParticipant) {
			return true;
		}

		// Skipping rebinds through updateContent before this method returns, so the caller must
		// stop on false rather than bind the stale participant.
		nextParticipant();
		loadingSpinner.setVisibility(GONE);

		return false;
	}

	/**
	 * No bounds check here; updateParticipants handles an index past the end by showing the
	 * finished state.
	 */
	private void nextParticipant() {
		currentParticipantIndex++;
		updateContent();
	}

	private final OnClickListener restartSwipingButtonOnClickListener = v -> restartSwiping();

	/**
	 * Keeps the cached participant list and only rewinds the index, so restarting does not refetch
	 * from the server.
	 */
	private void restartSwiping() {
		currentParticipantIndex = 0;
		if (thanksContainer.getVisibility() == VISIBLE) {
			thanksContainer.setVisibility(GONE);
		}

		updateContent();
	}

	/**
	 * After a star vote opened the shop, this tells the helper the user has returned, then clears
	 * it so the notice is not repeated on later resumes.
	 */
	@Override
	public void onResume(LifecycleOwner owner) {
		super.onResume(owner);

		if (shopMessageHelper != null) {
			shopMessageHelper.onReturnFromShop();
		}
		shopMessageHelper = null;
	}

	/**
	 * Rechecks the vote button whenever the window becomes visible again, since votes may have
	 * changed while another screen was in front.
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == VISIBLE) {
			determineVoteButtonVisibility();
		}
	}

	/**
	 * Runs canGiveFreeVote in an async Realm read for the current participant only, and does
	 * nothing when the index is out of range. A null result counts as no vote. INVISIBLE keeps the
	 * layout space so the surrounding buttons do not shift.
	 */
	private void determineVoteButtonVisibility() {
		if (participants != null && currentParticipantIndex >= 0 && currentParticipantIndex < participants.size()){
			final BelsatroParticipantData participantData = participants.get(currentParticipantIndex);
			if (participantData != null) {
				BelsatroRealmHelper.read(
					realm -> BelsatroVoteService.canGiveFreeVote(contestData, participantData, realm)
				)
				.onResult(result -> {
					if (result == null || !result) {
						voteButtonLayout.setVisibility(INVISIBLE);
						return;
					}

					voteButtonLayout.setVisibility(VISIBLE);
				})
				.runTransactionAsync();
			}
		}
	}

	/**
	 * Adds one down vote to the current participant inside a Realm transaction and copies the
	 * votes, count data and participant back into Realm. The index is read when the transaction
	 * runs. The card advances after the transaction whatever the success flag is.
	 */
	private void setDownVote() {
		if (participants != null && !participants.isEmpty() && contestData != null) {
			BelsatroRealmHelper.transaction(
				realm -> {
					final BelsatroParticipantData participant = participants.get(currentParticipantIndex);
					final VoteCountData countData = participant.getVoteCountData();
					final BelsatroMyVotes myVotes = countData.getMyVotes();
					myVotes.setDownVoteCount(myVotes.getDownVoteCount() + 1);
					countData.setMyVotes(realm.copyToRealm(myVotes));
					participant.setVoteCountData(realm.copyToRealmOrUpdate(countData));
					realm.copyToRealmOrUpdate(participant);
				}
			)
			.onAfterTransaction(
				success -> nextParticipant()
			)
			.runTransactionAsync();
		}
	}

	/**
	 * The active and inactive panels are always toggled together so exactly one of them is shown.
	 */
	public void setVotingActive(boolean active) {
		votingActivePanel.setVisibility(active ? VISIBLE : GONE);
		votingInactivePanel.setVisibility(active ? GONE : VISIBLE);
	}

	/**
	 * Colors and enables a vote button from the user's remaining votes. Counting runs on a worker
	 * thread, and view changes are posted to the UI thread. A finished contest hides the
	 * container. A user who is logged out, or anonymous in a contest that disallows anonymous
	 * voting, leaves the button in its previous state.
	 */
	public void setupVoteButton(@NonNull View voteContainer, @NonNull ImageView voteButton, @NonNull TextView unusedVoteCount, @NonNull BelsatroContestData contestData, @NonNull BelsatroParticipantData participantData) {
		if (voteButton == null || contestData == null || participantData == null) {
			return;
		}

		if (!contestData.isRunning()) {
			BelsatroWorkService.runOnUiThread(
				() -> {
					voteContainer.setVisibility(INVISIBLE);
				}
			);
			return;
		}
		// Don't rebind vote button if user is not logged in or user is anonymous while contest does not allow it
		if (!BelsatroSettings.user().isLoggedIn() || BelsatroSettings.user().isAnonymous() && !contestData.getContestConfig().isAnonymousVoting()) {
			return;
		}

		BelsatroWorkService.execute(
			() -> {
				final BelsatroMyVotes myVotes = participantData.getVoteCountData().getMyVotes();
				final int freeCount = myVotes.getFreeCount();
				final int paidCount = myVotes.getPaidCount();

				final boolean starVote = BelsatroVoteService.canGiveStarVote(contestData, participantData);
				final boolean greenVote = BelsatroVoteService.canGiveFreeVote(contestData, participantData);
				final int maxFreeVotes = contestData.getMaxFreeVotesInContest();
				final int maxPaidVotes = contestData.getMaxPaidVotesInContest();
				final int maxFreeVotesPerParticipant = contestData.getMaxFreeVotesPerParticipant();
				final int maxPaidVotesPerParticipant = contestData.getMaxPaidVotesPerParticipant();

				// A positive contest-wide limit takes precedence. Example: contest limit 10 with 4
				// free votes used contest-wide leaves 6. With no contest limit, a per-participant
				// limit of 3 and 1 vote given leaves 2.
				int remainingFreeVotes;
				if (maxFreeVotes > 0) { // contest limit
					remainingFreeVotes = maxFreeVotes - contestData.getVoteCountData().getMyVotes().getFreeCount();
				} else { // participant limit
					remainingFreeVotes = maxFreeVotesPerParticipant - freeCount;
				}

				int remainingPaidVotes;
				if (maxPaidVotes > 0) { // contest limit
					remainingPaidVotes = maxPaidVotes - contestData.getVoteCountData().getMyVotes().getPaidCount();
				} else {
					remainingPaidVotes = maxPaidVotesPerParticipant - paidCount;
				}

				BelsatroWorkService.runOnUiThread(
					() -> {
						// Enabled first, and disabled again only in the branch where no vote of
						// either kind can be given.
						voteButton.setEnabled(true);
						if (greenVote) {
							unusedVoteCount.setVisibility(VISIBLE);

							// Both limits negative means unlimited, so the infinity symbol is
							// shown. A per-participant limit of 1 shows no number, because only a
							// single vote is possible.
							if (maxFreeVotesPerParticipant < 0 && maxFreeVotes < 0) {
								unusedVoteCount.setText(R.string.belsatro_infinity_symbol); // infinity symbol
							} else if(remainingFreeVotes > 0 && maxFreeVotesPerParticipant != 1){
									BelsatroUtil.text(unusedVoteCount).formatNumber(remainingFreeVotes);
							} else {
								unusedVoteCount.setText(null);
							}

							BelsatroUtil.image(voteButton).changeIconTint(
								ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_primary_dark)
							);

							BelsatroUtil.view(voteContainer)
								.changeViewElevation(voteContainer.getResources().getDimensionPixelSize(R.dimen.margin_half))
								.changeViewAlpha(1);
						} else if (starVote) {
							unusedVoteCount.setVisibility(VISIBLE);
							if (maxPaidVotesPerParticipant < 0 && maxPaidVotes < 0) {
								unusedVoteCount.setText(R.string.belsatro_infinity_symbol); // infinity symbol
							} else if(remainingPaidVotes > 0 && maxPaidVotesPerParticipant != 1){
									BelsatroUtil.text(unusedVoteCount).formatNumber(remainingPaidVotes);
							} else {
								unusedVoteCount.setText(null);
							}

							BelsatroUtil.image(voteButton).changeIconTint(
								ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_gold)
							);

							BelsatroUtil.view(voteContainer)
								.changeViewElevation(voteContainer.getResources().getDimensionPixelSize(R.dimen.margin_half))
								.changeViewAlpha(1);
						} else {
							// With no vote available, the tint still shows whether the user has
							// already given paid votes to this participant.
							if(paidCount > 0) {
								BelsatroUtil.image(voteButton).changeIconTint(
									ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_gold)
								);
							} else {
								BelsatroUtil.image(voteButton).changeIconTint(
									ContextCompat.getColor(voteButton.getContext(), R.color.belsatro_primary_dark)
								);
							}

							unusedVoteCount.setVisibility(GONE);
							BelsatroUtil.view(voteContainer)
								.changeViewElevation(voteContainer.getResources().getDimensionPixelSize(R.dimen.margin_one))
								.changeViewAlpha(0);

							voteButton.setEnabled(false);
						}

					}
				);
			}
		);
	}

	/**
	 * Public entry point. Position and cached participants are reset only when the contest key
	 * differs from the loaded one. Reloading the same contest keeps the user's place in the list.
	 */
	public void updateContent(@NonNull String contestKey) {
		QLog.d(TAG, "updateContent: %s", contestKey);
		BelsatroSDK.getContest(contestKey)
			.onData(data -> {
				if (contestData == null || !contestKey.equals(contestData.getKey())) {
					participants = null;
					currentParticipantIndex = 0;
				}
				contestData = data;
				updateContent();
			})
			.load();
	}

	/**
	 * A missing contest and a finished contest both show the inactive panel. Only a loaded,
	 * finished contest gets the "has ended" text and loses the restart button.
	 */
	private void updateContent() {
		if (contestData == null || !contestData.isRunning()) {
			if (contestData != null && !contestData.isRunning()) {
				restartSwipingButton.setVisibility(GONE);
				votingInactiveText.setText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
			}

			setVotingActive(false);
			loadingSpinner.setVisibility(GONE);
			return;
		}

		setVotingActive(true);

		// INVISIBLE rather than GONE keeps the star slot's space when paid votes are not allowed.
		if (contestData.isPaidVoteAllowed()) {
			starVoteLayout.setVisibility(VISIBLE);
		} else {
			starVoteLayout.setVisibility(INVISIBLE);
		}

		frontSwipeVoteParticipantContainer.setStarVoteEnabled(contestData.isPaidVoteAllowed());

		if (participants == null) {
			// Participants are fetched only once per contest. Later refreshes reuse the cached list
			// and only rebind the cards.
			BelsatroSDK.getContestParticipants(contestData.getKey(), null)
				.setUpdateInterval(TimeUnit.HOURS.toMillis(8))
				.onData(data -> {
					participants = data;
					updateParticipants();
				})
				.onError((errorCode, message) -> {
					// Clearing the list on error makes the next updateContent call try the fetch
					// again.
					participants = null;
					setVotingActive(false);
					loadingSpinner.setVisibility(GONE);
				})
				.load();
		} else {
			updateParticipants();
		}
	}

	/**
	 * Submits a vote for the participant stored by the last bind, and advances at once without
	 * waiting for the vote result. The thank-you toast appears only for a positive vote and is
	 * posted to the UI thread.
	 */
	private final Runnable onChoice = () -> {

		if (contestData == null) {
			return;
		}

		BelsatroVoteService.getInstance().setVote(
			contestData.getKey(),
			currentParticipantKey,
			(contest, participantData, vote) -> {
				if (vote > 0 && participantData != null) {
					final String participantImageKey = participantData.getImageKey();
					BelsatroWorkService.runOnUiThread(() -> {
						ImageToast.make(getContext())
							.setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote))
							.setImage(participantImageKey)
							.show();
					});
				}
			},
			null,
			true
		);

		nextParticipant();
	};

	private final Runnable onNope = this::setDownVote;

	/**
	 * Looks up the current participant in Realm and opens the contest's shop for it. The helper
	 * stored in shopMessageHelper lets onResume react to the return. The card is then animated
	 * back to its place instead of advancing, so the same participant stays current.
	 */
	private final Runnable onStarVote = () -> {
		if (getContext() != null) {
			BelsatroRealmHelper.read(realm -> {
				BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, currentParticipantKey);

				shopMessageHelper = ShopMessageHelper.onShopOpen(participantData);

				return participantData;
			}).onResult(result -> {
				if (result == null) {
					return;
				}

				new OnBelsatroContentClick()
					.setData(result)
					.setContestKey(contestData.getKey())
					.setKey(contestData.getShopKey())
					.setTarget("shop")
					.openContent();
			}).runTransactionAsync();

			final Animator animator = frontSwipeVoteParticipantContainer.getReturnAnimator();
			if(animator != null){
				animator.start();
			}
		}
	};

	/**
	 * Taps are ignored while a card animation runs. The first phase runs at double duration and
	 * moves the card right by half its width and down by a quarter of its height with a 7.5° tilt.
	 * Example: a 400×600 card moves 200 px right and 150 px down. A second animator then starts
	 * after START_DELAY and calls onChoice at its end.
	 */
	private final OnClickListener myChoiceButtonClickListener = (view) -> {

		frontSwipeVoteParticipantContainer.hideGuidePanel();

		if (frontSwipeVoteParticipantContainer.isAnimating()) {
			return;
		}

		ViewPropertyAnimator greenStarVoteAnimator = frontSwipeVoteParticipantContainer.getVoteAnimator();
		greenStarVoteAnimator
			.setDuration(greenStarVoteAnimator.getDuration()*2)
			.translationX(frontSwipeVoteParticipantContainer.getWidth() / 2f)
			.translationY(frontSwipeVoteParticipantContainer.getHeight() / 4f)
			.rotation(7.5f)
			.withEndAction(() -> {
				ViewPropertyAnimator hotStarVoteAnimatorRotation = frontSwipeVoteParticipantContainer.getVoteAnimator();
				hotStarVoteAnimatorRotation
					.setStartDelay(START_DELAY)
					.withEndAction(onChoice
					);
				hotStarVoteAnimatorRotation.start();
			});

			greenStarVoteAnimator.start();
	};

	/**
	 * Mirror of the vote animation: the card moves left by half its width with a -7.5° tilt, and
	 * onNope records the down vote at the end.
	 */
	private final OnClickListener skipButtonOnClickListener = (view) -> {

		frontSwipeVoteParticipantContainer.hideGuidePanel();

		if (frontSwipeVoteParticipantContainer.isAnimating()) {
			return;
		}

		final ViewPropertyAnimator nopeAnimator = frontSwipeVoteParticipantContainer.getNopeAnimator();
		nopeAnimator
			.setDuration(nopeAnimator.getDuration()*2)
			.translationX(
				-(
					frontSwipeVoteParticipantContainer.getWidth() / 2f ))
			.translationY(
					frontSwipeVoteParticipantContainer.getHeight() / 4f)
			.rotation(-7.5f)
			.withEndAction(() -> {
				final ViewPropertyAnimator rotationAnimator = frontSwipeVoteParticipantContainer.getNopeAnimator();
				rotationAnimator
					.setStartDelay(START_DELAY)
					.withEndAction(onNope);
				rotationAnimator.start();
			});
		nopeAnimator.start();

	};

	/**
	 * Moves the card straight up by one and a half card heights, so a 600 px card ends at -900 px,
	 * fully above its slot. onStarVote then runs after the delayed second phase.
	 */
	private final OnClickListener starVoteClickListener = (view) -> {

		frontSwipeVoteParticipantContainer.hideGuidePanel();

		if (frontSwipeVoteParticipantContainer.isAnimating()) {
			return;
		}

		final ViewPropertyAnimator starVoteAnimator = frontSwipeVoteParticipantContainer.getStarVoteAnimator();

		starVoteAnimator
			.setDuration(starVoteAnimator.getDuration()*2)
			.translationX(0)
			.translationY(-
				(
					frontSwipeVoteParticipantContainer.getHeight()
						+ frontSwipeVoteParticipantContainer.getHeight() / 2f))
			.rotation(0f)
			.withEndAction(() -> {
				final ViewPropertyAnimator starVoteAnimatorRotation =
					frontSwipeVoteParticipantContainer.getStarVoteAnimator();
				starVoteAnimatorRotation
					.setStartDelay(START_DELAY)
					.withEndAction(onStarVote);
				starVoteAnimatorRotation.start();
			});

		starVoteAnimator.start();
	};

	/**
	 * With popup data, either the configured article is shown or the styled title, description and
	 * contest image are. Style values fall back to black text at 20 sp. Without popup data only
	 * the inactive-panel text changes to a thank-you message.
	 */
	private void showThanksContent() {

		if (contestData == null) {
			return;
		}

		final BelsatroPopUpVotingThanksData votingThanksPopupData = contestData.getContestConfig().getVotingThanksPopupData();

		if (votingThanksPopupData != null) {

			final BelsatroStyle style = votingThanksPopupData.getStyle();
			final StyleUtilEngine styleEngine = BelsatroUtil.style().setStyle(style);

			// An article key switches the panel to article mode, and the custom title and
			// description layout stays hidden.
			final boolean articlePresent = votingThanksPopupData.getArticleKey() != null;

			thanksContainer.setVisibility(VISIBLE);

			if(articlePresent){
				thanksContentLayout.setVisibility(GONE);

				thanksArticle.setVisibility(VISIBLE);
				thanksArticle.update(votingThanksPopupData.getArticleKey());
			} else {
				thanksContentLayout.setVisibility(VISIBLE);
				thanksArticle.setVisibility(GONE);

				contestData.getImage().getImageChooser().to(thanksImage);

				BelsatroUtil.text(thanksTitle)
					.html(votingThanksPopupData.getTitle())
					.setTextColor(styleEngine.getTextColor(Color.BLACK))
					.setTextSizePx(BelsatroUtil.text().spToPx(styleEngine.getTextSize(20)))
					.setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
					.setGravity(Gravity.CENTER)
					.setPadding(16);

				BelsatroUtil.text(thanksDetails)
					.html(votingThanksPopupData.getDescription())
					.setTextColor(styleEngine.getTextColor(Color.BLACK))
					.setTextSizePx(BelsatroUtil.text().spToPx(styleEngine.getTextSize(20)))
					.setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
					.setGravity(Gravity.CENTER)
					.setPadding(16);
				}
		} else {
			votingInactiveText.setText(BelsatroSettings.getString(R.string.belsatro_thank_you_for_your_vote));
		}
	}

	/**
	 * Binds the card pair for the current index. The current participant is null once the index
	 * reaches the list size, and the next participant is null on the last one. An empty list shows
	 * the "no participants" text. Running past the end shows the thanks content. Both cases
	 * deactivate voting.
	 */
	private void updateParticipants() {
		if (contestData == null || participants == null) {
			return;
		}

		BelsatroParticipantData currentParticipantData = null;

		if (participants.size() > currentParticipantIndex) {
			currentParticipantData = participants.get(currentParticipantIndex);
		}

		BelsatroParticipantData nextParticipantData = null;

		if (participants.size() > currentParticipantIndex + 1) {
			nextParticipantData = participants.get(currentParticipantIndex + 1);
		}

		if (currentParticipantData == null) {
			if (participants.isEmpty()) {
				votingInactiveText.setText(BelsatroSettings.getString(R.string.belsatro_contest_has_no_participants));
				restartSwipingButton.setVisibility(GONE);
			} else if (participants.size() <= currentParticipantIndex) {
				// all participants have been swiped, show the thanks content
				restartSwipingButton.setVisibility(GONE);
				showThanksContent();
			}

			setVotingActive(false);
			return;
		}

		// A participant with no free votes left is skipped inside isFreeVoteAvailable, which has
		// already rebound the cards, so binding stops here.
		if (!isFreeVoteAvailable(currentParticipantData)) {
			return;
		}

		currentParticipantKey = currentParticipantData.getKey();

		frontSwipeVoteParticipantContainer.bindParticipant(contestData.getKey(), currentParticipantData.getKey(), currentParticipantIndex);
		if (nextParticipantData != null) {
			backSwipeVoteParticipantContainer.bindParticipant(contestData.getKey(), nextParticipantData.getKey(), currentParticipantIndex+1);
		} else {
			// With no following participant, the back card is bound with a null key and index -1.
			backSwipeVoteParticipantContainer.bindParticipant(contestData.getKey(), null, -1);
		}

		// The counter is one-based: index 2 in a list of 5 shows "3" and "5".
		participantCount.setText(
			BelsatroSettings.getString(
				R.string.belsatro_participant_counter,
				String.valueOf((currentParticipantIndex + 1)),
				String.valueOf(participants.size())
			)
		);

		setupVoteButton(voteButtonLayout, voteButton, unusedVoteCounter, contestData, currentParticipantData);
		determineVoteButtonVisibility();

		// Button listeners are attached only after the first successful bind, so taps before
		// loading do nothing.
		starVoteButton.setOnClickListener(starVoteClickListener);
		voteButton.setOnClickListener(myChoiceButtonClickListener);

		loadingSpinner.setVisibility(GONE);
	}

}
