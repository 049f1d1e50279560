package io.tm.k.dictation.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A container that shows or hides its content by its height. It starts open, as the XML lays it
 * out; callers collapse it when they set up their views. When collapsed it is GONE, so nothing
 * inside it takes touches. When open it has the height the XML declares (usually wrap_content).
 */
public class ExpandLayout extends FrameLayout {

    private static final long DURATION = 200;

    /** The state asked for last; a running animation is already counted as done. */
    private boolean expanded = true;
    /** The state the listener was last told of (or the starting one). */
    private boolean settled = true;
    /** The height from the XML, captured before the first change. */
    private Integer declaredHeight = null;
    private ValueAnimator animator;
    private ExpandLayoutListener listener;

    public ExpandLayout(Context context) {
        super(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpandLayoutListener(ExpandLayoutListener listener) {
        this.listener = listener;
    }

    public void expand(boolean animate) {
        change(true, animate);
    }

    public void collapse(boolean animate) {
        change(false, animate);
    }

    private void change(boolean expand, boolean animate) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (declaredHeight == null) {
            declaredHeight = params.height;
        }

        // A running change is dropped without its end callback; the new one starts from where it is.
        boolean wasAnimating = animator != null;
        if (wasAnimating) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        expanded = expand;

        if (!animate) {
            settle();
            return;
        }

        int from = getVisibility() != VISIBLE ? 0 : (wasAnimating ? params.height : getHeight());
        int to = expand ? targetHeight() : 0;
        params.height = from;
        setLayoutParams(params);
        setVisibility(VISIBLE);

        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            getLayoutParams().height = (int) animation.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                settle();
            }
        });
        animator.start();
    }

    /**
     * Puts the final state in place (declared height and VISIBLE, or GONE) and tells the listener
     * if the state differs from the one it last heard.
     */
    private void settle() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = declaredHeight;
        setLayoutParams(params);
        setVisibility(expanded ? VISIBLE : GONE);

        if (settled != expanded) {
            settled = expanded;
            if (listener != null) {
                if (expanded) {
                    listener.onExpanded();
                } else {
                    listener.onCollapsed();
                }
            }
        }
    }

    /**
     * The open height: a fixed XML height as it is, otherwise the content measured at the current
     * (or the parent's) width.
     */
    private int targetHeight() {
        if (declaredHeight > 0) {
            return declaredHeight;
        }
        int width = getWidth();
        if (width <= 0 && getParent() instanceof View) {
            View parent = (View) getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    public interface ExpandLayoutListener {
        void onExpanded();
        void onCollapsed();
    }
}
