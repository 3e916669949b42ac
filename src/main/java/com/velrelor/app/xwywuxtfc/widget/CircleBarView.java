/*
 * Draws a track ring and, over it, a round-capped progress arc whose length is progress divided by
 * max. setProgressNum either jumps to the stored progress or animates it, then redraws. onDraw
 * reads the current value each frame, so an animation only needs to invalidate.
 */
package com.velrelor.app.xwywuxtfc.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrelor.app.xwywuxtfc.R;

/**
 * Circular progress ring (the playback progress around the player button of the bottom bar):
 * a full ring in the background colour, and an arc from the top, clockwise, for progress / max.
 */
public class CircleBarView extends View {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mStrokeWidth;
    private long mMaxNum = 100;
    private float mProgressNum = 0;
    private ValueAnimator mAnimator;

    public CircleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 2 dp, so on a density 3 screen the ring is 6 px wide.
        mStrokeWidth = 2 * getResources().getDisplayMetrics().density;
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(mStrokeWidth);
        mBgPaint.setColor(getResources().getColor(R.color.circle_bar_bg));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(getResources().getColor(R.color.theme_color_primary));
    }

    public void setMaxNum(long maxNum) {
        mMaxNum = maxNum;
        invalidate();
    }

    /**
     * Sets the progress; with time > 0 the ring moves there over that many milliseconds.
     */
    public void setProgressNum(int progressNum, int time) {
        // A running animation is cancelled first, and the new one starts from whatever value it
        // had reached, so the ring never jumps back.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (time > 0) {
            mAnimator = ValueAnimator.ofFloat(mProgressNum, progressNum);
            mAnimator.setDuration(time);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgressNum = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mProgressNum = progressNum;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mStrokeWidth / 2;
        // The oval is inset by half the stroke so the stroke's outer edge stays inside the padding
        // instead of being clipped.
        mRect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(mRect, mBgPaint);
        if (mMaxNum > 0) {
            // Progress is divided by max as floats and capped at 1. Progress 30 of max 120 sweeps
            // 90 degrees, and progress 150 of max 120 draws a full circle. A max of 0 or less
            // draws no arc.
            float sweep = 360f * Math.min(mProgressNum / mMaxNum, 1f);
            canvas.drawArc(mRect, -90, sweep, false, mProgressPaint);
        }
    }
}
