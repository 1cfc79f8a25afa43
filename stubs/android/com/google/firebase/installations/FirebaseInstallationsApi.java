// Stand-in for Firebase Installations' FirebaseInstallationsApi (firebase-installations is not
// served): the installation ID service that Firebase Performance is handed. Only the type is used,
// so it has none of the library's methods.
package com.google.firebase.installations;

public interface FirebaseInstallationsApi {
}
