/*
 * Hosts a conversation by choosing a channel and pushing a channel fragment on top, with toolbar
 * buttons to delete the current channel or open the channel list. updateContent loads the convo
 * for the key in the arguments. When that convo has settings, loadChannel reads its channels from
 * Realm, most recently updated first, and shows the first one. If there are none, it shows a
 * channel fragment with no chat key, whose first send creates a channel. Picking a channel from
 * the list also goes through showChannel, and channelFragment tracks the fragment last shown so
 * delete can act on it.
 */
package com.belsatro.sdk.activity.convo;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.convo.DeleteConvoChannel;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

public class BelsatroConvoFragment extends BelsatroContentFragment implements OnBackListener {

    public BelsatroConvoChannelFragment channelFragment;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_convo_fragment;
    }

    @Override
    public final void onLayoutCreated(View rootView, Bundle savedInstanceState) {
        this.startLoadingPhase();

        this.addTopRightButtons();
    }

    public final void addTopRightButtons() {
        this.addTopRightButton(BelsatroButtonConfig.create("delete_channel")
                .setText(BelsatroSettings.getString(R.string.belsatro_convo_navigation_delete_channel_text))
                .setHideTextInToolbar(true)
                .setImageRes(R.drawable.belsatro_ic_unvote)
                .setOnClickListener(this::deleteChannel));
        this.addTopRightButton(BelsatroButtonConfig.create("channel_list")
                .setText(BelsatroSettings.getString(R.string.belsatro_convo_navigation_channel_list_text))
                .setImageRes(R.drawable.belsatro_ic_list)
                .setOnClickListener(this::openChannelList));
    }

    public final void openChannelList(View view) {
        BelsatroConvoChannelListFragment fragment = new BelsatroConvoChannelListFragment();
        // Copies the current arguments and sets the convo key explicitly, so the list fetches
        // channels for the same conversation.
        Bundle args = new Bundle(this.getArguments());
        args.putString("intent_convo_key", this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null);
        fragment.setArguments(args);
        // A selection shows that channel on top of the list.
        fragment.setOnChannelSelectedListener(this::showChannel);
        this.addOnTop(fragment, true, false);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        BelsatroSDK.getConvo(this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null)
                .onData(this::onConvoData)
                .load();
    }

    public final void onConvoData(ConvoData data) {
        // Without convo data or its settings, no channel fragment is shown.
        if (data == null || data.getSettings() == null) return;
        this.loadChannel();
    }

    public final void loadChannel() {
        BelsatroRealmHelper
                .read((BelsatroRealmHelper.BelsatroTransaction<List<ConvoChannelData>>) this::queryChannels)
                .onResult(data -> {
                    // With no channels, showChannel(null) opens a fragment without
                    // "intent_chat_key", so its send path creates a channel.
                    if (data == null || data.isEmpty()) {
                        this.showChannel((ConvoChannelData) null);
                        return;
                    }
                    ConvoChannelData element = data.get(0);
                    if (element != null) {
                        this.showChannel(element);
                    }
                }).runTransactionAsync();
    }

    /**
     * Filters by this fragment's convo key and orders by "updated" descending, so index 0 is the
     * most recently updated channel.
     */
    public final List<ConvoChannelData> queryChannels(Realm r) {
        RealmResults<ConvoChannelData> data = r.where(ConvoChannelData.class)
                .equalTo("convoKey", this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null)
                .sort("updated", Sort.DESCENDING)
                .findAll();
        // copyFromRealm detaches the results so the list stays usable after the read ends.
        return data != null ? r.copyFromRealm(data) : data;
    }

    public final void deleteChannel(View view) {
        // A delete request is only sent when the channel fragment was opened with a non-empty chat
        // key and still holds a key. Either way the reference is dropped and the channel list
        // opens.
        if (this.channelFragment != null && !CTextUtils.isEmpty(this.channelFragment.getArguments() != null ? this.channelFragment.getArguments().getString("intent_chat_key") : null)) {
            this.channelFragment.logDebug("Channel deletion");
            if (this.channelFragment.channelKey != null) {
                new DeleteConvoChannel(this.channelFragment.channelKey).runRequest();
            }
        }
        this.channelFragment = null;
        this.openChannelList(view);
    }

    public final void showChannel(ConvoChannelData channelData) {
        // Each call creates a new channel fragment and pushes it; a null channel simply leaves out
        // the chat key argument.
        Bundle args = new Bundle(this.getArguments());
        args.putString("intent_convo_key", this.getArguments() != null ? this.getArguments().getString("intent_convo_key") : null);
        if (channelData != null) {
            args.putString("intent_chat_key", channelData.getKey());
        }
        this.channelFragment = new BelsatroConvoChannelFragment();
        this.channelFragment.setArguments(args);
        this.addOnTop(channelFragment, true, false);
    }

    @Override
    public boolean onUpClick() {
        // Up and back are delegated to the shared helper and the fragment back stack.
        return UpClickHelper.handleUpClick(this);
    }

    @Override
    public boolean onBackPressed() {
        return this.popBackStack();
    }
}
