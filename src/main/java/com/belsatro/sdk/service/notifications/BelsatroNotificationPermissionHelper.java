package com.belsatro.sdk.service.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.service.log.QLog;

/**
 * Asks for the POST_NOTIFICATIONS permission (Android 13 and later), on the app's start screen.
 * Make it in the activity's onCreate: it registers the permission request there, as the
 * Activity Result API requires.
 */
public class BelsatroNotificationPermissionHelper {

    private static final String TAG = "C-NotificationPermission";

    private final ActivityResultLauncher<String> permissionLauncher;

    public BelsatroNotificationPermissionHelper(ComponentActivity activity) {
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> QLog.d(TAG, "Notification permission granted: %s", granted));
    }

    /**
     * Shows the system's permission dialog unless the Android version needs no permission, it is
     * already granted, or the activity is finishing. The system itself stops showing the dialog
     * once the user has refused it twice.
     */
    public void askNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } catch (IllegalStateException e) {
            QLog.w(e, TAG, "Can't ask for the notification permission");
        }
    }
}
