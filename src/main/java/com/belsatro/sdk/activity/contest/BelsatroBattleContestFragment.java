/*
 * Shows a head-to-head contest: a title, a description, and for each of two sides a participant
 * view and a vote button tied to the contest. onLayoutCreated binds the views and enters the
 * loading phase. updateContent pulls the current contest and participants from the loader the
 * parent gave it, and registers one data listener so later loader updates also run through
 * updateContestData. That method can also start a Firebase connection whose updates call
 * updateContent again, which re-reads the loader.
 */
package com.belsatro.sdk.activity.contest;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.List;

public class BelsatroBattleContestFragment extends AbstractContestSkinFragment {

	public TextView titleView;
	public TextView descriptionView;

	public BelsatroParticipantView participantView1;
	public BelsatroVoteButton voteButton1;

	public BelsatroParticipantView participantView2;
	public BelsatroVoteButton voteButton2;

	public BelsatroContestData contest;
	/**
	 * Set once the Firebase connection has been started, so later data updates do not open a
	 * second one.
	 */
	public boolean firebaseConnected = false;
	/**
	 * The loader that already has this fragment's data listener, so it is added only once.
	 */
	private Object listenedLoader = null;

	@Override
	public final int getLayout() {
		return R.layout.belsatro_battle_contest_fragment;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toolbar is shown only in portrait. The cast assumes the host is a
		// BelsatroScreenActivity.
		FragmentActivity activity = getActivity();
		if(activity != null) {
			((BelsatroScreenActivity) activity).setHasToolbar(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
		titleView = findViewById(R.id.belsatro_battle_contest_title);
		descriptionView = findViewById(R.id.belsatro_battle_contest_description);

		participantView1 = findViewById(R.id.belsatro_battle_contest_participant_1);
		voteButton1 = findViewById(R.id.belsatro_battle_contest_vote_button_1);

		participantView2 = findViewById(R.id.belsatro_battle_contest_participant_2);
		voteButton2 = findViewById(R.id.belsatro_battle_contest_vote_button_2);

		startLoadingPhase();
	}

	@Override
	public final void updateContent(BelsatroScreenActivity act, Bundle bundle) {
		act.setHasToolbar(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		if(loader != null) {
			updateContestData(loader.getContest(), loader.getParticipants());
			// The check compares by reference: a new loader instance gets its own listener, while
			// repeated updateContent calls on the same loader add nothing.
			if(listenedLoader != loader) {
				listenedLoader = loader;
				loader.addOnDataListener((contestData, participants) -> updateContestData(contestData, participants));
			}
		}
	}

	public final void updateContestData(BelsatroContestData contest, List<BelsatroParticipantData> participants) {
		// A null contest leaves the fragment in its loading phase, because startContentPhase is
		// only reached further down.
		if(contest == null) {
			return;
		}
		// The connection is tied to this fragment through startConnection(this), and each update
		// it delivers re-runs updateContent with the arguments the connection passes.
		if(!firebaseConnected && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
			d("Connect to firebase");
			ContestFirebaseConnection.init(contest.getKey()).setOnUpdate(this::updateContent).startConnection(this);
			firebaseConnected = true;
		}

		startContentPhase();
		d("updateContestData: %s", contest.getKey());
		this.contest = contest;

		titleView.setText(contest.getTitle());
		descriptionView.setText(contest.getText());

		// Update contest participants
		if(this.contest != null && participants != null && !participants.isEmpty()) {
			d("updateContestParticipants: %s", this.contest.getKey());

			// Only the first two participants are shown. With exactly one participant neither side
			// is updated, and entries after the second are ignored.
			if(participants.size() >= 2) {
				String contestKey = this.contest.getKey();

				BelsatroParticipantData p1 = participants.get(0);
				BelsatroParticipantData p2 = participants.get(1);

				// A null entry leaves that side's button and view with whatever they held before.
				if(p1 != null) {
					voteButton1.setContestKey(contestKey);
					voteButton1.setParticipantKey(p1.getKey());
					participantView1.update(this.contest, p1, "no_button");
				}

				if(p2 != null) {
					voteButton2.setContestKey(contestKey);
					voteButton2.setParticipantKey(p2.getKey());
					participantView2.update(this.contest, p2, "no_button");
				}
			}
		}
	}
}
