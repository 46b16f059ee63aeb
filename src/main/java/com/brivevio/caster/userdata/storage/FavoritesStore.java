package com.brivevio.caster.userdata.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.brivevio.caster.base.ExtendedApp;
import com.brivevio.caster.media.MediaItem;
import com.brivevio.caster.mediatypes.MediaTypes.MediaGroup;
import com.brivevio.caster.settings.SettingsStore;
import com.brivevio.caster.util.MediaTypes;
import com.brivevio.caster.vimeo.auth2.VimeoJsonParser;
import com.brivevio.caster.youtube.api.YouTubeParser;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//****************************************************************************************************************
// Provides a simple and efficient interface to manage storage of Favorites.
//****************************************************************************************************************
public final class FavoritesStore
{
    // favorite types, in the order they are collected
    private final static byte [] typeOrder = {
        0, 1, 7, 8, 9, 13, 12, 14, 3, 4, 6, 2, 5, 17, 18, 19, 21, 20, 24, 23
    };

    //************************************************************************************************************
    // Loads all YouTube favorites, parses them, and registers them with the application class.
    //************************************************************************************************************
    public static void registerYoutube(final Context context)
    {
        // abort if the passed in context is null
        if(context == null)
            return;

        // A new single-thread executor is created for every call, so the load runs off the
        // caller's thread and the filters reach the application some time after this method
        // returns.
        Executors.newSingleThreadExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // get ids
                YouTubeParser.IdFilters idFilters = new YouTubeParser.IdFilters();
                // Each list holds the stored paths of one favorite type. loadNames gives an empty
                // array, never null, when nothing is stored or the data can't be parsed, and it
                // may hold null slots for records it couldn't convert.
                idFilters.blockedIds = loadNames(context, (byte) 9);
                idFilters.exclusionIds = loadNames(context, (byte) 8);
                idFilters.allowedIds = loadNames(context, (byte) 7);

                // register with the application class
                ((ExtendedApp) context.getApplicationContext()).setIdFilters(idFilters);
            }
        });
    }

    //************************************************************************************************************
    // Loads Vimeo favorites, parses them, and registers them with the application class.
    //************************************************************************************************************
    public static void registerVimeo(final Context context)
    {
        // abort if the passed in context is null
        if(context == null)
            return;

        // asynchronously register
        Executors.newSingleThreadExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // create a new subcat instance to hold the ids
                VimeoJsonParser.SubCategory subCategory = new VimeoJsonParser.SubCategory();

                // Both fields receive path arrays from loadNames, one favorite type each, with the
                // same empty-array and null-slot rules as the YouTube filters.
                subCategory.id = loadNames(context, (byte) 13);
                subCategory.title = loadNames(context, (byte) 12);

                // register with the application class
                ((ExtendedApp) context.getApplicationContext()).setSubCategory(subCategory);
            }
        });
    }

    //************************************************************************************************************
    // Tells the application class that the favorites have changed.
    //************************************************************************************************************
    private static void notifyChanged(Context c)
    {
        // The cast throws when the application class isn't an ExtendedApp. The exception is
        // swallowed, so the change notice is skipped rather than failing a write that has already
        // been stored.
        try
        {
            if(c != null)
                ((ExtendedApp) c.getApplicationContext()).requestRecheck();
        }
        catch(Exception e)
        {
            // app not found
        }
    }

    //************************************************************************************************************
    // Adds a single MediaItem to storage.
    //************************************************************************************************************
    public static void addEntry(Context c, MediaItem item)
    {
        // Only a null item is rejected here. The item's created time is overwritten on the
        // caller's own object before anything is stored.
        if(item == null)
            return;

        // set created time
        item.created = System.currentTimeMillis();

        // get our type
        String tString = MediaTypes.getCode(item.group);

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // get the raw string
        String p = ss.getString("records", false);

        // test to see if our string is null so we'll know if we have to create one or not
        JSONArray jsonArray;
        JSONObject object;

        // Any JSONException, whether from corrupt stored data or from encoding the item, drops the
        // add. Nothing is written and no change notice is sent.
        try
        {
            // A null string means no favorites of this type are stored yet, including after
            // clearType or after the last record was removed.
            if(p != null)
            {
                // we've got some data
                jsonArray = new JSONArray(p);
            }
            else
            {
                // we've got no data, create a new array
                jsonArray = new JSONArray();
            }

            // append the json object to our json array
            object = MediaItem.toJson(item);
            // New entries go to the end, so stored order is insertion order. There is no duplicate
            // check, so adding the same item twice stores two records.
            jsonArray.put(object);

            // store it
            ss.putString("records", jsonArray.toString());

            // notify application class of change
            notifyChanged(c);
        }
        catch(JSONException e)
        {
            // invalid json
        }
    }

    //************************************************************************************************************
    // Removes all entries of a particular type.
    //************************************************************************************************************
    public static void clearType(Context c, byte type)
    {
        if(c == null)
            return;

        // get our type
        String tString = MediaTypes.getCode(type);

        // A type with an empty tag has no store of its own, so nothing is cleared and no notice is
        // sent.
        if(tString.length() < 1)
            return;

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, false, (byte) 1);

        // remove the storage item
        ss.remove("records");

        // notify application class
        notifyChanged(c);
    }

    //************************************************************************************************************
    // Swaps the favorite entries at the two specified indexes.
    //************************************************************************************************************
    public static MediaItem [] swapEntries(final Context c, final byte type, int sourceIndex, int target)
    {
        // check for negative index's
        if(c == null || sourceIndex < 0 || target < 0)
            return null;

        // get our type
        String tString = MediaTypes.getCode(type);

        // This is the same empty-tag guard as in clearType. The caller gets null, as for every
        // other failure.
        if(tString.length() < 1)
            return null;

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // load our string from storage
        String p = ss.getString("records", false);

        // make sure our string is valid
        if(p != null)
        {
            // Indexes are checked only after parsing, against the stored count. For example,
            // stored [A, B, C] with sourceIndex 0 and target 2 becomes [C, B, A]. Equal indexes
            // still rewrite storage and send a change notice. A JSONException returns null and
            // leaves storage unchanged.
            try
            {
                // declare our objects
                JSONArray jsonArray;

                // we've got data, create the array
                jsonArray = new JSONArray(p);

                // get the length
                final int count = jsonArray.length();

                // make sure our source and target are within our bounds, abort if they aren't
                if(sourceIndex >= count || target >= count)
                    return null;

                // get our source object
                JSONObject jsonObject = jsonArray.getJSONObject(sourceIndex);

                // put the target object into the source position
                jsonArray.put(sourceIndex, jsonArray.getJSONObject(target));

                // insert our object into the target position
                jsonArray.put(target, jsonObject);

                // save our new data
                ss.putString("records", jsonArray.toString());

                // tell the app class that we've changed
                notifyChanged(c);

                // convert our json array back to the MediaItem + return
                return MediaItem.fromJsonArray(jsonArray);
            }
            catch(JSONException e)
            {
                // invalid array, abort
                return null;
            }
        }

        // This is also null when nothing of this type is stored.
        return null;
    }

    //************************************************************************************************************
    // Removes the favorite matching the passed in entry, by path or by id depending on the entry's group.
    //************************************************************************************************************
    public static void saveEntry(Context c, MediaItem data)
    {
        // abort if the entry is empty
        if(data == null)
            return;

        // This removes the favorite matching data. Groups in the first block are matched by path
        // and groups 3 to 6 by id. A group in neither list matches no case, so nothing is removed.
        switch(data.group)
        {
            // remove favorites by path
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // data.group doubles as the storage type, so the record is only found in the store
                // of its own group.
                removeByPath(c, data.group, data.path);
                break;


            // remove favorites by id
            case 3:
            case 4:
            case 5:
            case 6:
                // Here too the group selects the store, and the match is on the numeric id instead
                // of the path.
                removeById(c, data.group, data.id);
                break;
        }
    }

    //************************************************************************************************************
    // Replaces all stored entries of a type with the passed in data.
    //************************************************************************************************************
    private static void replaceEntries(Context c, byte type, MediaItem[] data)
    {
        // if we have no context or data, then there are no favorites, abort
        if(c == null || data == null)
            return;

        // get type in string format
        String tString = MediaTypes.getCode(type);

        // get the settings ref that exposes the collection
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // attempt to encode + store the data
        try
        {
            // get the json array instance
            JSONArray jsonArray = new JSONArray();

            // Data is written in the order given and replaces everything stored for the type. An
            // empty data array stores "[]", so the key stays present. Any exception leaves the old
            // value in place and skips the notice.
            for(MediaItem item : data)
            {
                // append the json object to our json array
                jsonArray.put(MediaItem.toJson(item));
            }

            // store json data
            ss.putString("records", jsonArray.toString());

            // post changed message
            notifyChanged(c);
        }
        catch(Exception e)
        {
            // encoding failed
        }
    }

    //************************************************************************************************************
    // Removes an entry by path.
    //************************************************************************************************************
    public static void removeByPath(Context c, byte type, String path)
    {
        // Only a null path is rejected here. Context and type are passed on as given.
        if(path == null)
            return;

        // get our type
        String tString = MediaTypes.getCode(type);

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // load our string from storage
        String p = ss.getString("records", false);

        // make sure our string is valid
        if(p != null)
        {
            // Any exception, including one from a record without a "path" field, abandons the
            // removal and leaves storage as it was.
            try
            {
                // declare our objects
                JSONArray jsonArray, reBuiltArray;
                JSONObject object;

                // we've got data, create the array
                jsonArray = new JSONArray(p);

                // get the length
                final int count = jsonArray.length();

                // we need to find the object to remove
                int removalTarget = -1;

                // The search stops at the first record whose path matches, so only one of several
                // duplicates is removed per call. When that was the last record, the key is
                // removed instead of storing an empty array, so hasAny stops counting the type.
                for(int i = 0; i < count; i++)
                {
                    // get the data
                    object = jsonArray.getJSONObject(i);

                    // if this entry path matches the path, then we break and go with i
                    if(object.getString("path").equals(path))
                    {
                        removalTarget = i;
                        break;
                    }
                }

                // if our removal target is less than 0 or greater than/equal to the jsonArray length, abort
                if(removalTarget < 0 || removalTarget >= count)
                    return;

                // rebuild the array
                reBuiltArray = new JSONArray();

                // start our copy
                for(int i = 0; i < count; i++)
                {
                    // skip the removal target
                    if(i == removalTarget)
                        continue;

                    // store the object in our new array
                    reBuiltArray.put(jsonArray.getJSONObject(i));
                }

                // get the length of our new array + post away
                if(reBuiltArray.length() > 0)
                    ss.putString("records", reBuiltArray.toString());
                else
                    ss.remove("records");

                // notify the application class
                notifyChanged(c);

                // convert the remaining entries back to media items
                MediaItem.fromJsonArray(reBuiltArray);
            }
            catch(Exception e)
            {
                // the data currently stored is invalid
            }
        }
    }

    //************************************************************************************************************
    // Removes an entry by its Id.
    //************************************************************************************************************
    public static void removeById(Context c, byte type, long id)
    {
        // get our type
        String tString = MediaTypes.getCode(type);

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // load our string from storage
        String p = ss.getString("records", false);

        // make sure our string is valid
        if(p != null)
        {
            // This follows the same flow as removeByPath, matching on "id" with a long compare. A
            // record without an "id" field throws and aborts the whole removal.
            try
            {
                // declare our objects
                JSONArray jsonArray, reBuiltArray;
                JSONObject object;

                // we've got data, create the array
                jsonArray = new JSONArray(p);

                // get the length
                final int count = jsonArray.length();

                // we need to find the object to remove
                int removalTarget = -1;

                // Only the first matching id is removed. Removing the last record deletes the key
                // rather than storing an empty array.
                for(int i = 0; i < count; i++)
                {
                    // get the data
                    object = jsonArray.getJSONObject(i);

                    // if this entry id matches the id, then we break and go with i
                    if(object.getLong("id") == id)
                    {
                        removalTarget = i;
                        break;
                    }
                }

                // if our removal target is less than 0 or greater than/equal to the jsonArray length, abort
                if(removalTarget < 0 || removalTarget >= count)
                    return;

                // rebuild the array
                reBuiltArray = new JSONArray();

                // start our copy
                for(int i = 0; i < count; i++)
                {
                    // skip the removal target
                    if(i == removalTarget)
                        continue;

                    // store the object in our new array
                    reBuiltArray.put(jsonArray.getJSONObject(i));
                }

                // get the length of our new array + post away
                if(reBuiltArray.length() > 0)
                    ss.putString("records", reBuiltArray.toString());
                else
                    ss.remove("records");

                // notify the application class
                notifyChanged(c);
            }
            catch(Exception e)
            {
                // the data currently stored is invalid
            }
        }
    }

    //************************************************************************************************************
    // Loads favorite entries from storage by type. If onMainThread is true, unavailable entries are dropped
    // and the corrected list is stored.
    //************************************************************************************************************
    public static MediaItem [] loadEntries(Context c, byte type, boolean onMainThread)
    {
        // get our type
        String tString = MediaTypes.getCode(type);

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // load our string from storage
        String p = ss.getString("records", false);

        // make sure our string is valid
        if(p != null)
        {
            // Unparsable data falls through to the empty array at the end, so the result is never
            // null.
            try
            {
                // create array + get length
                JSONArray array = new JSONArray(p);
                final int length = array.length();

                // With onMainThread false, records are converted as stored. The result has one
                // slot per record, may hold nulls, and is never checked for availability or
                // written back.
                if(!onMainThread)
                {
                    // declare our mediaitem objects from our length
                    MediaItem[] items = new MediaItem[length];

                    // loop the array and declare the media item for url load
                    for(int i = 0; i < length; i++)
                    {
                        items[i] = MediaItem.fromJson(array.getJSONObject(i));
                    }

                    return items;
                }
                else
                {
                    // process media items
                    MediaItem dI;

                    // create an array list that will only accept valid items
                    ArrayList<MediaItem> verifiedItems = new ArrayList<>();

                    // counter to determine invalids
                    int invalidCount = 0;

                    // With onMainThread true, each record is converted and checked with
                    // MediaItem.isAvailable. Nulls and unavailable items are dropped and counted.
                    for(int i = 0; i < length; i++)
                    {
                        // get the media item
                        dI = MediaItem.fromJson(array.getJSONObject(i));

                        // verify the item isn't null
                        if(dI != null)
                        {
                            // check local file existence
                            if(MediaItem.isAvailable(c, dI, false))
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

                    // Storage is rewritten only when something was dropped. For example, 5 stored
                    // records with 2 unavailable returns 3 and stores those 3. If all are dropped,
                    // an empty array is stored.
                    if(invalidCount > 0)
                        replaceEntries(c, type, verified);

                    return verified;
                }
            }
            catch(Exception e)
            {
                // the data currently stored is invalid
            }
        }

        // return an empty array
        return new MediaItem[0];
    }

    //************************************************************************************************************
    // Loads the paths of the stored favorites of a type.
    //************************************************************************************************************
    public static String [] loadNames(Context c, byte type)
    {
        // get our type
        String tString = MediaTypes.getCode(type);

        // get the settings ref
        SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

        // load our string from storage
        String p = ss.getString("records", false);

        // make sure our string is valid
        if(p != null)
        {
            // Any failure, even on the last record, returns the empty array rather than the names
            // read so far.
            try
            {
                // create array + get length
                JSONArray array = new JSONArray(p);
                final int length = array.length();

                // declare our name array from our length
                String[] names = new String[length];

                // loop the array and parse each media item
                for(int i = 0; i < length; i++)
                {
                    // names keeps one slot per stored record, so a record that converts to null
                    // leaves a null at its index instead of shortening the array.
                    MediaItem item = MediaItem.fromJson(array.getJSONObject(i));

                    // store the path to our string array
                    if(item != null)
                        names[i] = item.path;
                }

                // return the paths of the stored items
                return names;
            }
            catch(Exception e)
            {
                // the data currently stored is invalid
            }
        }

        // return an empty array
        return new String[0];
    }

    //************************************************************************************************************
    // Load all favorites types.
    //************************************************************************************************************
    public static MediaGroup[] loadAll(Context c)
    {
        // This runs on the caller's thread and passes false as getString's flag. The result is
        // null when no listed type has entries.
        return collectAll(c, false);
    }

    // listens for loading of media
    public interface LoadListener
    {
        void onLoaded(@NonNull final MediaGroup [] groups);
    }

    //************************************************************************************************************
    // Asynchronously loads all data. Once finished, a MediaGroup array will be sent to the listener on the UI
    // thread.
    //************************************************************************************************************
    public static void loadAllAsync(@NonNull final Context c, @NonNull final LoadListener listener)
    {
        // create the thread
        Thread collector = new Thread(new Runnable()
        {
            // A new plain thread is started for every call. collectAll runs on it with the async
            // flag set, and only the listener call is posted to the main looper.
            @Override
            public void run()
            {
                // final media groups values
                final MediaGroup [] groups = collectAll(c, true);

                // send the values back to the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onLoaded(groups);
                    }
                });
            }
        });

        // start it
        collector.start();
    }

    //************************************************************************************************************
    // Load all favorites types.
    //************************************************************************************************************
    private static MediaGroup [] collectAll(Context c, boolean isAsync)
    {
        // we use an array list to allow the group to be inserted as they are created in order to save space
        ArrayList<MediaGroup> groups = new ArrayList<>();

        // iterate supported typeOrder
        for(byte type : FavoritesStore.typeOrder)
        {
            // Each type has its own try, so corrupt data in one type skips only that type. One bad
            // record skips the whole type, not just that record.
            try
            {
                // get our type
                String tString = MediaTypes.getCode(type);

                // get the settings ref
                SettingsStore ss = new SettingsStore(c, "fav_" + tString, true, (byte) 1);

                // load our string from storage
                String p = ss.getString("records", isAsync);

                // make sure our string is valid
                if(p != null)
                {
                    // create array + get length
                    JSONArray array = new JSONArray(p);
                    // A stored "[]" yields no group, so every returned group has at least one
                    // slot.
                    final int length = array.length();

                    // skip empty arrays
                    if(length <= 0)
                        continue;

                    // declare our mediaitem objects from our length
                    MediaItem[] items = new MediaItem[length];

                    // loop the array and declare the media item for url load
                    for (int i = 0; i < length; i++)
                    {
                        // Slots may be null where a record couldn't be converted. Availability
                        // isn't checked here.
                        items[i] = MediaItem.fromJson(array.getJSONObject(i));
                    }

                    // create the group + store
                    groups.add(new MediaGroup(type, items));
                }
            }
            catch(Exception e)
            {
                // the data might be empty
            }
        }

        // after we've populated all of our groups, it's time to manually loop and convert our array to our final MediaGroup array
        int count = groups.size();
        MediaGroup [] finalGroup;

        // make sure we've actually got groups of data, if so, then return our final MediaGroup array
        if(count > 0)
        {
            finalGroup = new MediaGroup[count];

            for(int i = 0; i < count; i++)
            {
                finalGroup[i] = groups.get(i);
            }
        }
        else
            finalGroup = null;

        // Groups come back in typeOrder order with empty types left out. The result is null, not
        // an empty array, when no type had entries.
        return finalGroup;
    }

    //************************************************************************************************************
    // Returns a boolean that lets the caller know if any favorites type has stored entries.
    //************************************************************************************************************
    public static boolean hasAny(Context c)
    {
        // get our identifier
        String tag;

        // Only types in typeOrder are checked, and only for a stored string being present.
        // Contents are not parsed, so a stored "[]" counts as having favorites.
        for(byte type : FavoritesStore.typeOrder)
        {
            // An exception in one type only skips that type.
            try
            {
                // get our type
                tag = MediaTypes.getCode(type);

                // get the settings ref
                SettingsStore ss = new SettingsStore(c, "fav_" + tag, true, (byte) 1);

                // load our string from storage
                if(ss.getString("records", false) != null)
                    return true;
            }
            catch(Exception e)
            {
                // skip this type
            }
        }

        return false;
    }

    //************************************************************************************************************
    // Searches an array of media items for a matching Id. If it exists, then it's returned. If not, then null
    // is returned to signal that a matching item couldn't be found.
    //************************************************************************************************************
    public static MediaItem findById(MediaItem [] src, long id)
    {
        if(src != null && src.length > 0)
        {
            // Null elements are skipped and the first match is returned.
            for(MediaItem mi : src)
            {
                if(mi != null && mi.id == id)
                    return mi;
            }
        }

        return null;
    }

    //************************************************************************************************************
    // Searches an array of media items for a matching id. Returns true if found, and false if not found.
    //************************************************************************************************************
    public static boolean containsId(MediaItem [] src, long id)
    {
        // failure
        if(src == null || src.length <= 0)
            return false;

        // Elements are read without a null check, so src must not contain null.
        for(MediaItem mi : src)
        {
            if (mi.id == id)
                return true;
        }

        return false;
    }

    //************************************************************************************************************
    // Searches an array of media items for a matching path. Returns true if found, and false if not found.
    //************************************************************************************************************
    public static boolean containsName(MediaItem [] src, String name)
    {
        // failure
        if(src == null || src.length <= 0 || name == null)
            return false;

        // Elements must be non-null, and items with a null path are skipped. The match is exact
        // and case-sensitive.
        for(MediaItem mi : src)
        {
            if (mi.path != null && mi.path.equals(name))
                return true;
        }

        return false;
    }

    //************************************************************************************************************
    // Searches an array of strings for a matching string. Returns true if found, and false if not found.
    //************************************************************************************************************
    public static boolean containsString(String [] src, String name)
    {
        // failure
        if(src == null || src.length <= 0 || name == null)
            return false;

        for(String s : src)
        {
            // Null strings are skipped. The match is exact and case-sensitive.
            if (s != null && s.equals(name))
                return true;
        }

        return false;
    }
}
