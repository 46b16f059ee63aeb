/*
 * Runs DriveFilesLoader against a Drive client whose HTTP transport is mocked, so every request
 * URL is recorded and every response is the same one-file listing. The loader runs once for the
 * root, is then pointed at a folder and runs again. Its listener results go through a main-looper
 * Handler and are checked after that looper is idled, along with the Drive query sent each time.
 */
package com.brivevio.caster.cloud.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** The Drive browser lists the root, then a folder's files, delivered on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveFilesLoaderTest {

    @Test
    public void listsRootThenFolderAndDeliversOnHandler() throws Exception {
        final List<String> urls = new ArrayList<>();
        // URLs are recorded in request order, so index 0 is the root listing and index 1 the
        // folder listing.
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, final String url) {
                urls.add(url);
                return new MockLowLevelHttpRequest() {
                    @Override
                    public LowLevelHttpResponse execute() {
                        // Both listings get this body, so the root callback sees the name clip.mp4
                        // and the folder callback sees the id f1.
                        return new MockLowLevelHttpResponse().setContentType("application/json")
                                .setContent("{\"files\":[{\"id\":\"f1\",\"name\":\"clip.mp4\",\"mimeType\":\"video/mp4\"}]}");
                    }
                };
            }
        };
        Drive drive = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), null).setApplicationName("Caster").build();
        final List<String> delivered = new ArrayList<>();
        DriveFilesLoader loader = new DriveFilesLoader(new Handler(Looper.getMainLooper()), drive, null,
                new DriveFilesLoader.DriveFilesListener() {
                    @Override
                    public void onRootFilesLoaded(FileList fileList) {
                        delivered.add("root " + fileList.getFiles().get(0).getName());
                    }

                    @Override
                    public void onFolderFilesLoaded(FileList fileList, boolean append) {
                        delivered.add("folder " + fileList.getFiles().get(0).getId() + " " + append);
                    }
                });

        // Calling run directly keeps both listings on the test thread. setFolder between the two
        // runs switches the second one from the root to folder F9, with append true.
        loader.run();
        loader.setFolder("F9", true);
        loader.run();
        // Runs the tasks queued on the main looper, so both deliveries have been made before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, delivered.size());
        assertEquals("root clip.mp4", delivered.get(0));
        assertEquals("folder f1 true", delivered.get(1));
        // The query sits URL-encoded in the request URL, so it is decoded before the plain-text
        // match; the root is addressed by the literal id root.
        assertTrue(URLDecoder.decode(urls.get(0), "UTF-8").contains("q='root' in parents and trashed = false"));
        assertTrue(URLDecoder.decode(urls.get(1), "UTF-8").contains("q='F9' in parents and trashed = false"));
    }
}
