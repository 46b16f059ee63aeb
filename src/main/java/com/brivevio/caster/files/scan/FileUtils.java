package com.brivevio.caster.files.scan;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.brivevio.caster.R;
import com.brivevio.caster.files.model.FileItem;
import com.brivevio.caster.files.model.LocalFileInfo;
import com.brivevio.caster.mediatypes.MediaTypes;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class FileUtils {

    /**
     * l is epoch milliseconds. The result is the day, the short month name and the year, separated
     * by spaces, using the default locale and time zone.
     */
    public static String formatDate(long l) {

        // variable(s)
        Date date = new Date(l);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // create new string and assign format
        return cal.get(Calendar.DAY_OF_MONTH) + " " +
                cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " +
                cal.get(Calendar.YEAR);

    }

    /**
     * Units step by powers of 1024. Sizes below 1024 get no space before the unit, e.g. "500B".
     */
    public static String formatSize(long l) {

        // use our super sophisticated size converter
        if(l >= 1073741824) return formatSizeUnit(l, 1073741824L, "GB", true);
        else if(l >= 1048576) return formatSizeUnit(l, 1048576L, "MB", false);
        else if(l >= 1024) return formatSizeUnit(l, 1024L, "KB", false);

        // calculated result
        return Long.toString(l) + "B";

    }

    /**
     * Only GB passes b as true, so MB and KB show the whole quotient only. For example, 1610612736
     * gives quotient 1 and fraction 0.5, which becomes "1.5 GB". An exact 2 GB gives "2.0 GB".
     */
    private static String formatSizeUnit(long l, long s, String note, boolean b) {

        // variable(s)
        long quotient = (long)Math.floor(l / s);
        double remainder = l % s;
        // plain notation keeps tiny remainders from being written with an exponent
        String rema = BigDecimal.valueOf(remainder / s).toPlainString();
        // remainder / s is below 1, so the plain string starts with "0.". Dropping the first
        // character leaves ".5".
        if(rema.length() > 0) rema = rema.substring(1);

        // keep at most two decimals
        if(rema.length() > 3) rema = rema.substring(0, 3);

        // final result
        return Long.toString(quotient) + ((!b) ? "" : rema) + " " + note;

    }

    /**
     * Element 0 is always 19. In element 1 a directory icon wins over fileType, and an unknown
     * type gets the generic file icon.
     */
    public static int[] iconFor(LocalFileInfo file) {
        return new int[] {
                19,
                file.isDirectory ?
                        R.drawable.vector_folder :
                        file.fileType == 0 ? R.drawable.vector_audio :
                                file.fileType == 1 ? R.drawable.vector_video :
                                        file.fileType == 2 ? R.drawable.vector_image :
                                                R.drawable.vector_file
        };
    }

    /**
     * The primary root is always first. API 19 and up add volumes found from the app's external
     * cache directories.
     */
    private static File[] listStorageRoots(Context context) {


        // variable(s)
        File primaryRoot = Environment.getExternalStorageDirectory();

        // check current api
        if(Build.VERSION.SDK_INT >= 19) {


            // variable(s)
            ArrayList<File> extraStorage = new ArrayList<>();
            extraStorage.add(primaryRoot);

            // fetch external cache directories.
            for(File directory : context.getExternalCacheDirs()) {

                // verify
                if(directory != null && directory.exists() && directory.isDirectory()) {

                    // check for removable sd slots
                    if((Build.VERSION.SDK_INT >=21 && Environment.isExternalStorageRemovable(directory)) ||
                            Build.VERSION.SDK_INT < 21) {

                        // the storage root is the part of the cache path before "/Android"
                        File sdCard = null;

                        // attempt to fetch directory
                        try {

                            // variable(s)
                            String[] pathSplit = directory.getPath().split("/Android");

                            // check for a valid replacement
                            if(pathSplit.length > 0 && pathSplit[0] != null) {

                                // we now have our sd card
                                sdCard = new File(pathSplit[0]);

                            }

                            // verify directory does not share internal or emulated mount
                            if(sdCard != null && !sdCard.getAbsolutePath().contains(primaryRoot.getAbsolutePath())) {

                                // directory is not contained in internal or emulated storage hence this is likely
                                // a legitimate sdcard
                                extraStorage.add(sdCard);

                            }

                        } catch(Exception ignored) {}

                    }

                }

            }

            // convert to array and return
            File[] roots = new File[extraStorage.size()];
            for(int i = 0, len = roots.length; i < len; i++) {

                // configure root
                roots[i] = extraStorage.get(i);

            }


            return roots;

        } else {


            // return detected roots
            return new File[] {primaryRoot};

        }

    }

    /**
     * Lists roots on a new background thread and delivers them on the main thread. A null callback
     * means the result is discarded.
     */
    public static void loadStorageRoots(final Context context, final StorageCallback callback) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                // load local storage roots
                File[] storages = listStorageRoots(context);
                final FileItem[] fi = new FileItem[storages != null ? storages.length : 0];
                File primaryStorage = Environment.getExternalStorageDirectory();

                for (int i = 0, len = fi.length; i < len; i++) {
                    fi[i] = new FileItem((byte) 1);
                    fi[i].path = storages[i].getAbsolutePath();
                    // The primary root is named after the device model with a tablet or phone
                    // icon. Every other root is shown as "SD Card".
                    if (storages[i].equals(primaryStorage)) {
                        fi[i].name = Build.MODEL;
                        fi[i].iconRes = context.getResources().getBoolean(R.bool.isTablet) ?
                                R.drawable.vector_tablet :
                                R.drawable.vector_phone;
                    } else {
                        fi[i].name = "SD Card";
                        fi[i].iconRes = R.drawable.vector_sd_card;
                    }
                }

                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStoragesLoaded(fi);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null for a null list and, through toFileInfos, also for an empty one.
     */
    public static LocalFileInfo[] toFileInfosFromList(List<File> files) {

        // verify
        if(files != null) {


            // variable(s)
            int len = files.size();
            File[] list = new File[len];

            // create data
            for(int i = 0; i < len; i++) {

                // configure media file
                list[i] = files.get(i);

            }


            return toFileInfos(list);

        } else {

            return null;

        }

    }

    /**
     * Returns null for null or empty input. Otherwise directories come first, then audio, video
     * and image files, each sorted by case-sensitive name, so "Z" sorts before "a". Other files
     * are dropped.
     */
    public static LocalFileInfo[] toFileInfos(File[] files) {

        // lists
        ArrayList<LocalFileInfo> directories = new ArrayList<>();
        ArrayList<LocalFileInfo> fileInfo = new ArrayList<>();
        int len = files != null ? files.length : 0;

        // verify
        if(len > 0) {

            // variable(s)
            LocalFileInfo info;
            File file;
            String[] parts;
            String extension;

            // load media files
            for(int i = 0; i < len; i++) {

                // configure media file
                info = new LocalFileInfo();
                file = files[i];
                info.uri = file.getAbsolutePath();
                info.isDirectory = file.isDirectory();
                info.name = file.getName();
                info.path = info.uri;
                info.size = file.length();
                info.lastModified = file.lastModified();

                // split
                parts = info.name.split("\\.");
                extension = parts.length > 0 ? parts[parts.length - 1] : "";

                // verify value
                if(extension != null) {

                    // configure file type
                    String lowerCaseExtension = extension.toLowerCase();

                    // detect type
                    if(MediaTypes.isAudio(lowerCaseExtension)) {

                        // set file type
                        info.fileType = 0;

                    } else if(MediaTypes.isVideo(lowerCaseExtension)) {

                        // set file type
                        info.fileType = 1;

                    } else if(MediaTypes.isImage(lowerCaseExtension)) {

                        // set file type
                        info.fileType = 2;

                    } else {

                        // assign generic file type
                        info.fileType = 3;

                    }

                    // verify file
                    if(info.isDirectory) {

                        // add to directory array
                        directories.add(info);

                    } else if(info.fileType != 3) {

                        // handle file
                        fileInfo.add(info);

                    }

                }

            }

            // sort our findings
            Collections.sort(directories, new Comparator<LocalFileInfo>() {
                @Override
                public int compare(LocalFileInfo lfi1, LocalFileInfo lfi2) {
                    return lfi1.name.compareTo(lfi2.name);
                }
            });
            Collections.sort(fileInfo, new Comparator<LocalFileInfo>() {
                @Override
                public int compare(LocalFileInfo lfi1, LocalFileInfo lfi2) {
                    return lfi1.name.compareTo(lfi2.name);
                }
            });

            // create final array
            len = directories.size();
            int len2 = fileInfo.size();
            LocalFileInfo[] finalList = new LocalFileInfo[len + len2];

            // configure array
            int listIndex = 0;
            for(int i = 0; i < len; i++) {

                // configure final array
                finalList[listIndex] = directories.get(i);

                // increment
                listIndex++;

            }
            for(int i = 0; i < len2; i++) {

                // configure final array
                finalList[listIndex] = fileInfo.get(i);

                // increment
                listIndex++;

            }


            return finalList;

        } else {

            return null;

        }

    }

    public interface StorageCallback { void onStoragesLoaded(FileItem[] result); }

    /**
     * Recursively collects files whose lowercased name contains every query term. Results are
     * seeded from the existing list, and the listener is always called on the main thread.
     */
    public static class FileSearchTask implements Runnable {


        // constant(s)
        final static int PUBLISH_INTERVAL = 300;

        // field(s)
        private final File[] roots;
        private final ArrayList<String> queryTerms = new ArrayList<>();
        private final ArrayList<File> results = new ArrayList<>();
        private long lastUpdate;
        private boolean cancelled = false;
        private final SearchListener listener;
        private final Handler handler;
        private final boolean mediaOnly;


        public FileSearchTask(File root,
                              String query,
                              boolean filterMedia,
                              SearchListener listener,
                              List<File> existing) {
            this(new File[] { root }, query, filterMedia, listener, existing);
        }

        public FileSearchTask(File[] roots,
                              String query,
                              boolean filterMedia,
                              SearchListener listener,
                              List<File> existing) {
            super();

            // assign fields
            this.roots = roots;
            // query must not be null here.
            parseQuery(query);
            this.mediaOnly = filterMedia;
            this.listener = listener;
            this.handler = new Handler(Looper.getMainLooper());

            // populate with existing results, if any
            if(existing != null) this.results.addAll(existing);

        }

        public void cancel() {

            // cancel search
            this.cancelled = true;

        }

        /**
         * Ignored after cancel or for a null query. Results already found are re-filtered, and
         * files not yet scanned are matched against the new terms.
         */
        public void setQuery(String query) {

            // verify we can update media files
            if(!cancelled && query != null) {

                // set query
                parseQuery(query);

                // update
                removeNonMatching();

            }

        }

        /**
         * Splits on single spaces. "a  b" yields an empty term, and an empty query yields one
         * empty term. Every name contains an empty term, so both match more widely.
         */
        private void parseQuery(String query) {

            // get lock
            synchronized(queryTerms) {

                // clear previous query terms
                queryTerms.clear();

                // check for spaces
                if(query.contains(" ")) {

                    // split
                    String[] terms = query.split(" ");
                    for(String term : terms) {

                        // configure lowercase
                        queryTerms.add(term.toLowerCase());

                    }

                } else {

                    // single term, lowercase like the file names it is matched against
                    queryTerms.add(query.toLowerCase());

                }

            }

        }

        /**
         * Non-matching files are collected first and removed afterwards, so the indexed loop never
         * sees the list shrink.
         */
        private void removeNonMatching() {


            // get lock
            synchronized(results) {

                // variable(s)
                ArrayList<File> itemsToRemove = new ArrayList<>();
                int len = results.size();

                // loop through files and remove any that no longer match query
                for(int i = 0; i < len; i++) {

                    // verify media
                    if(!matchesQuery(results.get(i), mediaOnly)) {
                        itemsToRemove.add(results.get(i));
                    }

                }

                // remove non matching files
                for(File ir : itemsToRemove) {
                    results.remove(ir);
                }

            }

        }

        @Override
        public void run() {

            if(roots != null && roots.length > 0) {

                for(File root : roots) {
                    // recursively search through provided locations
                    scanDirectory(root);
                }

            }

            // search complete
            finishSearch();

        }

        /**
         * Depth-first search. After cancel, the current listing still runs to its end, but
         * subdirectories return at once and addResult adds nothing.
         */
        private void scanDirectory(File root) {

            // check if cancelled, also if this is a directory
            if(!cancelled && root != null && root.exists()) {

                // attempt to fetch list of files
                File[] staticList = root.listFiles();

                // verify file list
                if(staticList != null && staticList.length > 0) {

                    // loop through files
                    for(File f : staticList) {

                        // verify
                        if(f.exists()) {


                            // check if this is a directory
                            if(f.isDirectory()) {

                                // scan within directory
                                scanDirectory(f);

                            } else {

                                // check for match
                                if(matchesQuery(f, mediaOnly)) {

                                    // found match
                                    addResult(f);

                                }

                            }

                        }

                    }

                }

            }

        }

        /**
         * Every term must appear somewhere in the name, in any order. With mediaOnly set, the name
         * also needs a dot and a media extension: "song.mp3" with terms "so" and "mp" matches.
         */
        private boolean matchesQuery(File target, boolean mediaOnly) {


            // get lock
            synchronized(queryTerms) {

                // verify query and target existence
                if(target == null || queryTerms.size() <= 0) return false;

                // variable(s)
                String name = target.getName().toLowerCase();
                boolean hasAllTerms = true;

                // check for terms
                for(String term : queryTerms) {

                    // check for term
                    if(!name.contains(term)) {

                        // hold state
                        hasAllTerms = false;
                        break;

                    }

                }

                // verify all terms were located
                if(hasAllTerms) {

                    // check media file
                    if(mediaOnly) {


                        // variable(s)
                        String[] pathsplit = name.split("\\.");

                        // verify extension exists
                        if(pathsplit.length >= 2) {

                            // get ext
                            String ext = pathsplit[pathsplit.length - 1];
                            if(ext != null) {

                                // detect file type
                                return MediaTypes.isMedia(ext);

                            } else {

                                return false;

                            }

                        } else {

                            return false;

                        }

                    } else {

                        return true;

                    }

                } else {

                    return false;

                }

            }

        }

        /**
         * Files already present, including seeded ones, are skipped so no result appears twice.
         */
        private void addResult(File result) {

            // check if cancelled
            if(!cancelled) {

                // get lock
                synchronized(results) {

                    // make sure result does not already exist
                    if(!results.contains(result)) {

                        // add result
                        results.add(result);

                        // update ui if appropriate
                        notifyResults(false);

                    }

                }

            }

        }

        /**
         * Re-filters against the current terms, which drops seeded results that do not match. The
         * forced publish is posted before hasApp, so the listener gets the final list before the
         * completion call.
         */
        private void finishSearch() {

            // check if cancelled
            if(!cancelled) {


                // cleanup
                removeNonMatching();

                // update ui
                notifyResults(true);

                // verify listener
                if(listener != null) {

                    // finish search
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // invoke
                            listener.hasApp();

                        }
                    });

                }

            }

        }

        /**
         * Intermediate publishes happen at most once per interval. A file added inside the window
         * waits for a later add or for the forced final publish. The listener receives the task's
         * own list, which keeps changing while the scan runs.
         */
        private void notifyResults(boolean force) {

            // verify that enough time has passed
            if(!cancelled && ((System.currentTimeMillis() - lastUpdate) > PUBLISH_INTERVAL || (force))) {

                // assign time
                lastUpdate = System.currentTimeMillis();

                // get lock
                synchronized(results) {

                    // verify listener
                    if(listener != null) {

                        // notify listener
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // publish results to listener
                                listener.onResultsUpdated(results);

                            }
                        });

                    }

                }

            }

        }

    }

    /**
     * Both callbacks run on the main thread.
     */
    public interface SearchListener {

        /**
         * Invoked periodically, depending on search task's {@link FileSearchTask#PUBLISH_INTERVAL}
         * field, with the search task's results.
         */
        void onResultsUpdated(List<File> results);

        /**
         * Invoked when search task completes.
         */
        void hasApp();

    }

}
