/*
 * Exercises PlaylistStore and FavoritesStore against the app's files directory. Each test makes
 * MediaItems through item() and backs most of them with empty files from existing(), so the
 * checked loads can tell present files from missing ones. The tests create entries, read them
 * back, and check the stored state by reloading it. They cover naming clashes, type filters,
 * reordering, removal, deletion, clearing and the drop of missing files. Together these show that
 * each mutating call writes through to storage.
 */
package com.brivevio.caster.userdata.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivevio.caster.AppLauncher;
import com.brivevio.caster.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The user's playlists and favourites as the home tabs and the add-to-playlist overlay keep them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class)
public class UserStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The id comes from the name's hash, made non-negative with Math.abs, so distinct names
     * normally give distinct ids.
     */
    private MediaItem item(byte group, String name, String path) {
        MediaItem m = new MediaItem();
        m.group = group;
        m.displayName = name;
        m.path = path;
        m.id = Math.abs(name.hashCode());
        return m;
    }

    /**
     * Creates an empty file so the path exists on disk; a path never created here counts as
     * missing.
     */
    private String existing(String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        file.createNewFile();
        return file.getPath();
    }

    private static List<String> names(MediaItem[] items) {
        List<String> out = new ArrayList<>();
        for (MediaItem m : items) out.add(m.displayName);
        return out;
    }

    @Test
    public void playlistsKeepTheirNameAndGetAUniqueId() throws IOException {
        ArrayList<MediaItem> songs = new ArrayList<>();
        songs.add(item((byte) 2, "One", existing("one.mp3")));
        songs.add(item((byte) 2, "Two", existing("two.mp3")));
        // Two playlists both named Mix are created. The second is stored under the key Mix_0 while
        // its name stays Mix, and no Mix_1 is made.
        PlaylistStore.createPlaylistWithEntries(context, "Mix", songs, (byte) 2);
        PlaylistStore.createPlaylist(context, "Mix", item((byte) 0, "Clip", existing("clip.mp4")), (byte) 0);

        PlaylistStore.Playlist first = PlaylistStore.loadPlaylist(context, "Mix", false);
        PlaylistStore.Playlist second = PlaylistStore.loadPlaylist(context, "Mix_0", false);
        assertEquals("Mix", second.name);
        assertEquals(List.of("One", "Two"), names(first.entries));
        // count matches the number of entries written, two here.
        assertEquals(2, first.count);
        assertEquals(List.of("Clip"), names(second.entries));
        assertNull(PlaylistStore.loadPlaylist(context, "Mix_1", false));
    }

    @Test
    public void playlistTypeFilterKeepsMixedOnes() throws IOException {
        PlaylistStore.createPlaylist(context, "Songs", item((byte) 2, "One", existing("one.mp3")), (byte) 2);
        PlaylistStore.createPlaylist(context, "Photos", item((byte) 17, "Pic", existing("pic.jpg")), (byte) 17);
        PlaylistStore.createPlaylist(context, "Mixed", item((byte) 0, "Clip", existing("clip.mp4")), (byte) 0);

        List<String> forSongs = new ArrayList<>();
        // Filter 2 returns the type-2 playlist and the type-0 one but not the type-17 one. Filter
        // 20 returns all three.
        for (PlaylistStore.Playlist p : PlaylistStore.loadPlaylists(context, (byte) 2, true)) forSongs.add(p.name);
        assertTrue(forSongs.containsAll(List.of("Songs", "Mixed")));
        assertFalse(forSongs.contains("Photos"));
        assertEquals(3, PlaylistStore.loadPlaylists(context, (byte) 20, true).length);
        // header-only loading leaves the entries out
        assertNull(PlaylistStore.loadPlaylists(context, (byte) 20, true)[0].entries);
    }

    @Test
    public void playlistTracksReorderRemoveAndTheListIsDeleted() throws IOException {
        ArrayList<MediaItem> songs = new ArrayList<>();
        for (String n : new String[] {"A", "B", "C"}) songs.add(item((byte) 2, n, existing(n + ".mp3")));
        PlaylistStore.createPlaylistWithEntries(context, "Road", songs, (byte) 0);
        PlaylistStore.Playlist road = PlaylistStore.loadPlaylist(context, "Road", false);

        // The swap writes through: reloading gives C, B, A from A, B, C.
        PlaylistStore.swapEntries(context, road, 0, 2);
        assertEquals(List.of("C", "B", "A"), names(PlaylistStore.loadPlaylist(context, "Road", false).entries));
        PlaylistStore.swapEntries(context, road, 0, 3); // out of range: nothing moves
        // Index 1 of C, B, A is B, so C, A remains and the stored count drops from 3 to 2.
        PlaylistStore.removeEntry(context, road, 1);
        PlaylistStore.Playlist stored = PlaylistStore.loadPlaylist(context, "Road", false);
        assertEquals(List.of("C", "A"), names(stored.entries));
        assertEquals(2, stored.count);
        // Index 5 is past the end, so nothing is removed.
        PlaylistStore.removeEntry(context, road, 5);
        assertEquals(2, PlaylistStore.loadPlaylist(context, "Road", false).entries.length);

        PlaylistStore.deletePlaylist(context, road);
        assertNull(PlaylistStore.loadPlaylist(context, "Road", false));
        // Deleting the only playlist leaves nothing for any load, including the all-types filter
        // 20.
        assertEquals(0, PlaylistStore.loadPlaylists(context, (byte) 20, false).length);
    }

    @Test
    public void loadingAPlaylistWithCorrectionDropsMissingFilesAndSavesIt() throws IOException {
        ArrayList<MediaItem> songs = new ArrayList<>();
        songs.add(item((byte) 2, "Here", existing("here.mp3")));
        // This path is never created, so the file counts as missing.
        songs.add(item((byte) 2, "Gone", new File(context.getFilesDir(), "gone.mp3").getPath()));
        PlaylistStore.createPlaylistWithEntries(context, "Mix", songs, (byte) 0);

        // The corrected load drops the missing entry. The plain load after it shows the corrected
        // list was saved back.
        assertEquals(List.of("Here"), names(PlaylistStore.loadPlaylist(context, "Mix", true).entries));
        assertEquals(List.of("Here"), names(PlaylistStore.loadPlaylist(context, "Mix", false).entries));
    }

    @Test
    public void favouritesAreKeptPerTypeInTheOrderAdded() throws IOException {
        assertFalse(FavoritesStore.hasAny(context));
        // nothing stored for a type: an empty list, not a failure
        assertEquals(0, FavoritesStore.loadEntries(context, (byte) 0, false).length);
        // loadAll gives null, not an empty array, while nothing is stored.
        assertNull(FavoritesStore.loadAll(context));

        FavoritesStore.addEntry(context, item((byte) 0, "Beach", existing("beach.mp4")));
        FavoritesStore.addEntry(context, item((byte) 0, "Hike", existing("hike.mp4")));
        FavoritesStore.addEntry(context, item((byte) 2, "Anthem", existing("anthem.mp3")));
        assertTrue(FavoritesStore.hasAny(context));
        assertEquals(List.of("Beach", "Hike"), names(FavoritesStore.loadEntries(context, (byte) 0, false)));

        com.brivevio.caster.mediatypes.MediaTypes.MediaGroup[] groups = FavoritesStore.loadAll(context);
        // One group per type that has favourites: two types were added, so two groups.
        assertEquals(2, groups.length);
        assertEquals(0, groups[0].kind); // videos come before songs
        assertEquals(2, groups[1].kind);

        // swapEntries returns the reordered list. Index 2 in a list of two yields null and leaves
        // the stored order unchanged.
        assertEquals(List.of("Hike", "Beach"), names(FavoritesStore.swapEntries(context, (byte) 0, 0, 1)));
        assertNull(FavoritesStore.swapEntries(context, (byte) 0, 0, 2));
        assertEquals(List.of("Hike", "Beach"), names(FavoritesStore.loadEntries(context, (byte) 0, false)));
    }

    @Test
    public void favouritesAreRemovedByPathOrByIdAndClearedByType() throws IOException {
        MediaItem beach = item((byte) 0, "Beach", existing("beach.mp4"));
        // The album path is no file, and its id is set to 42 after creation, so the match below
        // can rely on the id.
        MediaItem album = item((byte) 3, "Album", "album-path");
        album.id = 42;
        FavoritesStore.addEntry(context, beach);
        FavoritesStore.addEntry(context, item((byte) 0, "Hike", existing("hike.mp4")));
        FavoritesStore.addEntry(context, album);

        FavoritesStore.saveEntry(context, beach); // removes the favourite matching the entry
        assertEquals(List.of("Hike"), names(FavoritesStore.loadEntries(context, (byte) 0, false)));
        // The album is removed as well, leaving type 3 empty.
        FavoritesStore.saveEntry(context, album);
        assertEquals(0, FavoritesStore.loadEntries(context, (byte) 3, false).length);

        FavoritesStore.clearType(context, (byte) 0);
        assertEquals(0, FavoritesStore.loadEntries(context, (byte) 0, false).length);
        // hasAny turns false because the album was already gone before type 0 was cleared.
        assertFalse(FavoritesStore.hasAny(context));
    }

    @Test
    public void favouritesOfMissingFilesAreDroppedOnTheCheckedLoad() throws IOException {
        FavoritesStore.addEntry(context, item((byte) 0, "Here", existing("here.mp4")));
        FavoritesStore.addEntry(context, item((byte) 0, "Gone", new File(context.getFilesDir(), "gone.mp4").getPath()));

        assertEquals(2, FavoritesStore.loadEntries(context, (byte) 0, false).length);
        // Only the checked load (true) drops the missing file, and it saves the result, so the
        // plain load afterwards also returns one entry.
        assertEquals(List.of("Here"), names(FavoritesStore.loadEntries(context, (byte) 0, true)));
        assertEquals(List.of("Here"), names(FavoritesStore.loadEntries(context, (byte) 0, false)));
        // loadNames returns the stored file paths, not display names.
        assertArrayEquals(new String[] {new File(context.getFilesDir(), "here.mp4").getPath()}, FavoritesStore.loadNames(context, (byte) 0));
        assertNotEquals(0, FavoritesStore.loadNames(context, (byte) 0).length);
    }
}
