// Stand-in for Firebase's DatabaseError (the real SDK is not served here). The stand-in reference gives
// it to onCancelled when the JSON document under the folder named by the system property
// "firebase.stub.dir" (see com.google.firebase.StubFiles) can't be read or parsed.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
