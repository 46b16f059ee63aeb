/*
 * Reads images from the device's external MediaStore tables and returns them as ImageItem arrays:
 * flat and optionally filtered and sorted (queryImages), limited to one BUCKET_ID
 * (queryBucketImages), or grouped into ImageBucket by display name (queryBuckets). Each query
 * first checks storage permission, then maps image id to thumbnail path from the thumbnails table,
 * then walks the media cursor filling id, path, a date and pixel size, attaching the thumbnail
 * path by id. The async loaders run one query on a fresh single-thread executor and post the
 * result through a Handler made on the calling thread. Calls share no state.
 */
package com.brivevio.caster.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.brivevio.caster.util.GeneralUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class implementing dynamic loading of images from gallery
 */

public final class GalleryLoader {

    /**
     * Receives the result on the thread that called the async loader, through its Handler; the
     * query methods return an array on every normal exit, empty when nothing is found, never null.
     */
    public interface ImagesCallback {
        void onImagesLoaded(ImageItem[] image);
    }

    /**
     * Delivered the same way as ImagesCallback, carrying the grouped result of queryBuckets to
     * loadBucketsAsync callers.
     */
    interface BucketsCallback {
        void onBucketsLoaded(ImageBucket[] buckets);
    }

    /**
     * Image item
     */
    public static final class ImageItem {
        public String name;

        public String bucketName;

        /**
         * Image bucket id
         */
        public String bucketId;

        /**
         * Image thumbnail name
         */
        public String thumbnailPath;

        /**
         * image id
         */
        public long id;

        /**
         * Image file path
         */
        public String path;

        /**
         * Image file size in bytes
         */
        public long size;

        /**
         * image file date added
         */
        public long dateTaken;

        /**
         * Image width
         */
        public int width;

        /**
         * Image height
         */
        public int height;

        public Uri uri;
        public boolean isContent;
        public long time;

        /**
         * Initialization
         */
        public ImageItem() {
            // thumbnailPath starts as "" so queryImages and queryBucketImages leave it non-null when
            // an image has no thumbnail; queryBuckets overwrites it with null in that case.
            this.thumbnailPath = "";
        }
    }

    /**
     * image bucket
     */
    static final class ImageBucket {
        /**
         * Both values come from the image row that first opened this group in queryBuckets;
         * grouping is by display name, so bucketId is that first image's BUCKET_ID.
         */
        public String bucketName;
        public String bucketId;
        /**
         * Images appear in the order the media cursor returned them.
         */
        public ImageItem[] images;
    }

    /**
     * Holds one thumbnail's DATA value keyed by image id in queryImages and queryBucketImages;
     * queryBuckets stores the String directly instead.
     */
    private static final class ThumbnailEntry {
        String imageName;
    }

    // image bucket builder
    private static final class BucketBuilder {
        /**
         * Accumulator used only inside queryBuckets: name is the match key, id and the list are
         * seeded from the first image of the group, and later rows with the same name are
         * appended.
         */
        String id;
        String name;
        ArrayList<ImageItem> bucketImagesArray;
    }

    /**
     * Load images.
     *
     * @param context Context.
     * @return Loaded images.
     */
    public static ImageItem[] loadImages(Context context, boolean loader) {
        // The last argument lands in skipSize while the loader path is always taken, so passing
        // true leaves width and height at 0.
        return queryImages(context, (byte)0, null, true, loader);
    }

    /**
     * Query the images on the device.  This is a direct call and is a blocking call to the system
     * and should run off the main thread.
     * @param context Activity Context
     * @param sort Sort type: 1 by date, 2 by size, both descending
     * @param filter Filter for search
     */
    public static ImageItem[] queryImages(Context context, byte sort, String filter, boolean loader, boolean skipSize) {

        // check permissions
        if(context == null || !GeneralUtils.hasStoragePermission(context)) {
            // A null context takes this path too, so callers get an empty array rather than null
            // and need no null check on the result.
            return new ImageItem[0];
        }

        // list of thumbnails
        android.support.v4.util.LongSparseArray<ThumbnailEntry> thumbnail = new android.support.v4.util.LongSparseArray<>();

        // Get all the thumbnails
        String [] thumbColumns = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
        Uri imageUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        // thumbnail cursor
        Cursor thumbnailCursor;
        if(loader) {
            // Calling loadInBackground directly runs the query synchronously on the current
            // thread, just as the else branch does; both read only thumbnails whose KIND is 1.
            thumbnailCursor = new CursorLoader(context, imageUri, thumbColumns, "" + MediaStore.Images.Thumbnails.KIND + " = 1", null, null).loadInBackground();
        } else {
            thumbnailCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, thumbColumns, "" + MediaStore.Images.Thumbnails.KIND + " = 1", null, null, null);
        }

