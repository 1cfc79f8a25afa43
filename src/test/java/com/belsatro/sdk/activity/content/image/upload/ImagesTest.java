/*
 * Exercises the user's own images end to end against the backend that BackendTestSupport starts.
 * It covers picking an image for a request id, deleting one, sending a gallery or camera picture
 * to the upload screen, cropping and uploading with a title, and editing an image's or a contest
 * participant's title and text. Each test starts the backend and the app, then logs in
 * anonymously, and builds real screens with Robolectric. Results are read back from the server by
 * emptying the stored list and fetching it again. Listeners registered under a request id carry
 * picks back to the test.
 */
package com.belsatro.sdk.activity.content.image.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.service.web.request.user.FetchMyImages;
import com.belsatro.studio.AppStart;
import com.canhub.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** My images: picking, deleting, cropping and uploading, editing, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp", shadows = ImagesTest.BitmapFactoryOnThisDevice.class)
public class ImagesTest {

    /**
     * The device's BitmapFactory.decodeResource answers null for a resource that is no image file
     * (the upload screen clears its crop view with a colour); Robolectric's throws instead.
     */
    @Implements(BitmapFactory.class)
    public static class BitmapFactoryOnThisDevice extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            try {
                // Robolectric's own decoder handles real image resources; only its
                // NotFoundException is turned into null.
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException notAnImageFile) {
                return null;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        BackendTestSupport.loginAnonymous();
    }

    private static Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /** My images as the server lists them (fetched again into the emptied list). */
    private static List<BelsatroImageData> myImagesOnTheServer() throws Exception {
        String userKey = BelsatroSettings.user().getMyUserKey();
        // Deleting the user's stored lists first means what is read below can only come from this
        // fetch, not from earlier state.
        BelsatroRealmHelper.transaction(realm -> realm.where(BelsatroImageList.class).equalTo("listID", userKey).findAll()
                .deleteAllFromRealm()).runTransactionSync();
        assertTrue(BackendTestSupport.run(new FetchMyImages(null)));
        return BelsatroRealmHelper.read(realm -> {
            BelsatroImageList list = BelsatroImageList.getImageList(realm, userKey);
            // A missing list yields an empty result. copyFromRealm detaches the images, so they
            // stay readable after the read ends.
            return list == null ? new ArrayList<BelsatroImageData>() : new ArrayList<>(realm.copyFromRealm(list.getImages()));
        }).runTransactionSync();
    }

    private static String uploadOne() throws Exception {
        // Uploads a 40×20 picture titled "Harbour", which is the title the edit tests wait for.
        assertTrue(BackendTestSupport.run(new UploadImageRequest(7, picture(40, 20), "Harbour", null)));
        // Returns the key of the first image in the server's list, read through the
        // emptied-and-refetched path.
        return myImagesOnTheServer().get(0).getKey();
    }

