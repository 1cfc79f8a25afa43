/*
 * Shows one conversation channel's messages and sends new ones. On layout it reads the channel key
 * from the arguments and loads every stored message for that key from Realm, oldest first. A send
 * adds the user's text to the adapter at once, shows a pending row with three pulsing bubbles and
 * posts the message. When no channel key exists yet, it first requests a new channel, stores the
 * returned key and only then posts the message. Each request's after-request callback removes the
 * pending row, stops the animations and appends the newest bot message read from Realm.
 */
package com.belsatro.sdk.activity.convo;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.convo.PostConvoChannel;
import com.belsatro.sdk.service.web.request.convo.PostConvoMessage;
import com.belsatro.sdk.util.engine.TimeUtilEngine;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

public class BelsatroConvoChannelFragment extends BelsatroContentFragment {


    public RecyclerView messagesRecycler;
    public EditText messageInput;
    public View sendLoadingSpinner;
    /**
     * Null until a channel exists. It is set from the "intent_chat_key" argument or from the
     * channel-creation response, and it decides which send path onSendClick takes.
     */
    public String channelKey;
    /**
     * Added to the adapter as a header after the last message while a send is in flight, and
     * removed in every completion callback that ends that send.
     */
    public CardView pendingMessageCard;
    public final ChatAdapter adapter = new ChatAdapter();
    /**
     * Delays the start of each bubble animation; stopBubbles removes every callback posted here at
     * once by passing null.
     */
    public final Handler handler = new Handler();
    public ImageView pendingBubbleFirst;
    public ImageView pendingBubbleSecond;
    public ImageView pendingBubbleThird;
    /**
     * True from the start of channel creation until its success or its completion without a key.
     * While it is set and no key exists, new sends are ignored, so a second channel is not
     * requested.
     */
    private boolean channelRequestPending;
    /**
     * Keeps each bubble's running animation so a restart can cancel the old one and stopBubbles
     * can cancel all of them.
     */
    private final Map<ImageView, AnimatorSet> bubbleAnimators = new HashMap<>();

    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_single_channel_fragment;
    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        messagesRecycler = findViewById(R.id.convo_messages_recycler);
        messagesRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        messagesRecycler.setAdapter(adapter);

        sendLoadingSpinner = findViewById(R.id.convo_messages_send_loading_spinner);
        messageInput = findViewById(R.id.convo_messages_send_edit_text);
        ImageButton sendButton = findViewById(R.id.convo_messages_send_button);
        sendButton.setOnClickListener(this::onSendClick);

        // Inflated with no parent; the card only appears on screen once it is inserted into the
        // adapter as a header.
        View pendingMessage = LayoutInflater.from(getContext()).inflate(R.layout.convo_pending_message_bubble, null);
        pendingMessageCard = pendingMessage.findViewById(R.id.convo_pending_message_card);
        pendingBubbleFirst = pendingMessage.findViewById(R.id.convo_pending_message_bubble_first);
        pendingBubbleSecond = pendingMessage.findViewById(R.id.convo_pending_message_bubble_second);
        pendingBubbleThird = pendingMessage.findViewById(R.id.convo_pending_message_bubble_third);


        Bundle args = getArguments();
        // The key must be read before loadMessages, because the Realm query there filters on it.
        this.channelKey = args != null ? args.getString("intent_chat_key") : null;

