/*
 * Runs a campaign wholly on the device. Pressing the claim button records the current time, stores
 * it in preferences under a key built from the belsatro key, and starts a countdown of
 * timeoutMillis from that time. updateCountdown redraws the remaining time and reschedules itself
 * every 333 ms through the work service. onPause stops this rescheduling and onResume restarts it;
 * refreshTask and refreshPaused are shared between these lifecycle calls and the background
 * refresh, guarded by synchronizing on the fragment. The article and an optional timeout come from
 * the screen arguments.
 */
package com.belsatro.sdk.activity.campaign;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BelsatroLocalCampaignFragment extends BelsatroContentFragment {

    public BelsatroArticleView articleView;
    public View myCodesLayout;
    public TextView myCodeText;
    public TextView myCodeErrorText;
    public Button campaignButton;

    /**
     * Countdown length, 30 minutes by default; updateContent may replace it from the "timeout"
     * argument, read as milliseconds.
     */
    public long timeoutMillis = TimeUnit.MINUTES.toMillis(30);
    /**
     * Null until the user claims; read back from preferences on layout creation, so an earlier
     * claim still counts from its original time.
     */
    public Date claimedAt;
    public ScheduledFuture refreshTask;
    /**
     * Set by onPause so that a refresh already running in the background does not schedule another
     * after the task was cancelled.
     */
    private boolean refreshPaused;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_campaign_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        startLoadingPhase();

        this.articleView = findViewById(R.id.belsatro_campaign_article_view);
        this.myCodesLayout = findViewById(R.id.belsatro_campaign_my_codes_layout);
        TextView myCodesDescriptionText = findViewById(R.id.belsatro_campaign_my_code_description_text);
        myCodesDescriptionText.setText(BelsatroSettings.getString(R.string.belsatro_valid_until));
        this.myCodeText = findViewById(R.id.belsatro_campaign_my_code_text);
        this.myCodeErrorText = findViewById(R.id.belsatro_campaign_my_code_error_text);
        this.campaignButton = findViewById(R.id.belsatro_campaign_button);
        ProgressBar buttonLoadingSpinner = findViewById(R.id.belsatro_campaign_button_loading_spinner);
        BelsatroUtil.color().setupSpinnerColor(buttonLoadingSpinner, Color.WHITE);

        assert campaignButton != null;
        this.campaignButton.setOnClickListener(this::onClaimButtonClick);
        this.campaignButton.setText(BelsatroSettings.getString(R.string.belsatro_claim));
        // The key is "c-local-campaign-" plus the belsatro key. Without arguments, string
        // concatenation gives "c-local-campaign-null". Reading it back keeps a claim across screen
        // recreation.
        String claimedAtStr = BelsatroSettings.preferences().loadString("c-local-campaign-" + (getArguments() == null ? null : getArguments().getString("intent_belsatro_key")), null);
        claimedAt = BelsatroUtil.time().parseServerTime(claimedAtStr);

        BelsatroAnalytic.event("campaign")
                .setAction("open", "close")
                .addData("key", getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
                .startObservingLifecycle(this);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle arguments) {
        startContentPhase();

        // An empty timeout is skipped, and a non-numeric one is logged and ignored, keeping the
        // previous value; for example "60000" gives a one-minute countdown.
        if(arguments.containsKey("timeout")) {
            String timeout = arguments.getString("timeout");
            try {
                if(!CTextUtils.isEmpty(timeout)) timeoutMillis = Long.parseLong(timeout);
            }catch (Exception e){
                w(e, "Error getting timeout");
            }
        }

        articleView.setThumbnails(false);
        articleView.update(arguments.getString("article_key"));

        // An earlier claim shows the countdown and the claim time; without one, the claim button
        // is offered.
        if(claimedAt != null) {
            updateCountdown();
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_claimed_at) + " " + BelsatroUtil.time().formatDateAndTime(claimedAt));
            updateCountdown();
        } else {
            campaignButton.setVisibility(View.VISIBLE);
            campaignButton.setText(BelsatroSettings.getString(R.string.belsatro_claim));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the flag and cancelling under the same lock that updateCountdown uses to
        // reschedule means no new task starts until onResume clears the flag.
        synchronized (this) {
            refreshPaused = true;
            if(refreshTask != null) refreshTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            refreshPaused = false;
        }
        // Restarts the refresh loop, which continues only while a claim is still inside its
        // timeout.
        updateCountdown();
    }

    public final void updateCountdown() {
        // Hides the code area when nothing was claimed or the time has run out; no new refresh is
        // scheduled in either case.
        if(claimedAt == null) {
            myCodesLayout.setVisibility(View.GONE);
            return;
        }

        long endsAt = claimedAt.getTime() + timeoutMillis;
        long timeLeft = endsAt - System.currentTimeMillis();

        if(timeLeft > 0){
            myCodesLayout.setVisibility(View.VISIBLE);

            final String timeText;

            // Only minutes and seconds are shown, each modulo 60: 754,000 ms left gives "12:34",
            // and 90 minutes left would show as "30:00".
            int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeLeft) % 60);
            String minutesS = BelsatroUtil.time().addZeroToLessThanTen(minutes);

            String format = "mm:ss";
            format = format.replace("mm", minutesS);

            int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeLeft) % 60);
            String secondsS = BelsatroUtil.time().addZeroToLessThanTen(seconds);
            timeText = format.replace("ss", secondsS);

            // The text is posted to the UI thread because this method also runs from the delayed
            // background task.
            BelsatroWorkService.runOnUiThread(()-> myCodeText.setText(timeText));
            synchronized (this) {
                // Cancelling the previous task first keeps at most one pending refresh, even when
                // updateCountdown is called twice in a row.
                if(refreshTask != null) refreshTask.cancel(true);
                if(!refreshPaused) refreshTask = BelsatroWorkService.runDelayedAsync(this::updateCountdown, 333);
            }
        } else {
            BelsatroWorkService.runOnUiThread(()-> myCodesLayout.setVisibility(View.GONE));
        }
    }

    public final void onClaimButtonClick(View view) {
        d("onCampaignButtonClick: %s", getArguments() == null ? null : getArguments().getString("intent_belsatro_key"));

        // Only the first claim acts; once claimedAt is set, further clicks only write the debug
        // line.
        if(claimedAt == null){
            BelsatroAnalytic.event("campaign")
                    .addData("key", getArguments() == null ? null : getArguments().getString("intent_belsatro_key"))
                    .setAction("buy")
                    .log();
            // The claim time is saved in server time format under the same key read on layout
            // creation, so it survives the fragment being recreated.
            claimedAt = new Date();

            String claimedAtStr = BelsatroUtil.time().formatServerTime(claimedAt);
            BelsatroSettings.preferences().storeString("c-local-campaign-" + (getArguments() == null ? null : getArguments().getString("intent_belsatro_key")), claimedAtStr);

            campaignButton.setVisibility(View.GONE);
            updateCountdown();
            myCodeErrorText.setVisibility(View.VISIBLE);
            myCodeErrorText.setText(BelsatroSettings.getString(R.string.belsatro_claimed_at) + " " + BelsatroUtil.time().formatDateAndTime(claimedAt));
            updateCountdown();
        }
    }
}
