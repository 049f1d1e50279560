/*
 * An ExpandableListView that sizes its height to fit all the rows it lays out.
 */
package io.tm.k.dictation.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class BaseNoExListView extends ExpandableListView {

    public BaseNoExListView(Context context) {
        super(context);
    }

    public BaseNoExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseNoExListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measures with the largest possible height so every row is laid out, then fixes the height to it
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so shifting right by two gives the
        // largest size that still fits, 536870911.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Writing the measured height into the layout params keeps later layouts at that height.
        params.height = getMeasuredHeight();
    }
}
