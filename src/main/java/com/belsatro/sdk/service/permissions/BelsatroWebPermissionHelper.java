package com.belsatro.sdk.service.permissions;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.service.log.QLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What web content in the activity's web views asks for: files to upload, the camera and
 * microphone (WebRTC) and the location. Android permissions that are missing are asked for first.
 * Make it while the activity is created (a field initializer or onCreate): it registers its
 * activity results there, as the Activity Result API requires.
 * <p>
 * Web resources map to permissions: RESOURCE_VIDEO_CAPTURE to CAMERA, RESOURCE_AUDIO_CAPTURE to
 * RECORD_AUDIO; a request is granted the resources whose permission is granted and denied when
 * there are none. The location is granted when fine or coarse location is.
 */
public class BelsatroWebPermissionHelper {

    private static final String TAG = "C-WebPermission";

    private interface PermissionResult {
        void onResult(Map<String, Boolean> granted);
    }

    private final ComponentActivity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> fileChooserLauncher;

    private PermissionResult pendingPermissionResult;
    private ValueCallback<Uri[]> pendingFileCallback;

    public BelsatroWebPermissionHelper(ComponentActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            PermissionResult pending = pendingPermissionResult;
            pendingPermissionResult = null;
            if (pending != null) pending.onResult(result);
        });
        fileChooserLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFileChooserResult);
    }

    // ---- files ----

    /**
     * Opens the file chooser the web page asked for and gives the chosen files (or null when
     * cancelled) to filePathCallback. A chooser still open is answered with null first.
     */
    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
        pendingFileCallback = filePathCallback;

        Intent intent;
        if (params != null) {
            intent = params.createIntent();
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        }
        try {
            fileChooserLauncher.launch(intent);
        } catch (ActivityNotFoundException | IllegalStateException e) {
            QLog.w(e, TAG, "Can't open a file chooser");
            deliverFiles(null);
        }
    }

    private void onFileChooserResult(ActivityResult result) {
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        deliverFiles(uris);
    }

    private void deliverFiles(Uri[] uris) {
        ValueCallback<Uri[]> callback = pendingFileCallback;
        pendingFileCallback = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    // ---- location ----

    /**
     * Answers the page's location request (not remembered by the web view): allowed when fine or
     * coarse location is granted, asking for them first when neither is.
     */
    public void gpsPermissionRequest(String origin, GeolocationPermissions.Callback callback) {
        if (callback == null) return;
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (isGranted(permissions[0]) || isGranted(permissions[1])) {
            callback.invoke(origin, true, false);
            return;
        }
        requestPermissions(permissions, granted ->
                callback.invoke(origin, Boolean.TRUE.equals(granted.get(permissions[0])) || Boolean.TRUE.equals(granted.get(permissions[1])), false));
    }

    // ---- camera and microphone ----

    /**
     * Grants the page the camera and microphone it asked for, as far as the app holds (or is now
     * given) CAMERA and RECORD_AUDIO; other resources are never granted.
     */
    public void handlePermissionRequest(PermissionRequest request) {
        if (request == null) return;
        final Map<String, String> permissionByResource = new LinkedHashMap<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissionByResource.put(resource, Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissionByResource.put(resource, Manifest.permission.RECORD_AUDIO);
            }
        }
        if (permissionByResource.isEmpty()) {
            request.deny();
            return;
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissionByResource.values()) {
            if (!isGranted(permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            request.grant(permissionByResource.keySet().toArray(new String[0]));
            return;
        }
        requestPermissions(missing.toArray(new String[0]), granted -> {
            List<String> resources = new ArrayList<>();
            for (Map.Entry<String, String> entry : permissionByResource.entrySet()) {
                if (isGranted(entry.getValue()) || Boolean.TRUE.equals(granted.get(entry.getValue()))) {
                    resources.add(entry.getKey());
                }
            }
            if (resources.isEmpty()) {
                request.deny();
            } else {
                request.grant(resources.toArray(new String[0]));
            }
        });
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One request at a time: a request still waiting is answered with nothing granted.
     */
    private void requestPermissions(String[] permissions, PermissionResult result) {
        PermissionResult previous = pendingPermissionResult;
        pendingPermissionResult = result;
        if (previous != null) previous.onResult(new LinkedHashMap<>());
        try {
            permissionLauncher.launch(permissions);
        } catch (IllegalStateException e) {
            QLog.w(e, TAG, "Can't ask for permissions");
            pendingPermissionResult = null;
            result.onResult(new LinkedHashMap<>());
        }
    }
}
