package com.brivevio.caster.music.browse;

import android.content.res.Resources;

import com.brivevio.caster.R;
import com.brivevio.caster.util.ViewUtils;

/**
 *  Representation of a music view cell state and metrics. The metrics keep
 * track of cell color.
 * */
public final class CellMetrics
{
    /* all music items start at nothing */
    private final static byte STATE_NOTHING = 0;

    /* default properties */
    public byte state;
    /**
     * Both colors hold resolved color values, not resource ids.
     */
    public int backgroundColor;
    public int overlayColor;
    public long trackId;
    public int index;
    public boolean selected;
    public boolean highlighted;

    /**
     * Creates a new instance of CellMetrics.
     * \n\n
     * @param resources application resources.
     * @param trackId audio track id from mediaQueries
     * @return CellMetrics.
     * */
    public static CellMetrics create(Resources resources, long trackId)
    {
        // index and highlighted are left at their Java defaults of 0 and false; only state, the
        // colors, selected and trackId are set here.
        CellMetrics metrics = new CellMetrics();
        metrics.state = STATE_NOTHING;
        /* default colors, can be replaced with dominant colors, etc */
        metrics.backgroundColor =
                ViewUtils.resolveColor(resources, R.color.negative_near_black);
        metrics.overlayColor =
                ViewUtils.resolveColor(resources, R.color.negative_deep_grey);
        metrics.selected = false;
        metrics.trackId = trackId;
        return metrics;
    }
}