        // A null thumbnail cursor ends the query before the media table is read, so the caller
        // gets an empty array.
        if(thumbnailCursor == null) {
            return new ImageItem[0];
        }

        try {

            // moveToFirst returns false on an empty cursor and skips the do-while; without the
            // guard the first getLong would read with no current row.
            if(thumbnailCursor.moveToFirst()) {

                // column indexes
                int imageIDColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int imageNameColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                // iterate
                do {

                    // image id and thumbnail name
                    long imageId = thumbnailCursor.getLong(imageIDColumn);
                    String imageName = thumbnailCursor.getString(imageNameColumn);

                    // create new instance
                    ThumbnailEntry entry = new ThumbnailEntry();
                    // If two thumbnail rows share an image id, put replaces the earlier entry, so
                    // the last row read wins.
                    entry.imageName = imageName;

                    // store in thumbnails list
                    thumbnail.put(imageId, entry);

                } while (thumbnailCursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if a getter throws part way through the
            // loop.
            thumbnailCursor.close();
        }

        // Get Images
        String[] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED };
        // The same imageUri variable is reused, now pointing at the media table instead of
        // thumbnails.
        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // build search
        String searchWhere = "";
        String[] searchArgs = null;
        // Example: filter "cat" gives the args "%cat%" twice, matching rows whose bucket name or
        // file path contains "cat"; a % or _ typed into filter keeps its LIKE meaning.
        if(filter != null && filter.length() > 0) {
            searchWhere = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ? OR " + MediaStore.Images.Media.DATA + " LIKE ?";
            searchArgs = new String[] { "%" + filter + "%", "%" + filter + "%" };
        }

        // build sort
        String searchSortOrder = "";

        // main cursor
        Cursor myCursor;
        // The loader branch passes the empty sort string, the else branch passes null sort order
        // and a null cancellation signal.
        if(loader) {
            myCursor = new CursorLoader(context, imageUri, imageProjection, searchWhere, searchArgs, searchSortOrder).loadInBackground();
        } else {
            myCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, imageProjection, searchWhere, searchArgs, null, null);
        }

        // list of images to return
        ArrayList<ImageItem> bucketImages = new ArrayList<>();

        if(myCursor == null) {
            // A null media cursor also yields an empty array; the thumbnail map built above is
            // simply dropped.
            return new ImageItem[0];
        }

