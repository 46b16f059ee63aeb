package com.brivevio.caster.files.holder;

import android.view.View;

import com.brivevio.caster.viewholders.BaseViewHolder;

/**
 * Holder for rows that opt out of the touch ripple.
 */
public class NoRippleViewHolder extends BaseViewHolder {
    /**
     * Creates a new instance.
     *
     * @param v the root view.
     */
    public NoRippleViewHolder(final View v) {
        super(v);
    }

    @Override
    protected boolean useRipple() {
        return false;
    }
}
