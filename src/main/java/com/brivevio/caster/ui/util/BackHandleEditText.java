/*
 * An AppCompat text field that tells an optional listener when the Back key is released.
 * onKeyPreIme runs before the input method sees the key, so the listener fires even while a soft
 * keyboard is showing.
 */
package com.brivevio.caster.ui.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackHandleEditText extends AppCompatEditText{

    private OnEditTextBackListener listener;

    public BackHandleEditText(Context context) {
        super(context);
    }

    public BackHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackHandleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // notify the listener when the back key is released
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null) {
                listener.onBack();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only one listener is held; a later call replaces it, and null turns notification off.
     */
    public void setOnEditTextBackListener(OnEditTextBackListener listener) {
        this.listener = listener;
    }

    public interface OnEditTextBackListener {
        void onBack();
    }

}
