/*
 * Stand-in for com.allenliu.badgeview.BadgeView (the "BadgeView" library, served by no registry
 * reachable here). A small view that draws a count on a coloured circle (shape 1) or rounded
 * rectangle (other shapes). bind(target) adds it to the overlay of the target's parent, placed
 * over the target at the badge gravity and kept there when the target is laid out again, so the
 * layout itself is not changed. Sizes: width/height in dp, text size in sp.
 */
package com.allenliu.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class BadgeView extends View {

    private static final int SHAPE_CIRCLE = 1;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mWidth;
    private int mHeight;
    private int mGravity = Gravity.RIGHT | Gravity.TOP;
    private int mShape = SHAPE_CIRCLE;
    private int mBadgeCount;
    private View mTarget;

    public BadgeView(Context context) {
        super(context);
        mBgPaint.setColor(Color.RED);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(sp(10));
        mWidth = dp(20);
        mHeight = dp(20);
    }

    public BadgeView setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
        return this;
    }

    public BadgeView setWidthAndHeight(int width, int height) {
        mWidth = dp(width);
        mHeight = dp(height);
        return this;
    }

    public BadgeView setBadgeBackground(int color) {
        mBgPaint.setColor(color);
        invalidate();
        return this;
    }

    public BadgeView setTextSize(int size) {
        mTextPaint.setTextSize(sp(size));
        invalidate();
        return this;
    }

    public BadgeView setBadgeGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public BadgeView setShape(int shape) {
        mShape = shape;
        invalidate();
        return this;
    }

    public BadgeView setBadgeCount(int count) {
        mBadgeCount = count;
        invalidate();
        return this;
    }

    public BadgeView bind(View target) {
        if (mTarget != target) {
            mTarget = target;
            // ViewGroupOverlay.add() takes the view out of any overlay it was in before
            ((ViewGroup) target.getParent()).getOverlay().add(this);
            target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v == mTarget) {
                        place();
                    }
                }
            });
        }
        place();
        return this;
    }

    private void place() {
        Rect container = new Rect(mTarget.getLeft(), mTarget.getTop(), mTarget.getRight(), mTarget.getBottom());
        Rect badge = new Rect();
        Gravity.apply(mGravity, mWidth, mHeight, container, badge);
        measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        layout(badge.left, badge.top, badge.right, badge.bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        if (mShape == SHAPE_CIRCLE) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(),
                    Math.min(mRect.width(), mRect.height()) / 2f, mBgPaint);
        } else {
            float radius = mRect.height() / 4f;
            canvas.drawRoundRect(mRect, radius, radius, mBgPaint);
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = mRect.centerY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(String.valueOf(mBadgeCount), mRect.centerX(), baseline, mTextPaint);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }
}
