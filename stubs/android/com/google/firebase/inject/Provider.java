// Stand-in for Firebase's com.google.firebase.inject.Provider (firebase-components is not served):
// a lazily resolved dependency between Firebase components.
package com.google.firebase.inject;

public interface Provider<T> {

    T get();
}
