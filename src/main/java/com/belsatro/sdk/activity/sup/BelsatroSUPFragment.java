/*
 * Runs a screen for composing a SUP post: it reads the SUP record from Realm by the key in the
 * fragment arguments, fetches its article JSON, then shows text, image and video tabs. Picked
 * images are added to a horizontal image adapter, and a typed video link is checked once typing
 * pauses. The done button works in two steps: the first press copies text and images into supDraft
 * and opens a preview on top; the second posts through PostSUP and closes the screen on success. A
 * failed load of either the SUP or the article closes the screen.
 */
package com.belsatro.sdk.activity.sup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticleJSON;
import com.belsatro.sdk.service.web.request.sup.PostSUP;
import com.belsatro.sdk.service.web.request.video.BelsatroVideoUrlCheckRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import java.util.ArrayList;

public class BelsatroSUPFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * The same draft object is handed to the preview fragment as its helper, so anything the
     * preview writes to it is visible here when posting.
     */
    public final SUPHelper supDraft = new SUPHelper();

    public BelsatroModifiableImageView profileImage;
    public TextView profileName;
    public BelsatroSUPData supData;
    /**
     * Blocks onOkClick while a PostSUP request is running; the request callback sets it back to
     * false.
     */
    public boolean submitting = false;
    public View textTabView;
    public View imageTabView;
    public View videoTabView;
    public EditText textEditText;
    public View videoLayout;
    public BelsatroVideoView videoView;
    public View imageLayout;
    /**
     * Always holds the latest text of the link field; checkUrlTask and the check callback compare
     * against it.
     */
    public String videoUrl;

    public SUPImageAdapter imageAdapter;
    public RecyclerView imageRecycler;
    public FetchSingleArticleJSON articleRequest;
    public BelsatroSUPPreviewFragment previewFragment;

    public final TextWatcher videoUrlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            videoUrl = s.toString();
            // The video view shows loading straight away and stays that way until a check result
            // or a local rejection clears it.
            videoView.setLoading(true);
            // Cancel-then-schedule restarts the 400 ms wait on every keystroke, so only text left
            // after a pause is checked; ten keys typed 100 ms apart lead to one check, 400 ms
            // after the last key.
            BelsatroWorkService.cancelDelayedUiTask(checkUrlTask);
            BelsatroWorkService.runOnUiThreadDelayed(checkUrlTask, 400);
        }
    };

    public final Runnable checkUrlTask = () -> {
        // Reads the field at run time rather than when the task was scheduled, so it checks the
        // latest text.
        d("checkUrl: %s", videoUrl);
        checkVideoUrl(videoUrl);
    };

    @Override
    public final int getLayout() {
        return R.layout.belsatro_sup_fragment;
    }

    public final void loadSup() {
        Bundle arguments = getArguments();
        // Without arguments there is no SUP key to load, so the screen closes.
        if (arguments == null) {
            finish();
            return;
        }

        String supKey = arguments.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(realm -> {
            BelsatroSUPData sup = BelsatroSUPData.getSup(realm, supKey);
            // copyFromRealm gives a detached copy, so supData stays usable after the read
            // transaction ends.
            if (sup != null) supData = realm.copyFromRealm(sup);
        }).onAfterTransaction(success -> {
            // The article is fetched only after the transaction finishes; a failed read or a
            // missing SUP closes the screen.
            if (success && supData != null) fetchArticle();
            else finish();
        }).runTransactionAsync();
    }

    @Override
    public boolean onBackPressed() {
        // While the preview is shown, back keeps its edited description in the draft, pops it and
        // resets the done button to the preview label; returning true consumes the press, while
        // false leaves it to the default handling.
        if (previewFragment != null) {
            supDraft.setPushDescription(previewFragment.getDescription());
            popBackStack();
            previewFragment = null;
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_preview));
            return true;
        }
        return false;
    }

    @Override
    public final void onLayoutCreated(View fragmentView, Bundle savedInstanceState) {
        // The loading phase stays until onArticleFetched switches to content or the screen
        // finishes.
        startLoadingPhase();
        loadSup();
        profileImage = findViewById(R.id.belsatro_sup_fragment_profile_image);
        imageRecycler = findViewById(R.id.belsatro_sup_create_image_recycler);
        profileName = findViewById(R.id.belsatro_sup_fragment_profile_name);

        View editProfileLayout = findViewById(R.id.belsatro_sup_fragment_edit_profile_layout);
        OnBelsatroContentClick myProfileClick = new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile");
        editProfileLayout.setOnClickListener(myProfileClick);

        View addImageButton = findViewById(R.id.belsatro_sup_fragment_add_image_button);
        // Request id 7005 matches the id that imagePickListener is registered under in onResume,
        // so picks started here are delivered to this fragment.
        OnBelsatroContentClick imageRequestClick = new OnBelsatroContentClick()
                .setImageRequestID(7005)
                .setMultiSelectAllowed(true);
        addImageButton.setOnClickListener(imageRequestClick);

        textTabView = findViewById(R.id.belsatro_sup_fragment_tab_text);
        imageTabView = findViewById(R.id.belsatro_sup_fragment_tab_image);
        videoTabView = findViewById(R.id.belsatro_sup_fragment_tab_video);

        assert textTabView != null;
        assert imageTabView != null;
        assert videoTabView != null;

        assignTextWithIcon(textTabView, R.string.belsatro_sup_tab_text, R.drawable.belsatro_ic_chat);
        assignTextWithIcon(imageTabView, R.string.belsatro_sup_tab_image, R.drawable.belsatro_ic_black_camera);
        assignTextWithIcon(videoTabView, R.string.belsatro_sup_tab_video, R.drawable.belsatro_ic_video_play);

        textTabView.setOnClickListener(this::onTabClick);
        imageTabView.setOnClickListener(this::onTabClick);
        videoTabView.setOnClickListener(this::onTabClick);

        EditText videoUrlInput = findViewById(R.id.belsatro_sup_fragment_video_link_edit_text);
        assert videoUrlInput != null;
        videoUrlInput.addTextChangedListener(videoUrlWatcher);

        videoView = findViewById(R.id.belsatro_sup_fragment_video_view);
        videoLayout = findViewById(R.id.belsatro_sup_fragment_video_layout);
        imageLayout = findViewById(R.id.belsatro_sup_fragment_image_layout);

        textEditText = findViewById(R.id.belsatro_sup_fragment_edit_text);

        // The image tab starts selected.
        onTabClick(imageTabView);
    }

    // Sets the label and icon of a tab view
    private void assignTextWithIcon(View tabView, int textRes, int iconRes) {
        TextView tabText = tabView.findViewById(R.id.belsatro_sup_tab_text);
        ImageView tabIcon = tabView.findViewById(R.id.belsatro_sup_tab_image);
        tabText.setText(BelsatroSettings.getString(textRes));
        tabIcon.setImageResource(iconRes);
    }

    public final void onTabClick(View view) {
        // Enable all
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            textTabView.setEnabled(true);
            videoTabView.setEnabled(true);
            imageTabView.setEnabled(true);
            view.setEnabled(false);
        }, 300);

        int id = view.getId();

        if (id == R.id.belsatro_sup_fragment_tab_image) {
            imageLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
        } else if (id == R.id.belsatro_sup_fragment_tab_video) {
            videoLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
        } else if (id == R.id.belsatro_sup_fragment_tab_text) {
            // The text tab hides both the image and the video layouts.
            imageLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered under 7005, the id set on the add-image button, and removed in onDestroy.
        BelsatroSettings.image().addImagePickListener(7005, imagePickListener);

        // The profile is reloaded on every resume, so changes made in the profile screen opened
        // from editProfileLayout appear on return.
        loadProfile();
    }

    public final void fetchArticle() {
        if (supData == null) return;
        String articleKey = supData.getArticleKey();
        articleRequest = new FetchSingleArticleJSON(articleKey);
        articleRequest.setOnAfterRequestListener(this::onArticleFetched);
        articleRequest.runRequest();
    }

    public final void onArticleFetched(boolean success) {
        // Success alone is not enough; a null JSON response also closes the screen.
        if (success && articleRequest != null && articleRequest.getJsonResponse() != null) {
            supDraft.setArticleJson(articleRequest.getJsonResponse());
            startContentPhase();
            updateContent();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BelsatroSettings.image().removeImagePickListener(7005, imagePickListener);
    }

    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePickCanceled() {
        }

        @Override
        public void onImagePicked(String imagePath) {
            addImage(imagePath);
        }

        @Override
        public void onImageUploadStarted() {

        }

        @Override
        public void onImageUploadFailed() {

        }

        @Override
        public void onMultipleImagesPicked(String[] imagePaths) {
            for (String imagePath : imagePaths) {
                addImage(imagePath);
            }
        }
    };

    public final void addImage(String imagePath) {
        BelsatroSDK.getImage(imagePath).onData(data -> {
            // An image that arrives before updateContent has created the adapter is dropped.
            if (data != null && imageAdapter != null) {
                imageAdapter.add(data);
                imageAdapter.notifyDataSetChanged();
            }
        }).load();
    }

    public final void onVideoUrlChecked(String videoUrl, boolean isVideoUrl) {
        d("isVideoUrl: %s");
        // A confirmed link is stored in the draft and shown in the video view; otherwise the
        // draft's link is cleared and the view is emptied.
        if (isVideoUrl) {
            this.supDraft.setVideoUrl(videoUrl);
            BelsatroVideoData videoData = new BelsatroVideoData();
            videoData.setUrl(videoUrl);
            videoView.setLoading(false);
            videoView.setVideoData(videoData);
        } else {
            supDraft.setVideoUrl(null);
            videoView.setLoading(false);
            videoView.setVideoData(null);
        }
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.onUpClick(this);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (supData == null) return;
        // The adapter, layout manager and decoration are set up only once, so repeated
        // updateContent calls do not stack decorations.
        if (imageAdapter == null) {
            imageAdapter = new SUPImageAdapter(activity);
            imageAdapter.setEdit(true);
            imageRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            imageRecycler.setAdapter(imageAdapter);
            imageRecycler.addItemDecoration(new PaddingItemDecoration(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one), imageAdapter.getColumnCount(), 2));
        }

        // The done button appears only once the draft holds article JSON; until then the screen
        // offers no preview or publish action.
        supDraft.getArticleJson(json -> {
            if (json == null) return;

            setBackAfterOk(false);
            setHasDoneButton(true);
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_preview));
        });
    }

    public final void checkVideoUrl(String videoUrl) {
        // A local pattern check runs first, and only links that pass it are sent for a network
        // check; any other text clears the video at once.
        if (BelsatroUtil.link().isVideoUrl(videoUrl)) {
            BelsatroVideoUrlCheckRequest request = new BelsatroVideoUrlCheckRequest(videoUrl);
            // The checked URL is captured here, and the result is applied only if that URL is
            // still the text in the field.
            request.setOnAfterRequestListener(isVideoUrl -> {
                if (videoUrl.equals(this.videoUrl)) onVideoUrlChecked(videoUrl, isVideoUrl);
            });
            request.runRequest();
        } else {
            supDraft.setVideoUrl(null);
            videoView.setLoading(false);
            videoView.setVideoData(null);
        }
    }

    @Override
    public void onOkClick() {
        // Ignores presses while a post is in flight.
        if (submitting) return;
        if (previewFragment == null) {
            if (previewFragment == null) {
                String description = textEditText.getText().toString();

                // Line breaks become <br/> tags, so "a\nb" is stored as "a<br/>b".
                if (!CTextUtils.isEmpty(description))
                    description = description.replace("\n", "<br/>");

                String oldText = supDraft.getText();

                // The push description is replaced only when earlier text existed and differs; old
                // "a" and new "b" set it to "b", while a first entry with no old text leaves it
                // unchanged.
                if (!CTextUtils.isEmpty(oldText) && !oldText.equals(description)) {
                    supDraft.setPushDescription(description);
                }

                supDraft.setText(description);

                // Only the first getRealItemCount items of the adapter are copied into the draft.
                ArrayList<BelsatroImageData> realImages = new ArrayList<>();
                if (imageAdapter != null)
                    for (int i = 0; i < imageAdapter.getRealItemCount(); i++)
                        realImages.add(imageAdapter.getItem(i));

                supDraft.setImages(realImages);

                previewFragment = new BelsatroSUPPreviewFragment();
                previewFragment.helper = supDraft;
                previewFragment.setTopicKey(supData.getTopic());
                addOnTop(previewFragment, true);
                // The label switches to publish; with previewFragment now set, the next press
                // takes the posting path below.
                setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_publish));
            }

            BelsatroUtil.text().hideKeyboard(textEditText);
            return;
        }

        // Second press, while the preview is showing: the article JSON from the draft is posted.
        supDraft.getArticleJson(articleJson -> {
            if (articleJson == null) {
                w("JSON is null, unable to post SUP");
                return;
            }
            articleJson.remove("article_key");
            d("PostSUP: \n%s", articleJson);
            // The description is read again from the preview because it may have been edited
            // there.
            String description = previewFragment.getDescription();
            supDraft.setPushDescription(description);

            startLoadingPhase();
            submitting = true;
            PostSUP request = new PostSUP(supData.getKey(), articleJson, supDraft.getSend(), supDraft.getPushDescription(), supDraft.getPushImage());
            request.setOnAfterRequestListener(success -> {
                // Both outcomes restore the content phase and clear submitting; a failure shows a
                // toast and keeps the preview so the user can press publish again, and a success
                // closes the screen.
                startContentPhase();
                submitting = false;
                if (!success) {
                    Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }).runRequest();
        });
    }

    public final void loadProfile() {
        BelsatroSDK.getMyProfile().onData(myProfile -> {
            // A null profile leaves the image and name as they were.
            if (myProfile != null) {
                myProfile.getImageChooser().to(profileImage);
                profileName.setText(myProfile.getFullName());
            }
        }).load();
    }

}
