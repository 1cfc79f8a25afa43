// Stand-in for Firebase's StartupTime (com.google.firebase:firebase-common is not served): the mark
// that the app process recorded its start, made by now(); Firebase Performance starts its app-start
// trace only when one is given. The library's clock readings are left out: nothing reads them.
package com.google.firebase;

import androidx.annotation.NonNull;

public final class StartupTime {

    private StartupTime() {
    }

    @NonNull
    public static StartupTime now() {
        return new StartupTime();
    }
}
