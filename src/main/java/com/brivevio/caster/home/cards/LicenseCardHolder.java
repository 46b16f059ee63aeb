/*
 * Home card for the license state. bindLicense stores the fragment listener, styles the card white
 * and, only when isLicense is true, swaps in the green like icon and the licensed-user title; a
 * tap reports display type 10. When isLicense is false, neither the icon nor the title is touched,
 * so they keep whatever the layout or an earlier bind on this holder left there.
 */
package com.brivevio.caster.home.cards;

import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.home.fragment.BaseHomeFragment;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;

public class LicenseCardHolder extends BaseCardHolder {

    private final CardView card;
    private final IconView icon;
    private final TextView title;
    /**
     * Held only from bindLicense until destroy; taps while it is null are ignored.
     */
    private BaseHomeFragment.HomeListener actionListener;

    @Override
    public void destroy() {
        actionListener = null;
    }

    public LicenseCardHolder(View view) {
        super(view);
        card = (CardView) view;
        // Icon and title are looked up once in the card and reused on every later bind.
        icon = (IconView) card.findViewById(R.id.home_feature_license_icon);
        title = (TextView) card.findViewById(R.id.home_feature_license_title);
    }

    public void bindLicense(Resources resources,
                            boolean isLicense,
                            BaseHomeFragment.HomeListener actionListener) {

        // Without the icon view nothing is bound at all, including the listener, so the card stays
        // inert.
        if (card == null || icon == null) {
            return;
        }

        this.actionListener = actionListener;

        ViewUtils.styleCard(card,
                ScreenUtils.dpToPx(resources, 2),
                ViewUtils.resolveColor(resources, R.color.full_white),
                2f);

        card.setOnClickListener(clickListener);

        // There is no else branch, so binding false after true on a reused holder keeps the
        // licensed icon and text.
        if (isLicense) {
            icon.setVectorIcon(R.drawable.vector_like,
                    ViewUtils.resolveColor(resources, R.color.primary_green));
            title.setText(resources.getString(R.string.licensed_user));
        }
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
                // license display type
                actionListener.onDisplayTypeChanged((byte) 10);
            }
        }
    };

    @Override
    public void bindInvalidDataSet() {
        // nothing
    }
}
