package com.belsatro.sdk.service.web.request.convo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ConvoRequestsTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
    }

    @Test
    public void aNewChannelAndAMessageWithTheBotsReplyAreStored() throws Exception {
        PostConvoChannel channel = new PostConvoChannel("convo-assistant", "How do I vote?");
        assertTrue(BackendTestSupport.run(channel));
        String key = channel.getChannelKey();
        assertEquals("How do I vote?", BelsatroRealmHelper.read(realm ->
                realm.where(ConvoChannelData.class).equalTo("key", key).findFirst().getTitle()).runTransactionSync());

        assertTrue(BackendTestSupport.run(new PostConvoMessage("How do I vote?", key)));
        List<ConvoMessageData> messages = BelsatroRealmHelper.read(realm ->
                realm.copyFromRealm(realm.where(ConvoMessageData.class).equalTo("channelKey", key).findAll())).runTransactionSync();
        assertEquals(2, messages.size());
        ConvoMessageData mine = messages.stream().filter(m -> "user".equals(m.getActorType())).findFirst().orElse(null);
        ConvoMessageData bot = messages.stream().filter(m -> "bot".equals(m.getActorType())).findFirst().orElse(null);
        assertEquals("How do I vote?", mine.getMessage());
        assertNotNull(bot);
        assertFalse(bot.getMessage().isEmpty());
    }

    private static List<String> myChannels() throws Exception {
        assertTrue(BackendTestSupport.run(new FetchMyConvoChannels("convo-assistant")));
        return BelsatroRealmHelper.read(realm -> realm.where(ConvoChannelData.class).equalTo("convoKey", "convo-assistant").findAll()
                .stream().map(ConvoChannelData::getKey).collect(Collectors.toList())).runTransactionSync();
    }

    @Test
    public void theUsersChannelsAreListedUntilOneIsDeleted() throws Exception {
        PostConvoChannel channel = new PostConvoChannel("convo-assistant", "Opening hours?");
        assertTrue(BackendTestSupport.run(channel));
        assertEquals(List.of(channel.getChannelKey()), myChannels());

        assertTrue(BackendTestSupport.run(new DeleteConvoChannel(channel.getChannelKey())));
        assertEquals(List.of(), myChannels());
    }
}
