package com.belsatro.studio.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.profile.user.DeselectArrayAdapter;
import com.belsatro.sdk.activity.profile.user.UserViewHolder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAuthMethods;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.user.FirebaseProviderRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.ProviderCodeRegistrationRequest;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues.BelsatroGender;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.click.OnTogglePasswordVisibilityClick;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Calendar;
import java.util.Date;

/**
 * Sign in, sign up and the user's profile (belsatro://studio/profile).
 * <ul>
 * <li>Anonymous or logged out: the sign-in methods of the app's studio profile
 * (BelsatroAuthMethods). Email signs in (or creates an account) with a password through Firebase
 * Auth, whose ID token then registers the user (FirebaseProviderRegistrationRequest); Google,
 * Facebook and Apple would do the same, but those services are not part of this build (see
 * {@link #signInWithService}). SMS signs in with the code the user got that way
 * (ProviderCodeRegistrationRequest with the app's provider key). Without auth methods in the app
 * data, email and code sign-in are offered.</li>
 * <li>Signed in: the profile (name when the app shows names, gender, birth year, home city),
 * saved to the stored profile and sent to the server (BelsatroSettings.user()
 * .updateProfileToServer()); log out returns to an anonymous user.</li>
 * </ul>
 * After a sign-in the screen closes with RESULT_OK when it was asked to
 * ("intent_sign_up_close_after_success") or was started for a result (the splash's login at
 * start); otherwise it shows the profile, with a welcome for a new user.
 */
public class StudioSignUpFragment extends BelsatroContentFragment {

    private static final String CLOSE_AFTER_SUCCESS = "intent_sign_up_close_after_success";

    private TextView titleText;
    private TextView messageText;
    private ProgressBar progressBar;

    private View signInLayout;
    private View emailLayout;
    private EditText emailEditText;
    private EditText passwordEditText;
    private View codeLayout;
    private EditText codeEditText;
    private Button googleButton;
    private Button facebookButton;
    private Button appleButton;

    private View profileLayout;
    private EditText nameEditText;
    private Spinner genderSpinner;
    private Button birthdayButton;
    private Button cityButton;

    private GenderAdapter genderAdapter;

    private boolean closeAfterSuccess = false;
    private boolean nameEnabled = true;
    /**
     * The birth year chosen on this screen ("yyyy"), or the stored one.
     */
    @Nullable
    private String birthday;

    /**
     * Kept as one instance so that it can be removed again in onDestroy. A change of the user
     * (login, logout, a city chosen on the city screen) updates the state and the city; fields
     * being edited keep their text.
     */
    private final BelsatroResultListener<BelsatroMyProfile> userUpdateListener = profile -> {
        showState();
        if (profile != null) showCity(profile.getCity());
    };

    @Override
    public int getLayout() {
        return R.layout.studio_sign_up_fragment;
    }

