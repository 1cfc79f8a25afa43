package app.webfragment;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BelsatroWebFragment;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Example of how to get camera and microphone permission using new Permission Result and ActivityResult APIs
 * and use it from WebView WebChromeClient, also example of how to interact with web app using JavaScript interface.
 * Injects the Firebase Auth token into the web app.
 */
public class ReactooWebFragment extends BelsatroWebFragment {

    private boolean profileRedirectShown;

    // This fragment is the javascript interface named "Android"
    // Can be reached with JS: Android.reactooEvent("some string here")

    /**
     * Processes a "reactooEvent" from WebApp.
     *
     * @param data data sent from the WebApp
     */
    @JavascriptInterface
    public void reactooEvent(final String data) {
        d("ReactooEvent: %s", data);
    }

    // Permission request launcher
    private ActivityResultLauncher<String[]> permissionLauncher;

    // When permission request resolved, determine what to do from here
    private Runnable pendingPermissionAction = null;

    // Web permission request waiting for the permission result
    private PermissionRequest pendingPermissionRequest = null;

    private void grantPermissions(@NonNull PermissionRequest request, @NonNull String[] permissions) {
        request.grant(permissions);
        d("permissionsGranted: %s", Arrays.toString(permissions));
    }

    // This is where we receive the permission result
    private void onPermissionResult(@NonNull final Map<String, Boolean> result) {
        d("request permission result: %s", result);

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
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                new AlertDialog.Builder(view.getContext()).setTitle(BelsatroSettings.getString(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm()).setCancelable(false).create().show();

                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                handlePermissionRequest(request);
            }
        };
    }

    protected void handlePermissionRequest(PermissionRequest request) {
        if (request != null) {
            List<String> resources = Arrays.asList(request.getResources());
            boolean video = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean audio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            if (video || audio) {

                final String[] permissions = resources.toArray(new String[0]);

                // Permission action to do: grant requested permissions
                pendingPermissionAction = () -> grantPermissions(request, permissions);
                pendingPermissionRequest = request;

                String[] androidPermissions = video && audio
                        ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                        : new String[]{video ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO};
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
                OnBelsatroContentClick.internalUrl("belsatro://studio/profile").openContent();
            }
        } else {
            // User is logged in, get content
            updateContent();
        }
    }

    // Login listener
    private final WebViewClient webViewClient = new FirebaseAuthWebClient(this);

    // Web client that injects Firebase Auth token to web app
    class FirebaseAuthWebClient extends BelsatroWebFragment.WebViewFragmentClient {

        final ReactooWebFragment owner;

        FirebaseAuthWebClient(ReactooWebFragment fragment) {
            owner = fragment;
        }

        // The token goes only to pages on the same origin as the page the web view started with
        private boolean isStartOrigin(WebView view, String url) {
            if (url == null) {
                return false;
            }
            WebBackForwardList history = view.copyBackForwardList();
            if (history.getSize() == 0) {
                return false;
            }
            WebHistoryItem first = history.getItemAtIndex(0);
            if (first == null || first.getUrl() == null) {
                return false;
            }
            Uri start = Uri.parse(first.getUrl());
            Uri page = Uri.parse(url);
            return start.getScheme() != null && start.getScheme().equalsIgnoreCase(page.getScheme())
                    && start.getHost() != null && start.getHost().equalsIgnoreCase(page.getHost())
                    && start.getPort() == page.getPort();
        }

        private void injectAuthToken(WebView view, Task<GetTokenResult> result) {
            if (!result.isSuccessful() || !isStartOrigin(view, view.getUrl())) {
                return;
            }
            String token = result.getResult().getToken();
            String runScript = "reactooEventDispatcher('providerAuth', {\"token\": \"" + token + "\", \"domain\": \"customer.example\"})";
            // The token is masked in the log
            owner.d("JS runScript: %s", runScript.replace(String.valueOf(token), "***"));
            view.evaluateJavascript(runScript, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Only a signed-in user has a token to inject
            if (user != null && isStartOrigin(view, url)) {
                user.getIdToken(false).addOnCompleteListener(task -> injectAuthToken(view, task));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Retrieve embedded web view
        WebView webView = getWebView();
        if (webView != null) {
            // Set web client, for login js injection
            webView.setWebViewClient(webViewClient);

            // Javascript interface for web view
            webView.addJavascriptInterface(this, "Android");
        }
    }

    @Override
    public void updateContent(final BelsatroScreenActivity activity, final Bundle extras) {
        if (BelsatroSettings.user().isAnonymous()) {
            // User must login to access this web app
            return;
        }

        super.updateContent(activity, extras);
    }
}
