/*
 * Shared base for the home card holders; its package-private constructor lets only classes in this
 * package extend it.
 */
package com.brivevio.caster.home.cards;

import android.view.View;

import com.brivevio.caster.viewholders.BaseViewHolder;

public abstract class BaseCardHolder extends BaseViewHolder {

    BaseCardHolder(View view) {
        super(view);
    }
}
