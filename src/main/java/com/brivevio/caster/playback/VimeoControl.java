/*
 * Static helpers that drive Vimeo playback for an ExtendedApp and keep no state of their own:
 * everything lives in the app and in the CastSession singleton. Resume, pause, seek and volume
 * calls go to the cast session when one is active. next and previous step the stored Vimeo index
 * with wrap-around and hand it to playIndex. playIndex picks a play path from the app's Vimeo
 * source byte, and the same byte decides which item array getQueue returns. Several paths end in
 * selectItem, which stores the new index and, only while casting, asks the app to play it from
 * position 0.
 */
package com.brivevio.caster.playback;

import com.brivevio.caster.animconfig.CastSession;
import com.brivevio.caster.animconfig.VolumeController;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.hqcp.json.FeedJson;
import com.brivevio.caster.playback.volume.MediaVolume;

public final class VimeoControl {

    /**
     * Clears the Vimeo enabled flag and sends RESUME_VIDEO when casting. It then dispatches event
     * 1055 whether or not a cast is active. A null app does nothing.
     */
    public static void resume(ExtendedApp p_ea) {
        if (p_ea != null) {
            p_ea.setVimeoEnabled(false);

            if (CastSession.getInstance().isCasting()) {
                CastSession.getInstance().sendControl("VIMEO", "RESUME_VIDEO");
            }

            p_ea.dispatchEvent(1055, null);
        }
    }

    /**
     * Same steps as resume, except that the flag is set to true and PAUSE_VIDEO is sent before the
     * same event 1055.
     */
    public static void pause(ExtendedApp p_ea) {
        if (p_ea != null) {
            p_ea.setVimeoEnabled(true);

            if (CastSession.getInstance().isCasting()) {
                CastSession.getInstance().sendControl("VIMEO", "PAUSE_VIDEO");
            }

            p_ea.dispatchEvent(1055, null);
        }
    }

    /**
     * Seeking has an effect only while casting. The position is sent as its decimal string, so 90
     * becomes "90", and nothing is done locally.
     */
    public static void seekTo(ExtendedApp p_ea, int p_i) {
        if (p_ea != null) {
            if (CastSession.getInstance().isCasting()) {
                CastSession.getInstance().sendControlParam("VIMEO", "SEEK_TO", Integer.toString(p_i));
            }
        }
    }

    /**
     * While casting, the level goes to MediaVolume, which sets it on the selected media route.
     * Otherwise the local VolumeController handles it.
     */
    public static void setVolume(ExtendedApp p_ea, int p_i) {
        if (p_ea != null) {
            if (CastSession.getInstance().isCasting()) {
                {
                    MediaVolume.setVolume(p_ea, p_i);
                }
            } else {
                VolumeController.getInstance().setVolume(p_ea, p_i);
            }
        }
    }


    /**
     * Moves forward one place and wraps past the end to 0: with 3 items and index 2, the next
     * index 3 becomes 0. getQueue must return an array here, because its length is read before
     * playIndex checks for null.
     */
    public static void next(ExtendedApp p_ea) {
        int t_ii = p_ea.getVimeoIndex();

        ++t_ii;

        FeedJson.MediaItem[] t_mia = getQueue(p_ea);

        //handle out of range behavior
        if (t_ii < 0) {
            // Reached only when the stored index was -2 or lower, since incrementing -1 gives 0.
            t_ii = t_mia.length - 1;
        } else if (t_ii >= t_mia.length) {
            t_ii = 0;
        }

        playIndex(p_ea, t_ii);
    }

    /**
     * Moves back one place and wraps below 0 to the last item: with 4 items and index 0, -1
     * becomes 3.
     */
    public static void previous(ExtendedApp p_ea) {
        int t_ii = p_ea.getVimeoIndex();

        --t_ii;

        FeedJson.MediaItem[] t_mia = getQueue(p_ea);

        //handle out of range behavior
        if (t_ii < 0) {
            t_ii = t_mia.length - 1;
        } else if (t_ii >= t_mia.length) {
            // Reached only when the stored index was at least the length plus one, for example 4
            // with 3 items, which gives 3 and resets to 0.
            t_ii = 0;
        }

        playIndex(p_ea, t_ii);
    }

