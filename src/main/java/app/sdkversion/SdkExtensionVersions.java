/*
 * Reads the platform SDK extension version through SdkExtensions and returns 0 when the running
 * API level is outside the range that query allows. Each query sits in a private nested holder
 * with a single instance, so the SdkExtensions call is only reached after the outer method has
 * checked the API level.
 */
package app.sdkversion;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.ext.SdkExtensions;

import androidx.annotation.DoNotInline;

public final class SdkExtensionVersions {
    public static final SdkExtensionVersions INSTANCE = new SdkExtensionVersions();

    private SdkExtensionVersions() {

    }

    /**
     * On API 33 and above this returns the extension version for id 1000000. On API 32 or lower it
     * returns 0 without touching SdkExtensions.
     */
    public final int getSdkExtensionVersion() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return DevExtensionReader.INSTANCE.getDevExtensionVersion();
        }

        return 0;
    }

    /**
     * Only API 31 and 32 query extension 31. For example, API 30 or API 33 both return 0.
     */
    public final int getSdkExtensionVersionLegacy() {
        if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32) {
            return Ext31Reader.INSTANCE.getExtensionVersion31();
        }
        return 0;
    }

    private static final class DevExtensionReader {
        public static final DevExtensionReader INSTANCE = new DevExtensionReader();

        private DevExtensionReader() {

        }

        /**
         * DoNotInline keeps this call in its own method, so the API-guarded SdkExtensions
         * reference is not merged into the caller.
         */
        @SuppressLint({"NewApi", "ClassVerificationFailure"})
        @DoNotInline
        public final int getDevExtensionVersion() {
            return SdkExtensions.getExtensionVersion(1000000);
        }
    }

    private static final class Ext31Reader {
        public static final Ext31Reader INSTANCE = new Ext31Reader();

        private Ext31Reader() {

        }

        @SuppressLint({"NewApi", "ClassVerificationFailure"})
        @DoNotInline
        public final int getExtensionVersion31() {
            return SdkExtensions.getExtensionVersion(31);
        }
    }
}
