/*
 * Home card that, once bindAction has stored the fragment listener and styled the card white
 * through ViewUtils.styleCard, reports a switch to display type 7 on each tap.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class ActionCardHolder extends BaseCardHolder {

    private final CardView card;
    /**
     * Set by bindAction and cleared by destroy; the click listener reads it on every tap, so while
     * it is null, taps do nothing.
     */
    private BaseHomeFragment.HomeListener actionListener;

    @Override
    public void destroy() {
        // Releasing the fragment listener here means taps after destroy reach nothing until
        // bindAction sets a new one.
        actionListener = null;
    }

    public ActionCardHolder(View view) {
        super(view);
        card = (CardView) view;
    }

    public void bindAction(Resources resources,
                           BaseHomeFragment.HomeListener actionListener) {

        if (card == null) {
            return;
        }

        this.actionListener = actionListener;

        ViewUtils.styleCard(card,
                ScreenUtils.dpToPx(resources, 2),
                ViewUtils.resolveColor(resources, R.color.full_white),
                2f);

        card.setOnClickListener(clickListener);
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void setInitialDisplay(int animationIndex) {
        // nothing
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                // actions display type
                actionListener.onDisplayTypeChanged((byte) 7);
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