    @Override
    public void onLayoutCreated(View contentRoot, Bundle content) {
        titleText = findViewById(R.id.studio_sign_up_title);
        messageText = findViewById(R.id.studio_sign_up_message);
        progressBar = findViewById(R.id.studio_sign_up_progress);

        signInLayout = findViewById(R.id.studio_sign_up_sign_in_layout);
        emailLayout = findViewById(R.id.studio_sign_up_email_layout);
        emailEditText = findViewById(R.id.studio_sign_up_email_text);
        passwordEditText = findViewById(R.id.studio_sign_up_password_text);
        final ImageView passwordVisibilityIcon = findViewById(R.id.studio_sign_up_password_visibility);
        passwordVisibilityIcon.setOnClickListener(new OnTogglePasswordVisibilityClick(passwordVisibilityIcon, passwordEditText));
        findViewById(R.id.studio_sign_up_email_sign_in_button).setOnClickListener(v -> signInWithEmail(false));
        findViewById(R.id.studio_sign_up_email_create_button).setOnClickListener(v -> signInWithEmail(true));
        codeLayout = findViewById(R.id.studio_sign_up_code_layout);
        codeEditText = findViewById(R.id.studio_sign_up_code_text);
        findViewById(R.id.studio_sign_up_code_button).setOnClickListener(v -> signInWithCode());
        googleButton = findViewById(R.id.studio_sign_up_google_button);
        facebookButton = findViewById(R.id.studio_sign_up_facebook_button);
        appleButton = findViewById(R.id.studio_sign_up_apple_button);
        googleButton.setOnClickListener(v -> signInWithService(R.string.studio_sign_in_google_name));
        facebookButton.setOnClickListener(v -> signInWithService(R.string.studio_sign_in_facebook_name));
        appleButton.setOnClickListener(v -> signInWithService(R.string.studio_sign_in_apple_name));

        profileLayout = findViewById(R.id.studio_sign_up_profile_layout);
        nameEditText = findViewById(R.id.studio_sign_up_name_text);
        genderSpinner = findViewById(R.id.studio_sign_up_gender_spinner);
        birthdayButton = findViewById(R.id.studio_sign_up_birthday_button);
        cityButton = findViewById(R.id.studio_sign_up_city_button);
        birthdayButton.setOnClickListener(v -> pickBirthday());
        cityButton.setOnClickListener(v -> new OnBelsatroContentClick()
                .setInternalUrl("belsatro://select_location/profile")
                .openContent());
        findViewById(R.id.studio_sign_up_save_button).setOnClickListener(v -> saveProfile());
        findViewById(R.id.studio_sign_up_logout_button).setOnClickListener(v -> logout());

        genderAdapter = new GenderAdapter(contentRoot.getContext());
        genderAdapter.setTextColors(Color.BLACK, Color.BLACK).setSelectedTextGravity(Gravity.START);
        genderAdapter.addAll(BelsatroGender.values());
        genderSpinner.setAdapter(genderAdapter);

        BelsatroSettings.user().onUserUpdate(userUpdateListener);
    }

