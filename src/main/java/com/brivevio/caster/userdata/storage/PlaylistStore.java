package com.brivevio.caster.userdata.storage;

import android.content.Context;
import android.content.res.Resources;

import com.brivevio.caster.R;
import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.ui.util.UnifiedListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//****************************************************************************************************************
// Provides a very efficient and flexible way to handle sort-able playlists through an appropriate api
//****************************************************************************************************************
public final class PlaylistStore
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // A stored playlist.
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static class Playlist
    {
        /**
         * This is milliseconds since the epoch, set at creation.
         */
        public long created;
        /**
         * This is the display name, which may repeat across playlists.
         */
        public String name;
        /**
         * 0 marks a mixed playlist, which loadPlaylists returns for every filter.
         */
        public byte type;
        /**
         * This is the storage key under "playlists". It is unique and may be the name plus a
         * "_<n>" suffix.
         */
        public String id;
        /**
         * toJson saves this as the entries length, so after any save it equals entries.length.
         */
        public int count;
        /**
         * This is left null when the playlist was parsed with skipEntries.
         */
        public MediaItem[] entries;
    }

    //************************************************************************************************************
    // Call the requestRefresh() method on the application class if the passed in context is not null.
    //************************************************************************************************************
    private static void notifyPlaylistsChanged(Context c)
    {
        // A cast failure or any exception from the application is swallowed, so the notice is
        // skipped without failing the caller.
        try
        {
            if(c != null)
                ((ExtendedApp) c.getApplicationContext()).requestRefresh();
        }
        catch(Exception e)
        {
            // app not found or didn't implement interface
        }
    }

    //************************************************************************************************************
    // Attempts to parse the passed in object to a playlist. If it fails, it will simply return null.
    //************************************************************************************************************
    private static Playlist parsePlaylist(Context context, JSONObject o, boolean skipEntries, boolean correctEntries)
    {
        // Any missing key, wrong type or bad entry makes the whole playlist come back null.
        try
        {
            // create a new playlist
            Playlist playlist = new Playlist();

            playlist.created = o.getLong("created");
            playlist.name = o.getString("name");
            playlist.type = (byte) o.getInt("type");
            playlist.id = o.getString("id");
            playlist.count = o.getInt("count");

            // "entries" is required even when skipEntries is true, so a record without it is
            // dropped from list-only loads too.
            JSONArray entries = o.getJSONArray("entries");
            final int length = entries.length();

            if(!skipEntries)
            {
                // correctEntries drops nulls and any items that MediaItem.isAvailable rejects.
                if(correctEntries)
                {
                    // create an array list that will only accept valid items
                    ArrayList<MediaItem> verifiedItems = new ArrayList<>();

                    // counter to determine invalids
                    int invalidCount = 0;

                    // process media items
                    MediaItem dI;

                    for(int i = 0; i < length; i++)
                    {
                        // get the media item
                        dI = MediaItem.fromJson(entries.getJSONObject(i));

                        // verify the item isn't null
                        if(dI != null)
                        {
                            // check local file existence
                            if(MediaItem.isAvailable(context, dI, false))
                                verifiedItems.add(dI);
                            else
                                invalidCount ++;
                        }
                        else
                            invalidCount++;
                    }

                    // get our length
                    int finalSize = verifiedItems.size();

                    // allocate memory for our MediaItem array
                    MediaItem [] verified = new MediaItem[finalSize];

                    // get our updated media item list
                    for(int i = 0; i < finalSize; i++)
                    {
                        verified[i] = verifiedItems.get(i);
                    }

                    // When something was dropped, the corrected playlist is saved at once. toJson
                    // then stores count as the verified length; for example, 4 stored with 1
                    // missing saves count 3. No change notice is sent from here.
                    playlist.entries = verified;

                    // if we've got invalids, then save the corrected playlist
                    if(invalidCount > 0)
                        savePlaylist(context, playlist);
                }
                else
                {
                    // loop the entries
                    playlist.entries = new MediaItem[length];

                    for (int i = 0; i < length; i++)
                    {
                        // Slots may be null where an entry couldn't be converted.
                        playlist.entries[i] = MediaItem.fromJson(entries.getJSONObject(i));
                    }
                }
            }

            // return the new instance
            return playlist;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    //************************************************************************************************************
    // Attempts to parse the passed in object to json. If it fails, it will simply return null.
    //************************************************************************************************************
    private static JSONObject toJson(Playlist o)
    {
        // A null playlist yields null, so savePlaylist stores nothing.
        if(o != null)
        {
            try
            {
                JSONObject object = new JSONObject();
                object.put("created", o.created);
                object.put("name", o.name);
                object.put("type", o.type);
                object.put("id", o.id);

                JSONArray array = new JSONArray();

                // entries must be non-null, because only JSONException is caught below.
                final int l = o.entries.length;

                // count is taken from the entries length, not from the count field, so the stored
                // count always matches the stored entries.
                object.put("count", l);

                for(int i = 0; i < l; i++)
                {
                    array.put(MediaItem.toJson(o.entries[i]));
                }

                object.put("entries", array);

                return object;
            }
            catch(JSONException e)
            {
                return null;
            }
        }
        else
            return null;
    }

    //************************************************************************************************************
    // Loads a single playlist by its storage key.
    // assignFlags - true = drop entries that are no longer available and save the corrected playlist.
    //************************************************************************************************************
    public static Playlist loadPlaylist(Context context, String name, boolean assignFlags)
    {
        // declare our settings object
        SettingsStore ss = new SettingsStore(context, "playlists", true, (byte) 1);

        // declare our string that holds the json object
        String entries;

        // get our preferences
        if(ss.find(name, false) != null)
        {
            // pull out the string
            entries = ss.getString(name, false);

            // The name argument is the storage key, which is the playlist's id and can differ from
            // its display name.
            try
            {
                // create our new object
                JSONObject o = new JSONObject(entries);

                // return the object cast into our playlist object
                return parsePlaylist(context, o, false, assignFlags);
            }
            catch(JSONException e)
            {
                // corrupted data
            }
        }

        // This is null when the key isn't stored, the JSON is corrupt or parsePlaylist fails.
        return null;
    }

    //************************************************************************************************************
    // Returns an array of playlist type objects matching filterType.
    // onMainThread - true = the entries of the playlists are not parsed.
    //************************************************************************************************************
    public static Playlist [] loadPlaylists(Context context, byte filterType, boolean onMainThread)
    {
        // declare our settings object
        SettingsStore ss = new SettingsStore(context, "playlists", true, (byte) 1);

        // grab names
        String entries;

        // get our preferences
        String []names = ss.getKeys();

        // Without keys, the result is an empty array rather than null.
        if(names != null)
        {
            int length = names.length;

            // declare our array to hold the playlist objects
            Playlist []playlists;

            // declare our json objects to store our playlists
            JSONObject o;

            // array to hold temp data
            ArrayList<Playlist> sorted = new ArrayList<>();


            // Every key in the "playlists" store is read as a playlist. One that fails to parse is
            // skipped, not reported.
            for (int i = 0; i < length; i++)
            {
                // pull out the string
                entries = ss.getString(names[i], false);

                try
                {
                    // create our new object
                    o = new JSONObject(entries);

                    // parse it, skipping the entries if requested
                    Playlist sortedData = parsePlaylist(context, o, onMainThread, false);

                    // With onMainThread true, entries is left null on each returned playlist and
                    // only the header fields are filled.
                    if (sortedData != null)
                    {
                        // mixed playlists (type 0) and filter type 20 match everything
                        if (filterType == sortedData.type
                                || sortedData.type == 0
                                || filterType == 20)
                        {
                            // Order follows getKeys, and nothing here sorts the list.
                            sorted.add(sortedData);
                        }
                    }
                }
                catch(JSONException e)
                {
                    // the object is corrupted
                }
            }

            length = sorted.size();

            // allocate the final array
            playlists = new Playlist[length];

            for(int i = 0; i < length; i++)
            {
                playlists[i] = sorted.get(i);
            }

            return playlists;
        }

        return new Playlist[0];
    }


    /**
     * This wraps one item in a list. The item itself is not checked for null.
     */
    public static void createPlaylist(Context context, String name, MediaItem item, byte exportType)
    {
        ArrayList<MediaItem> items = new ArrayList<>(1);
        items.add(item);
        createPlaylistWithEntries(context, name, items, exportType);

        // refresh the playlists
        notifyPlaylistsChanged(context);
    }

    //************************************************************************************************************
    // Creates a new playlist with the passed in entries. If the name is already taken, a numbered suffix is
    // appended to make the storage id unique.
    //************************************************************************************************************
    public static void createPlaylistWithEntries(Context context, String name, ArrayList<MediaItem> items, byte exportType)
    {
        // A null list creates nothing, but an empty list still creates a playlist with no entries.
        if(items == null)
            return;

        // preference instance
        SettingsStore ss = new SettingsStore(context, "playlists", true, (byte) 1);

        // name check now a little more unique
        String itemName = name;
        boolean testPassed;
        int index = 0;

        // check to see if this playlist already exists
        if(ss.find(name, false) != null)
        {
            // if it does exist, then loop down the row until we find one that doesn't
            testPassed = false;

            // Suffixes are tried from 0 upward until a free key is found. For example, with "Mix"
            // and "Mix_0" taken, the id becomes "Mix_1".
            while(!testPassed)
            {
                itemName = name + "_" + Integer.toString(index);

                if(ss.find(itemName, false) == null)
                {
                    testPassed = true;
                }
                else
                    index++;
            }
        }

        // create a new playlist
        Playlist playlist = new Playlist();
        playlist.created = System.currentTimeMillis();
        // The display name stays unsuffixed, so two playlists may share a name while their ids
        // differ.
        playlist.name = name;
        playlist.type = exportType;
        playlist.id = itemName;
        // toJson writes entries.length as the stored count, so a 3-item list is saved with count
        // 3.
        playlist.count = 1;

        // copy the media items to the new playlist array
        final int sourceLen = items.size();
        playlist.entries = new MediaItem[sourceLen];

        for(int i = 0; i < sourceLen; i++)
        {
            playlist.entries[i] = items.get(i);
        }

        // save
        savePlaylist(context, playlist);

        // notify the change
        notifyPlaylistsChanged(context);
    }

    //************************************************************************************************************
    // Converts the passed in playlist object to a unified list item array.
    //************************************************************************************************************
    public static UnifiedListItem [] toListItems(Resources res, Playlist [] data)
    {
        if(data != null && data.length > 0)
        {
            // get the length
            final int length = data.length;

            // create an array of UnifiedListItems with the length of playlists
            UnifiedListItem[] items = new UnifiedListItem[length];

            // process the data
            for (int i = 0; i < length; i++)
            {
                // One null playlist makes the whole result null, discarding any items already
                // built.
                if (data[i] == null)
                    return null;

                items[i] = new UnifiedListItem();
                items[i].displayText = data[i].name;

                // The label uses the count field, which toJson keeps equal to entries.length after
                // a save.
                final String s = Integer.toString(data[i].count);
                items[i].secondary = res.getString(R.string.count_items, s);

                // assign the media type
                if (data[i].type == 1)
                {
                    // Types 1 to 4 and 0 get a color and an icon. Any other type leaves both at
                    // UnifiedListItem's defaults.
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_audio;
                } else if (data[i].type == 2)
                {
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_video_album;
                } else if (data[i].type == 3)
                {
                    items[i].colorRef = 19;
                    items[i].drawableId = R.drawable.vector_vimeo;
                } else if (data[i].type == 4)
                {
                    items[i].colorRef = 0;
                    items[i].drawableId = R.drawable.vector_youtube;
                } else if (data[i].type == 0)
                {
                    // set to the mixed type
                    items[i].colorRef = 5;
                    items[i].drawableId = R.drawable.vector_mixed;
                }
            }

            return items;
        }

        // This is null, not an empty array, for null or empty input.
        return null;
    }

    //************************************************************************************************************
    // Converts the serializable playlist object into a json object and saves to storage. This can be a slow
    // process.
    //************************************************************************************************************
    public static void savePlaylist(Context context, Playlist playlist)
    {
        // convert to json object
        JSONObject o = toJson(playlist);

        // if we have an object, then store
        if(o != null)
        {
            // The record is keyed by id, so saving overwrites any playlist with the same id. This
            // method sends no change notice; callers that need one send it themselves.
            SettingsStore ss = new SettingsStore(context, "playlists", true, (byte) 1);
            ss.putString(playlist.id, o.toString());
        }
    }

    //************************************************************************************************************
    // Appends an entry to the playlist and then saves it.
    //************************************************************************************************************
    public static void appendEntry(Context context, Playlist target, MediaItem item)
    {
        // our previous length
        final int unPlusOne = target.entries.length;

        // target and target.entries must be non-null. For example, 3 entries become a 4-slot array
        // with the item at index 3.
        MediaItem [] newEntries = new MediaItem[unPlusOne + 1];

        // copy the array
        System.arraycopy(target.entries, 0, newEntries, 0, unPlusOne);

        newEntries[unPlusOne] = item;

        // update the count and the entries
        target.count = newEntries.length;
        // The caller's playlist is changed in place as well as saved.
        target.entries = newEntries;

        // store everything
        savePlaylist(context, target);

        // notify the change
        notifyPlaylistsChanged(context);
    }

    //************************************************************************************************************
    // Removes the entry at the passed in index and saves the playlist. Returns the passed in playlist, unchanged
    // if the index is out of bounds.
    //************************************************************************************************************
    public static Playlist removeEntry(Context context, Playlist playList, int index)
    {
        // A null playlist, null entries or an out-of-range index returns the input unchanged, with
        // no save and no notice.
        if(playList != null && playList.entries != null
                && index >= 0 && index < playList.entries.length)
        {
            // our previous length
            final int unPlusOne = playList.entries.length;

            // allocate our new array
            MediaItem[] newEntries = new MediaItem[unPlusOne - 1];

            // For example, [A, B, C] with index 1 gives [A, C] and count 2. Removing the only
            // entry leaves an empty array that is still saved.
            int newArrayIndex = 0;

            // copy over the entries
            for(int i = 0; i < unPlusOne; i++)
            {
                if(i != index)
                {
                    newEntries[newArrayIndex] = playList.entries[i];
                    newArrayIndex++;
                }
            }

            // update the count and the entries
            playList.count = newEntries.length;
            playList.entries = newEntries;

            // store everything
            savePlaylist(context, playList);

            // notify the change
            notifyPlaylistsChanged(context);
        }


        return playList;
    }


    //************************************************************************************************************
    // Swaps the items at the source and target indexes.
    //************************************************************************************************************
    public static Playlist swapEntries(Context context, Playlist playlist, int sourceIndex, int targetIndex)
    {
        // A null context also blocks the swap. Equal indexes still save and notify.
        if(playlist != null && playlist.entries != null && context != null)
        {
            // make sure both indexes are within bounds
            if(sourceIndex >= 0 && sourceIndex < playlist.entries.length &&
                    targetIndex >= 0 && targetIndex < playlist.entries.length)
            {
                // get our length
                final int len = playlist.entries.length;

                // array for storage
                ArrayList<MediaItem> items = new ArrayList<>(len);
                // The list copies the whole array so Collections.swap can be used. The playlist
                // gets a new array that holds the same MediaItem objects.
                items.addAll(Arrays.asList(playlist.entries).subList(0, len));

                // swap
                Collections.swap(items, sourceIndex, targetIndex);

                // finally insert back into our array
                playlist.entries = new MediaItem[len];
                for(int i = 0; i < len; i++)
                {
                    playlist.entries[i] = items.get(i);
                }

                // update the playlist
                savePlaylist(context, playlist);

                // notify the change
                notifyPlaylistsChanged(context);
            }
        }

        return playlist;
    }

    //************************************************************************************************************
    // Completely deletes the playlist.
    //************************************************************************************************************
    public static void deletePlaylist(Context context, Playlist playlist)
    {
        // Deletion goes by id, not by name, so the playlist passed in must carry its stored id.
        if(context != null && playlist != null)
        {
            SettingsStore ss = new SettingsStore(context, "playlists", true, (byte) 1);
            ss.remove(playlist.id);

            // notify the change
            notifyPlaylistsChanged(context);
        }

    }
}
