// Stand-in for Firebase's FirebaseStorage (the real SDK is not served here). It reads files under the
// folder named by the system property "firebase.stub.dir" (see com.google.firebase.StubFiles):
// "gs://<bucket>/<path>" is the file storage/<bucket>/<path> in that folder. The bucket given to
// getInstance is not matched against the url's bucket, since the callers name it in two spellings
// ("gs://YOUR_STORAGE_BUCKET", "gs://your-storage-bucket") for the same urls.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

public class FirebaseStorage {

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage();
    }

    /** Only gs:// urls; any other string throws IllegalArgumentException, as the real one does. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if (!"gs".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getAuthority())) {
            throw new IllegalArgumentException("Not a gs:// url: " + fullUrl);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new StorageReference(uri.getAuthority(), path);
    }
}
