// Stand-in for android-browser-helper's SplashScreenStrategy (com.google.androidbrowserhelper is
// not served): how a Trusted Web Activity shows its splash screen. Only the type is used (the app
// passes null to TwaLauncher.launch), so it has none of the library's methods.
package com.google.androidbrowserhelper.trusted.splashscreens;

public interface SplashScreenStrategy {
}
