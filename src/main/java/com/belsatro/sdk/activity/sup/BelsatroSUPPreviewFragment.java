/*
 * Shows a preview of the article that SUPHelper builds from the user's input, plus a section for
 * an optional push notification with editable text and an image. onLayoutCreated binds the views,
 * links the switch to the helper's send flag and fills in a default description and image, so the
 * helper must be assigned before the layout is created. updateContent shows the push section only
 * when a topic is set and renders the built article when it arrives. The image picker is started
 * with TAKE_PICTURE_ID, and imagePickListener, registered in onResume and removed in onDestroy,
 * sends a picked path to loadPickedImage, which stores it as the push image.
 */
package com.belsatro.sdk.activity.sup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Switch;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.List;

public class BelsatroSUPPreviewFragment extends BelsatroContentFragment {

    /**
     * Request id used both when starting the picker and when registering imagePickListener, so
     * results for this id reach this fragment.
     */
    public final static int TAKE_PICTURE_ID = 7006;

    /**
     * Shared input state; read and written by the switch, the description, the image loaders and
     * updateContent.
     */
    public SUPHelper helper;
    public TopicData topic;

    public BelsatroArticleView articleView;
    public View pushLayout;
    public EditText pushDescriptionText;
    public ImageView pushImageView;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_sup_preview_fragment;
    }

    /**
     * Turns newlines into "<br/>" so the text matches the HTML form setDescription writes; for
     * example "Hi\nthere" becomes "Hi<br/>there". Empty text is returned unchanged.
     */
    public String getDescription() {
        String descriptionString = pushDescriptionText.getText().toString();
        if (!CTextUtils.isEmpty(descriptionString)) {
            descriptionString = descriptionString.replace("\n", "<br/>");
        }
        return descriptionString;
    }

    public TopicData getTopic() {
        return topic;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BelsatroSettings.image().removeImagePickListener(TAKE_PICTURE_ID, imagePickListener);
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        articleView = findViewById(R.id.belsatro_sup_preview_article_view);

        pushLayout = findViewById(R.id.belsatro_sup_preview_push_layout);
        pushImageView = findViewById(R.id.belsatro_sup_preview_push_image);
        pushDescriptionText = findViewById(R.id.belsatro_sup_preview_push_description_text);

        Switch toggleButton = findViewById(R.id.belsatro_sup_preview_push_toggle_button);
        toggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            helper.setSend(isChecked);
        });

        pushImageView.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(TAKE_PICTURE_ID).setMultiSelectAllowed(false));

        // Runs before loadFirstImage, so the description is set even when there are no images.
        setDescription();
        loadFirstImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        BelsatroSettings.image().addImagePickListener(TAKE_PICTURE_ID, imagePickListener);
    }

    /**
     * Sets default or given description text for the push notification
     */
    public void setDescription() {
        // A stored push description takes priority; otherwise the post text is used as the
        // default.
        String description = helper.getPushDescription();
        if (CTextUtils.isEmpty(description)) {
            description = helper.getText();
        }
        // The text is written as HTML, then read back through getDescription so the helper keeps
        // the editor's form. Later typing is not copied into the helper by this method;
        // getDescription reads the current text.
        BelsatroUtil.text(pushDescriptionText).html(description);
        helper.setPushDescription(getDescription());
    }

    public void setTopicKey(TopicData topicKey) {
        this.topic = topicKey;
    }

    //region SUP

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // Returns quietly when no helper has been assigned yet.
        if (helper == null) return;

        if (getTopic() != null) {
            pushLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the push section still takes up its space in the
            // layout.
            pushLayout.setVisibility(View.INVISIBLE);
        }

        // The article is built asynchronously after the profile loads, and the view updates when
        // it is ready.
        helper.getArticle(articleData -> {
            articleView.update(articleData);
        });
    }

    /**
     * Shows the first selected image as the push image
     */
    public final void loadFirstImage() {
        List<BelsatroImageData> images = helper.getImages();
        // With no images the push image stays empty and helper.pushImage is left as it was.
        if (images == null || images.isEmpty()) return;
        BelsatroSDK.getImage(images.get(0).getImageKey()).onData(imageData -> {
            if (imageData != null) {
                imageData.getImageChooser().to(pushImageView);
                // The key is taken from the loaded image data, not from the list entry; a null key
                // leaves the push image unset.
                String photoKey = imageData.getImageKey();
                if (photoKey != null) {
                    helper.setPushImage(photoKey);
                }
            }
        }).load();
    }

    public final void loadPickedImage(String url) {
        BelsatroSDK.getImage(url).onData(imageData -> {
            if (imageData != null) {
                imageData.getImageChooser().to(pushImageView);
                // Unlike loadFirstImage, this stores the picked path or url exactly as passed in.
                helper.setPushImage(url);
            }
        }).load();
    }

    //endregion

    //region Listener

    public final PickImageListener imagePickListener = new PickImageListener() {
        @Override
        public void onImagePicked(String path) {
            loadPickedImage(path);
        }

        @Override
        public void onMultipleImagesPicked(String[] paths) {

        }
        @Override
        public void onImagePickCanceled() {

        }

        @Override
        public void onImageUploadStarted() {

        }
        @Override
        public void onImageUploadFailed() {

        }
    };

    //endregion
}
