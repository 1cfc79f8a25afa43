package com.belsatro.sdk.util.engine;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;

import java.io.File;

/**
 * Sharing: a navigation to the share screen for an article, contest or participant, and an
 * ACTION_SEND intent for an image file.
 * <p>
 * The shared text is the content's public link, {belsatro_share_link_domain}/{type}/{key}, which
 * LinkEngine opens again as that content. The navigation's internal url is
 * belsatro://share/{link}; the share screen reads the link as its key.
 */
public class ShareUtilEngine {

    private static final String TAG = "ShareUtilEngine";
    private static final String SHARE_DIR = "share";
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    public ShareUtilEngine() {
    }

    public void getShare(@Nullable BelsatroArticleData article, @NonNull BelsatroResultListener<BelsatroNavigationData> listener) {
        listener.onResult(article == null ? null : makeShare("article", article.getKey()));
    }

    public void getShare(@Nullable BelsatroContestData contest, @NonNull BelsatroResultListener<BelsatroNavigationData> listener) {
        listener.onResult(contest == null ? null : makeShare("contest", contest.getKey()));
    }

    public void getShare(@Nullable BelsatroParticipantData participant, @NonNull BelsatroResultListener<BelsatroNavigationData> listener) {
        listener.onResult(participant == null ? null : makeShare("participant", participant.getKey()));
    }

    /**
     * Null when the content has no key, so there is nothing to link to.
     */
    @Nullable
    private BelsatroNavigationData makeShare(String type, String key) {
        if (CTextUtils.isEmpty(key)) {
            return null;
        }
        String domain = BelsatroSettings.getString(R.string.belsatro_share_link_domain);
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        String link = domain + "/" + type + "/" + Uri.encode(key);
        BelsatroNavigationData navigation = new BelsatroNavigationData();
        navigation.setInternalUrl("belsatro://share/" + link);
        return navigation;
    }

    /**
     * A new, not yet written JPEG file under the cache's share/ folder (the folder FileProvider
     * serves), named by the current time.
     */
    public File getShareImageFile() {
        File dir = new File(BelsatroSettings.getContext().getCacheDir(), SHARE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            QLog.w(TAG, "Unable to create %s", dir);
        }
        return new File(dir, "share-" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * A chooser for ACTION_SEND of the JPEG file (through FileProvider, authority
     * {package}.fileprovider, read permission granted) with the text, if any, as EXTRA_TEXT. The
     * listener runs on the UI thread; it gets null when the file is missing or FileProvider can't
     * serve it.
     */
    public void getShareIntent(@NonNull Context context, @Nullable String text, @Nullable File file, @NonNull BelsatroResultListener<Intent> listener) {
        Intent chooser = null;
        if (file != null && file.exists()) {
            try {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                if (!CTextUtils.isEmpty(text)) {
                    send.putExtra(Intent.EXTRA_TEXT, text);
                }
                send.setClipData(ClipData.newRawUri(null, uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser = Intent.createChooser(send, null);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {
                QLog.w(e, TAG, "FileProvider can't share %s", file);
            }
        } else {
            QLog.w(TAG, "No file to share: %s", file);
        }
        final Intent result = chooser;
        BelsatroWorkService.runOnUiThread(() -> listener.onResult(result));
    }
}
