/*
 * Digit field that keeps the soft keyboard closed after every focus change and every touch, so
 * input comes from the dial pad. Touches are still handled by the superclass first, so caret
 * placement and selection work as usual.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditDigits extends EditText {

	public EditDigits(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * Hides the soft keyboard if it is active for this view.
     */
    private void hideSoftInputFromWindow() {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Acts only when this view is the input method's current target, leaving other fields'
        // keyboards alone.
        if (im != null && im.isActive(EditDigits.this)) {
            im.hideSoftInputFromWindow(EditDigits.this.getApplicationWindowToken(), 0);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hideSoftInputFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
       boolean result = super.onTouchEvent(event);
       hideSoftInputFromWindow();
       return result;
    }	
}
