package io.tm.k.dictation.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.tm.k.dictation.base.BaseDialogFragment;
import io.tm.k.dictation.base.BaseFragment;

import java.util.Locale;

/**
 * Static helpers shared by the screens: fragment and dialog handling by tag, time text, line ids,
 * units and the soft keyboard.
 */
public class Util {

    private Util() {
    }

    /**
     * Adds creator.create() into creator.getFrameId() under the tag, unless a fragment with that
     * tag is already there. The transaction runs at once (commitNow), so the returned fragment is
     * attached when this returns.
     */
    public static <T extends BaseFragment> T addf(FragmentManager fm, String tag, BaseFragment.BaseFragmentCreator<T> creator) {
        T fragment = ff(fm, tag);
        if (fragment == null) {
            fragment = creator.create();
            fm.beginTransaction()
                    .add(creator.getFrameId(), fragment, tag)
                    .commitNow();
        }
        return fragment;
    }

    /**
     * The fragment with the tag, or null. The caller's type is trusted.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T ff(FragmentManager fm, String tag) {
        return (T) fm.findFragmentByTag(tag);
    }

    /**
     * The dialog fragment with the tag, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseDialogFragment> T fdf(FragmentManager fm, String tag) {
        return (T) fm.findFragmentByTag(tag);
    }

    /**
     * Dismisses the dialog with the tag when one is shown.
     */
    public static void hdf(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Shows the dialog under its own tag (getDialogTag()).
     */
    public static void sdf(FragmentManager fm, BaseDialogFragment dialog) {
        dialog.show(fm, dialog.getDialogTag());
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 212000 gives "3:32" and 5400 gives "0:05".
     * Minutes are not wrapped into hours, so 75 minutes gives "75:00".
     */
    public static String getTimeString(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Id of a lyrics line: the video id and the zero-padded line index, e.g. "abc_0007", so ids of
     * one video sort in line order as text.
     */
    public static String getLyricsId(String videoId, int index) {
        return videoId + "_" + String.format(Locale.US, "%04d", index);
    }

    /**
     * A bookmark takes the id of the line it marks.
     */
    public static String getBookmarkId(String videoId, int index) {
        return getLyricsId(videoId, index);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void hideKeyBoard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * true on large and xlarge screens.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
