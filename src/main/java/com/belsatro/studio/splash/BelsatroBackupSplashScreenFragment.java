/*
 * Shows a fallback splash once the layout exists: it reads two string arguments and displays
 * either an article or a stored image, hiding the other view. The article key wins over the image
 * key. The image is read from Realm asynchronously and bound to the view only when the result
 * arrives.
 */
package com.belsatro.studio.splash;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.studio.android.R;

/**
 * The splash screen shown in case of connectivity or other issues.
 *
 * Loads an article if given in the arguments with `intent_article_key`, otherwise an image given
 * with `intent_image_key`. If neither is given, both views are hidden.
 */
public final class BelsatroBackupSplashScreenFragment extends AbstractSplashFragment  {

    private BelsatroArticleView articleView;
    private ImageView imageView;

    public BelsatroBackupSplashScreenFragment() {
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, @Nullable Bundle parameters) {
        // Both views must be found before updateBackupSplash runs, since it uses both fields.
        articleView = layout.findViewById(R.id.belsatro_splash_screen_fragment_article);
        imageView = layout.findViewById(R.id.belsatro_splash_screen_fragment_image);

        articleView.setThumbnails(false);

        updateBackupSplash();
    }

    @Override
    public int getLayout() {
        return R.layout.belsatro_backup_splash_screen_fragment;
    }

    private void updateBackupSplash() {
        final Bundle args = getArguments();
        // Without arguments, both views keep their layout visibility, unlike the no-key branch,
        // which hides both.
        if (args == null) {
            return;
        }

        final String intentArticleKey = args.getString("intent_article_key", null);
        final String intentImageKey = args.getString("intent_image_key", null);
        // TextUtils.isEmpty treats null and "" alike, so an empty article key falls through to the
        // image key.
        if (!TextUtils.isEmpty(intentArticleKey)) {
            articleView.update(intentArticleKey);
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(intentImageKey)) {
            BelsatroRealmHelper.read(realm -> {
                final BelsatroImageData data = BelsatroImageData.getImage(realm, intentImageKey);
                // copyFromRealm gives an unmanaged copy that can be used after the read ends; a
                // missing image passes on as null.
                return (data != null) ? realm.copyFromRealm(data) : data;
            }).onResult((imageData) -> {
                // When the image isn't found, the visibility of both views stays unchanged.
                if(imageData != null){
                    imageData.getImageChooser().to(imageView);
                    imageView.setVisibility(View.VISIBLE);
                    articleView.setVisibility(View.GONE);
                }
            }).runTransactionAsync();
        } else {
            imageView.setVisibility(View.GONE);
            articleView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getSplashDuration() {
        return 600;
    }
}
