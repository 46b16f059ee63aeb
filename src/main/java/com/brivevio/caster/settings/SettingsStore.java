package com.brivevio.caster.settings;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * A named key/value store whose values can expire: the YouTube and Vimeo response caches, the
 * thumbnail colour caches, the home collages, favourites and playlists.
 *
 * Each entry is one file named "<store name>_<key>", so the loaders can clear a store's cache
 * files by name (files containing "youtube_" or "vimeo_"). A file holds the expiry time, the key
 * and the value, one after the other.
 *
 * The kind picks where the files live: {@link #KIND_CACHE} in the app's external cache directory
 * (the internal one when there is none), {@link #KIND_DATA} in the app's files directory, kept
 * until removed.
 *
 * An expiry given to {@link #putString(String, String, long)} is a number of hours when negative
 * (-4L keeps the value for four hours), a lifetime in milliseconds when positive, and none when
 * 0. Readers pass allowExpired: true returns a value even past its expiry (a cached copy to fall
 * back on), false treats an expired entry as missing.
 */
public class SettingsStore {

    public static final byte KIND_CACHE = 0;
    public static final byte KIND_DATA = 1;

    private static final long HOUR = 60L * 60L * 1000L;

    private final File directory;
    private final String prefix;

    /**
     * @param context any context
     * @param name    store name, the prefix of its files
     * @param create  true creates the store's directory when missing; false opens it only to read
     *                and remove
     * @param kind    {@link #KIND_CACHE} or {@link #KIND_DATA}
     */
    public SettingsStore(final Context context, final String name, final boolean create, final byte kind) {
        File dir = null;
        if (kind == KIND_DATA) {
            dir = new File(context.getFilesDir(), "stores");
        } else {
            dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = context.getCacheDir();
            }
        }
        if (create && !dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        this.directory = dir;
        final String encoded = encode(name);
        this.prefix = (encoded.length() <= 80 ? encoded : "s" + hash(name)) + "_";
    }

    /**
     * Looks an entry up.
     *
     * @return the entry's expiry time in milliseconds (0 for none), or null when the key has no
     * entry, or its entry has expired and allowExpired is false
     */
    public Long find(final String key, final boolean allowExpired) {
        final String[] entry = readLive(key, allowExpired);
        return entry != null ? Long.parseLong(entry[0]) : null;
    }

    /**
     * @return the value stored under key, or null when there is none, or it has expired and
     * allowExpired is false
     */
    public String getString(final String key, final boolean allowExpired) {
        final String[] entry = readLive(key, allowExpired);
        return entry != null ? entry[2] : null;
    }

    /** @return the entry of key, or null when there is none, or it has expired and allowExpired is false */
    private String[] readLive(final String key, final boolean allowExpired) {
        final String[] entry = read(key);
        if (entry == null) {
            return null;
        }
        final long expires = Long.parseLong(entry[0]);
        if (!allowExpired && expires > 0 && expires < System.currentTimeMillis()) {
            return null;
        }
        return entry;
    }

    /** Stores a value that never expires. A null value removes the key. */
    public void putString(final String key, final String value) {
        putString(key, value, 0L);
    }

    /** Stores a value with an expiry (see the class notes). A null value removes the key. */
    public void putString(final String key, final String value, final long expiry) {
        if (value == null) {
            remove(key);
            return;
        }
        final long expires;
        if (expiry < 0) {
            expires = System.currentTimeMillis() + (-expiry) * HOUR;
        } else if (expiry > 0) {
            expires = System.currentTimeMillis() + expiry;
        } else {
            expires = 0L;
        }
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
        final File file = fileFor(key);
        final File temp = new File(directory, "." + file.getName() + "." + Thread.currentThread().getId());
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            writer.write(Long.toString(expires));
            writer.write('\n');
            writer.write(encode(key));
            writer.write('\n');
            writer.write(value);
            writer.close();
            writer = null;
            // The rename replaces the old entry in one step, so a reader sees the old value or the
            // new one.
            if (!temp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        } catch (final Exception e) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    public void remove(final String key) {
        //noinspection ResultOfMethodCallIgnored
        fileFor(key).delete();
    }

    /** @return the keys of every entry in the store, expired or not */
    public String[] getKeys() {
        final ArrayList<String> keys = new ArrayList<>();
        final File[] files = directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String fileName = file.getName();
                if (fileName.startsWith(prefix)) {
                    final String[] entry = readFile(file);
                    // Another store's name may begin with this one's prefix ("vimeo_avg"): keep only this store's files.
                    if (entry != null && fileFor(entry[1]).getName().equals(fileName)) {
                        keys.add(entry[1]);
                    }
                }
            }
        }
        return keys.toArray(new String[0]);
    }

    private File fileFor(final String key) {
        final String encoded = encode(key);
        return new File(directory, prefix + (encoded.length() <= 150 ? encoded : "k" + hash(key)));
    }

    // {expiry, key, value} or null
    private String[] read(final String key) {
        if (key == null) {
            return null;
        }
        final File file = fileFor(key);
        return file.exists() ? readFile(file) : null;
    }

    private static String[] readFile(final File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            final String expires = reader.readLine();
            final String key = reader.readLine();
            if (expires == null || key == null) {
                return null;
            }
            Long.parseLong(expires);
            final StringBuilder value = new StringBuilder();
            final char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                value.append(buffer, 0, count);
            }
            return new String[]{expires, URLDecoder.decode(key, "UTF-8"), value.toString()};
        } catch (final Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    private static String encode(final String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            return hash(text);
        }
    }

    private static String hash(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest((text == null ? "" : text).getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final Exception e) {
            return Integer.toHexString(text == null ? 0 : text.hashCode());
        }
    }
}
