/*
 * Common base for the app's fragments. In onCreate it caches the application's preference,
 * database and resource helpers, then inflates the layout from getLayoutId and hands control to
 * the subclass's onCreateView(Bundle). Its fragment and dialog helpers forward to Util with this
 * fragment's fragment manager.
 */
package io.tm.k.dictation.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.tm.k.dictation.BaseApplication;
import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.LogUtil;
import io.tm.k.dictation.common.SPController;
import io.tm.k.dictation.common.Util;

public abstract class BaseFragment extends Fragment {
    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return rootView;
    }

    protected <T extends BaseFragment> T ff(String tag) {
        return Util.ff(getFragmentManager(), tag);
    }

    protected <T extends BaseDialogFragment> T fdf(String tag) {
        return Util.fdf(getFragmentManager(), tag);
    }

    protected void hdf(String tag) {
        Util.hdf(getFragmentManager(), tag);
    }

    protected void sdf(BaseDialogFragment dialog) {
        Util.sdf(getFragmentManager(), dialog);
    }

    protected <T extends View> T fv(int id) {
        try {
            return rootView.findViewById(id);
        } catch (ClassCastException e) {
            // Unlike the activity and dialog versions, this logs the failed cast before returning
            // null.
            log(e.getMessage());
            return null;
        }
    }

    protected void log(String message) {
        LogUtil.log(getClass().getSimpleName(), message);
    }

    protected void log(Throwable e) {
        LogUtil.log(getClass().getSimpleName(), e);
    }

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    /**
     * Supplies a new fragment and a frame id; BaseActivity.addf takes one of these.
     */
    public interface BaseFragmentCreator<T extends BaseFragment> {
        T create();

        int getFrameId();
    }
}
