package com.brivevio.caster.playback;

import com.brivevio.caster.animconfig.CastSession;

import org.json.JSONObject;

/**
 * A convenience class.  Use this class to dispatch Image commands to the cast session.
 */
public class GalleryImageBridge {

    /**
     * Sends the gallery image call.
     * @param obj   object containing data params.
     */
    public static void sendImageSet(JSONObject obj) {

        // Image commands are dropped silently when obj is null or no cast session is active. There
        // is no local fallback.
        if (obj == null || !CastSession.getInstance().isCasting()) {
            return;
        }

        CastSession.getInstance().sendControlWithParams(
                "IMAGE",
                "GALLERY_IMAGE_SET",
                obj);

    }

    /**
     * Shows the gallery image.
     *
     * @param obj object containing data params.
     */
    public static void showGalleryImage(JSONObject obj) {

        // Same guard as sendImageSet.
        if (obj == null || !CastSession.getInstance().isCasting()) {
            return;
        }

        CastSession.getInstance().sendControlWithParams(
                "IMAGE",
                "SHOW_GALLERY_IMAGE",
                obj);

    }

    public static void showProxyImage(JSONObject params) {

        // Same guard as the other image commands.
        if (params == null || !CastSession.getInstance().isCasting()) {
            return;
        }

        CastSession.getInstance().sendControlWithParams(
                "IMAGE",
                "SHOW_PROXY_IMAGE",
                params);
    }
}