        try {

            if (myCursor.moveToFirst()) {

                int imageIDColumn = myCursor.getColumnIndex(MediaStore.Images.Media._ID);
                // DATA holds the file path that both the date fallback and the bounds decode below
                // read from.
                int imageNameColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int imageTakenDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int imageAddedDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

                do
                {
                    // Any exception inside one row drops just that row and the loop continues, so
                    // a bad row shortens the result instead of failing the query.
                    try {
                        // new image obj
                        final ImageItem imageItem = new ImageItem();

                        // pull image path and id
                        String imagePath = myCursor.getString(imageNameColumn);
                        long imageId = myCursor.getLong(imageIDColumn);

                        // store in image
                        imageItem.path = imagePath;
                        imageItem.id = imageId;

                        // getColumnIndex returns -1 only when the cursor lacks that column, so
                        // DATE_TAKEN is used whenever present, DATE_ADDED only without it, and the
                        // file's modified time only when neither exists.
                        if (imageTakenDateColumn != -1) {

                            // image taken date
                            imageItem.dateTaken = myCursor.getLong(imageTakenDateColumn);

                        } else if (imageAddedDateColumn != -1) {

                            // added to filesystem
                            imageItem.dateTaken = myCursor.getLong(imageAddedDateColumn);

                        } else {

                            // If the file does not exist, dateTaken stays 0. -1 marks a failure
                            // while reading it, such as a null path.
                            try {
                                File fileOriginal = new File(imageItem.path);
                                if (fileOriginal.exists()) {
                                    imageItem.dateTaken = fileOriginal.lastModified();
                                }
                            } catch (Exception e) {
                                imageItem.dateTaken = -1;
                            }
                        }

                        // skipSize true or a null path leaves width and height at 0; under sort 2
                        // all such images have area 0, compare equal and end up last.
                        if (!skipSize && imageItem.path != null) {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds makes decodeFile read only the image header and
                            // return null, filling outWidth and outHeight without allocating
                            // pixels; on a decode error both are -1.
                            options.inJustDecodeBounds = true;
                            try {
                                BitmapFactory.decodeFile(imageItem.path, options);
                                imageItem.width = options.outWidth;
                                imageItem.height = options.outHeight;
                            } catch (Exception e) {
                                // exception
                            }
                        }

                        // get thumbnail
                        ThumbnailEntry thumbnailObj = thumbnail.get(imageId);
                        // With no matching thumbnail, thumbnailPath keeps the "" set by the
                        // constructor.
                        if(thumbnailObj != null) {
                            imageItem.thumbnailPath = thumbnailObj.imageName;
                        }

                        // Only rows that reach this line without an exception are counted in the
                        // result.
                        bucketImages.add(imageItem);

                    } catch (Exception e) {
                        // exception
                    }
                }
                while (myCursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even when an exception escapes the row
            // loop.
            myCursor.close();
        }

        // sort
        if(sort == 1) {

            // sort by date
            Collections.sort(bucketImages,  new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareByDate((GalleryLoader.ImageItem)arg0, (GalleryLoader.ImageItem)arg1);
                }
                public int compareByDate(GalleryLoader.ImageItem left, GalleryLoader.ImageItem right) {
                    int result = 0;
                    // Example: left.dateTaken 100 and right 200 give 1, placing right first, so
                    // the list runs newest first; equal dates give 0, and Collections.sort is
                    // stable, so ties keep cursor order.
                    if (left.dateTaken < right.dateTaken) {
                        result = 1;
                    } else if (left.dateTaken > right.dateTaken) {
                        result = -1;
                    }
                    return result;
                }
            });

        } else if(sort == 2) {

            // sort by size
            Collections.sort(bucketImages,  new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareByArea((GalleryLoader.ImageItem)arg0, (GalleryLoader.ImageItem)arg1);
                }
                public int compareByArea(GalleryLoader.ImageItem left, GalleryLoader.ImageItem right) {
                    int result = 0;
                    // Example: 4000x3000 gives 12,000,000 and 1920x1080 gives 2,073,600, so the
                    // larger image sorts first; any other sort value, such as the 0 from
                    // loadImages, keeps cursor order.
                    int areaLeft = left.width * left.height;
                    int areaRight = right.width * right.height;
                    if (areaLeft < areaRight) {
                        result = 1;
                    } else if (areaLeft > areaRight) {
                        result = -1;
                    }
                    return result;
                }
            });
        }

        // build array
        final int arrayCount = bucketImages.size();
        // The array length is the number of rows kept, so rows dropped by the per-row catch are
        // not represented by null slots.
        final ImageItem [] resultArray = new ImageItem[arrayCount];
        for(int x=0;x<arrayCount;x++) {
            resultArray[x] = bucketImages.get(x);
        }

        return resultArray;
    }

    /**
     * Query images in specific bucket (album)
     */
    private static ImageItem[] queryBucketImages( Context context, String bucketName )
    {
        // check permissions
        if(context == null || !GeneralUtils.hasStoragePermission(context)) {
            // Same empty-array result as queryImages; the thumbnail and date steps below follow
            // it, but here the direct query is always used, dimensions are always decoded and no
            // sort is applied.
            return new ImageItem[0];
        }

        // list of thumbnails
        android.support.v4.util.LongSparseArray<ThumbnailEntry> thumbnail = new android.support.v4.util.LongSparseArray<>();

        // Get all the thumbnails
        String [] thumbColumns = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
        Uri imageUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        // thumbnail cursor
        Cursor thumbnailCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, thumbColumns, "" + MediaStore.Images.Thumbnails.KIND + " = 1", null, null, null);

        // As in queryImages, a missing thumbnail cursor ends the call before the media table is
        // queried.
        if(thumbnailCursor == null) {
            return new ImageItem[0];
        }

        try {

            if(thumbnailCursor.moveToFirst()) {

                // column indexes
                int imageIDColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int imageNameColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                // iterate
                do
                {
                    // image id and thumbnail name
                    long imageId = thumbnailCursor.getLong(imageIDColumn);
                    String imageName = thumbnailCursor.getString(imageNameColumn);

                    // create new instance
                    ThumbnailEntry entry = new ThumbnailEntry();
                    entry.imageName = imageName;

                    // store in thumbnails list
                    thumbnail.put(imageId, entry);

                } while (thumbnailCursor.moveToNext());
            }
        } finally {
            // Released in finally whether or not reading the thumbnail rows succeeds.
            thumbnailCursor.close();
        }

        // Get Images
        String[] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED };
        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // build search query
        String whereClause = "BUCKET_ID = ?";
        // The value passed in is matched against the BUCKET_ID column, not the display name;
        // loadBucketImagesAsync passes its bucketId here.
        String [] whereArgs = new String[] { bucketName };

        // No sort step follows, so the result keeps whatever order this cursor delivers.
        Cursor myCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, imageProjection, whereClause, whereArgs, "", null);

        // list of images to return
        ArrayList<ImageItem> bucketImages = new ArrayList<>();

        // A null media cursor gives an empty array, the same as a bucket with no images.
        if(myCursor == null) {
            return new ImageItem[0];
        }

        try {

            if (myCursor.moveToFirst()) {

                int imageIDColumn = myCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int imageNameColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int imageTakenDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int imageAddedDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

                do
                {
                    // new image obj
                    final ImageItem imageItem = new ImageItem();

                    // pull image path and id
                    String imagePath = myCursor.getString(imageNameColumn);
                    long imageId = myCursor.getLong(imageIDColumn);

                    // store in image
                    imageItem.path = imagePath;
                    imageItem.id = imageId;

                    if(imageTakenDateColumn != -1) {

                        // image taken date
                        imageItem.dateTaken = myCursor.getLong(imageTakenDateColumn);

                    } else if(imageAddedDateColumn != -1) {

                        // added to filesystem
                        imageItem.dateTaken = myCursor.getLong(imageAddedDateColumn);

                    } else {

                        // Reached only when both date columns are absent: a missing file leaves
                        // dateTaken at 0, and an exception while reading sets it to -1.
                        try {
                            File fileOriginal = new File( imageItem.path );
                            if( fileOriginal.exists() ) {
                                imageItem.dateTaken = fileOriginal.lastModified();
                            }
                        } catch( Exception e ) {
                            imageItem.dateTaken = -1;
                        }
                    }

                    // get dimensions
                    if(imageItem.path != null ) {
                        // The try covers only the decode, so an unreadable file keeps the row with
                        // the -1 or 0 sizes set by the decode attempt.
                        try {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageItem.path, options);
                            imageItem.width = options.outWidth;
                            imageItem.height = options.outHeight;
                        } catch( Exception e) {
                            // exception
                        }
                    }

                    // get thumbnail
                    ThumbnailEntry thumbnailObj = thumbnail.get(imageId);
                    if(thumbnailObj != null) {
                        imageItem.thumbnailPath = thumbnailObj.imageName;
                    }

                    bucketImages.add(imageItem);

                }
                while (myCursor.moveToNext());
            }
        } finally {
            myCursor.close();
        }

        // build array
        final int arrayCount = bucketImages.size();
        final ImageItem[] resultArray = new ImageItem[arrayCount];
        for(int x=0;x<arrayCount;x++) {
            resultArray[x] = bucketImages.get(x);
        }

        return resultArray;
    }

    /**
     * Load images asynchronous
     */
    static void loadImagesAsync( final Context context, final byte sort, final ImagesCallback callback )
    {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread, or the constructor throws; the callback later
        // runs on that thread.
        final Handler handler = new Handler();

        // Each call builds its own single-thread executor below, so overlapping calls query on
        // separate threads and their callbacks can arrive in either order.
        final Runnable r = new Runnable() {
            public void run() {

                // Runs on the executor thread with loader false and skipSize false, so every
                // image's bounds are decoded and sort 2 orders by real pixel area.
                final ImageItem[] result = queryImages(context, sort, null, false, false);

                // The result crosses back to the Handler's thread here; if the query throws,
                // nothing is posted and the callback is never called.
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A null callback still lets the full query run; the result is then
                        // dropped.
                        if( callback != null )
                            callback.onImagesLoaded( result );
                    }
                } );
            }
        };

        // build executor service
        ExecutorService service = Executors.newSingleThreadExecutor();

        // execute
        service.execute(r);
    }

    /**
     * Load bucket images asynchronous
     */
    public static void loadBucketImagesAsync( final Context context, final String bucketId, final ImagesCallback callback )
    {
        // Same Looper rule as loadImagesAsync: call from a thread with a Looper, and the callback
        // runs there.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {

                // bucketId becomes the BUCKET_ID match value inside queryBucketImages.
                final ImageItem[] result = queryBucketImages(context, bucketId);

                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( callback != null )
                            callback.onImagesLoaded( result );
                    }
                } );
            }
        };

        // build executor service
        ExecutorService service = Executors.newSingleThreadExecutor();

        // execute
        service.execute(r);
    }

    /**
     * Load image buckets asynchronous
     */
    static void loadBucketsAsync( final Context context, final BucketsCallback callback )
    {
        // Same Looper requirement and callback thread as the other async loaders.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {

                // Runs the full grouping scan on the executor thread, including a header decode
                // for every image with a path.
                final ImageBucket[] result = queryBuckets(context);

                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if( callback != null )
                            callback.onBucketsLoaded( result );
                    }
                } );
            }
        };

        // build executor service
        ExecutorService service = Executors.newSingleThreadExecutor();

        // execute
        service.execute( r );
    }

    /**
     * Load image buckets.
     *
     * @param context Context.
     * @return Loaded buckets.
     */
    private static ImageBucket[] queryBuckets(Context context)
    {
        // check permissions
        if(context == null || !GeneralUtils.hasStoragePermission(context)) {
            // A null context or missing permission yields a zero-length bucket array rather than
            // null.
            return new ImageBucket[0];
        }

        // list of thumbnails
        android.support.v4.util.LongSparseArray<String> thumbnail = new android.support.v4.util.LongSparseArray<>();

        // Get all the thumbnails
        String [] thumbColumns = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
        Uri imageUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        Cursor thumbnailCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, thumbColumns, "" + MediaStore.Images.Thumbnails.KIND + " = 1", null,
                null, null);

        if(thumbnailCursor == null) {
            return new ImageBucket[0];
        }

        try {

            if(thumbnailCursor.moveToFirst()) {

                int imageIDColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int imageNameColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                do
                {
                    long imageId = thumbnailCursor.getLong(imageIDColumn);
                    String imageName = thumbnailCursor.getString(imageNameColumn);
                    // Here the map holds the path String itself; a duplicate image id keeps the
                    // last path read.
                    thumbnail.put(imageId, imageName);
                } while (thumbnailCursor.moveToNext());
            }
        } finally {
            thumbnailCursor.close();
        }

        // Get Images
        ArrayList<BucketBuilder> buckets = new ArrayList<>();

        // BUCKET_ID is added to this projection so each image can carry its bucket id into its
        // group.
        String [] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED };
        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // There is no filter here; every row the cursor returns is placed in some bucket.
        Cursor myCursor = android.support.v4.content.ContentResolverCompat.query(context.getContentResolver(), imageUri, imageProjection, "", null, "", null);

        if(myCursor == null) {
            return new ImageBucket[0];
        }

        try {

            if(myCursor.moveToFirst()) {

                int imageBucketNameColumn = myCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int imageBucketIDColumn = myCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int imageIDColumn = myCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int imageNameColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int imageTakenDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int imageAddedDateColumn = myCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

                do
                {
                    final ImageItem imageItem = new ImageItem();

                    // bucketName is only a local grouping key; imageItem.bucketName is not filled
                    // in this method.
                    String bucketName = myCursor.getString(imageBucketNameColumn);
                    imageItem.bucketId = myCursor.getString(imageBucketIDColumn);
                    imageItem.id = myCursor.getLong(imageIDColumn);
                    imageItem.path = myCursor.getString(imageNameColumn);

                    if(imageTakenDateColumn != -1) {

                        // image taken date
                        imageItem.dateTaken = myCursor.getLong(imageTakenDateColumn);

                    } else if(imageAddedDateColumn != -1) {

                        // added to filesystem
                        imageItem.dateTaken = myCursor.getLong(imageAddedDateColumn);

                    } else {

                        try {
                            File fileOriginal = new File( imageItem.path );
                            if( fileOriginal.exists() ) {
                                imageItem.dateTaken = fileOriginal.lastModified();
                            }
                        } catch( Exception e ) {
                            imageItem.dateTaken = -1;
                        }
                    }

                    // get dimensions
                    if(imageItem.path != null ) {
                        try {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(imageItem.path, options);
                            imageItem.width = options.outWidth;
                            imageItem.height = options.outHeight;
                        } catch( Exception e) {
                            // exception
                        }
                    }

                    // get thumbnail
                    imageItem.thumbnailPath = thumbnail.get(imageItem.id);

                    // Linear search by display name, so buckets keep first-appearance order and
                    // each row scans the groups found so far. Example: rows named A, B, A give
                    // buckets A with two images and B with one.
                    int bucketIndex = -1;
                    BucketBuilder currentBucket = new BucketBuilder();

                    for (int x=0;x<buckets.size();x++)
                    {
                        // Names are compared exactly, so two folders sharing a display name but
                        // with different BUCKET_IDs merge into one bucket carrying the id of
                        // whichever image came first.
                        if(buckets.get(x).name.equals(bucketName))
                        {
                            // found existing bucket
                            currentBucket = buckets.get(x);
                            bucketIndex = x;
                            break;
                        }
                    }

                    // On a match the fresh BucketBuilder made above is discarded; otherwise it
                    // becomes the new group seeded with this image.
                    if (bucketIndex != -1)
                    {
                        // add to existing bucket
                        currentBucket.bucketImagesArray.add(imageItem);
                        // set stores the same object back at its own index, leaving the list's
                        // order unchanged.
                        buckets.set(bucketIndex, currentBucket);
                    }
                    else
                    {
                        // add new bucket
                        currentBucket.name = bucketName;
                        // The group's id is fixed by its first image; later images in the group
                        // may carry different bucket ids.
                        currentBucket.id = imageItem.bucketId;
                        currentBucket.bucketImagesArray = new ArrayList<>();
                        currentBucket.bucketImagesArray.add(imageItem);
                        buckets.add(currentBucket);
                    }
                }
                while (myCursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally even if a row throws, which leaves the method with
            // no result.
            myCursor.close();
        }

        // The result length equals the number of groups found; zero rows give a zero-length array,
        // and the bucketSize > 0 check only skips an empty loop.
        int bucketSize = buckets.size();
        ImageBucket[] bucketResultArray = new ImageBucket[bucketSize];

        if(bucketSize > 0)
        {
            for (int x=0;x<bucketSize;x++)
            {
                BucketBuilder ub = buckets.get(x);
                // Each group's list is copied into an array in insertion order, so images within a
                // bucket keep cursor order.
                bucketResultArray[x] = new ImageBucket();
                bucketResultArray[x].bucketName = ub.name;
                bucketResultArray[x].bucketId = ub.id;

                int bucketImagesSize = ub.bucketImagesArray.size();
                bucketResultArray[x].images = new ImageItem[bucketImagesSize];

                for (int y=0;y<bucketImagesSize;y++)
                {
                    bucketResultArray[x].images[y] = ub.bucketImagesArray.get(y);
                }
            }
        }

        return bucketResultArray;
    }
}
