/*
 * Shows one contest participant in an editable card and writes the edited title back to Realm.
 * updateContent first saves any pending edit for the previous participant and clears
 * participantKey. It then reads the new participant asynchronously and fills the image, title and
 * video URL, setting the key again only at the end. saveChanges reads the title text and runs an
 * async transaction through saveTitle, dispatching event 45 on success. It runs on every content
 * update and in onDestroy, and the key field is its guard: while the key is null, nothing is
 * saved.
 */
package com.belsatro.sdk.activity.contest.create;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

public class EditContestParticipantFragment extends BelsatroContentFragment {

    public CardView participantCard;
    public ImageView participantImage;
    public EditText titleInput;
    public EditText videoUrlInput;
    /**
     * Key of the participant whose data currently fills the inputs, or null while none is fully
     * shown.
     */
    public String participantKey;

    @Override
    public final int getLayout() {
        return R.layout.edit_contest_participant_fragment;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    /**
     * Does not reset participantKey itself; updateContent has already nulled it before either
     * call.
     */
    public void hideAndClear() {
        participantCard.setVisibility(View.GONE);
        participantImage.setImageBitmap(null);
        titleInput.setText("");
        videoUrlInput.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveChanges();
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle args) {
        participantCard = layout.findViewById(R.id.edit_contest_participant_card);
        participantImage = layout.findViewById(R.id.edit_contest_participant_image);
        titleInput = layout.findViewById(R.id.edit_contest_participant_title);
        videoUrlInput = layout.findViewById(R.id.edit_contest_participant_video_url);
    }

    public void saveChanges() {
        // The key is copied to a local so the async transaction writes to the participant being
        // left, even if updateContent reassigns the field before it runs.
        String participantKey = this.participantKey;
        if (participantKey == null) return;
        // The title is read now, on the calling thread, because the transaction body runs later.
        String title = titleInput.getText().toString();

        BelsatroRealmHelper.transaction(realm -> {
            saveTitle(participantKey, title, realm);
        }).onSuccess(() -> {
            eb.dispatchEvent(45);
        }).runTransactionAsync();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        // Saving first stores pending edits under the old key before it is replaced.
        saveChanges();

        String newKey = args.getString("intent_participant_key");
        // The key stays null until the fields are filled, so saveChanges calls in between do nothing.
        participantKey = null;
        if (TextUtils.isEmpty(newKey)) {
            hideAndClear();
            return;
        }

        BelsatroRealmHelper.read(realm -> {
            return BelsatroParticipantData.getContestParticipant(realm, newKey);
        }).onResult(participantData -> {
            if (participantData == null) {
                hideAndClear();
                return;
            }
            participantData.getImageChooser().to(participantImage);
            if (participantData.getImage() != null) {
                int width = participantImage.getWidth();
                // A width of 0 means the view has not been laid out yet, so the height can't be
                // derived from it.
                if (width == 0) {
                    // Wait for layout so the image width is known
                    participantImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself so the height is set only on the first
                            // layout pass.
                            participantImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            BelsatroUtil.image(participantImage).setupViewHeight(1, participantImage.getWidth(), null);
                        }
                    });
                } else {
                    BelsatroUtil.image(participantImage).setupViewHeight(1,width,null);
                }
            }
            d("updating participant[%s]: %s", newKey, participantData.getTitle());

            titleInput.setText(participantData.getTitle());
            if (participantData.getVideo() != null)
                videoUrlInput.setText(participantData.getVideo().getUrl());
            else
                videoUrlInput.setText("");
            // Setting the key last re-enables saveChanges only once the inputs hold this
            // participant's values.
            participantKey = newKey;

            participantCard.setVisibility(View.VISIBLE);
        }).runTransactionAsync();
    }

    /**
     * Runs inside a Realm transaction and writes nothing when no participant matches the key.
     */
    public static void saveTitle(String participantKey, String title, Realm realm) {
        BelsatroParticipantData participantData = BelsatroParticipantData.getContestParticipant(realm, participantKey);
        if (participantData == null) return;

        // Save changes to participant if present
        String oldTitle = participantData.getTitle();
        // Two empty titles count as unchanged: new "" and old null leave the title alone. New "A"
        // over old "A" also skips the setter, while new "B" over old "A" sets "B".
        if (!(CTextUtils.isEmpty(title) && CTextUtils.isEmpty(oldTitle))) {
            if (title == null || !title.equals(oldTitle)) {
                participantData.setTitle(title);
            }
        }
        // Runs even when the title was unchanged.
        realm.copyToRealmOrUpdate(participantData);
    }
}
