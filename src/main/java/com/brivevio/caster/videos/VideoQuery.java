package com.brivevio.caster.videos;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.CursorLoader;

import com.brivevio.caster.util.GeneralUtils;
import com.brivevio.caster.util.ScreenUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility class used to query videos from any file exposed by the MediaStore on a given
 * Android device.
 */
public final class VideoQuery {

    /**
     * Convenience interface used to track the callback responsible for receiving the results of an asynchronous
     * query via {@link #loadVideosAsync(android.content.Context, byte, boolean, com.brivevio.caster.videos.VideoQuery.VideoListListener)}.
     */
    public interface VideoListListener {
         /**
          * Called on the main thread with an array that is never null. The array is empty when
          * permission is missing or nothing was found.
          */
         void onVideosLoaded(final Video[] videos);
    }

    /**
     * Convenience interface used to track the callback responsible for receiving the results of an asynchronous
     * query via {@link #loadBucketsAsync(android.content.Context, com.brivevio.caster.videos.VideoQuery.BucketListListener)}.
     */
    public interface BucketListListener {
        /**
         * Called on the main thread with an array that is never null. The array is empty when
         * permission is missing or no videos exist.
         */
        void onBucketsLoaded(final Bucket[] buckets);
    }

    /**
     * Convenience object used to hold thumbnail details for a
     * given {@link com.brivevio.caster.videos.VideoQuery.Video}.
     */
    public static final class VideoEntry {

        /** The video segment represented by this video entry */
        public Video video;
        /** The information provided by the view holding onto the video entry */
        public ScreenUtils.ViewBounds info;
        /** the artificial position in the list the thumbnail represents */
        public int index;
        /** indicates if this video entry has been tagged as selected */
        boolean selected = false;
        /** flag variable used to toggle between thumbnails **/
        boolean checked = false;
    }

    /**
     * Container used to hold lightweight information
     * about a given video.
     */
    public static final class Video {

        /**
         * Gets or sets a fixed id that represents
         * this exact video.
         */
        public long videoId;

        /**
         * Gets or sets a fixed value used to represent what bucket this
         * video belongs to.
         */
        public String bucketId;

        /**
         * Gets or sets the file path this Video
         * represents.
         */
        public String path;

        /**
         * Gets or sets the user defined title of this video
         * segment.
         */
        public String title;

        /**
         * Gets or sets the name of the underlying file.
         */
        public String fileName = "";

        /**
         * Gets the constant associated with this video.
         */
        public byte kind;

        /**
         * Gets or sets a string used to tag this video with textual
         * data.
         */
        public String label;

        /**
         * Gets or sets the path associated with the thumbnail image.
         * A null value implies that no thumbnail was found.
         */
        public String thumbPath;

        /**
         * Gets or sets the width of the video.
         */
        public int width;

        /**
         * Gets or sets the height of the video.
         */
        public int height;

        /**
         * Gets or sets the length of the video.
         */
        public int duration;

        /**
         * Gets or sets bit flags used to track the state of a video.
         */
        public int flags;

        /**
         * Gets or sets the size of this video file.
         */
        public long size;

        /**
         * Gets or sets the date this video was taken.
         */
        public long dateTaken;

        /**
         * Gets or sets a programmer defined object
         * used to help identify or do other tasks related to the video.
         */
        public Object tag;
    }

    /**
     * Container used to hold resolution data
     * for a video.
     */
    public static final class Resolution implements Serializable {

        /**
         * Gets or sets the width of the video
         * resolution.
         */
        public int width;

        /**
         * Gets or sets the height of the video
         * resolution.
         */
        public int height;
    }

    /**
     * Private utility class used to sort through all the bucket information.
     */
    private static final class BucketAccumulator {

        /** gets or sets the name of the bucket that holds all the videos */
        public String bucketName;

        /** gets or sets the id of the bucket that holds all of the videos */
        public String bucketId;

        /** all the videos that belong to a particular bucket */
        public ArrayList<Video> videos;
    }

    /**
     * Class used to track the details of a
     * given video bucket.
     */
    static final class Bucket {

        /** bucket name indicating the name of the bucket */
        String name;

        /** gets or sets the id of the bucket that holds all of the videos */
        String id;

        /** array of videos loaded from a given bucket */
        Video[] videos;
    }

