// Stand-in helper for the Firebase stand-ins (not a Firebase class). It names the folder that they
// read their files under: the system property "firebase.stub.dir", or "stubs/data" when the property
// is not set (a relative path, resolved against the working directory: the project root under Maven).
package com.google.firebase;

import java.io.File;

public final class StubFiles {
    public static final String PROPERTY = "firebase.stub.dir";
    public static final String DEFAULT_DIR = "stubs/data";

    private StubFiles() {}

    /**
     * The file at the given path parts under the folder. The property is read on every call, so a
     * test can point the stand-ins at data it made.
     */
    public static File file(String... parts) {
        File file = new File(System.getProperty(PROPERTY, DEFAULT_DIR));
        for (String part : parts) {
            file = new File(file, part);
        }
        return file;
    }
}