        this.loadMessages();
    }

    public final void onSendClick(View v) {
        String message = this.messageInput.getText().toString().strip();
        // Input that is empty after stripping is dropped; for example "   " strips to "". A tap
        // while a channel is still being created and no key exists yet is also ignored.
        if (message.isEmpty() || (this.channelKey == null && this.channelRequestPending)) {
            return;
        }

        QLog.d("ConvoSingleChannelFragment", message);

        if (this.channelKey != null) {
            this.addLocalMessage(message);
            // Using getRealItemCount as the position places the pending row directly after the
            // message just added.
            this.adapter.addHeader(this.adapter.getRealItemCount(), this.pendingMessageCard);
            // Staggered starts at 0, 500 and 750 ms make the three bubbles pulse out of step.
            animateBubble(pendingBubbleFirst, 0);
            animateBubble(pendingBubbleSecond, 500);
            animateBubble(pendingBubbleThird, 750);
            this.messageInput.getText().clear();
            this.sendLoadingSpinner.setVisibility(View.VISIBLE);
            // A channel already exists, so the message is posted directly and its after-request
            // callback undoes the pending state.
            new PostConvoMessage(message, this.channelKey)
                    .setOnAfterRequestListener(result -> {
                        this.adapter.removeHeader(this.pendingMessageCard);
                        this.stopBubbles();
                        this.sendLoadingSpinner.setVisibility(View.INVISIBLE);
                        this.updateContent();
                    })
                    .runRequest();
        } else {
            this.addLocalMessage(message);
            this.adapter.addHeader(this.adapter.getRealItemCount(), this.pendingMessageCard);
            animateBubble(pendingBubbleFirst, 0);
            animateBubble(pendingBubbleSecond, 500);
            animateBubble(pendingBubbleThird, 750);
            this.messageInput.getText().clear();
            // The convo key from the arguments tells the server which conversation the new channel
            // belongs to.
            PostConvoChannel channelRequest = new PostConvoChannel(this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null, message);
            this.sendLoadingSpinner.setVisibility(View.VISIBLE);
            // Set before runRequest so that a tap during the request hits the early return above.
            this.channelRequestPending = true;
            channelRequest.setOnAfterRequestListener(result -> {
                // Without a new key the channel was not created, so the pending state is cleared.
                if (this.channelKey == null) {
                    this.channelRequestPending = false;
                    this.sendLoadingSpinner.setVisibility(View.INVISIBLE);
                    this.adapter.removeHeader(this.pendingMessageCard);
                    this.stopBubbles();
                    this.updateContent();
                }
            });
            // Storing the returned key first means later sends take the direct path; the pending
            // row stays until the message post itself completes.
            channelRequest.setOnSuccessListener(() -> {
                this.channelKey = channelRequest.getChannelKey();
                this.channelRequestPending = false;

                new PostConvoMessage(message, this.channelKey)
                        .setOnAfterRequestListener(result -> {
                            this.sendLoadingSpinner.setVisibility(View.INVISIBLE);
                            this.adapter.removeHeader(this.pendingMessageCard);
                            this.stopBubbles();
                            this.updateContent();
                        })
                        .runRequest();
            }).runRequest();
        }
        // Runs right away for both paths, so the newest bot message is read once now and again
        // after each request finishes.
        this.updateContent();
    }

    // Pulses the bubble's size and tint endlessly
    public void scaleViewAnim(ImageView view) {
        // Scale goes 0.8 to 1 to 0.8, and all three animators share a duration of 1000 ms so size
        // and tint stay in step.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f, 0.8f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f, 0.8f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleX.setDuration(1000);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setDuration(1000);

        // Drives ImageView.setColorFilter with a tint that fades from white to near-black and
        // back.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(view, "colorFilter", new ArgbEvaluator(),
                Color.argb(255, 255, 255, 255), Color.argb(255, 10, 10, 10), Color.argb(255, 255, 255, 255));
        colorAnim.setRepeatCount(ObjectAnimator.INFINITE);
        colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnim.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, colorAnim);
        // put returns the set already running on this bubble; cancelling it keeps two endless
        // animations from driving the same view.
        AnimatorSet previous = bubbleAnimators.put(view, animatorSet);
        if (previous != null) {
            previous.cancel();
        }
        animatorSet.start();
    }

    /**
     * Reads only the newest bot message for this channel (descending by "created", first match)
     * and copies it out of Realm so it can still be used after the transaction ends. It is added
     * under its own key, then the list is refreshed and scrolled.
     */
    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        BelsatroRealmHelper
                .transaction(realm -> {
                    ConvoMessageData data = realm.where(ConvoMessageData.class)
                            .equalTo("channelKey", channelKey)
                            .equalTo("actorType", "bot")
                            .sort("created", Sort.DESCENDING)
                            .findFirst();
                    return data != null ? realm.copyFromRealm(data) : null;
                })
                .onResult(data -> {
                    if (data != null) {
                        adapter.add(data.getKey(), data);
                    }
                    adapter.setLoading(false);
                    adapter.notifyDataSetChanged();
                    // Math.max keeps the target at 0 for an empty list; with 0 items, max(0, -1)
                    // gives 0.
                    messagesRecycler.smoothScrollToPosition(Math.max(0, adapter.getRealItemCount() - 1));
                    this.startContentPhase();
                }).runTransactionAsync();
    }

    /**
     * Builds a "user" message that exists only in the adapter; nothing is written to Realm here.
     * Its key is the current date string followed by the message's hash code.
     */
    public final void addLocalMessage(String message) {
        ConvoMessageData data = new ConvoMessageData();
        TimeUtilEngine time = new TimeUtilEngine();
        data.setMessage(message);
        data.setActorType("user");
        String date = time.getDateNow().toString();
        this.adapter.add(String.valueOf(date + message.hashCode()), data);
    }

    /**
     * Full reload: clears the adapter, then adds every message for the channel in ascending
     * "created" order, so the last row is the newest and the scroll lands on it.
     */
    public final void loadMessages() {
         BelsatroRealmHelper.transaction(realm -> {
            RealmResults<ConvoMessageData> data = realm.where(ConvoMessageData.class)
                    .equalTo("channelKey", channelKey)
                    .sort("created", Sort.ASCENDING)
                    .findAll();
            return data != null ? realm.copyFromRealm(data) : null;
        }).onResult(data -> {
             this.adapter.clear();
             if (data != null) {
                 for (ConvoMessageData element: data) {
                     this.adapter.add(element.getKey(), element);
                 }
             }
             this.adapter.setLoading(false);
             this.adapter.notifyDataSetChanged();
             this.messagesRecycler.smoothScrollToPosition(Math.max(0, this.adapter.getRealItemCount() - 1));
             this.startContentPhase();
        }).runTransactionAsync();
    }

    /**
     * "duration" is the start delay in milliseconds. Once started, the pulse repeats until the
     * bubble is removed.
     */
    public final void animateBubble(ImageView bubble, int duration) {
        // Posted on the shared handler so stopBubbles can also cancel starts that have not run
        // yet.
        this.handler.postDelayed(() -> {
            scaleViewAnim(bubble);
        }, duration);
    }

    /**
     * Removes pending starts before cancelling running sets; otherwise a delayed start could begin
     * a bubble after the stop.
     */
    private void stopBubbles() {
        this.handler.removeCallbacksAndMessages(null);
        for (AnimatorSet set : this.bubbleAnimators.values()) {
            set.cancel();
        }
        this.bubbleAnimators.clear();
    }

    @Override
    public void onDestroyView() {
        // Stops animations and pending starts before the base class tears down the view they act
        // on.
        this.stopBubbles();
        super.onDestroyView();
    }
}
