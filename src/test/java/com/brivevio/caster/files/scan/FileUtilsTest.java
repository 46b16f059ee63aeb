/*
 * Tests FileUtils on a JUnit temporary folder. FileSearchTask walks the given roots for media
 * files whose names hold every query term and reports through a listener. toFileInfos turns a
 * directory listing into folders, then media files. The file helper creates parent folders and
 * writes one byte, which is enough for these name-based checks.
 */
package com.brivevio.caster.files.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivevio.caster.files.model.LocalFileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Filename search rules: all terms, any order, any case, media files only; a new query narrows what was found. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
        return f;
    }

    @Test
    public void searchMatchesEveryTermInMediaNamesBelowTheRoots() throws Exception {
        file("a/Live Song.MP3");
        file("a/b/song live.mp4");
        file("a/song notes.txt");
        file("c/other live.jpg");
        file("d/live song.mp3");
        final List<String> published = new ArrayList<>();
        final boolean[] done = {false};
        FileUtils.SearchListener listener = new FileUtils.SearchListener() {
            @Override
            public void onResultsUpdated(List<File> results) {
                // Each update replaces the whole list and sorts it, so only the latest result set
                // is checked.
                published.clear();
                for (File f : results) published.add(f.getName());
                Collections.sort(published);
            }

            @Override
            public void hasApp() {
                // The test checks that hasApp was called by the time the looper is idle.
                done[0] = true;
            }
        };

        // Roots are a and c, which leaves three of the five files out. d/live song.mp3 is outside
        // both roots, song notes.txt is not media and lacks live, and other live.jpg lacks song.
        // The remaining two match in any order and case, one from the nested b folder and one with
        // an upper-case MP3 extension.
        FileUtils.FileSearchTask task = new FileUtils.FileSearchTask(
                new File[]{new File(tmp.getRoot(), "a"), new File(tmp.getRoot(), "c")}, "song LIVE", true, listener,
                new ArrayList<File>());
        // run is called on the test thread; idling the main looper then delivers the listener
        // calls.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, done[0]);
        assertEquals("[Live Song.MP3, song live.mp4]", published.toString());

        // a narrower query drops found files that no longer match, seeded ones included
        List<File> seeded = new ArrayList<>();
        seeded.add(new File(tmp.getRoot(), "a/Live Song.MP3"));
        seeded.add(new File(tmp.getRoot(), "a/b/song live.mp4"));
        FileUtils.FileSearchTask narrowed = new FileUtils.FileSearchTask(new File(tmp.getRoot(), "c"), "song", true,
                listener, seeded);
        // setQuery replaces song with mp4 before the run, and the seeded files are checked again.
        // Live Song.MP3 is dropped even though it was seeded. song live.mp4 stays because the
        // extension is part of the name being matched.
        narrowed.setQuery("mp4");
        narrowed.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[song live.mp4]", published.toString());
    }

    @Test
    public void fileInfosListFoldersFirstThenMediaFilesByName() throws Exception {
        File dir = new File(tmp.getRoot(), "m");
        new File(dir, "zeta").mkdirs();
        new File(dir, "Alpha").mkdirs();
        file("m/b.mp3");
        file("m/a.mkv");
        file("m/readme.txt");
        LocalFileInfo[] infos = FileUtils.toFileInfos(dir.listFiles());
        StringBuilder names = new StringBuilder();
        for (LocalFileInfo i : infos) names.append(i.name).append(i.isDirectory ? "/" : ":" + i.fileType).append(' ');
        // Folders come first, then files by name. readme.txt is dropped, and each media file gets
        // a type number: 1 for mkv and 0 for mp3 here.
        assertEquals("Alpha/ zeta/ a.mkv:1 b.mp3:0 ", names.toString());
        // An empty listing yields null, not an empty array.
        assertNull(FileUtils.toFileInfos(new File[0]));
    }
}
