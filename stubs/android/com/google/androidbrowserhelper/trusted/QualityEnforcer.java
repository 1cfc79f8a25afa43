// Stand-in for android-browser-helper's QualityEnforcer (com.google.androidbrowserhelper is not
// served): the Custom Tabs callback that reports a Trusted Web Activity's quality problems. No TWA
// session starts here (see TwaLauncher), so the browser never calls it.
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {

    public QualityEnforcer() {
    }
}
