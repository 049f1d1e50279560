/*
 * A ViewPager that reports single taps as clicks on the current page. While the adapter has pages,
 * a touch listener feeds events to a GestureDetector, whose confirmed single tap calls the
 * registered listener with getCurrentItem(). With no adapter or an empty one, taps are ignored and
 * touches are not intercepted.
 */
package io.tm.k.dictation.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class BaseClickableViewPager extends ViewPager {

    Context context;
    OnItemClickListener mOnItemClickListener;

    public BaseClickableViewPager(Context context) {
        super(context);
        this.init();
    }

    public BaseClickableViewPager(Context context, AttributeSet attr) {
        super(context, attr);
        this.init();
    }

    private void init() {
        final GestureDetector tapGestureDetector = new GestureDetector(context, new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getAdapter() != null && getAdapter().getCount() != 0) {
                    tapGestureDetector.onTouchEvent(event);
                }
                // Never consume the event so paging keeps working
                return false;
            }

        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves an empty pager's touches to its children instead of starting a
        // drag.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }


    public void setOnItemClickLIstener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    protected  int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getCurrentItem());
            }
            return true;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