    /**
     * For source 0 or 3, a queue of two or more items is indexed directly. A queue of one or no
     * items is instead replaced with the first of the app's media items. Source 1 goes through
     * playPlaylistItem and source 2 through playCastItem. A null queue, or any other source value,
     * does nothing.
     */
    private static void playIndex(ExtendedApp p_ea, int p_ii) {
        byte t_b = p_ea.getVimeoSource();
        FeedJson.MediaItem[] t_mia = getQueue(p_ea);

        if (t_mia != null) {
            if (t_b == 0 || t_b == 3) {

                if (t_mia.length > 1) {
                    selectItem(p_ea, t_mia, p_ii);
                } else {

                    // p_ii is ignored on this path, and the replacement always starts from element
                    // 0 of getMediaItems.
                    FeedJson.MediaItem[] t_mia_e = p_ea.getMediaItems();
                    if (t_mia_e != null) {
                        replaceQueue(p_ea, t_mia_e, 0);
                    }
                }
            } else if (t_b == 1) {
                playPlaylistItem(p_ea, p_ii);
            } else if (t_b == 2) {
                playCastItem(p_ea, p_ii);
            }
        }
    }

    /**
     * An out-of-range index leaves the stored index unchanged. Playback at offset 0 is requested
     * only while casting.
     */
    private static void selectItem(ExtendedApp p_ea, FeedJson.MediaItem[] p_mia, int p_ii) {
        if (p_mia != null && p_ii >= 0 && p_ii < p_mia.length) {
            p_ea.setVimeoIndex(p_ii);

            if (CastSession.getInstance().isCasting()) {
                p_ea.playVimeoAt(p_ii, 0);
            }
        }
    }

    /**
     * For source 1, the item's mode and extra are looked up in the library and the found library
     * index is played. An item with a null extra falls back to selectItem on the current queue,
     * which for source 1 is the same library array. Sources 0 and 3 go straight to selectItem.
     */
    private static void playPlaylistItem(ExtendedApp p_ea, int p_ii) {
        int t_ii;
        byte t_b = p_ea.getVimeoSource();
        FeedJson.MediaItem[] t_mia;

        if (t_b == 0 || t_b == 3) {
            t_mia = getQueue(p_ea);
            selectItem(p_ea, t_mia, p_ii);
        } else if (t_b == 1) {
            t_mia = p_ea.getLibraryVimeoItems();

            if (t_mia != null && t_mia.length > 0 && p_ii >= 0 && p_ii < t_mia.length) {
                if (t_mia[p_ii].extra != null){
                    t_ii = p_ea.findLibraryIndex(t_mia[p_ii].mode, t_mia[p_ii].extra);

                    // A negative result from findLibraryIndex skips playback without any other
                    // effect.
                    if (t_ii >= 0) {
                        p_ea.playLibraryItem(p_ea, t_ii, false, true);
                    }
                }else {
                    t_mia = getQueue(p_ea);
                    selectItem(p_ea, t_mia, p_ii);
                }
            }
        }
    }

    /**
     * For source 2, the matching app queue entry is found by mode and extra and then played.
     * Entries with a null extra are selected by their position in getVimeoItems instead.
     */
    private static void playCastItem(ExtendedApp p_ea, int p_ii) {
        if (p_ea.getVimeoSource() == 2) {
            FeedJson.MediaItem[] t_mia = p_ea.getVimeoItems();

            if (t_mia != null && t_mia.length > 0 && p_ii >= 0 && p_ii < t_mia.length) {
                if (t_mia[p_ii].extra != null){
                    int t_ii = p_ea.findQueueIndex(t_mia[p_ii].mode, t_mia[p_ii].extra);

                    if (t_ii >= 0) {
                        p_ea.playQueueItem(t_ii, true);
                    }
                }else {
                    selectItem(p_ea, t_mia, p_ii);
                }
            }
        }
    }

    /**
     * The source is switched to 0 and the active items are replaced with a one-element array
     * holding p_mia[p_ii]. Index 0 is then selected. That index is in bounds for p_mia because the
     * check just proved that an element exists at p_ii.
     */
    private static void replaceQueue(ExtendedApp p_ea, FeedJson.MediaItem[] p_mia, int p_ii) {
        if (p_mia != null && p_ii >= 0 && p_ii < p_mia.length) {
            p_ea.setVimeoSource((byte) 0);
            p_ea.setActiveVimeoItems(new FeedJson.MediaItem[]{p_mia[p_ii]});
            selectItem(p_ea, p_mia, 0);
        }
    }

    /**
     * Source 0 and 3 both map to the active items, 1 to the library items and 2 to the Vimeo
     * items. Any other value yields null.
     */
    private static FeedJson.MediaItem[] getQueue(ExtendedApp p_ea) {
        FeedJson.MediaItem[] t_mia = null;
        byte t_b = p_ea.getVimeoSource();

        if (t_b == 0 || t_b == 3) {
            t_mia = p_ea.getActiveVimeoItems();
        } else if (t_b == 1) {
            t_mia = p_ea.getLibraryVimeoItems();
        } else if (t_b == 2) {
            t_mia = p_ea.getVimeoItems();
        }

        return t_mia;
    }

}
