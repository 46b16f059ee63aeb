/*
 * Grabs one frame from a local video file, saves it as a JPEG in a given directory, and reports
 * the saved file's absolute path to a listener through a Handler. The work runs on whatever thread
 * calls run(), while the listener call is posted to the handler's thread. The item, itemId and
 * position passed in are handed back unchanged, so the receiver can match the result to its
 * request. When no frame can be produced, the same callback gets a null path instead.
 */
package com.brivevio.caster.videos.thumbs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import com.brivevio.caster.media.MediaItem;

import java.io.File;
import java.io.FileOutputStream;

public final class ThumbnailTask implements Runnable {

    private final Handler handler;
    private final File directory;
    private final String path;
    private final MediaItem item;
    private final String itemId;
    private final int position;
    private final ThumbnailListener listener;
    // -- use a fixed file name instead of one derived from the path --
    private final boolean useFixedName;

    /**
     * Returns null for a null path. Otherwise the name depends only on String.hashCode, so the
     * same path always maps to the same file, and a negative hash keeps its minus sign, as in
     * vth_-1234.
     */
    public static String thumbnailFileName(final String path) {
        String thumbFileName=null;
        // -- build thumbnail file name -- //
        if(path != null) {
            thumbFileName = "vth_" + Integer.toString(path.hashCode());
        }
        return thumbFileName;
    }

    public interface ThumbnailListener {
        void onThumbnailReady(MediaItem item, String absolutePath, String itemId, int position);
    }

    public ThumbnailTask(final Handler handler, final File directory, final String absolutePath, final MediaItem item, final String itemId, final int position, final ThumbnailListener listener, final boolean useFixedName) {
        this.handler = handler;
        this.directory = directory;
        this.path = absolutePath;
        this.item = item;
        this.itemId = itemId;
        this.position = position;
        this.listener = listener;
        this.useFixedName = useFixedName;
    }

    @Override
    public void run() {
        boolean resultIsNull = true;
        if(this.path != null) {
            try {
                // -- retrieve the thumbnail -- //
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this.path);
                // The time is in microseconds, so this asks for the sync frame at or after one
                // second in, which can differ from the exact one-second frame.
                final Bitmap bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                if(bitmap != null) {
                    // -- either a fixed file name or one derived from the path -- //
                    final File file = new File(directory, this.useFixedName?"cur_vid_thumb":ThumbnailTask.thumbnailFileName(this.path));
                    // Any earlier thumbnail under this name is removed before writing, so with the
                    // fixed name each run replaces the previous current-video thumbnail.
                    if(file.exists()) {
                        // -- delete the old file -- //
                        file.delete();
                    }
                    final FileOutputStream outputStream = new FileOutputStream(file);
                    // Saved as JPEG at quality 90; the posted runnable below captures the file to
                    // report its absolute path.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.close();
                    // -- post result -- //
                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(ThumbnailTask.this.listener != null) {
                                    ThumbnailTask.this.listener.onThumbnailReady(ThumbnailTask.this.item, file.getAbsolutePath(), itemId, position);
                                }
                            }
                        });
                    }
                }
                retriever.release();
                // -- success only counts once the retriever has been released -- //
                resultIsNull = bitmap == null;
            } catch (Throwable ignored) {}
        }
        // Reached when the path is null, no frame came back, or anything in the block threw; the
        // listener then gets a null path, and with no handler nothing is reported.
        if(resultIsNull) {
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ThumbnailTask.this.listener != null) {
                            ThumbnailTask.this.listener.onThumbnailReady(ThumbnailTask.this.item, null, itemId, position);
                        }
                    }
                });
            }
        }
    }

}
