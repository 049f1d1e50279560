package io.tm.k.dictation.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Children never receive touches, not even ACTION_DOWN; every event goes to this layout's own
 * onTouchEvent instead.
 */
public class TouchEventLayout extends LinearLayout {

    public TouchEventLayout(Context context) {
        super(context);
    }

    public TouchEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /* onInterceptTouchEvent 에서 항상 true 를 반환해서
        자식 뷰로 가는 터치 이벤트를 이 [LinearLayout] 이 가로챔. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
