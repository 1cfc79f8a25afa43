/*
 * Tests the convo chat screen and its channel list against a backend, each as a freshly logged-in
 * anonymous user with no channels stored on the device. The helpers find the first shown view by
 * id, type and send a message, open toolbar dropdown entries and read the first channel row's
 * title. myChannelsOnTheServer empties the local channels, fetches the user's "convo-assistant"
 * channels and reads their titles back from Realm. Its result therefore reflects only what the
 * server returned.
 */
package com.belsatro.sdk.activity.convo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.web.request.convo.FetchMyConvoChannels;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;
import com.belsatro.studio.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** The chat of the seeded convo and its channel list, as a new anonymous user. */
@RunWith(RobolectricTestRunner.class)
public class ConvoTest {

    @Before
    public void startAsANewUser() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        BackendTestSupport.loginAnonymous();
        forgetStoredChannels(); // the database outlives a test; a new user's device holds no channel
    }

    private static void forgetStoredChannels() {
        // Removes every stored channel in one transaction and waits for it to finish before
        // returning.
        BelsatroRealmHelper.transaction(realm -> realm.where(ConvoChannelData.class).findAll().deleteAllFromRealm()).runTransactionSync();
    }

    /** The first shown view with the id, or null. */
    private static View shown(Activity activity, int id) {
        List<View> found = AppStart.shownViews(activity, id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Types the message into the shown channel and sends it. */
    private static void send(Activity convo, String message) throws Exception {
        // The send field can appear only some time after the chat opens, so the helper waits up to
        // 10 seconds for it before typing.
        AppStart.idleUntil(() -> shown(convo, R.id.convo_messages_send_edit_text) != null, 10_000);
        ((EditText) shown(convo, R.id.convo_messages_send_edit_text)).setText(message);
        shown(convo, R.id.convo_messages_send_button).performClick();
    }

    /** Opens the toolbar's dropdown (its right button) and taps the entry with the text. */
    private static void tapToolbarEntry(Activity convo, String text) throws Exception {
        BelsatroToolbar toolbar = AppStart.find(convo.getWindow().getDecorView(), BelsatroToolbar.class);
        // The dropdown is opened by clicking the navigation view found inside the toolbar.
        AppStart.find(toolbar, BelsatroNavigationView.class).performClick();
        AppStart.tapText(convo, text);
    }

    /** The title of the channel list's first shown row, or null. */
    private static String channelRowTitle(Activity convo) {
        View title = shown(convo, R.id.convo_channel_list_row_title);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    private static List<String> myChannelsOnTheServer() throws Exception {
        // Clearing first means the Realm read below sees only the channels the fetch has just
        // stored.
        forgetStoredChannels();
        // The fetch must report success, or the test fails here.
        assertTrue(BackendTestSupport.run(new FetchMyConvoChannels("convo-assistant")));
        return BelsatroRealmHelper.read(realm -> realm.where(ConvoChannelData.class).findAll()
                .stream().map(ConvoChannelData::getTitle).collect(Collectors.toList())).runTransactionSync();
    }

    @Test
    public void aSentMessageAndTheBotsReplyShowInTheChat() throws Exception {
        Activity convo = AppStart.open("belsatro://convo/convo-assistant");
        send(convo, "How do I vote?");
        AppStart.shows(convo, "How do I vote?");
        AppStart.idleUntil(() -> AppStart.shownTexts(convo.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith("Open Vote in the bottom bar")), 10_000);
        List<String> texts = AppStart.shownTexts(convo.getWindow().getDecorView());
        // The reply also states the message count; one sent message gives "You have sent 1
        // messages here." On failure, the message lists all shown texts.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.endsWith("You have sent 1 messages here.")));
    }

    @Test
    public void theChannelListShowsTheUsersChannelUntilItIsDeleted() throws Exception {
        Activity convo = AppStart.open("belsatro://convo/convo-assistant");
        send(convo, "Opening hours?");
        AppStart.idleUntil(() -> AppStart.shownTexts(convo.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith("Thanks")), 10_000);
        tapToolbarEntry(convo, "Channels");
        // A new channel is titled with its first message, so its row reads "Opening hours?".
        AppStart.idleUntil(() -> "Opening hours?".equals(channelRowTitle(convo)), 10_000);
        assertEquals("Opening hours?", channelRowTitle(convo));
        AppStart.tapText(convo, "Opening hours?");
        // Waits until the channel list is gone and the send field is back, that is until the
        // channel is open, before deleting it from the toolbar.
        AppStart.idleUntil(() -> channelRowTitle(convo) == null && shown(convo, R.id.convo_messages_send_edit_text) != null, 10_000);
        tapToolbarEntry(convo, "Delete channel");
        AppStart.idleUntil(() -> false, 1_000); // the delete request ends
        // The delete must have reached the server: re-fetching gives no channel.
        assertEquals(List.of(), myChannelsOnTheServer());
    }

    @Test
    public void twoQuickSendsOnANewChannelMakeOneChannel() throws Exception {
        Activity convo = AppStart.open("belsatro://convo/convo-assistant");
        send(convo, "First question");
        send(convo, "Second question"); // at once, before the channel of the first send exists
        AppStart.idleUntil(() -> AppStart.shownTexts(convo.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith("Thanks")), 10_000);
        AppStart.idleUntil(() -> false, 1_000); // the other requests end
        // Both sends must land in a single channel on the server, titled with the first message.
        assertEquals(List.of("First question"), myChannelsOnTheServer());
    }
}