    @Override
    public void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle intentBundle) {
        closeAfterSuccess = intentBundle.getBoolean(CLOSE_AFTER_SUCCESS, false);
        startContentPhase();
        loadStudioProfile();
        showState();
        loadProfile();
    }

    @Override
    public void onDestroy() {
        BelsatroSettings.user().removeOnUserUpdateListener(userUpdateListener);
        super.onDestroy();
    }

    private static boolean isSignedIn() {
        return BelsatroSettings.user().isLoggedIn() && !BelsatroSettings.user().isAnonymous();
    }

    // ---- state ----

    /**
     * The sign-in methods when nobody is signed in, the profile otherwise.
     */
    private void showState() {
        if (layout == null) return;
        final boolean signedIn = isSignedIn();
        titleText.setText(signedIn ? R.string.studio_profile_title : R.string.studio_sign_in_title);
        signInLayout.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        profileLayout.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the profile fields from the user's profile (FetchMyProfile when it is due).
     */
    private void loadProfile() {
        if (isSignedIn()) BelsatroSDK.getMyProfile().onData(this::showProfile).load();
    }

    /**
     * Reads the app's studio profile: which sign-in methods to offer and whether names are shown.
     */
    private void loadStudioProfile() {
        final String appKey = BelsatroSDK.getAppKey();
        BelsatroRealmHelper.read(realm -> {
            final BelsatroAppData appData = BelsatroAppData.getAppData(realm, appKey);
            final StudioAppProfile profile = appData != null ? appData.getStudioAppProfile() : null;
            return profile != null ? realm.copyFromRealm(profile) : null;
        }).onResult(this::showStudioProfile).runTransactionAsync();
    }

    private void showStudioProfile(@Nullable StudioAppProfile studioProfile) {
        if (layout == null) return;
        final BelsatroAuthMethods methods = studioProfile != null ? studioProfile.getAuthMethods() : null;
        emailLayout.setVisibility(methods == null || methods.isEmail() ? View.VISIBLE : View.GONE);
        codeLayout.setVisibility(methods == null || methods.isSms() ? View.VISIBLE : View.GONE);
        googleButton.setVisibility(methods != null && methods.isGoogle() ? View.VISIBLE : View.GONE);
        facebookButton.setVisibility(methods != null && methods.isFacebook() ? View.VISIBLE : View.GONE);
        appleButton.setVisibility(methods != null && methods.isApple() ? View.VISIBLE : View.GONE);

        nameEnabled = studioProfile == null || studioProfile.isNameEnabled();
        nameEditText.setVisibility(nameEnabled ? View.VISIBLE : View.GONE);
    }

    private void showProfile(@Nullable BelsatroMyProfile profile) {
        if (layout == null || profile == null) return;
        nameEditText.setText(profile.getFullName());
        genderSpinner.setSelection(genderAdapter.getPosition(BelsatroGender.getGender(profile.getGender())));
        birthday = profile.getBirthday();
        showBirthday();
        showCity(profile.getCity());
    }

    private void showCity(@Nullable BelsatroCityLocationData city) {
        if (layout == null) return;
        cityButton.setText(city != null && !CTextUtils.isEmpty(city.getName())
                ? city.getName()
                : BelsatroSettings.getString(R.string.studio_profile_choose_city));
    }

    private void showBirthday() {
        birthdayButton.setText(CTextUtils.isEmpty(birthday)
                ? BelsatroSettings.getString(R.string.studio_profile_choose_birthday)
                : BelsatroSettings.getString(R.string.studio_profile_birthday, birthday));
    }

    private void showMessage(@Nullable String message) {
        messageText.setText(message);
        messageText.setVisibility(CTextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    // ---- sign in ----

    /**
     * Signs in to Firebase Auth with email and password (or creates that account), then registers
     * the Firebase user.
     */
    private void signInWithEmail(boolean createAccount) {
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();
        if (CTextUtils.isEmpty(email) || CTextUtils.isEmpty(password)) {
            showMessage(BelsatroSettings.getString(R.string.studio_sign_in_email_missing));
            return;
        }
        showMessage(null);
        setBusy(true);
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        final Task<AuthResult> task = createAccount
                ? auth.createUserWithEmailAndPassword(email, password)
                : auth.signInWithEmailAndPassword(email, password);
        task.addOnCompleteListener(result -> {
            final FirebaseUser user = auth.getCurrentUser();
            if (!result.isSuccessful() || user == null) {
                if (layout == null) return;
                setBusy(false);
                final Exception error = result.getException();
                showMessage(error != null && !CTextUtils.isEmpty(error.getMessage())
                        ? error.getMessage()
                        : BelsatroSettings.getString(R.string.studio_sign_in_failed));
                return;
            }
            registerFirebaseUser(user);
        });
    }

    /**
     * Registers with the code the user got by SMS.
     */
    private void signInWithCode() {
        final String code = codeEditText.getText().toString().trim();
        final String providerKey = BelsatroSettings.config().getProviderKey();
        if (CTextUtils.isEmpty(code)) {
            showMessage(BelsatroSettings.getString(R.string.studio_sign_in_code_missing));
            return;
        }
        if (CTextUtils.isEmpty(providerKey)) {
            showMessage(BelsatroSettings.getString(R.string.studio_sign_in_failed));
            return;
        }
        showMessage(null);
        setBusy(true);
        final ProviderError[] error = {null};
        final ProviderCodeRegistrationRequest request = new ProviderCodeRegistrationRequest(providerKey, code) {
            @Override
            public void handleRegisterErrors(int resultCode, ProviderError errorResult) {
                error[0] = errorResult;
            }
        };
        request.setOnAfterRequestListener(success -> {
            if (error[0] != null) w("Code sign-in refused: %s", error[0]);
            onSignInDone(Boolean.TRUE.equals(success) && isSignedIn(), request.isNewUser(),
                    R.string.studio_sign_in_code_refused);
        });
        request.runRequest();
    }

    /**
     * Stand-in for the sign-in services (Google, Facebook, Apple), which are not part of this
     * build: it signs nobody in, so only an account that Firebase Auth has signed in already can
     * be registered; otherwise the user is told that the service is not available.
     */
    private void signInWithService(@StringRes int serviceName) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            showMessage(BelsatroSettings.getString(R.string.studio_sign_in_service_unavailable,
                    BelsatroSettings.getString(serviceName)));
            return;
        }
        registerFirebaseUser(user);
    }

    /**
     * Registers the Firebase Auth user with its ID token.
     */
    private void registerFirebaseUser(@NonNull FirebaseUser user) {
        showMessage(null);
        setBusy(true);
        user.getIdToken(false).addOnCompleteListener(task -> {
            final String token = task.isSuccessful() && task.getResult() != null ? task.getResult().getToken() : null;
            if (CTextUtils.isEmpty(token)) {
                onSignInDone(false, false, R.string.studio_sign_in_failed);
                return;
            }
            final FirebaseProviderRegistrationRequest request = new FirebaseProviderRegistrationRequest(token);
            request.setOnAfterRequestListener(success -> {
                if (!request.getErrorList().isEmpty()) w("Firebase sign-in refused: %s", request.getErrorList());
                onSignInDone(Boolean.TRUE.equals(success) && isSignedIn(), request.isNewUser(),
                        R.string.studio_sign_in_failed);
            });
            request.runRequest();
        });
    }

    private void onSignInDone(boolean success, boolean isNewUser, @StringRes int failMessage) {
        if (layout == null) return;
        setBusy(false);
        if (!success) {
            showMessage(BelsatroSettings.getString(failMessage));
            return;
        }
        codeEditText.setText(null);
        passwordEditText.setText(null);
        final Activity activity = getActivity();
        if (activity != null && (closeAfterSuccess || activity.getCallingActivity() != null)) {
            activity.setResult(Activity.RESULT_OK);
            closeActivity();
            return;
        }
        showMessage(BelsatroSettings.getString(isNewUser ? R.string.studio_sign_up_welcome : R.string.studio_sign_in_done));
        showState();
        loadProfile();
    }

    // ---- profile ----

    private void pickBirthday() {
        final Context context = getContext();
        if (context == null) return;
        final Calendar calendar = BelsatroUtil.time().getCalendarNow();
        final Date current = BelsatroUtil.time().parseBirthDate(birthday);
        if (current != null) calendar.setTime(current);
        new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            final Calendar picked = BelsatroUtil.time().getCalendarNow();
            picked.set(year, month, dayOfMonth);
            birthday = BelsatroUtil.time().formatServiceBirthday(picked.getTime());
            showBirthday();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Writes the name (when shown), gender and birth year into the stored profile, then sends it
     * to the server.
     */
    private void saveProfile() {
        final String name = nameEditText.getText().toString().trim();
        final Object selected = genderSpinner.getSelectedItem();
        final BelsatroGender gender = selected instanceof BelsatroGender ? (BelsatroGender) selected : BelsatroGender.NO_GENDER_SELECTED;
        final String birthYear = birthday;
        final boolean saveName = nameEnabled;
        setBusy(true);
        BelsatroRealmHelper.transaction(realm -> {
            final BelsatroMyProfile profile = BelsatroSettings.user().getMyProfile(realm);
            if (profile == null) return;
            if (saveName) profile.setName(CTextUtils.isEmpty(name) ? null : name);
            profile.setGender(gender.value);
            profile.setBirthday(birthYear);
            BelsatroSettings.user().updateMyProfile(profile);
        }).onSuccess(() -> {
            BelsatroSettings.user().updateProfileToServer();
            if (layout == null) return;
            setBusy(false);
            showMessage(BelsatroSettings.getString(R.string.studio_profile_saved));
        }).runTransactionAsync();
    }

    /**
     * Ends the session (and the Firebase Auth sign-in) and starts a new anonymous one.
     */
    private void logout() {
        FirebaseAuth.getInstance().signOut();
        BelsatroSettings.user().logout();
        BelsatroSDK.loginProviderAnonymous();
        showMessage(BelsatroSettings.getString(R.string.studio_logged_out));
        showState();
    }

    /**
     * The gender choices, each shown with its label.
     */
    private static final class GenderAdapter extends DeselectArrayAdapter<BelsatroGender> {

        GenderAdapter(Context context) {
            super(context);
        }

        @Override
        public View getUserView(int position, View convertView, ViewGroup parent) {
            final UserViewHolder holder = (UserViewHolder) convertView.getTag();
            final BelsatroGender gender = getItem(position);
            holder.getText().setText(gender != null ? BelsatroSettings.getString(gender.resString) : null);
            holder.getText().setTextColor(selectedTextColor);
            if (selectedTextGravity != null) holder.getText().setGravity(selectedTextGravity);
            return convertView;
        }
    }
}
