/*
 * A web fragment that connects WebView camera and microphone requests to Android runtime
 * permissions and shows its web content only to signed-in users. A web request arrives in
 * handlePermissionRequest, which stores the request and a grant action and then launches the
 * system permission dialog. onPermissionResult later either denies the stored request or runs the
 * grant action on the UI thread. onResume sends an anonymous user to the profile screen once and
 * closes the fragment on the next return. openWeb appends a token carrying the user's name and key
 * to every non-empty URL.
 */
package app.webfragment;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BelsatroWebFragment;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Example of how to get camera and microphone permission using new Permission Result and ActivityResult APIs and use it from WebView WebChromeClient
 */
public class PermissionWebFragment extends BelsatroWebFragment {

    /**
     * Set on the first anonymous onResume, so the next anonymous resume finishes the screen
     * instead of opening the profile again.
     */
    private boolean profileRedirectShown;

    // Permission request launcher
    private ActivityResultLauncher<String[]> permissionLauncher;

    // When permission request resolved, determine what to do from here
    private Runnable pendingPermissionAction = null;

    // Web permission request waiting for the permission result
    private PermissionRequest pendingPermissionRequest = null;

    /**
     * Grants the web page the resource names it asked for, not the Android permission names.
     */
    private void grantPermissions(@NonNull PermissionRequest request, @NonNull String[] permissions) {
        request.grant(permissions);
        d("permissionsGranted: %s", Arrays.toString(permissions));
    }

    // This is where we receive the permission result
    private void onPermissionResult(@NonNull final Map<String, Boolean> result) {
        d("request permission result: %s", result);

        // One refusal denies the whole web request. For example, CAMERA=true with
        // RECORD_AUDIO=false denies a request for both video and audio. An empty result map has no
        // false value, so it counts as all granted.
        if (result.containsValue(false)) {
            w("some permission not granted");
            if (pendingPermissionRequest != null) {
                pendingPermissionRequest.deny();
                pendingPermissionRequest = null;
            }
            return;
        }

        i("all requested permissions granted");

        // Run follow-up permission action on UI thread
        if (pendingPermissionAction != null) {
            BelsatroWorkService.runOnUiThread(pendingPermissionAction);
        }
    }

    @Override
    @NonNull
    public WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                d("WebAppConsole: %s \n\tFromLine: %s of %s", msg.message(), msg.lineNumber(), msg.sourceId());
                // Returning true marks the console message as handled once it has been logged.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // The dialog cannot be cancelled, so the page's alert stays pending until OK calls
                // confirm.
                new AlertDialog.Builder(view.getContext()).setTitle(BelsatroSettings.getString(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm()).setCancelable(false).create().show();

                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                handlePermissionRequest(request);
            }
        };
    }

    /**
     * Only requests that name video or audio capture start the permission flow. Other requests are
     * just logged and are neither granted nor denied here.
     */
    protected void handlePermissionRequest(PermissionRequest request) {
        if (request != null) {
            List<String> resources = Arrays.asList(request.getResources());
            boolean video = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean audio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            if (video || audio) {

                // Copies every requested resource, including any beyond video and audio, so the
                // later grant covers the full web request.
                final String[] permissions = resources.toArray(new String[0]);

                // Permission action to do: grant requested permissions
                pendingPermissionAction = () -> grantPermissions(request, permissions);
                // A newer request replaces both the stored request and its grant action.
                pendingPermissionRequest = request;

                // Maps web resources to Android permissions: video alone gives [CAMERA], audio
                // alone gives [RECORD_AUDIO], and both give both.
                String[] androidPermissions = video && audio
                        ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                        : new String[]{video ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO};
                // permissionLauncher must already be registered, which onCreate does before this
                // can be reached.
                permissionLauncher.launch(androidPermissions);
            }

            d("onPermissionRequest: %s", Arrays.toString(request.getResources()));
        } else {
            d("onPermissionRequest: null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register launcher for camera and microphone permission
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionResult(result));
        // The launcher is registered before super.onCreate, because the ActivityResult API
        // requires registration before the fragment is started.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (BelsatroSettings.user().isAnonymous()) {
            if (profileRedirectShown) {
                // If profile was opened and we are back here, close screen
                finish();
            } else {
                // User should be logged in, display profile
                profileRedirectShown = true;
                // Opening the profile leaves this screen in place, and profileRedirectShown makes
                // the return trip finish it.
                OnBelsatroContentClick.internalUrl("belsatro://studio/profile").openContent();
            }
        } else {
            // User is logged in, get content
            updateContent();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nothing to do here
    }

    @Override
    public void openWeb(String url, String backstackTitle) {
        // Append user data
        if (!CTextUtils.isEmpty(url)) {

            // The token helper is built from the user's device secret, and its payload carries the
            // user name, with Anonymous used when the name is empty, and the user key.
            JwtTokenHelper helper = new JwtTokenHelper(BelsatroSettings.user().getDeviceSecret());
            String username = BelsatroSettings.user().getFullName();
            helper.editPayload("username", CTextUtils.isEmpty(username) ? "Anonymous" : username);
            helper.editPayload("user_id", BelsatroSettings.user().getMyUserKey());

            Map<String, String> params = new HashMap<>();
            params.put("token", helper.getToken());
            // The base class receives the URL with a token parameter added through addUrlParams.
            super.openWeb(BelsatroUtil.api().addUrlParams(url, params), backstackTitle);
        } else {
            // A null or empty URL goes to the base class unchanged, with no token.
            super.openWeb(url, backstackTitle);
        }
    }

    @Override
    public void updateContent(final BelsatroScreenActivity activity, final Bundle extras) {
        // Anonymous users get no content load here, because onResume handles their redirect
        // instead.
        if (BelsatroSettings.user().isAnonymous()) {
            // User must login to access this web app
            return;
        }

        super.updateContent(activity, extras);
    }
}
