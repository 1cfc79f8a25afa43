/*
 * Shows one server-backed campaign, picked by the "intent_belsatro_key" argument, as an article
 * with a code area and one action button. On layout creation the fragment binds its views and asks
 * the configured campaign module for the campaign. onCampaignLoaded stores the result in
 * campaignData and calls updateContent, which turns that data into visible state. The button sends
 * the user to sign-up, opens the campaign link with the user's code filled in, or claims a code;
 * onCodeClaimed then replaces campaignData and refreshes again.
 */
package com.belsatro.sdk.activity.campaign;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.analytics.CABuilder;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;

public class BelsatroCampaignFragment extends BelsatroContentFragment {


    /**
     * Taken from settings on layout creation; when it is null the fragment finishes before
     * loadCampaign runs.
     */
    public BelsatroCampaignModule campaignModule;
    /**
     * Null until onCampaignLoaded runs, and null if loading failed; updateContent does nothing
     * while it is null, and a non-null claim result replaces it.
     */
    public BelsatroCampaignData campaignData;

    public BelsatroArticleView articleView;

    public View myCodesLayout;
    public TextView myCodeText;
    public TextView myCodeErrorText;
    public Button campaignButton;
    public ProgressBar buttonLoadingSpinner;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_campaign_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        startLoadingPhase();

        this.articleView = findViewById(R.id.belsatro_campaign_article_view);
        this.myCodesLayout = findViewById(R.id.belsatro_campaign_my_codes_layout);
        this.myCodeText = findViewById(R.id.belsatro_campaign_my_code_text);
        this.myCodeErrorText = findViewById(R.id.belsatro_campaign_my_code_error_text);
        this.campaignButton = findViewById(R.id.belsatro_campaign_button);
        this.buttonLoadingSpinner = findViewById(R.id.belsatro_campaign_button_loading_spinner);
        BelsatroUtil.color().setupSpinnerColor(this.buttonLoadingSpinner, Color.WHITE);


        assert campaignButton != null;
        this.campaignButton.setOnClickListener(this::onCampaignButtonClick);

        this.campaignModule = BelsatroSettings.config().getCampaignModule();
        // Without a module there is nothing to load from, so the screen closes and neither the
        // load nor the analytics observer is started.
        if(campaignModule == null){
            finish();
            return;
        }
        loadCampaign();
        // Logs a campaign event keyed by the belsatro key, with "open" and "close" actions handed
        // to startObservingLifecycle for this fragment.
        BelsatroAnalytic.event("campaign")
                .setAction("open", "close")
                .addData("key", getBelsatroKey())
                .startObservingLifecycle(this);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
        // Refreshes can arrive before the campaign has loaded or after it failed to load; in both
        // cases startContentPhase is not reached.
        if(campaignData == null){
            d("updateContent: Campaign is null");
            return;
        }
        startContentPhase();
        d("updateContent: Campaign %s", this.campaignData.getCampaignKey());

        this.articleView.setThumbnails(false);
        this.articleView.update(this.campaignData.getArticleKey());

        String myCode = this.campaignData.getMyCode();
        // With no code yet, the button offers to get one and the code area is hidden. With a code,
        // the code is shown and the button opens the link only if a link remains after
        // substitution.
        if(TextUtils.isEmpty(myCode)) {
            campaignButton.setVisibility(View.VISIBLE);
            campaignButton.setText(BelsatroSettings.getString(R.string.belsatro_campaign_get_code));
            myCodesLayout.setVisibility(View.GONE);
        } else {
            myCodesLayout.setVisibility(View.VISIBLE);
            myCodeText.setText(myCode);
            String link = this.campaignData.getLink();
            String code = this.campaignData.getMyCode();

            // Link contains the word <code>
            if(!TextUtils.isEmpty(link) && !TextUtils.isEmpty(code)){
                // Each "<code>" is replaced by the user's code, so "shop/<code>/redeem" with code
                // "AB12" becomes "shop/AB12/redeem"; an empty link stays empty and hides the
                // button below.
                link = link.replace("<code>", code);
            }
            this.d("campaign link: %s", link);

            if(TextUtils.isEmpty(link)) {
                campaignButton.setVisibility(View.GONE);
            } else {
                campaignButton.setVisibility(View.VISIBLE);
                campaignButton.setText(BelsatroSettings.getString(R.string.belsatro_campaign_use_link_button));
            }
        }

