/*
 * Loads the survey whose key is in the fragment arguments and, while the current time is inside
 * its start/end window, draws its fields into scrollLayout through the article adapter and a
 * StackVH, then styles the layout and sets up the submit and cancel buttons. Outside the window a
 * BelsatroAnnouncedFragment is shown instead, and it calls updateContent again once it reports the
 * "running" state. Submitting walks the view tree for SurveyInputView answers, checks the required
 * field ids and posts the answers, and the screen is closed through a back press when the post
 * succeeds. A SurveyFirebaseConnection started in onLayoutCreated calls updateContent on each
 * update. If the fragment is destroyed before submit was pressed, files uploaded as answers are
 * deleted from storage.
 */
package com.belsatro.sdk.activity.content.survey;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroButtonView;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.activity.content.article.StackVH;
import com.belsatro.sdk.activity.content.popup.BelsatroAnnouncedFragment;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveySettingsData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.firebase.SurveyFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.survey.PostSurveyAnswers;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.survey.SurveyInputView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the survey named by the "intent_belsatro_key" argument. Outside its start/end window it
 * shows an announcement instead, and it gathers answers from every SurveyInputView under
 * scrollLayout.
 */
public class BelsatroSurveyFragment extends BelsatroContentFragment {

    public BelsatroButtonView cancelButton, submitButton;
    public LinearLayout scrollLayout;
    public CardView bottomCard;
    public StackVH stackHolder;

    public BelsatroAnnouncedFragment announcedFragment;

    /**
     * Filled by collectAnswers only while submitted is true, and cleared at the end of each
     * submitSurvey, so it holds just the required ids found during the latest submit pass.
     */
    public final ArrayList<String> requiredFieldIds = new ArrayList<>();

    /**
     * Keyed by field id; when two input views share an id, the later one in the view tree
     * overwrites the earlier answer.
     */
    public final HashMap<String, SurveyAnswerData> answers = new HashMap<>();
    public final BelsatroArticleAdapter articleAdapter = new BelsatroArticleAdapter();

    /**
     * Set on the first submit press and never reset here; it puts collectAnswers into validating
     * mode and stops onDestroy from deleting uploaded files.
     */
    public boolean submitted = false;

    @Override
    public final int getLayout() {

        return R.layout.survey_fragment;

    }

    @Override
    public final void updateContent(final BelsatroScreenActivity activity, final Bundle savedInstanceState) {

        String surveyKey = getArguments() != null ? getArguments().getString("intent_belsatro_key") : null;

        // A missing or empty key returns without loading any survey.
        if(CTextUtils.isEmpty(surveyKey)) {
            return;
        }

        // The loaded survey is handed to bindSurvey through onData.
        BelsatroSDK.getSurvey(surveyKey).onData(this::bindSurvey).load();

    }

