package io.tm.k.dictation.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose height spec is computed from its width spec with a 9/16 factor.
 */
public class VideoImageView extends AppCompatImageView {
    public VideoImageView(Context context) {
        super(context);
    }

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public VideoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a positive width spec is scaled; zero or negative specs pass through unchanged.
        // Integer division comes first on the spec's size, so 1600 / 16 * 9 gives an exact 900.
        if (widthMeasureSpec > 0) {
            int hSize = MeasureSpec.getSize(widthMeasureSpec) / 16;
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(hSize * 9, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
