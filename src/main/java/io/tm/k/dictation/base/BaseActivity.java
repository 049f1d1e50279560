/*
 * Common base for the app's activities. onCreate styles the status bar, then caches the
 * application's preference, database and resource helpers in protected fields for subclasses. The
 * other helpers forward fragment lookups and dialog show and hide to Util with this activity's
 * support fragment manager, and tag log output with the runtime class name.
 */
package io.tm.k.dictation.base;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.tm.k.dictation.BaseApplication;
import io.tm.k.dictation.R;
import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.LogUtil;
import io.tm.k.dictation.common.SPController;
import io.tm.k.dictation.common.Util;

public class BaseActivity extends FragmentActivity {
    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate; drawing system bar backgrounds and
        // clearing translucent status are both needed for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main_top));

        super.onCreate(savedInstanceState);
        // These fields stay null until this point, so subclasses should read them only after their
        // call to super.onCreate.
        app = (BaseApplication) getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected <T extends BaseFragment> T addf(final String tag, final BaseFragment.BaseFragmentCreator<T> creator) {
        return Util.addf(getSupportFragmentManager(), tag, creator);
    }

    protected <T extends BaseFragment> T ff(String tag) {
        return Util.ff(getSupportFragmentManager(), tag);
    }

    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return Util.fdf(getSupportFragmentManager(), tag);
    }

    protected void hdf(String tag) {
        Util.hdf(getSupportFragmentManager(), tag);
    }

    protected void sdf(BaseDialogFragment dialog) {
        Util.sdf(getSupportFragmentManager(), dialog);
    }

    protected <T extends View> T fv(int id) {
        try {
            return findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    protected void log(String message) {
        // getClass() gives the concrete subclass, so each activity logs under its own name.
        LogUtil.log(getClass().getSimpleName(), message);
    }

    protected void log(Throwable e) {
        LogUtil.log(getClass().getSimpleName(), e);
    }
}
