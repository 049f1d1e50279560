// Stand-in for Firebase's StorageReference (the real SDK is not served here). It reads files under the
// folder named by the system property "firebase.stub.dir" (see com.google.firebase.StubFiles):
// gs://<bucket>/<path> is the file storage/<bucket>/<path>, and getBytes downloads that file's bytes.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StubFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * The task completes when the main looper runs the posted read, and its listeners then run on the
     * main thread. A missing file, or one larger than maxDownloadSizeBytes, fails the task.
     */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File file = StubFiles.file("storage", bucket, path);
                try {
                    if (!file.isFile()) {
                        throw new FileNotFoundException("Object does not exist: " + StorageReference.this);
                    }
                    if (file.length() > maxDownloadSizeBytes) {
                        throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes: " + StorageReference.this);
                    }
                    source.setResult(Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
