/*
 * Builds and shows an SDK dialog that is either an error card or a progress bar, chosen by a type
 * int stored in the fragment arguments. Callers get one from a createPopup factory and chain the
 * setters to fill the title, description, icon, button labels and click callbacks. Until the views
 * exist, those setters only store fields. updateContent(activity, bundle) then pushes the stored
 * values into the views and animates the card in. The error-code factory maps an HTTP status or
 * SDK code to localized strings before any view is created.
 */
package com.belsatro.sdk.activity.content.popup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class BelsatroPopupFragment extends BelsatroBasePopupFragment {

    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {}

    //Dialog types
    public static final int TYPE_ERROR_DIALOG = 111;
    /**
     * These values are passed to createPopup and stored under BUNDLE_TYPE_KEY. onLayoutCreated
     * treats any value other than TYPE_ERROR_DIALOG as the progress layout.
     */
    public static final int TYPE_PROGRESS_DIALOG = 112;

    /**New non-http error codes**/
    public static final int ERROR_NO_INTERNET = -3333;
    private static final String BUNDLE_TYPE_KEY = "bundle_type_key";

    private CardView popupCard;
    private ImageView popupIcon;
    private TextView titleText;
    private TextView descriptionText;
    private Button closeButton;
    private Button okButton;
    private View buttonDivider;

    private CardView progressCard;
    /**
     * This is null until onLayoutCreated runs; updateProgress checks for that.
     */
    public ProgressBar progressBar;

    private String title;
    private String description;
    /**
     * A drawable resource id. Null means no icon, and updateContent then hides the icon view
     * instead of loading one.
     */
    private Integer icon;
    /**
     * The default labels are read from BelsatroSettings when the fragment is constructed; the
     * setters replace them.
     */
    private String closeButtonText = BelsatroSettings.getString(R.string.belsatro_close);
    private String okButtonText = BelsatroSettings.getString(R.string.belsatro_ok);

    private boolean isShowOkButton = false;
    private Runnable onOkListener;
    private Runnable onCancelListener;

    private WeakReference<BelsatroScreenActivity> weakActivity;

    @Override
    public int getLayout() {
        return R.layout.belsatro_content_popup_fragment;
    }

    @Override
    public void onLayoutCreated(View layout, Bundle savedInstanceState) {

        popupCard = findViewById(R.id.belsatro_content_popup_card);
        popupIcon = findViewById(R.id.belsatro_content_popup_icon);
        titleText = findViewById(R.id.belsatro_content_popup_title_text);
        descriptionText = findViewById(R.id.belsatro_content_popup_description_text);
        closeButton = findViewById(R.id.belsatro_content_popup_close_button);
        okButton = findViewById(R.id.belsatro_content_popup_ok_button);
        buttonDivider = findViewById(R.id.belsatro_content_popup_button_divider);

        progressBar = findViewById(R.id.belsatro_content_progressBar);
        // With max set to 100, updateProgress values act as percentages; ProgressBar clamps
        // anything outside 0..100.
        progressBar.setMax(100);
        //Dismisses the popup when clicked outside dialog
        layout.setOnClickListener(v -> closePopup());

        // getType returns 0 when arguments exist without the key, and 0 falls into the progress
        // branch here.
        if (getType() == TYPE_ERROR_DIALOG) {
            progressBar.setVisibility(View.GONE);
        } else {
            titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    private void changeCardVisibility(boolean visibility) {
        // Rotation is reset on every show or hide so the icon animator always starts from 0.
        popupIcon.setRotation(0);
        if (visibility) {
            // Alpha is zeroed before the view turns visible so the 400 ms fade starts from
            // transparent instead of flashing at full opacity.
            popupCard.setAlpha(0);
            popupCard.setVisibility(View.VISIBLE);
            popupCard.animate()
                    .setDuration(400)
                    .alpha(1).start();

            Animator animator = AnimatorInflater.loadAnimator(getContext(), R.animator.error_fragment_icon);
            animator.setTarget(popupIcon);
            animator.start();
        } else {
            // GONE is applied only in the end action, after the 200 ms fade to 0; setting it first
            // would cut the fade short.
            popupCard.animate()
                    .setDuration(200)
                    .withEndAction(() -> popupCard.setVisibility(View.GONE))
                    .alpha(0).start();
        }
    }

    public BelsatroPopupFragment setCloseButtonText(String closeButtonText) {
        this.closeButtonText = closeButtonText;
        return this;
    }

    public BelsatroPopupFragment setDescription(String description) {
        this.description = description;
        return this;
    }

    public BelsatroPopupFragment setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public BelsatroPopupFragment setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
        return this;
    }

    public BelsatroPopupFragment setOnNegativeClick(Runnable onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public BelsatroPopupFragment setOnPositiveClick(Runnable onOkListener) {
        // Registering any positive callback, even a null one, is what makes okButtonVisibility
        // show the OK button.
        this.isShowOkButton = true;
        this.onOkListener = onOkListener;
        return this;
    }

    public BelsatroPopupFragment setPopupDescription(String description) {
        this.description = description;
        return this;
    }

    public BelsatroPopupFragment setPopupTitle(String title) {
        this.title = title;
        return this;
    }

    public BelsatroPopupFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * This method only ever shows the button. When isShowOkButton is false, the button and divider
     * keep whatever visibility the layout gives them.
     */
    private void okButtonVisibility() {
        if (isShowOkButton) {
            buttonDivider.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(okButtonText);
        }
    }

    public void updateProgress(int progress) {
        // Before onLayoutCreated the bar is null and the update is dropped. Otherwise the set is
        // posted through BelsatroWorkService.runOnUiThread.
        if (progressBar != null) {
            BelsatroWorkService.runOnUiThread(() -> progressBar.setProgress(progress));
        }
    }

    private void onCloseClick(View v) {
        // The card fades out and closePopup is called before the optional cancel callback runs.
        changeCardVisibility(false);
        closePopup();
        if (onCancelListener != null) {
            onCancelListener.run();
        }
    }

    private void onOkClick(View v) {
        changeCardVisibility(false);
        closePopup();
        if (onOkListener != null) {
            onOkListener.run();
        }
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        // Either text may be null here; for example, a 401 popup has no description. TextView
        // shows null as empty text.
        titleText.setText(title);
        descriptionText.setText(description);

        if (icon != null) {
            // icon is a boxed resource id and is unboxed for getDrawable.
            popupIcon.setImageDrawable(activity.getDrawable(icon));
        } else {
            popupIcon.setVisibility(View.GONE);
        }

        closeButton.setText(closeButtonText);
        closeButton.setVisibility(View.VISIBLE);

        // Listeners are reattached on each update. Both clicks run changeCardVisibility(false) and
        // closePopup before their callback.
        okButton.setOnClickListener(this::onOkClick);
        closeButton.setOnClickListener(this::onCloseClick);

        okButtonVisibility();
        // Each update replays the fade-in and the icon animation.
        changeCardVisibility(true);
    }

    /**
     * Example: createPopup(404, TYPE_ERROR_DIALOG) stores type 111 and sets the title
     * belsatro_content_download_failed with the description belsatro_content_does_not_exist.
     */
    public static BelsatroPopupFragment createPopup(int error, @DialogType int type) {
        BelsatroPopupFragment popup = new BelsatroPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE_KEY, type);
        popup.setArguments(bundle);
        popup.setPopupErrorText(error);
        return popup;
    }

    /**
     * Falls back to TYPE_ERROR_DIALOG only when there are no arguments at all; every factory here
     * sets them.
     */
    private int getType() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getInt(BUNDLE_TYPE_KEY);
        }
        return TYPE_ERROR_DIALOG;
    }

    private void setPopupErrorText(int error) {
        // Codes not listed, e.g. 503, hit default and get the generic title plus the URL load
        // error; where default sits among the cases does not affect matching. Codes 401, 403, 408,
        // 504 and -4 set only a title and leave the description as it was.
        switch (error) {
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                setDescription(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                break;
            default:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                setDescription(BelsatroSettings.getString(R.string.belsatro_url_load_error));
                break;
            case ERROR_NO_INTERNET:
                setTitle(BelsatroSettings.getString(R.string.belsatro_no_internet_connection));
                setDescription(BelsatroSettings.getString(R.string.belsatro_check_your_connection));
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_GONE :
                setTitle(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                setDescription(BelsatroSettings.getString(R.string.belsatro_content_does_not_exist));
                break;
            case -1:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                setDescription(BelsatroSettings.getString(R.string.belsatro_content_download_failed));
                break;
            case -4:
                setTitle(BelsatroSettings.getString(R.string.belsatro_generic_error));
                break;
        }
    }

    /**
     * Title and description stay null, so callers fill them with the setters.
     */
    public static BelsatroPopupFragment createPopup(int type) {
        BelsatroPopupFragment popup = new BelsatroPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE_KEY, type);
        popup.setArguments(bundle);
        return popup;
    }

    /**
     * Equivalent to createPopup(TYPE_ERROR_DIALOG).
     */
    public static BelsatroPopupFragment createPopup() {
        BelsatroPopupFragment popup = new BelsatroPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE_KEY, TYPE_ERROR_DIALOG);
        popup.setArguments(bundle);
        return popup;
    }
}
