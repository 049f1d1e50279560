/*
 * Callback interface that receives a touch MotionEvent for handling.
 */
package io.tm.k.dictation.base;

import android.view.MotionEvent;

public interface OnActivityTouchListener {
    void getTouchCoordinates(MotionEvent ev);
}
