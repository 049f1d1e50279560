package io.tm.k.dictation;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.SPController;

/**
 * The manifest's application class. Holds the one SPController and DBController that every
 * activity, fragment and dialog takes in its onCreate.
 */
public class BaseApplication extends Application {
    private SPController spController;
    private DBController dbController;
    private ResourceWrapper resourceWrapper;

    @Override
    public void onCreate() {
        super.onCreate();
        spController = new SPController(this);
        dbController = new DBController(this);
        resourceWrapper = new ResourceWrapper(this);
    }

    public SPController getSPController() {
        return spController;
    }

    public DBController getDBController() {
        return dbController;
    }

    public ResourceWrapper getResourceWrapper() {
        return resourceWrapper;
    }

    /**
     * versionName of the installed package, or "" when the package info can't be read.
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Short access to string resources: r.s(R.string.xxx).
     */
    public static class ResourceWrapper {
        private final Context context;

        public ResourceWrapper(Context context) {
            this.context = context;
        }

        public String s(int resId) {
            return context.getString(resId);
        }
    }
}
