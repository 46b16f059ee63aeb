/*
 * Empty home card holder: it binds no data and uses no ripple, and its destroy, initial-display
 * and invalid-data hooks do nothing, so the card shows as inflated.
 */
package com.brivevio.caster.home.cards;

import android.view.View;

public class PlaceholderCardHolder extends BaseCardHolder {

    public PlaceholderCardHolder(View view) {
        super(view);
    }

    @Override
    public void destroy() {
        // nothing
    }

    @Override
    public boolean useRipple() {
        return false;
    }

    @Override
    public void setInitialDisplay(int animationIndex) {
        // nothing
    }

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
