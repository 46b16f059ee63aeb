/*
 * Holds a blank spacer row; setVisible shows it or hides it with INVISIBLE, so the row keeps its
 * space either way.
 */
package com.brivevio.caster.music.holders;

import android.view.View;

import com.brivevio.caster.viewholders.BaseViewHolder;

public class MediaSpacerViewHolder extends BaseViewHolder {

    private final View view;

    public MediaSpacerViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
    }

    public void setVisible(boolean animate) {
        if (view != null) {
            view.setVisibility(animate ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected boolean useRipple() {
        return false;
    }
}
