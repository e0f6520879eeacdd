/*
 * Linear layout that paints one optional foreground drawable over its children. The constructor
 * reads the gravity, the drawable and the padding flag from XML attributes. setForeground wires
 * the drawable's callback and state so it can animate, follow pressed and similar states and track
 * touch hotspots. Bounds for the drawable are computed lazily in draw, with Gravity.apply against
 * either the whole view or its padded area. That only happens after onSizeChanged, or a layout
 * pass that reports a change, has set boundsChanged.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * Set by size and layout changes; cleared once draw recomputes the foreground bounds.
     */
    boolean boundsChanged;
    private Drawable foreground;
    /**
     * When true, the foreground area is the full view; when false, it is the area inside padding.
     */
    protected boolean foregroundInsidePadding;
    private int foregroundGravity;
    /**
     * Reused rectangles, so draw allocates nothing.
     */
    private final Rect overlayBounds;
    private final Rect selfBounds;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInsidePadding = true;
        this.boundsChanged = false;
        // Unset attributes keep the defaults: FILL gravity and true for the padding flag.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, com.google.android.material.R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        this.foregroundGravity = a.getInt(com.google.android.material.R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable d = a.getDrawable(com.google.android.material.R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }
        this.foregroundInsidePadding = a.getBoolean(com.google.android.material.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        a.recycle();
    }

    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground lets its invalidate and scheduling callbacks act on this view.
        return super.verifyDrawable(who) || who == this.foreground;
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forwards pressed, focused and other states to the foreground.
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    public void setForegroundGravity(int foregroundGravity) {
        if (this.foregroundGravity != foregroundGravity) {
            // Fall back to start / top when no horizontal or vertical gravity is given.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0) {
                // Example: CENTER_VERTICAL alone has no horizontal bits and becomes
                // CENTER_VERTICAL | START.
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }
            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // The old drawable's callback and scheduled frames are detached, so it can no
                // longer invalidate this view.
                this.foreground.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // Clearing willNotDraw lets this view's own drawing run while a foreground exists;
                // removing the foreground sets it back.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    public Drawable getForeground() {
        return this.foreground;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.boundsChanged = true;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.foreground != null) {
            Drawable foreground = this.foreground;
            if (this.boundsChanged) {
                this.boundsChanged = false;
                Rect selfBounds = this.selfBounds;
                Rect overlayBounds = this.overlayBounds;
                // Width and height in the view's own coordinates, starting at 0.
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                if (this.foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }
                // Places a rectangle of the drawable's intrinsic size in selfBounds. Example: a
                // 100x50 area, a 20x10 drawable and CENTER give overlay (40,20,60,30); FILL would
                // give the whole of selfBounds.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            // Drawn after super.draw, so it sits above the background and the children.
            foreground.draw(canvas);
        }
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a change already flagged by onSizeChanged when this layout pass reports
        // none.
        this.boundsChanged |= changed;
    }

    /**
     * Passes the touch point to the foreground, so a ripple can start where the user touched.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }
    }
}
