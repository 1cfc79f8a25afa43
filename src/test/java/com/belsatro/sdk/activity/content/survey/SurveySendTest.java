/*
 * Robolectric tests for the feedback survey screen, opened by its internal URL against the test
 * backend. openSurvey waits until the inputs and submit button are shown and returns the input
 * views by field id. The tests fill fields through the EditTexts inside them, submit, and check
 * whether the activity finishes and which errors or answers result. Answers are stored in Realm
 * between openings, so clearDrafts runs before some tests and after their checks.
 */
package com.belsatro.sdk.activity.content.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.util.view.survey.SurveyInputView;
import com.belsatro.studio.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SurveySendTest {

    /** Opens the feedback survey; returns its input views by field id once its submit button shows. */
    private static Map<String, SurveyInputView> openSurvey(Activity[] survey) throws Exception {
        // The one-element array hands the activity back to the caller alongside the returned map.
        survey[0] = Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick
                .internalUrl("belsatro://survey/survey-feedback").makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup().get();
        View root = survey[0].getWindow().getDecorView();
        Map<String, SurveyInputView> inputs = new HashMap<>();
        // The tree is walked again on every try. put replaces entries with the same field id, so
        // repeated walks add no duplicates.
        AppStart.idleUntil(() -> {
            AppStart.walk(root, view -> {
                if (view instanceof SurveyInputView) inputs.put(((SurveyInputView) view).getFieldID(), (SurveyInputView) view);
            });
            // Waits until both the q-name input is found and the submit button is shown, with a
            // limit of 15_000.
            return inputs.containsKey("q-name") && root.findViewById(R.id.survey_fragment_submit_button).isShown();
        }, 15_000);
        return inputs;
    }

    /** Drops the answers the survey's inputs keep between openings (the name kept would fill the required field). */
    private static void clearDrafts() {
        // Deletes every stored SurveyAnswerData in one transaction, run synchronously so it is
        // done before the next step.
        BelsatroRealmHelper.transaction(realm -> {
            realm.where(SurveyAnswerData.class).findAll().deleteAllFromRealm();
        }).runTransactionSync();
    }

    @Test
    public void aSurveyIsSentOnceItsRequiredFieldsAreFilled() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        Activity[] survey = new Activity[1];
        Map<String, SurveyInputView> inputs = openSurvey(survey);
        View submit = survey[0].findViewById(R.id.survey_fragment_submit_button);

        submit.performClick();
        // The name is still empty, so the activity should not finish within the 3_000 wait.
        AppStart.idleUntil(survey[0]::isFinishing, 3_000);
        assertFalse("the name is required", survey[0].isFinishing());

        // AppStart.find gets the EditText inside the input view, the field that setText fills.
        AppStart.find(inputs.get("q-name"), EditText.class).setText("Ann");
        submit.performClick();
        AppStart.idleUntil(survey[0]::isFinishing, 10_000);
        assertTrue("sent and closed", survey[0].isFinishing());
    }

    @Test
    public void anInvalidEmailIsLeftOutWithItsMessageAndAChoiceIsSent() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        Activity[] survey = new Activity[1];
        Map<String, SurveyInputView> inputs = openSurvey(survey);
        AppStart.find(inputs.get("q-name"), EditText.class).setText("Ann");
        EditText email = AppStart.find(inputs.get("q-email"), EditText.class);
        // A value with no @, which the survey rejects as an e-mail address.
        email.setText("ann.example.com");
        AppStart.walk(inputs.get("q-favourite"), view -> {
            // Clicks the row button whose parent row shows "Voting"; its answer value is the key
            // v-vote.
            if (view.getId() == R.id.select_multiple_row_button && AppStart.shownTexts((View) view.getParent()).contains("Voting")) view.performClick();
        });
        assertTrue("the choice is its answer", inputs.get("q-favourite").getAnswer().getValues().contains("v-vote"));

        survey[0].findViewById(R.id.survey_fragment_submit_button).performClick();
        AppStart.idleUntil(survey[0]::isFinishing, 10_000);
        // The e-mail field shows its error, yet the activity still finishes, because the e-mail is
        // optional and is left out of the answers.
        assertEquals("This e-mail address is not valid.", String.valueOf(email.getError()));
        assertTrue("sent (the optional e-mail left out) and closed", survey[0].isFinishing());
    }

    @Test
    public void anEmailMadeInvalidAfterARefusedSubmitIsNotSent() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        // Clears the stored drafts, so the name starts empty and the first submit is refused.
        clearDrafts();
        Activity[] survey = new Activity[1];
        Map<String, SurveyInputView> inputs = openSurvey(survey);
        // Keeps the fragment so its answers map can be read after the activity closes.
        BelsatroSurveyFragment fragment = (BelsatroSurveyFragment) ((FragmentActivity) survey[0]).getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof BelsatroSurveyFragment).findFirst().orElseThrow();
        View submit = survey[0].findViewById(R.id.survey_fragment_submit_button);
        EditText email = AppStart.find(inputs.get("q-email"), EditText.class);
        email.setText("ann@example.com");
        submit.performClick();
        AppStart.idleUntil(survey[0]::isFinishing, 3_000);
        assertFalse("the name is required", survey[0].isFinishing());

        // The e-mail was valid at the refused submit and is made invalid only afterwards.
        email.setText("ann.example.com");
        AppStart.find(inputs.get("q-name"), EditText.class).setText("Ann");
        submit.performClick();
        AppStart.idleUntil(survey[0]::isFinishing, 10_000);
        assertTrue("sent and closed", survey[0].isFinishing());
        clearDrafts();
        // The earlier valid value must not remain in the answers once the field turns invalid.
        assertFalse("the invalid e-mail is not among the answers sent", fragment.answers.containsKey("q-email"));
    }

    /** A required field left empty shows the required message once its answer is read. */
    @Test
    public void anEmptyRequiredFieldShowsTheRequiredMessage() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        clearDrafts();
        Activity[] survey = new Activity[1];
        SurveyInputView name = openSurvey(survey).get("q-name");
        // getAnswer is called only for its effect of setting the error on the empty field.
        name.getAnswer();
        // Drafts are cleared before the assertion, so a failure still leaves no stored answers.
        clearDrafts();
        assertEquals(survey[0].getString(R.string.belsatro_survey_this_field_is_required), String.valueOf(AppStart.find(name, EditText.class).getError()));
    }
}
