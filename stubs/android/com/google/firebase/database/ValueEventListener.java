// Stand-in for Firebase Realtime Database's ValueEventListener, keeping data in memory (see
// FirebaseDatabase): told the value at a location when registered and after every change to it.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    /**
     * The stand-in has no server that could refuse a listener, so it never calls this.
     */
    void onCancelled(@NonNull DatabaseError error);
}
