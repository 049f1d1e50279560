// Stand-in for Firebase's FirebaseDatabase (the real SDK is not served here). It reads files under the
// folder named by the system property "firebase.stub.dir" (see com.google.firebase.StubFiles): the
// database at a url is the JSON document database/<host of the url>.json in that folder, e.g.
// "https://YOUR_DATABASE_NAME.firebaseio.com/" -> database/YOUR_DATABASE_NAME.firebaseio.com.json.
package com.google.firebase.database;

import android.net.Uri;

public class FirebaseDatabase {
    private final String host;

    private FirebaseDatabase(String host) {
        this.host = host;
    }

    public static FirebaseDatabase getInstance(String url) {
        return new FirebaseDatabase(Uri.parse(url).getHost());
    }

    /** The root of the document. */
    public DatabaseReference getReference() {
        return new DatabaseReference(host);
    }
}
