// Stand-in for Firebase's DatabaseReference (the real SDK is not served here). It reads files under the
// folder named by the system property "firebase.stub.dir" (see com.google.firebase.StubFiles): a single
// value read parses the document database/<host>.json and hands its root to the listener.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.StubFiles;

import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {
    private final String host;

    DatabaseReference(String host) {
        this.host = host;
    }

    /**
     * Reads the document when the main looper runs the posted read, like the real one answers later
     * on the main thread. A missing or unparsable document calls onCancelled.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    byte[] bytes = Files.readAllBytes(StubFiles.file("database", host + ".json").toPath());
                    value = DataSnapshot.toValue(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError(e.toString()));
                    return;
                }
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }
}
