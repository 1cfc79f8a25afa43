/*
 * Lets the user pick an existing uploaded image, take a new photo or choose one from the device,
 * and reports the chosen image keys for imageRequestId through BelsatroSettings.image(). Photos
 * and gallery picks go to the upload screen with this fragment's own random requestId. Upload
 * outcomes come back through imagePickListener, which is registered under that same id in
 * onLayoutCreated and removed in onDestroy. The list is filled by a FetchMyImages request, and
 * updateContent then rereads the user's image list from Realm. In picker-only mode (camera or
 * gallery only), the list is skipped and the fragment closes after the first pick or cancel.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.image.upload.BelsatroUploadImageFragment;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.image.DeleteImage;
import com.belsatro.sdk.service.web.request.user.FetchMyImages;
import com.belsatro.sdk.util.adapter.OnFetchMoreListener;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BelsatroSelectImageFragment extends BelsatroContentFragment {

    /**
     * Argument keys; MAX_SELECT_COUNT is optional, and when absent maxSelectCount stays null.
     */
    public static final String MAX_SELECT_COUNT = "intent_max_select_count";
    public static final String GALLERY_ONLY = "intent_gallery_only";
    public static final String CAMERA_ONLY = "intent_camera_only";

    public SwipeRefreshLayout refreshLayout;
    public String contestKey;
    public SelectImageAdapter adapter;
    public Integer maxSelectCount;

    /**
     * Target MediaStore URI for the photo being taken; it must survive until onCameraResult, so it
     * is saved and restored with the instance state.
     */
    public Uri cameraUri;

    public ActivityResultLauncher<String[]> permissionLauncher;
    public ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;

    public ActivityResultLauncher<Intent> documentLauncher;

    public ActivityResultLauncher<Intent> cameraLauncher;

    /**
     * Id of the caller's request, used for every result reported back; 404 is also the default
     * when the argument is missing.
     */
    public int imageRequestId = 404;

    /**
     * Random per-instance id that links this fragment, its adapter and the upload screen to
     * imagePickListener; a different instance gets a different id.
     */
    public final int requestId = UUID.randomUUID().toString().hashCode();

    public boolean allowEmpty = false;

    public boolean allowTitle = true;

    public boolean allowText = true;

    public boolean cameraOnly = false;
    public boolean galleryOnly = false;
    public boolean allowDelete = true;

    public boolean allowMultiSelect = false;

    @Override
    public final int getLayout() {
        return R.layout.select_image_fragment;
    }

    /**
     * Restores the pending camera URI before anything uses it, then registers all four result
     * launchers; AndroidX requires that registration happen during creation, before the fragment
     * is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Without this, a fragment rebuilt while the camera app was open would have a null
            // cameraUri, and the photo would be dropped in onCameraResult.
            cameraUri = savedInstanceState.getParcelable("state_camera_uri");
        }
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onCameraPermissionResult);
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
        pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onGalleryUriResult);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_camera_uri", cameraUri);
    }

    /**
     * For message code 4, stops the spinner and reloads the list from Realm; every message is
     * still passed on to the superclass.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 4) {
            refreshLayout.setRefreshing(false);
            updateContent();
        }
        return super.handleMessage(msg);
    }

    /**
     * Reads the options from the arguments, registers the upload listener, builds the grid and
     * starts the first fetch.
     */
    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        String[] selected = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            contestKey = bundle.getString("intent_contest_key");
            imageRequestId = bundle.getInt("intent_select_image_request_id", 404);
            allowEmpty = bundle.getBoolean("intent_allow_empty", allowEmpty);
            allowMultiSelect = bundle.getBoolean("intent_allow_multi_select", allowMultiSelect);
            allowTitle = bundle.getBoolean("intent_allow_title", allowTitle);
            allowText = bundle.getBoolean("intent_allow_text", allowText);
            allowDelete = bundle.getBoolean("intent_allow_delete", allowDelete);
            cameraOnly = bundle.getBoolean(CAMERA_ONLY, cameraOnly);
            galleryOnly = bundle.getBoolean(GALLERY_ONLY, galleryOnly);
            if (bundle.containsKey(MAX_SELECT_COUNT)) {
                maxSelectCount = bundle.getInt(MAX_SELECT_COUNT, 0);
            }

            // Only on a fresh start, so that recreation after rotation or process death does not
            // launch the camera or picker a second time; cameraOnly wins if both flags are set.
            if (cameraOnly && savedInstanceState == null) {
                onCameraClick(null);
            } else if (galleryOnly && savedInstanceState == null) {
                onGalleryClick(null);
            }

            // Keys to preselect; their hashCode is used as the selection id, the same mapping
            // onMultipleImagesPicked uses.
            selected = bundle.getStringArray("intent_selected");
        }
        setLogTag("SI-" + requestId);
        d("SelectImage for requestID: %s", imageRequestId);
        // Must happen before any upload can start, so that results posted under requestId reach
        // this fragment; it is undone in onDestroy.
        BelsatroSettings.image().addImagePickListener(requestId, imagePickListener);
        refreshLayout = view.findViewById(R.id.select_images_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        BelsatroUtil.color().setupSwipeColors(refreshLayout);
        RecyclerView recyclerView = view.findViewById(R.id.select_image_recycler);
        adapter = new SelectImageAdapter(getActivity(), allowEmpty, requestId);
        adapter.setFetchMoreListener(fetchMoreListener);
        adapter.setEdit(allowDelete);
        adapter.setOnCameraClick(this::onCameraClick);
        adapter.setOnGalleryClick(this::onGalleryClick);
        adapter.setImageSelectListener(imageSelectListener);
        adapter.setSelectMultipleAllowed(allowMultiSelect);
        adapter.setMaxSelectCount(maxSelectCount);
        adapter.setOnImageDeleteListener(this::showDeleteDialog);
        if (selected != null) {
            for (String id : selected) {
                if (id != null) {
                    adapter.onItemSelected(true, id.hashCode());
                }
            }
        }

        recyclerView.setLayoutManager(adapter.getGridLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new PaddingItemDecoration(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one), adapter.getColumnCount(), allowEmpty ? 1 : 2));
        // Shows a loading state until updateContent or a pick callback calls setLoading(false).
        adapter.setLoading(adapter.getRealItemCount(), true, true);
        adapter.notifyDataSetChanged();
        // A null token asks for the first page; later pages come through fetchMoreListener with
        // the adapter's next token.
        fetchImages(null);
        // Picker-only mode shows the loading phase instead of the list while the camera or picker
        // is open.
        if (isPickerOnly()) {
            startLoadingPhase();
        }
    }

    /**
     * Rebuilds the adapter from the user's cached image list; picker-only mode never shows the
     * list.
     */
    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity belsatroActivity, @Nullable Bundle savedInstanceState) {
        if (isPickerOnly()) {
            return;
        }
        String userKey = BelsatroSettings.user().getMyUserKey();
        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageList imageList = BelsatroImageList.getImageList(realm, userKey);
            if (imageList == null) {
                return null;
            }
            // The list is detached from Realm so that it and its images can still be read in
            // onResult, after the transaction has ended.
            imageList = realm.copyFromRealm(imageList);
            String token = imageList.getNextToken();
            // Saves the paging token so that the next fetch-more request continues after the
            // images already cached.
            adapter.setNextToken(token);
            RealmSet<BelsatroImageData> result = imageList.getImages();

            if (result == null) {
                return null;
            }

            return result;
        }).onResult(response -> {
            adapter.clear();
            if (response != null) {
                for (BelsatroImageData imageData : response) {
                    adapter.add(imageData);
                }
            }
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }).runTransactionAsync();
    }

    /**
     * Leaving with back counts as a cancel for the caller's request.
     */
    @Override
    public void pressBack() {
        BelsatroSettings.image().onImageSaveCanceled(imageRequestId);
        super.pressBack();
    }

    @Override
    public void onDestroy() {
        BelsatroSettings.image().removeImagePickListener(requestId, imagePickListener);
        super.onDestroy();
    }

    /**
     * Reports the current selection. Single-select with none selected is a cancel, and
     * single-select with one selected reports that key. Everything else goes to the multi-image
     * callback, including multi-select with zero items (an empty array) and single-select with,
     * for example, 2 preselected keys (an array of 2).
     */
    @Override
    public void onOkClick() {
        // The adapter is only built in onLayoutCreated, so before that the fragment just closes
        // without reporting.
        if (adapter == null) {
            finish();
            return;
        }
        Set<BelsatroImageData> set = adapter.getSelected();

        if (!allowMultiSelect && set.isEmpty()) {
            i("No images selected");
            BelsatroSettings.image().onImageSaveCanceled(imageRequestId);
        } else if (!allowMultiSelect && set.size() == 1) {
            BelsatroImageData imageData = set.iterator().next();
            i("One image selected");
            if (imageData != null) {
                BelsatroSettings.image().onImagePicked(imageRequestId, imageData.getImageKey());
            } else {
                BelsatroSettings.image().onImageSaveCanceled(imageRequestId);
            }
        } else {
            i("%d images selected", set.size());
            String[] selected = new String[set.size()];
            int i = 0;
            for (BelsatroImageData imageData : set) {
                if (imageData != null) {
                    selected[i++] = imageData.getImageKey();
                }
            }
            BelsatroSettings.image().onMultipleImagesSelected(imageRequestId, selected);
        }

        finish();
    }

    public void onCameraClick(@Nullable View v) {
        if (getActivity() == null) {
            return;
        }

        openCamera(true);
    }

    /**
     * Used by the adapter when an existing image is tapped in single-select mode, or when the
     * empty row is tapped with a null key; it reports the key and closes. The other callbacks do
     * nothing here.
     */
    public final PickImageListener imageSelectListener = new PickImageListener() {
        @Override
        public void onImagePicked(String imageKey) {
            BelsatroSettings.image().onImagePicked(imageRequestId, imageKey);
            finish();
        }

        @Override
        public void onImageUploadStarted() {

        }

        @Override
        public void onImageUploadFailed() {

        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {

        }

        @Override
        public void onImagePickCanceled() {

        }
    };

    /**
     * The adapter passes its next token, so scrolling to the end loads the following page.
     */
    public final OnFetchMoreListener fetchMoreListener = this::fetchImages;

    /**
     * Any denied permission aborts. For example, on a device below Android 10 the result
     * {CAMERA=true, WRITE_EXTERNAL_STORAGE=false} does not open the camera. In picker-only mode
     * the fragment closes, because it has nothing else to show.
     */
    public final void onCameraPermissionResult(Map<String, Boolean> result) {
        d("request [CAMERA] permission result: %s", result);
        if (result.containsValue(false)) {
            w("Camera request permission not granted");
            if (isPickerOnly()) {
                finish();
            }
            return;
        }
        // Passing false means a second denial cannot start another permission request from here.
        openCamera(false);
    }

    /**
     * On success, the photo has already been written to cameraUri by the camera app. The media
     * scan broadcast makes it visible to other apps before it is handed to the upload screen.
     */
    public final void onCameraResult(@NonNull ActivityResult res) {
        int result = res.getResultCode();
        Context context = getActivity();
        if (context == null) return;
        d("onCameraResultCallback");
        Uri uri = null;
        if (result == Activity.RESULT_OK) {
            uri = cameraUri;
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            context.sendBroadcast(mediaScanIntent);
        } else if (isPickerOnly()) {
            finish();
        }
        if (uri != null) onImageSelected(uri);
    }

    public void onGalleryClick(@Nullable View v) {
        d("onGalleryClick");
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(BelsatroSettings.getContext())) {
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder().setMediaType(BelsatroKotlinHelper.IMAGE_ONLY).build();
            pickMediaLauncher.launch(request);
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.setType("image/*");
            documentLauncher.launch(pickIntent);
        }
    }

    /**
     * Result of the document picker fallback; a missing intent or URI is treated as a cancel.
     */
    public final void onGalleryResult(@NonNull ActivityResult result) {
        int actionResult = result.getResultCode();
        Intent data = result.getData();
        Context context = getActivity();
        if (context == null) return;
        d("onGalleryResultCallback");
        Uri uri = null;
        if (actionResult == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        if (uri != null) {
            onImageSelected(uri);
        } else if (isPickerOnly()) finish();
    }

    /**
     * Result of the photo picker, which delivers null when the user backs out.
     */
    public final void onGalleryUriResult(Uri result) {
        if (result != null) {
            d("onGalleryResultCallback: %s", result);
        } else {
            w("onGalleryResultCallback: null");
        }
        if (result != null) {
            onImageSelected(result);
        } else if (isPickerOnly()) finish();
    }

    /**
     * Called after the image list request finishes.
     *
     * @param success whether the request was successful
     */
    public final void onImagesFetched(boolean success) {
        // On failure, the list keeps whatever was shown before; only the spinner stops.
        refreshLayout.setRefreshing(false);
        if (success) {
            updateContent();
        }
    }

    /**
     * Opens the upload screen for the chosen URI. requestId is what routes its outcome to
     * imagePickListener, and allowTitle and allowText control which fields it offers.
     */
    public void onImageSelected(Uri uri) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        d("onImageSelected[%s]", uri.toString());
        Intent upload = new BelsatroUploadImageFragment.UploadIntentBuilder()
                .setRequestID(requestId)
                .setUri(uri)
                .setContestKey(contestKey)
                .setTitle(BelsatroSettings.getString(R.string.belsatro_upload_image))
                .setAllowTitle(allowTitle)
                .setAllowText(allowText)
                .build(activity);

        activity.startActivity(upload);
    }

    public final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> fetchImages(null);

    /**
     * Shows the refresh spinner until onImagesFetched stops it, whether the request succeeds or
     * fails.
     */
    public final void fetchImages(String token) {
        refreshLayout.setRefreshing(true);

        new FetchMyImages(token)
                .setOnAfterRequestListener(this::onImagesFetched)
                .runRequest();
    }

    /**
     * Asks for confirmation before deleting; Yes runs deleteImage, while No or an outside tap only
     * closes the dialog.
     */
    public final void showDeleteDialog(String imageKey) {
        Context context = getContext();
        if (context == null) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(BelsatroSettings.getString(R.string.belsatro_delete_image_title))
                .setMessage(BelsatroSettings.getString(R.string.belsatro_delete_image_text))
                .setPositiveButton(BelsatroSettings.getString(R.string.belsatro_yes), (dlg, w) -> deleteImage(dlg, imageKey))
                .setNegativeButton(BelsatroSettings.getString(R.string.belsatro_no), (dlg, w) -> dlg.cancel())
                .setCancelable(true);

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Sends the delete request, closes the dialog and shows the loading phase. The request's
     * after-request callback reloads the list on success, shows a toast on failure, and then
     * returns to the content phase.
     */
    public final void deleteImage(DialogInterface dialog, String imageKey) {
        new DeleteImage(imageKey)
                .setOnErrorListener(errorCode -> {
                    // A 404 error code also reloads the list from Realm.
                    if (errorCode == 404) {
                        updateContent();
                    }
                })
                .setOnAfterRequestListener(success -> {
                    if (success) {
                        updateContent();
                    } else {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
                    }
                    startContentPhase();
                })
                .runRequest();
        dialog.dismiss();
        startLoadingPhase();
    }

    /**
     * Receives upload outcomes posted under requestId. Each callback clears the loading state that
     * onImageUploadStarted set.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePicked(String imageKey) {
            d("onImagePicked: %s", imageKey);
            adapter.setLoading(false);

            BelsatroRealmHelper.transaction(realm -> {
                BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageKey);
                if (imageData != null) {
                    imageData = realm.copyFromRealm(imageData);
                }
                return imageData;
            }).onResult(response -> {
                if (response != null) {
                    // The new image is inserted directly after the header rows, so it appears
                    // first in the grid.
                    adapter.add(adapter.getHeaderCount(), response);
                    long itemId = adapter.getItemIdForStringId(imageKey);
                    // In picker-only mode, the fresh upload is selected and confirmed at once;
                    // onOkClick finishes the fragment, so the refresh below is skipped.
                    if (isPickerOnly()) {
                        adapter.onItemSelected(true, itemId);
                        onOkClick();
                        return;
                    } else if (allowMultiSelect) {
                        adapter.onItemSelected(true, itemId);
                    }
                }
                adapter.notifyDataSetChanged();
            }).runTransactionAsync();
        }

        @Override
        public void onImageUploadStarted() {
            d("onImageUploadStarted");
            // Shows a loading cell at the first position after the headers, where the uploaded
            // image will later be inserted.
            adapter.setLoading(adapter.getHeaderCount(), true, true);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onImageUploadFailed() {
            adapter.setLoading(false);
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
            d("onMultipleImagesPicked: %s", Arrays.toString(imageKeys));
            adapter.setLoading(false);

            BelsatroRealmHelper.read(realm -> {
                ArrayList<BelsatroImageData> result = new ArrayList<>();
                // Keys with no Realm record are skipped, so the result can be shorter than
                // imageKeys.
                for (String imageKey : imageKeys) {
                    BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageKey);
                    if (imageData != null) {
                        result.add(realm.copyFromRealm(imageData));
                    }
                }
                return result;
            }).onResult(response -> {
                if (response != null) {
                    for (BelsatroImageData data : response) {
                        // Each image is inserted at the header position, so the order is reversed:
                        // keys [a, b] end up with b shown above a. Each one is also marked
                        // selected.
                        adapter.add(adapter.getHeaderCount(), data);
                        adapter.onItemSelected(true, data.getImageKey().hashCode());
                    }
                    adapter.notifyDataSetChanged();
                }
            }).runTransactionAsync();
        }

        @Override
        public void onImagePickCanceled() {
            d("onImagePickCanceled");
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
        }
    };

    public final boolean isPickerOnly() {
        return cameraOnly || galleryOnly;
    }

    /**
     * Starts a capture into a new MediaStore entry if the permissions are held. Otherwise it
     * requests them only when grantPermissions is true, and the permission result calls back here
     * with false.
     */
    public final void openCamera(boolean grantPermissions) {
        Context context = getActivity();
        if (context == null) return;
        d("openCamera");

        boolean requestCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

        final boolean hasPermissions;
        // From Android 10 on, inserting into MediaStore needs no storage permission, so only
        // CAMERA is checked; older versions also need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermissions = !requestCameraPermission;
        } else {
            boolean requestStoragePermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            hasPermissions = !requestCameraPermission && !requestStoragePermissions;
        }

        if (hasPermissions) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY);
            // When no app can handle image capture, nothing happens; in picker-only mode the
            // fragment stays in its loading phase.
            if (!resolvedActivities.isEmpty()) {
                String imageName = "image_" + UUID.randomUUID().toString() + BelsatroSettings.getString(R.string.image_format);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, imageName);

                // The entry is created before launch, and its URI is kept in cameraUri for
                // onCameraResult, because the capture result itself carries no URI when
                // EXTRA_OUTPUT is set.
                cameraUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                cameraLauncher.launch(cameraIntent);
            }
        } else if (grantPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
            } else {
                permissionLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }
    }

}
