/*
 * Binds the file browser card: bind styles it and stores the listener, and a tap anywhere on it
 * sends display type 14 through onDisplayTypeChanged. destroy clears the listener, after which
 * taps do nothing.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment.HomeListener;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class FilesViewHolder extends BaseCardHolder {

    private final CardView card;

    private HomeListener listener;

    public FilesViewHolder(View view) {
        super(view);
        this.card = (CardView) view;
    }

    @Override
    public boolean useRipple() {
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
    }

    public void bind(Resources resources, HomeListener resultListener) {
        if (card != null) {

            listener = resultListener;

            ViewUtils.styleCard(card, ScreenUtils.dpToPx(resources, 2), ViewUtils.resolveColor(resources, R.color.full_white), 2f);
            card.setOnClickListener(clickListener);
        }
    }

    /**
     * The listener is read on each tap, so a holder that was destroyed or never bound ignores
     * clicks.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (listener != null) {
                listener.onDisplayTypeChanged((byte) 14);
            }
        }
    };
}