    /**
     * Loads a set of videos from the MediaStore on a background thread and delivers them on the main thread.
     * @param context the {@link android.content.Context} to operate under
     * @param sortOrder the order to apply to the results, see {@link #loadVideos(android.content.Context, byte, boolean)}
     * @param useLoader flag indicating whether thumbnails should be loaded for the results
     * @param listener the {@link com.brivevio.caster.videos.VideoQuery.VideoListListener} to receive results
     */
    public static void loadVideosAsync(final Context context, final byte sortOrder, final boolean useLoader, final VideoListListener listener) {

        // With a null context or listener nothing is scheduled and the listener is never called.
        // Each call creates its own single-thread executor.
        if(context != null && listener != null) {

            // handler bound to the main thread
            final Handler handler = new Handler(Looper.getMainLooper());

            // single threaded executor service
            final ExecutorService service = Executors.newSingleThreadExecutor();

            // execute everything in a async background service
            service.execute(new Runnable() {

                // Runs off the main thread, which is where the blocking MediaStore query and file
                // checks in loadVideos belong.
                @Override
                public void run() {

                    // load results as usual on current thread
                    final Video[] videos = loadVideos(context, sortOrder, useLoader);

                    // and get the videos response back on the main thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Posted through the main looper, so the listener may touch views.
                            // videos is never null; it may be empty.
                            listener.onVideosLoaded(videos);
                        }
                    });
                }
            });
        }
    }

    /**
     * method used to load a set of videos from the provided MediaStore.  Only videos whose
     * file exists are returned.
     * @param context the {@link android.content.Context} to operate under
     * @param sortOrder 1 sorts by most recent date, 2 by highest resolution and 3 by longest duration;
     *                  any other value leaves the results unsorted
     * @param useLoader flag indicating whether thumbnails should be loaded for the results
     * @return an array of {@link Video} objects
     */
    public static Video[] loadVideos(final Context context, final byte sortOrder, boolean useLoader) {

        // ignore unwanted parameters
        String selectionArgs[] = null;

        // setup
        ArrayList<Video> queryResults = new ArrayList<>();
        Cursor cursor;

        // quick checks
        if(GeneralUtils.hasStoragePermission(context)) {

            // create a new filter to only retrieve supported files
            final String[] projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATE_ADDED
            };

            // setup location url
            final Uri mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            // all columns
            cursor = ContentResolverCompat.query(context.getContentResolver(), mediaStore, projection, null, selectionArgs, null, null);

            // The resolver can return null. The result is then an empty array rather than an
            // error.
            if(cursor != null) {
                try {

                    // check if first result is valid
                    if (cursor.moveToFirst()) {

                        // setup columns
                        final int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                        // Both indexes refer to columns named in the projection, so they are
                        // expected to be found.
                        final int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                        // optional columns
                        final int resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                        // The optional columns are checked for -1 before any read.
                        final int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                        final int dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                        final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                        do {

                            // allocate new video
                            Video v = new Video();
                            // Every video built here gets kind 0.
                            v.kind = 0x0;

                            // fetch the file path
                            String path =
                                    cursor.getString(pathColumn);

                            // try accessing the underlying file
                            if( path != null &&
                                path.length() > 0 && new File(path).exists()) {

                                // setup id
                                v.videoId = cursor.getLong(idColumn);

                                // set path
                                v.path = path;

                                // set file name
                                v.fileName = new File(v.path).getName();

                                // set default thumbnail information
                                v.thumbPath = null;

                                // set resolution if exists
                                if(resolutionColumn >= 0) {

                                    // the resolution is stored as "<width>x<height>"
                                    final String resolutionValue = cursor.getString(resolutionColumn);
                                    // "1920x1080" splits into width 1920 and height 1080. A value
                                    // with no x splits into one piece and is skipped. If the
                                    // height fails to parse, the width already set is kept and
                                    // height stays 0.
                                    if (resolutionValue != null && resolutionValue.length() > 0) {

                                        // split the returned value to separate width from height
                                        String[] resolution = resolutionValue.split("x");

                                        // ensure resolution is array of 2
                                        if (resolution.length >= 2) {
                                            try {

                                                // width
                                                v.width = Integer.parseInt(resolution[0]);

                                                // height
                                                v.height = Integer.parseInt(resolution[1]);

                                            } catch (Exception e) { /* ignore errors */ }
                                        }
                                    }
                                }

                                // set duration if exists
                                if(durationColumn >= 0) {
                                    // A failed read leaves duration at 0, and so does a stored
                                    // value of 0 or less.
                                    try {

                                        // duration is reported in milliseconds
                                        int duration = cursor.getInt(durationColumn);

                                        // set duration
                                        if (duration > 0) {

                                            // Stored as milliseconds, unlike the bucket and search
                                            // loaders, which store seconds. Sort order 3 therefore
                                            // compares milliseconds.
                                            v.duration = duration;

                                        }

                                    } catch (Exception e) { /* ignore errors */ }
                                }

                                // use the date taken if available
                                if (dateTakenColumn != -1) {
                                    // The fallbacks below run only when the column index is
                                    // missing. A row whose DATE_TAKEN column exists but holds no
                                    // value does not fall through to DATE_ADDED.
                                    v.dateTaken = cursor.getLong(dateTakenColumn);
                                }

                                // otherwise fall back to the date added
                                else if( dateAddedColumn != -1) {
                                    v.dateTaken = cursor.getLong(dateAddedColumn);
                                }

                                // otherwise pull date from file itself
                                else {
                                    try {

                                        final File vidFile = new File(v.path);
                                        if(vidFile.exists()) {

                                            v.dateTaken = vidFile.lastModified();
                                        }

                                    } catch (Exception e) {

                                        // lastModified reports 0 rather than throwing when the
                                        // time cannot be read. So -1 marks only a thrown
                                        // exception, and 0 can also mean unknown.
                                        v.dateTaken = -0x1;
                                    }
                                }

                                // load thumbnail based on parameters
                                if (useLoader) {
                                    // Thumbnails here are always looked up with a direct query
                                    // (useLoader false) and never generated (tryOnce false). This
                                    // method's useLoader only decides whether they are looked up
                                    // at all.
                                    v = loadThumbnail(context, false, v, false);
                                }

                                // add constructed video details
                                queryResults.add(v);

                            } // if
                        }
                        while (cursor.moveToNext());
                    }

                } finally {
                    // Closes the cursor even when reading a row throws. The exception still leaves
                    // the method.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // pull resulting size
        final int size = queryResults.size();

        // only preform sort for date
        if(sortOrder == 1 && queryResults.size() > 1) {

            // perform sort by date in a blocking operation
            Collections.sort(queryResults, new Comparator<Video>() {
                // Sorts descending by dateTaken, so a video dated 200 comes before one dated 100.
                // Collections.sort is stable, so equal dates keep cursor order.
                @Override
                public int compare(Video v1, Video v2) {

                    // result goes to v1
                    if (v1.dateTaken < v2.dateTaken) {
                        return 0x1;
                    }

                    // result goes to v2
                    else if (v1.dateTaken > v2.dateTaken) {
                        return -0x1;
                    }

                    // no definitive order derived from dates
                    else {
                        return 0;
                    }

                } // end compare
            });
        }

        // only perform sort for resolution
        if(sortOrder == 2 && queryResults.size() > 1) {

            // perform sort by resolution in a blocking operation
            Collections.sort(queryResults, new Comparator<Video>() {
                @Override
                public int compare(Video v1, Video v2) {

                    // sort from highest res to lowest
                    // convert to area to include screen size
                    final int v1Resolution = v1.width * v1.height;
                    // Area ranks 1920x1080 (2,073,600) ahead of 1280x720 (921,600). Videos whose
                    // resolution could not be read have area 0 and sort last. The product is int
                    // arithmetic, so it is exact only while it fits in 32 bits.
                    final int v2Resolution = v2.width * v2.height;

                    // result goes to v1
                    if (v1Resolution < v2Resolution) {
                        return 0x1;
                    }

                    // result goes to v2
                    else if (v1Resolution > v2Resolution) {
                        return -0x1;
                    }

                    // no definitive order derived from resolutions
                    else {
                        return 0;
                    }

                } // end compare
            });
        }

        // sort by duration
        if(sortOrder == 3 && queryResults.size() > 1) {

            // perform sort by duration in a blocking operation
            Collections.sort(queryResults, new Comparator<Video>() {
                @Override
                public int compare(Video v1, Video v2) {

                    // sort from longest to shortest
                    final int v1Duration = v1.duration;
                    // Sorts longest first. Videos with duration 0 sort last, and ties keep cursor
                    // order because the sort is stable.
                    final int v2Duration = v2.duration;

                    // result goes to v1
                    if (v1Duration < v2Duration) {
                        return 0x1;
                    }

                    // result goes to v2
                    else if (v1Duration > v2Duration) {
                        return -0x1;
                    }

                    // no definitive order derived from durations
                    else {
                        return 0;
                    }
                }
            });
        }

        // cast out the requested result
        final Video[] videos = new Video[size];
        // Copies in list order so the sort above carries into the array. size was read before
        // sorting, and sorting does not change it.
        for(int i = 0; i < size; i++) {

            // copy video into result
            videos[i] = queryResults.get(i);
        }

        // return result
        return videos;
    }

    /**
     * Utility method used to reload the thumbnail for the specified video.
     * @param context the {@link android.content.Context} to operate under
     * @param useLoader flag used to indicate if a cursor loader should be used or if this should be done synchronously
     * @param video the {@link com.brivevio.caster.videos.VideoQuery.Video} to replace the thumbnail for
     * @param tryOnce flag used to determine if thumbnail should be directly generated if it isn't found
     * @return the given {@link com.brivevio.caster.videos.VideoQuery.Video} with its thumbnail path refreshed
     */
    public static Video loadThumbnail(final Context context, boolean useLoader, final Video video, boolean tryOnce) {

        // quick checks
        if(context != null && video != null ) {
            // Without storage permission the video is returned untouched.
            if (GeneralUtils.hasStoragePermission(context)) {

                final Uri contentUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

                // build the query and set the parameters
                String[] projection = new String[]{ MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.WIDTH };
                // videoId is a long, so it is concatenated into the selection without quoting or
                // arguments.
                String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " = " + video.videoId;

                // setup cursor
                final Cursor cursor;

                // select which method to use when querying for a thumbnail
                if( useLoader ) {

                    final CursorLoader cursorLoader = new CursorLoader(context,
                            contentUri, projection, selection, null, null);

                    // loadInBackground runs the query on the calling thread and blocks until the
                    // cursor is ready. It starts no loader and no other thread.
                    cursor = cursorLoader.loadInBackground();

                } else {

                    cursor = ContentResolverCompat.query(context.getContentResolver(),
                            contentUri, projection, selection, null, null, null);
                }

                // Any failure while reading is swallowed, including getColumnIndexOrThrow. When no
                // row matches, thumbPath keeps whatever value it had on entry. That is why the
                // loaders set it to null before calling here.
                try {

                    // execute the thumbnail query
                    if (cursor != null && cursor.moveToFirst()) {

                        // set a default thumbnail path
                        video.thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));

                        // verify thumbnail
                        if (video.thumbPath != null && !new File(video.thumbPath).exists()) {

                            // A thumbnail row whose file no longer exists counts as no thumbnail.
                            video.thumbPath = null;
                        }
                    }
                }

                catch (Exception e) { /* ignore for now */ }

                finally{

                    // close cursor
                    if (cursor != null) {

                        cursor.close();
                    }
                }

                // try loading a thumbnail again if one doesn't exist and this is a one-off call
                if( video.thumbPath == null && tryOnce) {

                    // try to aquire thumbnail
                    MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                            video.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);

                    // call method again, preventing possible infinite loop
                    return loadThumbnail(context, useLoader, video, false);
                }
            }

        } // end if

        // Returns the same Video it was given, updated in place. A null video comes back as null.
        // Without a context or storage permission the video comes back unchanged.
        return video;

    }

    /**
     * Internal method used to count the number of results matching the specified query.
     * @param context the {@link android.content.Context} to operate under
     * @param projection the array of strings indicating the MediaStore columns to return
     * @param contentUri the {@link android.net.Uri} used to designate the MediaStore being queried
     * @param whereClause used to refine the query
     * @param whereArgs and array of strings which will replace any '?' used in the whereClause
     * @return an integer containing the number of rows associated with this query, or -1 if this was unsuccessful
     */
    private static int countRows(final Context context, final String[] projection,
                                 final Uri contentUri, final String whereClause, final String[] whereArgs) {

        // ignore unwanted parameters
        String sortOrder = "";

        // setup
        Cursor cursor = null;
        // -1 separates failure from a real count of 0. Failure covers a null context, missing
        // permission, a null cursor or an exception.
        int rows = -1;

        // quick checks
        if(context != null && GeneralUtils.hasStoragePermission(context)) {

            // Any exception from the query or the count turns into -1.
            try {

                // execute the query and get a Cursor back
                cursor = ContentResolverCompat.query(context.getContentResolver(), contentUri, projection, whereClause, whereArgs, sortOrder, null);

                // ensure cursor isn't null
                if(cursor == null) {

                    // return default fail
                    return -1;
                }

                try {

                    // pull number of records returned by this query
                    rows = cursor.getCount();

                } finally {

                    // close the cursor, ignoring failures
                    try {
                        // A failure while closing does not discard the count already read.
                        cursor.close();
                    } catch (Exception e) { /* ignore errors */ }
                }

            } catch (Exception e) {

                // return default fail
                rows = -1;
            }

        }

        // return number of rows
        return rows;
    }

    /**
     * Method used to count the number of videos in the specified bucket.
     * @param context the {@link android.content.Context} to operate under
     * @param bucketName the name of the bucket to search
     * @return an integer indicating the number of entries associated with the specified bucket
     */
    public static int countBucketVideos(final Context  context, final String bucketName) {

        // setup
        int results = -1;

        // quick checks
        if(bucketName != null && bucketName.length() > 0) {
            // Returns -1, not 0, for a null or empty bucket name, a null context or missing
            // permission.
            if(context != null) {
                // Matches on BUCKET_DISPLAY_NAME, so folders sharing a display name are counted
                // together. loadBucketVideos selects by BUCKET_ID instead.
                if(GeneralUtils.hasStoragePermission(context)) {

                    // perform the counting
                    results = countRows(context, new String[] {
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA
                    }, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { bucketName });
                }
            }
        }

        // return the result
        return results;
    }

    /**
     * Method used to load videos from a particular bucket.
     * This method does not sort the videos for any reason.
     * @param context the {@link android.content.Context} to operate under
     * @param bucketId the id of the bucket to reference
     * @param useLoader flag used to indicate if a cursor loader should be used or if this should be done synchronously
     * @return an array of {@link com.brivevio.caster.videos.VideoQuery.Video}, empty if loading failed
     */
    public static Video[] loadBucketVideos(final Context context, final String bucketId, boolean useLoader) {

        // setup
        final ArrayList<Video> queryResults = new ArrayList<>();
        // Assigned in either branch below, and only when context, bucketId and permission checks
        // pass.
        Cursor cursor;

        // quick checks
        if(bucketId != null && context != null) {
            if(GeneralUtils.hasStoragePermission(context)) {
                // Any exception inside, including one from a single row or a thumbnail lookup,
                // drops every video read so far and yields an empty array.
                try {

                    // create a new filter to only retrieve supported files
                    final String[] projection = new String[] {
                            MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA,
                            MediaStore.Video.Media.RESOLUTION,
                            MediaStore.Video.Media.DURATION,
                            MediaStore.Video.Media.DATE_TAKEN,
                            MediaStore.Video.Media.DATE_ADDED
                    };

                    // setup location url
                    final Uri mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                    // all columns
                    String selection = MediaStore.Video.Media.BUCKET_ID + " = ?";
                    // The bucket id is bound as an argument rather than written into the SQL text.
                    String selectionArgs[] = new String[] { bucketId };
                    // The loader receives an empty sort string while the direct query passes null.
                    // Neither asks for an explicit order, and no sorting is done afterwards.
                    String sortOrder = "";

                    // select how the query should be executed
                    if( useLoader ) {

                        // create new cursor loader
                        final CursorLoader loader = new CursorLoader(context, mediaStore, projection, selection, selectionArgs, sortOrder);

                        // get a cursor in the background
                        cursor = loader.loadInBackground();

                    } else {

                        // all columns
                        cursor = ContentResolverCompat.query(context.getContentResolver(), mediaStore, projection, selection, selectionArgs, null, null);
                    }

                    try {

                        // check if first result is valid
                        if (cursor != null && cursor.moveToFirst()) {

                            // setup columns
                            final int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                            // No existence check is made on the path here, unlike loadVideos, so
                            // rows for deleted files are still returned. A null path makes new
                            // File throw, and the outer catch then returns an empty array for the
                            // whole bucket.
                            final int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                            // optional columns
                            final int resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                            final int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                            final int dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                            final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                            do {

                                // allocate new video
                                Video v = new Video();
                                // Every video built here gets kind 0.
                                v.kind = 0x0;

                                // fetch the file path
                                final String path =
                                        cursor.getString(pathColumn);

                                // set details
                                v.videoId = cursor.getLong(idColumn);
                                v.path = path;
                                v.fileName = new File(v.path).getName();
                                v.thumbPath = null;

                                // set resolution if exists
                                if(resolutionColumn >= 0) {

                                    // the resolution is stored as "<width>x<height>"
                                    final String resolutionValue = cursor.getString(resolutionColumn);
                                    // "1920x1080" gives width 1920 and height 1080. A value with
                                    // no x is skipped. If only the height fails to parse, the
                                    // parsed width is kept and height stays 0.
                                    if (resolutionValue != null && resolutionValue.length() > 0) {

                                        // split the returned value to separate width from height
                                        final String[] resolution = resolutionValue.split("x");

                                        // ensure resolution is array of 2
                                        if (resolution.length >= 2) {
                                            try {

                                                // width
                                                v.width = Integer.parseInt(resolution[0]);

                                                // height
                                                v.height = Integer.parseInt(resolution[1]);

                                            } catch (Exception e) { /* ignore errors */ }
                                        }
                                    }
                                }

                                // set duration if exists
                                if(durationColumn >= 0) {
                                    // duration / 1000 is integer division done before Math.round,
                                    // so 90,500 ms gives 90 and anything under 1,000 ms gives 0. A
                                    // result of 0 leaves duration at 0. The value is stored in
                                    // seconds here.
                                    try {

                                        // duration is reported in milliseconds
                                        final int duration = cursor.getInt(durationColumn);

                                        // set duration
                                        if (duration > 0) {

                                            // convert to seconds from milliseconds
                                            v.duration = Math.round(duration / 1000);

                                        }
                                    } catch (Exception e) { /* ignore errors */ }
                                }

                                // use the date taken if available
                                if (dateTakenColumn != -1) {
                                    v.dateTaken = cursor.getLong(dateTakenColumn);
                                }

                                // otherwise fall back to the date added
                                else if( dateAddedColumn != -1) {
                                    v.dateTaken = cursor.getLong(dateAddedColumn);
                                }

                                // otherwise pull date from file itself
                                else {
                                    try {

                                        final File vidFile = new File(v.path);
                                        if(vidFile.exists()) {

                                            v.dateTaken = vidFile.lastModified();
                                        }

                                    } catch (Exception e) {

                                        // lastModified reports 0 rather than throwing, so -1 marks
                                        // only a thrown exception.
                                        v.dateTaken = -0x1;
                                    }
                                }

                                // load asset's thumbnail
                                v = loadThumbnail(context, useLoader, v, false);

                                // add constructed video details
                                queryResults.add(v);
                            }
                            while (cursor.moveToNext());
                        }

                    } finally {

                        // close describer
                        if (cursor != null) {
                            // Runs even when a row fails. The exception then reaches the outer
                            // catch, which returns an empty array.
                            cursor.close();
                        }
                    }

                } catch (Exception e) {

                    // any failure discards the partially loaded results
                    return new Video[0];
                }
            }
        }

        // pull resulting size
        final int size = queryResults.size();

        // cast out the requested result
        final Video[] videos = new Video[size];
        // Copies in cursor order; this method never sorts.
        for(int i = 0; i < size; i++) {

            // copy video into result
            videos[i] = queryResults.get(i);
        }

        // return result
        return videos;

    }

    /**
     * Method used to load all video buckets from a MediaStore on a background thread
     * and deliver them on the main thread.
     * @param context the {@link android.content.Context} to operate under
     * @param listener the {@link com.brivevio.caster.videos.VideoQuery.BucketListListener} to receive results
     */
    public static void loadBucketsAsync(final Context context, final BucketListListener listener) {

        // With a null context or listener nothing is scheduled and the listener is never called.
        // Each call creates its own single-thread executor.
        if(context != null && listener != null) {

            // handler bound to the main thread
            final Handler handler = new Handler(Looper.getMainLooper());

            // single threaded executor service
            final ExecutorService service = Executors.newSingleThreadExecutor();

            // execute everything in a async background service
            service.execute(new Runnable() {

                // Runs queryBuckets off the main thread because it queries the store and looks up
                // a thumbnail for every video.
                @Override
                public void run() {

                    // load results as usual on current thread
                    final Bucket[] buckets = queryBuckets(context);

                    // and get the videos response back on the main thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Posted to the main looper. buckets is never null, but nothing is
                            // posted if queryBuckets throws.
                            listener.onBucketsLoaded(buckets);
                        }
                    });
                }
            });
        }
    }

    /**
     * Implemented method used to loads all video buckets from a MediaStore.
     * This method runs synchronously; the asynchronous equivalent is {@link #loadBucketsAsync(android.content.Context, com.brivevio.caster.videos.VideoQuery.BucketListListener)}.
     * @param context the {@link android.content.Context} to operate under
     * @return and array of {@link com.brivevio.caster.videos.VideoQuery.Bucket}
     */
    private static Bucket[] queryBuckets(final Context context) {

        // ignore unwanted parameters
        String selection = null;
        // Null selection and arguments read every video in the store.
        String[] selectionArgs = null;
        // Null sort order leaves the rows in the provider's order, and bucket order follows it.
        String sortOrder = null;

        // container to hold results
        final ArrayList<BucketAccumulator> videoBuckets = new ArrayList<>();

        // query cursor
        Cursor describer;

        // quick checks
        if(context != null && GeneralUtils.hasStoragePermission(context)) {

            // create a new filter to only retrieve supported files
            final String[] projection = new String[] { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATE_ADDED
            };

            // setup location url
            final Uri mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            // all columns
            describer = ContentResolverCompat.query(context.getContentResolver(), mediaStore, projection, selection, selectionArgs, sortOrder, null);

            // There is no catch here. The cursor is closed and any exception, such as new File on
            // a null path, leaves this method. Under loadBucketsAsync that ends the background
            // task before the post, so the listener is never called.
            try {

                // check first result
                if (describer != null && describer.moveToFirst()) {

                    // setup columns
                    final int bucketColumn = describer.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    // BUCKET_ID is stored on each video and copied to the bucket that the video
                    // opens.
                    final int bucketLabelColumn = describer.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                    final int idColumn = describer.getColumnIndex(MediaStore.Video.Media._ID);
                    final int pathColumn = describer.getColumnIndex(MediaStore.Video.Media.DATA);

                    // optional columns
                    final int resolutionColumn = describer.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                    final int durationColumn = describer.getColumnIndex(MediaStore.Video.Media.DURATION);
                    final int dateTakenColumn = describer.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    final int dateAddedColumn = describer.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                    do {

                        // allocate new video
                        Video v = new Video();

                        // fetch video constants
                        v.kind = 0x0;

                        // fetch extended details
                        final String bucketName = describer.getString(bucketColumn);
                        // A null path makes new File throw a few lines below, and the exception
                        // leaves this method.
                        final String path = describer.getString(pathColumn);

                        // fetch and set details
                        v.bucketId = describer.getString(bucketLabelColumn);
                        v.videoId = describer.getLong(idColumn);
                        v.path = path;
                        v.fileName = new File(v.path).getName();
                        v.thumbPath = null;

                        // set resolution if exists
                        if(resolutionColumn >= 0) {

                            // the resolution is stored as "<width>x<height>"
                            final String resolutionValue = describer.getString(resolutionColumn);
                            // "1920x1080" gives width 1920 and height 1080. A value with no x is
                            // skipped. If only the height fails to parse, the parsed width is kept
                            // and height stays 0.
                            if (resolutionValue != null && resolutionValue.length() > 0) {

                                // split the returned value to separate width from height
                                final String[] resolution = resolutionValue.split("x");

                                // ensure resolution is array of 2
                                if (resolution.length >= 2) {
                                    try {

                                        // width
                                        v.width = Integer.parseInt(resolution[0]);

                                        // height
                                        v.height = Integer.parseInt(resolution[1]);

                                    } catch (Exception e) { /* ignore errors */ }
                                }
                            }
                        }

                        // set duration if exists
                        if(durationColumn >= 0) {
                            // duration / 1000 is integer division done before Math.round, so
                            // 90,500 ms gives 90 and anything under 1,000 ms leaves duration at 0.
                            // Seconds are stored here.
                            try {

                                // duration is reported in milliseconds
                                final int duration = describer.getInt(durationColumn);

                                // set duration
                                if (duration > 0) {

                                    // convert to seconds from milliseconds
                                    v.duration = Math.round(duration / 1000);

                                }
                            } catch (Exception e) { /* ignore errors */ }
                        }

                        // use the date taken if available
                        if (dateTakenColumn != -1) {
                            v.dateTaken = describer.getLong(dateTakenColumn);
                        }

                        // otherwise fall back to the date added
                        else if( dateAddedColumn != -1) {
                            v.dateTaken = describer.getLong(dateAddedColumn);
                        }

                        // otherwise pull date from file itself
                        else {
                            try {

                                final File vidFile = new File(v.path);
                                if(vidFile.exists()) {

                                    v.dateTaken = vidFile.lastModified();
                                }

                            } catch (Exception e) {

                                // lastModified reports 0 rather than throwing, so -1 marks only a
                                // thrown exception.
                                v.dateTaken = -0x1;
                            }
                        }

                        // finally, load the thumbnail
                        v = loadThumbnail(context, false, v, false);

                        // bucket container
                        int index = 0x0;

                        // create initial bucket
                        BucketAccumulator b = new BucketAccumulator();
                        // Buckets are matched by display name with a linear scan, not by bucket
                        // id. Two folders that share a display name therefore merge into one
                        // bucket. parsed stays false when no existing bucket matches, and that
                        // sends the video into a new bucket below.
                        boolean parsed = false;

                        // ensure matching bucket exists
                        for(int i = 0, k = videoBuckets.size(); i < k; i++) {

                            // compare equivalence
                            parsed = videoBuckets.get(i).bucketName.equals(bucketName);

                            // link to containing bucket
                            if(parsed) {

                                // save index
                                index = i;

                                // fetch existing bucket
                                b = videoBuckets.get(index);

                                // done
                                break;
                            }

                        }

                        // toggle the proper linked container
                        if(parsed) {

                            // add video to existing bucket
                            b.videos.add(v);
                            videoBuckets.set(index, b);

                        } else {

                            // construct new bucket
                            b.bucketName = bucketName;
                            // The bucket id comes from the first video that opened this bucket.
                            // Later videos with the same display name but another id do not change
                            // it.
                            b.bucketId = v.bucketId;
                            b.videos = new ArrayList<>();
                            b.videos.add(v);

                            // add to collection
                            videoBuckets.add(b);
                        }

                    }
                    while (describer.moveToNext());

                }

            } finally {
                if (describer != null) {
                    // Closes the cursor even when a row throws, before the exception reaches the
                    // caller.
                    describer.close();
                }
            }
        }

        // pull video buckets count
        final int size = videoBuckets.size();

        // cast out the requested result
        final Bucket[] buckets = new Bucket[size];
        // Buckets come out in the order their first video appeared. Each bucket lists its videos
        // in cursor order.
        for(int i = 0; i < size; i++ ) {

            // install new bucket
            buckets[i] = new Bucket();

            // fetch bucket container
            final BucketAccumulator b = videoBuckets.get(i);

            // set details
            buckets[i].name = b.bucketName;
            buckets[i].id = b.bucketId;

            // add all videos
            final int videoSize = b.videos.size();
            // Every bucket holds at least one video, since a bucket is only created when a video
            // is added to it.
            buckets[i].videos = new Video[videoSize];

            // install videos into bucket
            for (int j = 0; j < videoSize; j++) {

                // copy video into bucket
                buckets[i].videos[j] = b.videos.get(j);
            }
        }

        // return results
        return buckets;
    }

    /**
     * Method used to search for videos based on the provided parameter.
     * This method will match the query against the video's bucket name or file path.
     * <b>This does not use the internal sort method and should be done with
     * a filter function such as {@link android.widget.Filter}.</b>
     * @param context the {@link android.content.Context} to operate under
     * @return an array of {@link Video} objects pertaining to the passed in parameters
     * @param query the string parameter used to search the MediaStore
     * @param useLoader flag used to indicate if a cursor loader should be used or if this should be done synchronously
     */
    public static Video[] searchVideos(final Context context, final String query, boolean useLoader) {

        // ignore unwanted parameters
        String sortOrder = "";
        // Both are assigned only when context and permission checks pass.
        String[] selectionArgs;
        String where;

        // setup
        final ArrayList<Video> queryResults = new ArrayList<>();

        // cursor used to view result set
        Cursor cursor;

        // quick checks
        if(context != null && GeneralUtils.hasStoragePermission(context)) {

            // create a new filter to only retrieve supported files
            final String[] projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.RESOLUTION,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.DATE_ADDED
            };

            // setup location url
            final Uri mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            // setup default where clause, passing the query as arguments
            where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Video.Media.DATA + " LIKE ?";
            // Wrapping the query in % turns it into a substring match against either the bucket
            // name or the path. Any % or _ typed into the query also acts as a LIKE wildcard.
            selectionArgs = new String[] { "%" + query + "%", "%" + query + "%" };

            // select which method to use when querying
            if( useLoader ) {

                // create new cursor loader
                final CursorLoader loader = new CursorLoader(context, mediaStore, projection, where, selectionArgs, sortOrder);

                // get a cursor in the background
                cursor = loader.loadInBackground();

            } else {

                // execute the query and get a Cursor back
                cursor = ContentResolverCompat.query(context.getContentResolver(), mediaStore, projection, where, selectionArgs, null, null);
            }

            // There is no catch here. The cursor is closed and any exception, such as new File on
            // a null path, propagates to the caller.
            try {

                // check if first result is valid
                if (cursor != null && cursor.moveToFirst()) {

                    // setup columns
                    final int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    // BUCKET_DISPLAY_NAME is used only in the where clause and is not projected,
                    // so videos from a search have no bucketId.
                    final int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                    // optional columns
                    final int resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
                    final int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    final int dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                    // Unlike loadVideos, rows are not filtered by whether the file still exists.
                    do {

                        // allocate new video
                        Video v = new Video();
                        // Every video built here gets kind 0.
                        v.kind = 0x0;

                        // fetch the file path
                        final String path =
                                cursor.getString(pathColumn);

                        // set details
                        v.videoId = cursor.getLong(idColumn);
                        v.path = path;
                        v.fileName = new File(v.path).getName();
                        v.thumbPath = null;

                        // set resolution if exists
                        if(resolutionColumn >= 0) {

                            // the resolution is stored as "<width>x<height>"
                            final String resolutionValue = cursor.getString(resolutionColumn);
                            // "1920x1080" gives width 1920 and height 1080. A value with no x is
                            // skipped. If only the height fails to parse, the parsed width is kept
                            // and height stays 0.
                            if (resolutionValue != null && resolutionValue.length() > 0) {

                                // split the returned value to separate width from height
                                final String[] resolution = resolutionValue.split("x");

                                // ensure resolution is array of 2
                                if (resolution.length >= 2) {
                                    try {

                                        // width
                                        v.width = Integer.parseInt(resolution[0]);

                                        // height
                                        v.height = Integer.parseInt(resolution[1]);

                                    } catch (Exception e) { /* ignore errors */ }
                                }
                            }
                        }

                        // set duration if exists
                        if(durationColumn >= 0) {
                            // duration / 1000 is integer division done before Math.round, so
                            // 90,500 ms gives 90 and anything under 1,000 ms leaves duration at 0.
                            // Seconds are stored here.
                            try {

                                // duration is reported in milliseconds
                                final int duration = cursor.getInt(durationColumn);

                                // set duration
                                if (duration > 0) {

                                    // convert to seconds from milliseconds
                                    v.duration = Math.round(duration / 1000);

                                }
                            } catch (Exception e) { /* ignore errors */ }
                        }

                        // use the date taken if available
                        if (dateTakenColumn != -1) {
                            v.dateTaken = cursor.getLong(dateTakenColumn);
                        }

                        // otherwise fall back to the date added
                        else if( dateAddedColumn != -1) {
                            v.dateTaken = cursor.getLong(dateAddedColumn);
                        }

                        // otherwise pull date from file itself
                        else {
                            try {

                                final File vidFile = new File(v.path);
                                if(vidFile.exists()) {

                                    v.dateTaken = vidFile.lastModified();
                                }

                            } catch (Exception e) {

                                // lastModified reports 0 rather than throwing, so -1 marks only a
                                // thrown exception.
                                v.dateTaken = -0x1;
                            }
                        }

                        // finally, load the thumbnail
                        v = loadThumbnail(context, useLoader, v, false);

                        // add constructed video details
                        queryResults.add(v);

                    }
                    while (cursor.moveToNext());

                }

            } finally {
                if (cursor != null) {
                    // Closes the cursor even when a row or thumbnail lookup throws.
                    cursor.close();
                }
            }
        }

        // pull resulting size
        final int size = queryResults.size();

        // cast out the requested result
        final Video[] videos = new Video[size];
        // Copies in cursor order; search results are never sorted here.
        for(int i = 0; i < size; i++) {

            // copy video into result
            videos[i] = queryResults.get(i);
        }

        // return result
        return videos;
    }
}