        // Runs after the code branch, so outside the start to end window it hides any button shown
        // above and shows the not-running message, with or without a code.
        Date now = new Date();
        if(now.before(this.campaignData.getStart()) || now.after(this.campaignData.getEnd())) {
            campaignButton.setVisibility(View.GONE);
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_campaign_error_campaign_not_running));
        }
    }

    public final void onCampaignButtonClick(View view){
        d("onCampaignButtonClick: %s", this.getBelsatroKey());

        // When the campaign requires sign-in and no user is logged in, the profile screen is
        // opened with "intent_sign_up_close_after_success" set, and this click does nothing else.
        if(this.campaignData != null && this.campaignData.isAuthRequired() && !BelsatroSettings.user().isLoggedIn()){
            Bundle data = new Bundle();
            data.putBoolean("intent_sign_up_close_after_success", true);
            new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").putData(data).openContent();
            return;
        }

        // A code means the button was showing the link action. The link gets the same substitution
        // as in updateContent, opens in the browser, and is logged as a "campaign_link" open.
        boolean hasCode = this.campaignData != null && !TextUtils.isEmpty(this.campaignData.getMyCode());
        if(hasCode){
            if(this.campaignData == null) return;
            String link = this.campaignData.getLink();
            String code = this.campaignData.getMyCode();
            // Link contains the word <code>
            if(!TextUtils.isEmpty(link) && !TextUtils.isEmpty(code)){
                link = link.replace("<code>", code);
            }
            this.d("campaign link: %s", link);
            new OnBelsatroContentClick().setTarget("web").setOpenInBrowser(true).setWebUrl(link).openContent();
            BelsatroAnalytic.event("campaign_link").addData("key", this.getBelsatroKey()).setAction("open").log();
        } else {
            // No code yet, so this click requests one from the module.
            claimCode();
        }
    }

    public final void loadCampaign(){
        // Asynchronous; the result arrives through onCampaignLoaded.
        this.campaignModule.getCampaign(this.getBelsatroKey(), this::onCampaignLoaded);
    }

    public final void onCampaignLoaded(BelsatroCampaignData campaign) {
        this.campaignData = campaign;
        // A null result means loading failed: a generic error toast is shown if a context is still
        // attached, and the screen finishes. updateContent is still called in both cases.
        if(campaign == null) {
            w("Campaign is null");
            w("Error loading Campaign: %s", getBelsatroKey());
            Context context = this.getContext();
            if(context != null) Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            d("Campaign[%s] data loaded", campaign.getCampaignKey());
        }
        updateContent();
    }


    public final void claimCode() {
        // The spinner is shown over the button by making its text transparent; onCodeClaimed
        // undoes both, whatever the result.
        buttonLoadingSpinner.setVisibility(View.VISIBLE);
        campaignButton.setTextColor(Color.TRANSPARENT);
        this.campaignModule.claimCode(getBelsatroKey(), this::onCodeClaimed);
    }

    public final void onCodeClaimed(BelsatroCampaignData campaign) {
        // A null result leaves campaignData unchanged and only logs a warning. A non-null result
        // replaces it and refreshes the view before the empty-code check below.
        if(campaign != null){
            this.campaignData = campaign;
            updateContent();
            String myCode = campaign.getMyCode();
            // A successful call with an empty code means none was left to give out. This is logged
            // as "fail", and the claim button that updateContent shows is hidden again.
            if(TextUtils.isEmpty(myCode)){
                campaignButton.setVisibility(View.GONE);
                myCodeErrorText.setVisibility(View.VISIBLE);
                myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_campaign_error_no_codes_available));
            }

            // The analytics action mirrors the check above: "fail" for an empty code, "success"
            // otherwise.
            boolean noCode = TextUtils.isEmpty(myCode);
            CABuilder analytics = BelsatroAnalytic.event("campaign_code").addData("key",getBelsatroKey());
            if(noCode) {
                analytics.setAction("fail");
            } else {
                analytics.setAction("success");
            }
            analytics.log();
        } else {
            w("Campaign code result: null, check login");
        }
        // Runs for null and non-null results alike, restoring the button changed in claimCode.
        buttonLoadingSpinner.setVisibility(View.GONE);
        campaignButton.setTextColor(Color.WHITE);
    }

    public final String getBelsatroKey(){
        // Returns null when the fragment has no arguments; this key goes to the module for loading
        // and claiming, and to analytics.
        Bundle arguments = this.getArguments();
        if(arguments == null) return null;
        return arguments.getString("intent_belsatro_key");
    }
}
