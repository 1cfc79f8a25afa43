/*
 * Posts the answers to one survey as JSON to the api_answer_survey endpoint for the given key,
 * with authentication and the current user key as the "u" query parameter. setupRequest turns each
 * SurveyAnswerData in the map into an object holding its field_id plus one value field chosen by
 * the answer's type. It collects these objects in an "answer" array and logs the pretty-printed
 * result. The reply is not used, because both callbacks are empty.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.SimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostSurveyAnswers extends BaseBelsatroRequest<JsonReader, Response> {

    private final String surveyKey;
    /**
     * Map keys serve only for iteration; each entry's field id comes from the SurveyAnswerData
     * itself.
     */
    Map<String, SurveyAnswerData> answers;


    public PostSurveyAnswers(String surveyKey, Map<String, SurveyAnswerData> answers) {
        super(new OkJsonReaderHandler(), new SimpleResponseHandler());
        this.surveyKey = surveyKey;
        this.answers = answers;
        setAuthEnabled(true);
    }

    private Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        return params;
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {

    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {

        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);

        JSONObject requestBodyJSON = new JSONObject();

        // If a JSONException occurs, it is logged and the request is still sent with whatever
        // requestBodyJSON held by then, which may be just {}.
        try {

            JSONArray answersArray = new JSONArray();
            for ( String key : answers.keySet() ) {

                SurveyAnswerData answerData = answers.get(key);

                JSONObject answerJson = new JSONObject();
                answerJson.put("field_id", answerData.getFieldID());

                // Each case writes at most one value key, and putOpt leaves the key out when the
                // value is null. For example, a "text" answer with a null string becomes only
                // {"field_id": ...}. A type not listed here also yields just field_id.
                switch (answerData.getType()) {

                    // "number" and "slider" both map to value_number.
                    case "number":
                        answerJson.putOpt("value_number", answerData.getValueNumber());
                        break;

                    case "slider":
                        answerJson.putOpt("value_number", answerData.getValueNumber());
                        break;

                    // "toggle" and "checkbox" both map to value_boolean.
                    case "toggle":
                        answerJson.putOpt("value_boolean",answerData.isValueBoolean());
                        break;

                    // A date is sent as the answer's string value under value_date, without
                    // parsing.
                    case "date":
                        answerJson.putOpt("value_date", answerData.getValueString());
                        break;

                    case "name":
                        answerJson.putOpt("value_string",answerData.getValueString());
                        break;

                    case "text":
                        answerJson.putOpt("value_string",answerData.getValueString());
                        break;

                    case "email":
                        answerJson.putOpt("value_string",answerData.getValueString());
                        break;

                    case "checkbox":
                        answerJson.putOpt("value_boolean", answerData.isValueBoolean());
                        break;

                    // Files are sent by key only, as an array of each BelsatroFileData key in the
                    // order getFiles returns them.
                    case "files":
                        JSONArray files = new JSONArray();
                        for ( BelsatroFileData fileData : answerData.getFiles()) {
                            files.put(fileData.getKey());
                        }
                        answerJson.putOpt("files", files);
                        break;

                    case "image":
                        JSONArray images = new JSONArray();
                        for ( String imageUrl: answerData.getValues() ) {
                            images.put(imageUrl);
                        }
                        answerJson.putOpt("images", images);
                        break;

                    // "dropdown_list" and "multiple_choice" both send the selected values from
                    // getValues() as value_ids. Each is copied element by element into a
                    // JSONArray.
                    case "dropdown_list":
                        JSONArray valueOptions = new JSONArray();
                        for ( String option: answerData.getValues() ) {
                            valueOptions.put(option);
                        }
                        answerJson.putOpt("value_ids", valueOptions);
                        break;

                    case "multiple_choice":

                        final RealmList<String> multipleChoice = answerData.getValues();
                        JSONArray multipleOptions = new JSONArray();
                        for (int i =0;i<multipleChoice.size();i++){
                            multipleOptions.put(multipleChoice.get(i));
                        }
                        answerJson.putOpt("value_ids", multipleOptions);

                        break;
                }

                answersArray.put(answerJson);
                // The same array object is stored under "answer" on every pass, so by the end of
                // the loop the key holds all answers. With an empty map the key is never set, and
                // the body is {}.
                requestBodyJSON.put("answer", answersArray);
            }

            d("Survey Answer JSON: %s", requestBodyJSON.toString(2));

        } catch (JSONException ex) {
            w(ex, "Error making Survey Answer JSON");
        }

        // Url & Params
        builder.url(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_answer_survey, surveyKey), this.getRequestParams()));

        // Request body
        RequestBody body = RequestBody.create(requestBodyJSON.toString(), OkCommand.MEDIA_TYPE_JSON);

        // Request
        builder.post(body);
    }
}