    public final void bindSurvey(final BelsatroSurveyData mData) {

        // With no survey data nothing is bound, and the fragment simply leaves the loading phase.
        if(mData == null) {

            startContentPhase();
            return;

        }

        // Not started yet or already ended, so show the announcement instead.
        Date now = BelsatroUtil.time().getDateNow();
        Date start = mData.getStart();
        Date end = mData.getEnd();

        // A survey starting tomorrow or one that ended yesterday goes to the announcement; with
        // both dates null it is always treated as running.
        if(start != null && start.after(now)) {

            showAnnounced(mData);

        } else if(end != null && end.before(now)) {

            showAnnounced(mData);

        } else {

            // Removes the announcement that was shown earlier, now that the window has opened.
            if(announcedFragment != null) {

                removeFragment(announcedFragment);

            }

            // bottomCard is hidden in onLayoutCreated and only appears once a running survey is
            // bound.
            bottomCard.setVisibility(View.VISIBLE);

            // The adapter is configured and refreshed before any holder reads items from it.
            articleAdapter.setupForSurvey(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"));
            articleAdapter.setParentStyle(mData.getStyle());
            articleAdapter.updateContent(mData.getFields());
            articleAdapter.notifyDataSetChanged();

            // Create only once and after Adapter is ready.
            if (stackHolder == null) {

                // The id is set before StackVH is built, and the holder is created only on the
                // first bind, so later binds reuse the same sub-holders.
                scrollLayout.setId(R.id.stack_content);

                stackHolder = new StackVH(articleAdapter, scrollLayout);

            }

            // Each field is bound to the sub-holder at its own index i; null items are skipped but
            // still occupy their index.
            for(int i = 0; i < articleAdapter.getRealItemCount(); i++) {

                ArticleFieldData mField = (ArticleFieldData) articleAdapter.getItem(i);

                if(mField == null) {
                    continue;
                }

                stackHolder.updateSubHolder(mField, i);

            }

            // Receives the current item count so holders beyond it can be dropped when the field
            // list has shrunk between updates.
            stackHolder.removeExtraHolders(articleAdapter.getRealItemCount());

            scrollLayout.requestLayout();
            scrollLayout.postInvalidate();
            scrollLayout.forceLayout();

            BelsatroSurveyData tmpEntry = mData;

            // Without a style, whatever margin, padding and colors were applied before are left
            // unchanged.
            if(tmpEntry.getStyle() != null)  {
                StyleUtilEngine styleEngine = BelsatroUtil.style().setStyle(tmpEntry.getStyle());

                BelsatroUtil.view(scrollLayout)
                        .applyMargin(styleEngine.getMargin())
                        .applyPadding(styleEngine.getPadding())
                        .setBackgroundColor(styleEngine.getBackgroundColor());

                bottomCard.setCardBackgroundColor(styleEngine.getBackgroundColor());

                // layout is inherited from BelsatroContentFragment and may be null, so
                // accessibility data is applied only when it exists.
                if(layout != null) {
                    BelsatroAccessibilityData accessibility = styleEngine.getAccessibility();
                    BelsatroUtil.accessibility(layout).setAccessibilityData(accessibility);
                }
            }
        }

        // Initialize buttons
        BelsatroSurveySettingsData settings = mData.getSettings();

        // This block runs for every non-null survey, including one that is only announced, so the
        // buttons are set up either way.
        if (settings != null) {
            BelsatroButtonData tmpSubmitButton = settings.getSubmitButton();
            BelsatroButtonData tmpCancelButton = settings.getCancelButton();
            String defaultSubmit = BelsatroSettings.getString(R.string.belsatro_submit);
            String defaultCancel = BelsatroSettings.getString(R.string.belsatro_cancel);

            // The submit button always receives data with a title: a missing button becomes a new
            // one titled with the default submit text.
            if (tmpSubmitButton == null) {
                tmpSubmitButton = new BelsatroButtonData();
            }

            if (tmpSubmitButton.getTitle() == null) {
                tmpSubmitButton.setTitle(defaultSubmit);
            }

            // The cancel button takes the default title only when the settings define it;
            // otherwise it is hidden below.
            if (tmpCancelButton != null && tmpCancelButton.getTitle() == null) {
                tmpCancelButton.setTitle(defaultCancel);
            }

            submitButton.setButtonData(tmpSubmitButton, "button_positive");
            cancelButton.setButtonData(tmpCancelButton, "button_negative");
            cancelButton.setVisibility(tmpCancelButton != null ? View.VISIBLE : View.GONE);
        }

        startContentPhase();

    }


    /**
     * Returns without posting when any required id has no answer; for example, required ids [a, b]
     * with only a answered only logs the failure and leaves the form open.
     */
    public final void submitSurvey(View v) {

        // Must be set before collectAnswers so that the pass records required fields and keeps
        // only correctly filled inputs.
        submitted = true;
        answers.clear();
        collectAnswers(scrollLayout);

        boolean isError = false;
        for(String id : requiredFieldIds) {
            if(answers.containsKey(id)) {
                continue;
            }
            isError = true;
            break;
        }
        // Cleared so that the next submit starts from an empty list instead of counting ids twice.
        requiredFieldIds.clear();
        if(isError) {
            logDebug("Survey filled incorrectly");
        } else {
            logDebug("Survey filled correctly");
            startLoadingPhase();
            new PostSurveyAnswers(getArguments() == null ? null : getArguments().getString("intent_belsatro_key"), answers)
                    .setOnAfterRequestListener(success -> {
                        // The content phase comes back after every request, but the screen closes
                        // only when the post succeeded.
                        startContentPhase();
                        if(success == true) {
                            Activity act = getActivity();
                            if (act != null) {
                                act.onBackPressed();
                            }
                        }
                    })
                    .setOnErrorListener(this::showError)
                    .runRequest();
        }
    }

    /**
     * Returns early when an announcement already exists, so repeated binds outside the window do
     * not stack fragments.
     */
    public final void showAnnounced(final BelsatroSurveyData mData) {
        if(announcedFragment != null) {
            return;
        }
        announcedFragment = new BelsatroAnnouncedFragment()
                .setData(mData)
                .setOnAnnouncedStateListener(state -> {
                    logDebug("announcedState: %s", state);
                    // Once the announcement reports "running", updateContent reloads the survey
                    // and bindSurvey shows the form.
                    if("running".equals(state))
                        updateContent();
                });
        replaceFragment(R.id.belsatro_survey_fragment_view, announcedFragment, false, false);
    }

    /**
     * Depth-first walk of the view tree; a SurveyInputView is read and not searched further, and
     * every other ViewGroup is descended into. Inputs with an empty field id are ignored. In
     * submit mode an input that is not filled correctly stays out of answers, so a required field
     * with bad input counts as missing in submitSurvey.
     */
    public final void collectAnswers(final ViewGroup group) {
        for(int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if(v instanceof SurveyInputView) {
                SurveyInputView iv = (SurveyInputView) v;
                String key = iv.getFieldID();
                if(CTextUtils.isEmpty(key)) {
                    continue;
                }
                SurveyAnswerData answer = iv.getAnswer();
                if(submitted) {
                    if (iv.isRequired()) {
                        requiredFieldIds.add(key);
                    }
                    if (iv.isInputFilledCorrectly()) {
                        answers.put(key, answer);
                    }
                } else {
                    answers.put(key, answer);
                }
            } else if(v instanceof ViewGroup) {
                ViewGroup vgroup = (ViewGroup) v;
                collectAnswers(vgroup);
            }
        }
    }

    /**
     * answers is not cleared first, so entries left from an earlier collection are included too.
     * Every file of each "files" answer is deleted by its key, after which the survey connection
     * is started again and the loading phase is shown.
     */
    public void onDeleteSurveyFiles() {
        collectAnswers(scrollLayout);
        for(String key : answers.keySet()) {
            SurveyAnswerData answer = answers.get(key);
            if(answer != null && answer.getType().equals("files")) {
                for(BelsatroFileData file : answer.getFiles()) {
                    // Files uploaded for a survey that was not submitted are removed from storage.
                    new DeleteFileStorageRequest().setFileKey(file.getKey()).runRequest();
                }
            }
        }
        SurveyFirebaseConnection.init(getArguments() == null ? null : getArguments().getString("intent_belsatro_key")).setOnUpdate(this::updateContent).startConnection(this);
        startLoadingPhase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(submitted == false) {
            // Files are deleted only when submit was never pressed.
            onDeleteSurveyFiles();
        }
    }

    // events
    @Override
    public final void onLayoutCreated(View v, Bundle savedInstanceState) {

        scrollLayout = (LinearLayout) findViewById(R.id.belsatro_survey_view_scroll_linear_layout);
        bottomCard = (CardView) findViewById(R.id.survey_fragment_bottom_card);
        // Stays hidden until bindSurvey finds the survey running.
        bottomCard.setVisibility(View.GONE);

        submitButton = (BelsatroButtonView) findViewById(R.id.survey_fragment_submit_button);
        // submitClickListener is a field initialized at construction, so it is already set at this
        // point.
        submitButton.setOnClickListener(submitClickListener);

        cancelButton = (BelsatroButtonView) findViewById(R.id.survey_fragment_cancel_button);

        String surveyKey = getArguments() != null ? getArguments().getString("intent_belsatro_key") : null;

        if (!CTextUtils.isEmpty(surveyKey)) {

            // Each update from the connection reruns updateContent, which loads and binds the
            // survey again.
            SurveyFirebaseConnection.init(surveyKey).setOnUpdate(this::updateContent).startConnection(this);

        }

        // The loading phase lasts until bindSurvey calls startContentPhase.
        startLoadingPhase();

    }

    // Actions
    public final View.OnClickListener submitClickListener = this::submitSurvey;

}
