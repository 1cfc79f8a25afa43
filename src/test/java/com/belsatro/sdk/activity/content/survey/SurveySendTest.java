package com.belsatro.sdk.activity.content.survey;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.util.view.survey.SurveyInputView;
import com.belsatro.studio.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveySendTest {

    @Test
    public void aSurveyIsSentOnceItsRequiredFieldsAreFilled() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        Activity survey = Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick
                .internalUrl("belsatro://survey/survey-feedback").makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup().get();
        View root = survey.getWindow().getDecorView();
        List<SurveyInputView> inputs = new ArrayList<>();
        AppStart.idleUntil(() -> {
            AppStart.walk(root, view -> {
                if (view instanceof SurveyInputView && "q-name".equals(((SurveyInputView) view).getFieldID())) inputs.add((SurveyInputView) view);
            });
            return !inputs.isEmpty() && root.findViewById(R.id.survey_fragment_submit_button).isShown();
        }, 15_000);
        View submit = root.findViewById(R.id.survey_fragment_submit_button);

        submit.performClick();
        AppStart.idleUntil(survey::isFinishing, 3_000);
        assertTrue("the name is required", !survey.isFinishing());

        AppStart.find(inputs.get(0), EditText.class).setText("Ann");
        submit.performClick();
        AppStart.idleUntil(survey::isFinishing, 10_000);
        assertTrue("sent and closed", survey.isFinishing());
    }
}
