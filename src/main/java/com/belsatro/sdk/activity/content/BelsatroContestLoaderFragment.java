/*
 * Resolves a contest participant link into the contest screen with the participant screen on top.
 * updateContent loads the participant, and its contest key drives loading the contest and, when
 * the local store has too few participants, the contest's participant list. Each callback stores
 * its result in the shared fields and calls launchWhenReady, which starts both activities once all
 * are present and then finishes this screen. A 10-second timer launches with whatever is present,
 * without waiting for participants, or finishes when contest or participant data is missing.
 */
package com.belsatro.sdk.activity.content;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Loader fragment to load contest participant data.
 */

public class BelsatroContestLoaderFragment extends BelsatroContentFragment {

    /**
     * Filled from the participant list request; launchWhenReady checks the flags below, not this
     * list.
     */
    public final ArrayList<BelsatroParticipantData> participants = new ArrayList<>();
    public BelsatroContestData contestData;
    public BelsatroParticipantData participantData;
    /**
     * participantsLoaded is only set true from the list callback if loading had already been
     * reported as started, or directly when enough participants are stored.
     */
    public boolean participantsLoading = false;
    public boolean participantsLoaded = false;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_loader_fragment;
    }

    @Override
    public final void onLayoutCreated(View contentRoot, Bundle content) {
        setLogTag("ParticipantLoadFragment");
        d("Loading participant & contest data from participant dynamic link");
        // Starts the fallback timer as soon as the layout exists, before any data request.
        BelsatroWorkService.runOnUiThreadDelayed(waitTimeout, TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * After 10 s this launches even when participantsLoaded is false, as long as contest and
     * participant data have arrived.
     */
    public final Runnable waitTimeout = () -> {
        FragmentActivity activity = getActivity();
        if (activity == null || contestData == null || participantData == null) {
            w("Skip waiting, finish() c[%s] p[%s] act[%s]",
                    contestData != null, participantData != null, activity != null);
            finish();
        } else {
            d("skip waiting");
            launchContent(activity);
        }
    };

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle intentBundle) {
        // The loading phase is started before the key check, so a missing key also finishes while
        // in loading state.
        startLoadingPhase();
        String participantKey = intentBundle.getString("intent_participant_key");
        if (TextUtils.isEmpty(participantKey)) {
            finish();
            return;
        }
        d("load participant: %s", participantKey);
        // A null participant finishes at once; otherwise its contest key starts the next two
        // loads.
        BelsatroSDK.getSingleParticipant(participantKey)
                .onData(participantData -> {
                    this.participantData = participantData;
                    if (participantData != null) {
                        loadContestData(participantData.getContestKey());
                    } else {
                        finish();
                    }
                })
                .load();
    }

    public final void loadContestData(String contestKey) {

        // Example: a stored participant count of 0 or 1 for this contest gives false and a network
        // fetch; 2 or more gives true and skips it.
        Boolean enoughParticipants = BelsatroRealmHelper.read(
                realm -> BelsatroParticipantData
                        .getContestParticipants(realm, contestKey, null).size() > 1).getData();
        // A null read result goes to the else branch, so an unreadable store is treated as having
        // enough participants.
        if (enoughParticipants != null && !enoughParticipants) {
            d("loading contest[%s] participants", contestKey);
            BelsatroSDK.getContestParticipants(contestKey, null)
                    .onData(list -> {
                        if (list != null) {
                            participants.addAll(list);
                            d("participants loaded: %d", participants.size());
                            // A null list leaves participantsLoaded false, so only the timeout can
                            // launch in that case.
                            if (participantsLoading) participantsLoaded = true;
                        }
                        launchWhenReady();
                    })
                    .onLoadingStarted(() -> {
                        participantsLoading = true;
                        d("participants loading started");
                    })
                    .setUpdateInterval(0L).load();
        } else {
            d("Enough participants in contest[%s]", contestKey);
            // Both flags are set together so launchWhenReady's participant check passes at once.
            participantsLoading = true;
            participantsLoaded = true;
        }

        d("load contest: %s", contestKey);
        // The contest load runs in both branches and in parallel with any participant fetch;
        // whichever callback arrives last triggers the launch.
        BelsatroSDK.getContest(contestKey)
                .onData(data -> {
                    contestData = data;
                    launchWhenReady();
                })
                .load();
    }

    /**
     * Checking if there is all data needed and launch contest
     * and participant.
     */
    public final void launchWhenReady() {
        FragmentActivity activity = getActivity();
        if (activity == null || contestData == null || participantData == null) {
            d("something missing c[%s] p[%s] act[%s]",
                    contestData != null, participantData != null, activity != null);
            return;
        }
        // Checked after the data check, so a launch waits for contest data, participant data and
        // the participant list.
        if (!participantsLoaded) {
            d("participants not loaded");
            return;
        }
        launchContent(activity);
    }

    /**
     * Opens the contest screen with the participant screen on top of it.
     */
    public final void launchContent(@NonNull FragmentActivity activity) {
        if (contestData == null || participantData == null) return;
        d("launch: contestKey[%s] participantKey[%s]",
                contestData.getKey(), participantData.getKey());
        // The contest intent comes first and the participant intent last, so startActivities puts
        // the participant on top, and pressing back shows the contest.
        ArrayList<Intent> backStack = new ArrayList<>();
        // fake back stack
        backStack.add(new OnBelsatroContentClick()
                .setTarget(BelsatroContentType.CONTEST)
                .setContestKey(contestData.getKey())
                .makeBelsatroContentIntent(activity));
        // actual content
        backStack.add(new OnBelsatroContentClick()
                .setTarget(BelsatroContentType.PARTICIPANT)
                .setContestKey(contestData.getKey())
                .setParticipantKey(participantData.getKey())
                .makeBelsatroContentIntent(activity));
        // Finishing right after startActivities removes this loader from the task, so back does
        // not return to it.
        ContextCompat.startActivities(activity, backStack.toArray(new Intent[0]));
        finish();
    }

}
