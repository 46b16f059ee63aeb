/*
 * Reads and sets volume on the currently selected media route, but only when a shared Cast context
 * can be obtained for the app. Each method first tries CastContext.getSharedInstance and swallows
 * any exception, treating failure as no Cast support. In that case setVolume does nothing and the
 * getters return 0.
 */
package com.brivevio.caster.playback.volume;

import android.support.v7.media.MediaRouter;

import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.base.ExtendedApp;
import com.google.android.gms.cast.framework.CastContext;

public class MediaVolume {

    /**
     * The level is first recorded in CastSession and then requested on the selected route, so both
     * receive the same raw value.
     */
    public static void setVolume(ExtendedApp p_ea, int p_i) {
        if (p_ea != null) {
            CastContext t_cc = null;

            try {
                t_cc = CastContext.getSharedInstance(p_ea);
            } catch (Exception p_e) {
            }

            if (t_cc != null) {
                MediaRouter t_mr2 = MediaRouter.getInstance(p_ea);
                if (t_mr2 != null) {
                    CastSession.getInstance().setVolume(p_i);
                    t_mr2.getSelectedRoute().requestSetVolume(p_i);
                }
            }
        }
    }

    /**
     * Returns the selected route's current volume. It returns 0 when the app is null or no Cast
     * context is available, and since 0 is also a valid route level, callers cannot tell these
     * cases apart.
     */
    public static int getVolume2(ExtendedApp p_ea) {
        if (p_ea != null) {
            CastContext t_cc = null;

            try {
                t_cc = CastContext.getSharedInstance(p_ea);
            } catch (Exception p_e) {
            }

            if (t_cc != null) {
                MediaRouter t_mr2 = MediaRouter.getInstance(p_ea);
                if (t_mr2 != null) {
                    return t_mr2.getSelectedRoute().getVolume();
                }
            }
        }
        return 0;
    }

    /**
     * Upper bound for the value given to setVolume on the selected route, with the same 0 fallback
     * as getVolume2.
     */
    public static int getMaxVolume(ExtendedApp p_ea) {
        if (p_ea != null) {
            CastContext t_cc = null;

            try {
                t_cc = CastContext.getSharedInstance(p_ea);
            } catch (Exception p_e) {
            }

            if (t_cc != null) {
                MediaRouter t_mr2 = MediaRouter.getInstance(p_ea);
                if (t_mr2 != null) {
                    return t_mr2.getSelectedRoute().getVolumeMax();
                }
            }
        }

        return 0;
    }

}
