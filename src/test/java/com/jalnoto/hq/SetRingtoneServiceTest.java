/*
 * Tests SetRingtoneService by starting it with an item, the playlist's asset folder and a sound
 * type, then checking which broadcast it sent and what the in-memory MediaStore and the
 * RingtoneManager setting hold. setUp registers one provider under both media authorities and a
 * local receiver that reduces each broadcast action to its last segment. setSound runs the service
 * on the test thread and idles the main looper so the broadcast arrives. defaultSound then follows
 * the default URI back to the row that was inserted.
 */
package com.jalnoto.hq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A track of Audio141955 (asset, asset, remote file, live stream) made the default ringtone,
 * notification or alarm sound, as the screens start SetRingtoneService, and its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's MediaStore: keeps the inserted rows and tells their MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row n sits at index n - 1, so the id returned by insert maps back to its values.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Only ids returned by insert are valid here; any other id falls outside the list.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * One instance serves both authorities, so inserts and type lookups see the same rows.
     */
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();
    private final List<String> outcomes = new ArrayList<>();
    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // RingtoneManager asks for the type with the user id in the authority
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        IntentFilter filter = new IntentFilter("com.jalnoto.hq.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.jalnoto.hq.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so the ERROR action is recorded as "ERROR".
                outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio141955_track_files,
                R.array.Audio141955_track_titles, R.array.Audio141955_track_descriptions,
                R.array.Audio141955_track_types).getPlaylist();
    }

    @After
    public void tearDown() {
        // Registers null under the name the remote test used, so its cache map does not carry into
        // other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Starts the service as the screens do and returns the broadcast outcome. */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jalnoto.hq.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
        intent.putExtra("com.jalnoto.hq.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously on the test thread, so by the next line the service
        // has finished its work.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The broadcast is only delivered once the main looper runs; if no broadcast was ever
        // sent, the get below fails with an index of -1.
        shadowOf(getMainLooper()).idle();
        return outcomes.get(outcomes.size() - 1);
    }

    /** The MediaStore row the default sound of this type points at. */
    private ContentValues defaultSound(int type) {
        // The setting holds a media URI whose id came from MediaStoreProvider.insert.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
    }

    private static byte[] bytesOf(ContentValues row) throws IOException {
        return Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath());
    }

    @Test
    public void assetBecomesEachKindOfDefaultSound() throws IOException {
        byte[] asset;
        // The file the service writes must match the asset byte for byte.
        try (InputStream in = app.getAssets().open(playlist.getItemUri(0))) {
            asset = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // Each pass sets the same item as a different type, so each inserts a new row and the
        // three defaults point at separate rows.
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", setSound(playlist.getItem(0), types[i]));
            ContentValues row = defaultSound(types[i]);
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]),
                    new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile());
            assertArrayEquals(asset, bytesOf(row));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(playlist.getItem(0).title, row.getAsString(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void remoteFileIsFetchedOrTakenFromTheCache() throws IOException {
        // The server is closed when the block ends, so the assertion that follows checks the copy
        // the service already made.
        try (MediaHostServer server = MediaHostServer.start(MediaHostServer.defaultFolder(), MediaHostServer.PORT)) {
            assertEquals("RINGTONE_SET", setSound(playlist.getItem(2), RingtoneManager.TYPE_NOTIFICATION));
        }
        assertArrayEquals(Files.readAllBytes(new File(MediaHostServer.defaultFolder(), "podcast/audio141955_episode1.wav").toPath()),
                bytesOf(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));

        // The cached file holds different bytes from the server's, and no server is running now,
        // so success here can only come from the cache.
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        cacheMap.setFlag(playlist.getItemUri(2), true);
        File cached = new File(cacheMap.getPath(playlist.getItemUri(2)));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached copy".getBytes(StandardCharsets.US_ASCII));
        try {
            assertEquals("RINGTONE_SET", setSound(playlist.getItem(2), RingtoneManager.TYPE_ALARM));
            assertArrayEquals("cached copy".getBytes(StandardCharsets.US_ASCII), bytesOf(defaultSound(RingtoneManager.TYPE_ALARM)));
        } finally {
            // Removed even on failure so the cached file does not leak into later runs.
            cached.delete();
        }
    }

    @Test
    public void refusesLiveStreamsOtherTypesAndUnreachableFiles() {
        assertEquals("ERROR", setSound(playlist.getItem(3), RingtoneManager.TYPE_RINGTONE));
        // 3 is none of the single type constants RingtoneManager defines (1, 2 and 4).
        assertEquals("ERROR", setSound(playlist.getItem(0), 3));
        AudioItem missing = new AudioItem("http://localhost:8765/podcast/missing.wav", "Missing", null, AudioItem.TrackType.FILE);
        assertEquals("ERROR", setSound(missing, RingtoneManager.TYPE_RINGTONE));
        // None of the three refusals may have written the setting, so the default ringtone stays
        // unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
