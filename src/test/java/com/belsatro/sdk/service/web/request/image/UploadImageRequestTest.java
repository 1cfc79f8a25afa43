/*
 * Uploads a real JPEG file to the test backend as an anonymous user and follows the image through
 * the local database. The uploaded image must appear in the user's stored image list. After that
 * list is deleted locally, FetchMyImages must rebuild it from the server. Finally the image is
 * entered into a contest, which must store a participant that refers to it.
 */
package com.belsatro.sdk.service.web.request.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.FetchMyImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadImageRequestTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
    }

    /**
     * Reads the keys of the images in the user's stored list; it relies on the list existing,
     * because a missing list makes getImages throw.
     */
    private static List<String> myStoredImages(String userKey) {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroImageList list = BelsatroImageList.getImageList(realm, userKey);
            return list.getImages().stream().map(BelsatroImageData::getKey).collect(Collectors.toList());
        }).runTransactionSync();
    }

    @Test
    public void anUploadedImageIsStoredInTheUsersListListedByTheServerAndEntersAContest() throws Exception {
        // A real temporary JPEG is written with ImageIO so that the upload has file content to
        // send; the file is deleted when the JVM exits.
        File file = File.createTempFile("upload", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        String userKey = BelsatroSettings.user().getMyUserKey();

        // After a successful upload, the image is stored locally under the user's list.
        assertTrue(BackendTestSupport.run(new UploadImageRequest(7, Uri.fromFile(file), "Harbour", "At dusk")));
        List<String> stored = myStoredImages(userKey);
        assertEquals(1, stored.size());
        String key = stored.get(0);
        // copyFromRealm returns a detached copy, so the title can still be read after the read
        // transaction has closed.
        BelsatroImageData image = BelsatroRealmHelper.read(realm ->
                realm.copyFromRealm(realm.where(BelsatroImageData.class).equalTo("key", key).findFirst())).runTransactionSync();
        assertEquals("Harbour", image.getTitle());

        // Deleting the local list means the next check can pass only if FetchMyImages stores the
        // list from the server's answer.
        BelsatroRealmHelper.transaction(realm -> realm.where(BelsatroImageList.class).equalTo("listID", userKey).findAll()
                .deleteAllFromRealm()).runTransactionSync();
        assertTrue(BackendTestSupport.run(new FetchMyImages(null)));
        // The list from the server holds exactly the uploaded key.
        assertEquals(List.of(key), myStoredImages(userKey));

        // Entering a contest with it makes a new participant.
        assertTrue(BackendTestSupport.run(new ParticipateContest("contest-photo", key)));
        // A participant of contest-photo whose image key equals the uploaded key shows that the
        // entry was stored.
        assertTrue(BelsatroRealmHelper.read(realm -> realm.where(BelsatroParticipantData.class).equalTo("contestKey", "contest-photo").findAll()
                .stream().anyMatch(p -> key.equals(p.getImageKey()))).runTransactionSync());
    }
}
