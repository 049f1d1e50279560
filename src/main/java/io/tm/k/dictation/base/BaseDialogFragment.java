/*
 * Common base for the app's dialogs. Subclasses supply a layout id and fill their views in
 * onCreateView(Bundle), while the base inflates the layout, strips the dialog title and
 * background, and caches the application helpers. Positive, negative and dismiss listeners come
 * from setters or, failing that, from the target fragment or host activity at attach time. A tag
 * set through createArguments lives in the arguments, so onCreate reads it back after recreation
 * and onDismiss reports it. Back presses can be forwarded to the activity, and the dismiss and
 * cancel paths hide the keyboard for the views returned by getEditTexts.
 */
package io.tm.k.dictation.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.tm.k.dictation.BaseApplication;
import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.LogUtil;
import io.tm.k.dictation.common.SPController;
import io.tm.k.dictation.common.Util;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED = "dispatch_to_activity_on_back_pressed";

    /**
     * Arguments key under which createArguments stores the tag and onCreate reads it.
     */
    protected static final String DIALOG_TAG = "DIALOG_TAG";

    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    protected String tag;

    protected DialogDismissListener dismissListener;
    protected DialogPositiveListener positiveListener;
    protected DialogNegativeListener negativeListener;
    protected TextView dialogTitleText;
    protected View dialogCloseButton;

    /**
     * Reported to the dismiss listener as it stands; nothing in this class sets it, so it stays
     * false unless a subclass changes it.
     */
    protected boolean byCloseButton = false;

    private boolean softCancel;
    /**
     * When true, each released back key also calls the activity's onBackPressed; set by both
     * setCancelable overloads and saved in onSaveInstanceState.
     */
    private boolean dispatchToActivityOnBackPressed = false;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment takes priority over the activity. A listener already given through a
        // setter is never replaced, since each is filled only while null.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) targetFragment;
            }
            if (targetFragment instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) targetFragment;
            }
            if (targetFragment instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) targetFragment;
            }
        } else {
            if (activity instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) activity;
            }
            if (activity instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) activity;
            }
            if (activity instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) activity;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after onAttach.
        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();
        // The tag is read back from the arguments, which also survive recreation.
        if (getArguments() != null) tag = getArguments().getString(DIALOG_TAG);
        // Restores the forwarding flag only on recreation; a new dialog keeps whatever its
        // setCancelable call set.
        if (savedInstanceState != null) {
            dispatchToActivityOnBackPressed = savedInstanceState.getBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set before the subclass hook runs, so fv works inside onCreateView(Bundle).
        rootView = inflater.inflate(getLayoutId(), container, false);
        onCreateView(savedInstanceState);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before the dialog's content is set; the transparent window
        // background lets the layout's own background show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the dialog's own back handling still run. When the flag is
                // set, the activity also receives onBackPressed, once per press (on key up).
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                    if (dispatchToActivityOnBackPressed) {
                        getActivity().onBackPressed();
                    }
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, dispatchToActivityOnBackPressed);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // Passes the tag and byCloseButton, so one listener can tell apart several dialogs and
            // how each was closed.
            dismissListener.onDialogDismiss(this, tag, byCloseButton);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with the back key, also hides the keyboard before the dialog
        // goes.
        hideKeyboard();
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        // Exceptions thrown while dismissing are swallowed, so a late dismiss does nothing instead
        // of crashing.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
        // The width is in pixels, so 600 is not scaled for screen density; the height keeps the
        // window's value.
        lp.width = 600;
        this.getDialog().getWindow().setAttributes(lp);
    }

    @Override
    public void dismissAllowingStateLoss() {
        hideKeyboard();
        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // A non-cancelable dialog forwards back presses to the activity and a cancelable one does
        // not; the two-argument overload sets both values separately.
        dispatchToActivityOnBackPressed = !cancelable;
    }

    public void setCancelable(boolean cancelable, boolean dispatchToActivityOnBackPressed) {
        super.setCancelable(cancelable);
        this.dispatchToActivityOnBackPressed = dispatchToActivityOnBackPressed;
    }

    public void setPositiveListener(DialogPositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(DialogNegativeListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setDismissListener(DialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public String getDialogTag() {
        return tag;
    }

    protected Bundle createArguments(String tag) {
        // A null tag falls back to the class simple name, e.g. a subclass named ConfirmDialog gets
        // the tag ConfirmDialog.
        if (tag == null) {
            tag = getDefaultTag();
        }
        // The tag goes into both the field and the arguments bundle, which onCreate reads after
        // recreation; call this before the dialog is shown.
        this.tag = tag;
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TAG, tag);
        setArguments(bundle);
        return getArguments();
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
            return null;
        }
    }

    protected void log(String message) {
        // Logs under the class simple name, not the dialog tag.
        LogUtil.log(getDefaultTag(), message);
    }

    protected void log(Throwable e) {
        LogUtil.log(getDefaultTag(), e);
    }

    private String getDefaultTag() {
        return getClass().getSimpleName();
    }

    private void hideKeyboard() {
        // getEditTexts returns null here, which makes this a no-op unless a subclass lists its
        // fields; null entries are skipped.
        EditText[] editTextArr = getEditTexts();
        if (editTextArr != null) {
            for (EditText editText : editTextArr) {
                if (editText != null) {
                    Util.hideKeyBoard(editText);
                }
            }
        }
    }

    protected EditText[] getEditTexts() {
        return null;
    }

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    /**
     * Same shape as BaseFragment.BaseFragmentCreator: create supplies a new fragment and
     * getFrameId a frame id for it.
     */
    public interface BaseFragmentCreator<T extends BaseFragment> {
        T create();

        int getFrameId();
    }

    public interface DialogPositiveListener {
        void onDialogPositive(BaseDialogFragment dialog, String tag);
    }

    public interface DialogNegativeListener {
        void onDialogNegative(BaseDialogFragment dialog, String tag);
    }

    /**
     * byCloseButton carries the field of the same name as it stands when the dialog is dismissed.
     */
    public interface DialogDismissListener {
        void onDialogDismiss(BaseDialogFragment dialog, String tag, boolean byCloseButton);
    }
}