    private static Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
    }

    /** Waits for a shown view with the id and taps it. */
    private static void tap(Activity activity, int id) throws Exception {
        // Both checks are needed, because a view can be in the hierarchy before it is shown, and
        // performClick below needs the view to be present.
        AppStart.idleUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), 15_000);
        activity.findViewById(id).performClick();
    }

    /** A pick listener (held by the caller) of the request id that keeps the picked key. */
    private static PickImageListener pickListener(int requestId, AtomicReference<String> picked) {
        return pickListener(requestId, picked, new AtomicInteger());
    }

    /** The same, also counting the cancels reported for the request id. */
    private static PickImageListener pickListener(int requestId, AtomicReference<String> picked, AtomicInteger canceled) {
        PickImageListener listener = new PickImageListener() {
            public void onImagePicked(String imageKey) { picked.set(imageKey); }
            public void onMultipleImagesPicked(String[] imageKeys) { }
            public void onImagePickCanceled() { canceled.incrementAndGet(); }
            public void onImageUploadStarted() { }
            public void onImageUploadFailed() { }
        };
        // The listener is registered under requestId, and a screen opened with the same request id
        // reports its picks and cancels to it.
        BelsatroSettings.image().addImagePickListener(requestId, listener);
        return listener;
    }

    /** The picture of the upload screen that the image selection has opened. */
    private static String uploadScreensPicture() {
        // getNextStartedActivity removes the intent it returns, so each call reads the upload
        // screen started since the previous call.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picture's URI travels as a string inside a bundle extra of the upload intent.
        return upload.getBundleExtra("intent_popup_bundle").getString("intent_image_uri_data");
    }

    @Test
    public void anImageOfMineIsPickedForItsRequester() throws Exception {
        String key = uploadOne();
        AtomicReference<String> picked = new AtomicReference<>();
        PickImageListener listener = pickListener(77, picked);

        // Opening the screen with request id 77 ties a tap on the first row's button to the
        // listener registered above.
        tap(open(new OnBelsatroContentClick().setImageRequestID(77).makeBelsatroContentIntent(RuntimeEnvironment.getApplication())),
                R.id.image_grid_row_button);
        AppStart.idleUntil(() -> picked.get() != null, 5_000);
        assertEquals(key, picked.get());
    }

    @Test
    public void aPickedImageIsNotAlsoReportedAsCanceled() throws Exception {
        String key = uploadOne();
        AtomicReference<String> picked = new AtomicReference<>();
        AtomicInteger canceled = new AtomicInteger();
        PickImageListener listener = pickListener(78, picked, canceled);

        tap(open(new OnBelsatroContentClick().setImageRequestID(78).makeBelsatroContentIntent(RuntimeEnvironment.getApplication())),
                R.id.image_grid_row_button);
        AppStart.idleUntil(() -> picked.get() != null, 5_000);
        // Idles 500 ms after the pick, so a cancel reported while the screen closes would still be
        // counted.
        AppStart.idleUntil(() -> false, 500); // the screen closes
        assertEquals(key, picked.get());
        assertEquals("cancels reported after the pick", 0, canceled.get());
    }

    @Test
    public void aGalleryOrCameraPictureGoesToTheUploadScreen() throws Exception {
        Uri gallery = picture(40, 20);
        Activity select = open(OnBelsatroContentClick.internalUrl("belsatro://select_image/my-images")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication()));
        AppStart.tapText(select, "Gallery");
        ShadowActivity.IntentForResult picker = shadowOf(select).getNextStartedActivityForResult();
        // The gallery's result carries the picked URI as its data.
        shadowOf(select).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        AppStart.idleUntil(() -> false, 200);
        assertEquals(gallery.toString(), uploadScreensPicture());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the camera permission and registering a handler for ACTION_IMAGE_CAPTURE lets
        // the camera intent start in the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
        AppStart.tapText(select, "Camera");
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        Uri taken = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the picture is the EXTRA_OUTPUT URI the screen
        // gave the camera, and the upload screen must receive that URI. String.valueOf keeps a
        // missing extra comparable as "null".
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        AppStart.idleUntil(() -> false, 200);
        assertEquals(String.valueOf(taken), uploadScreensPicture());
    }

    @Test
    public void anImageDeletedFromMyImagesIsGone() throws Exception {
        uploadOne();
        Activity myImages = open(OnBelsatroContentClick.internalUrl("belsatro://select_image/my-images")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication()));
        tap(myImages, R.id.image_grid_row_delete_layout);
        // The delete asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until no row button remains, then checks the server, not only the screen.
        AppStart.idleUntil(() -> myImages.findViewById(R.id.image_grid_row_button) == null, 10_000);
        assertTrue(myImagesOnTheServer().isEmpty());
    }

    @Test
    public void aPictureRotatedRightIsUploadedUprightWithItsTitle() throws Exception {
        AtomicReference<String> uploaded = new AtomicReference<>();
        PickImageListener listener = pickListener(9, uploaded);
        Activity upload = open(new BelsatroUploadImageFragment.UploadIntentBuilder().setUri(picture(320, 240)).setRequestID(9)
                .build(RuntimeEnvironment.getApplication()));
        // Waits for the crop view to hold its image, shown by a non-null whole-image rectangle,
        // before rotating.
        AppStart.idleUntil(() -> upload.findViewById(R.id.upload_image_crop_image) != null
                && ((CropImageView) upload.findViewById(R.id.upload_image_crop_image)).getWholeImageRect() != null, 15_000);
        tap(upload, R.id.upload_image_rotate_right);
        ((EditText) upload.findViewById(R.id.belsatro_upload_image_title)).setText("Tower");
        AppStart.tapText(upload, "Done");
        AppStart.idleUntil(() -> uploaded.get() != null, 15_000);
        BelsatroImageData image = myImagesOnTheServer().get(0);
        assertEquals(uploaded.get(), image.getKey());
        assertEquals("Tower", image.getTitle());
        // A quarter turn makes the 320×240 picture 240 wide and 320 high. The expected ratio 0.75
        // equals 240/320, checked within 0.01.
        assertEquals(0.75, image.getRatio(), 0.01);
    }

    @Test
    public void anImagesTitleAndTextAreEdited() throws Exception {
        String key = uploadOne();
        Activity edit = open(new BelsatroUploadImageFragment.UploadIntentBuilder().setImageID(key).build(RuntimeEnvironment.getApplication()));
        // Waits for the loaded title "Harbour" before typing the new values.
        AppStart.idleUntil(() -> edit.findViewById(R.id.belsatro_upload_image_title) != null
                && "Harbour".contentEquals(((EditText) edit.findViewById(R.id.belsatro_upload_image_title)).getText()), 10_000);
        AppStart.idleUntil(() -> false, 1_000); // the screen settles (it may load the image data again)
        ((EditText) edit.findViewById(R.id.belsatro_upload_image_title)).setText("Harbour at night");
        ((EditText) edit.findViewById(R.id.belsatro_upload_image_text)).setText("Lights on the water");
        AppStart.tapText(edit, "Done");
        AppStart.idleUntil(edit::isFinishing, 5_000);
        AppStart.idleUntil(() -> false, 1_000); // the update request ends
        BelsatroImageData image = myImagesOnTheServer().get(0);
        assertEquals("Harbour at night", image.getTitle());
        assertEquals("Lights on the water", image.getDescription());
    }

    @Test
    public void myParticipantsTitleAndTextAreEdited() throws Exception {
        String imageKey = uploadOne();
        // Entering contest-photo with the uploaded image creates a participant on the server.
        assertTrue(BackendTestSupport.run(new ParticipateContest("contest-photo", imageKey)));
        // The participant is found among the stored participants of contest-photo by its image
        // key, and orElseThrow fails the test if none matches.
        String key = BelsatroRealmHelper.read(realm -> realm.where(BelsatroParticipantData.class).equalTo("contestKey", "contest-photo").findAll()
                .stream().filter(p -> imageKey.equals(p.getImageKey())).findFirst().orElseThrow().getKey()).runTransactionSync();
        Activity edit = open(new BelsatroUploadImageFragment.UploadIntentBuilder().setContestKey("contest-photo").setParticipantKey(key)
                .build(RuntimeEnvironment.getApplication()));
        // The participant's title starts as "Harbour", the uploaded image's title, once the screen
        // has loaded it.
        AppStart.idleUntil(() -> edit.findViewById(R.id.belsatro_upload_image_title) != null
                && "Harbour".contentEquals(((EditText) edit.findViewById(R.id.belsatro_upload_image_title)).getText()), 10_000);
        AppStart.idleUntil(() -> false, 1_000); // the screen settles
        ((EditText) edit.findViewById(R.id.belsatro_upload_image_title)).setText("Harbour at dawn");
        ((EditText) edit.findViewById(R.id.belsatro_upload_image_text)).setText("First light");
        AppStart.tapText(edit, "Done");
        AppStart.idleUntil(edit::isFinishing, 5_000);
        AppStart.idleUntil(() -> false, 1_000); // the update request ends

        // Reads the participant back from the server to check that the edit reached it.
        BelsatroParticipantData participant = BackendTestSupport.fetchedParticipant("contest-photo", key);
        assertEquals("Harbour at dawn", participant.getTitle());
        assertEquals("First light", participant.getDescription());
    }
}
