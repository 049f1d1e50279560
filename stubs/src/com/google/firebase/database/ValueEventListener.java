// Stand-in for Firebase's ValueEventListener (the real SDK is not served here). The stand-in reference
// calls it with what it read from files under the folder named by the system property
// "firebase.stub.dir" (see com.google.firebase.StubFiles).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
