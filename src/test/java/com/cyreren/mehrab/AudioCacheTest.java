/*
 * Exercises the download cache end to end. Most tests launch the Audio626550 screen through Host,
 * point its row 2 at a local HttpServer, pick context menu groups, and then wait on
 * AudioCacheService state, files on disk or broadcasts. The other tests work on AudioCacheMap
 * directly, or start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheService with
 * intents, to check saving, loading, merging and eviction. Every handler shares the release latch,
 * which keeps a short response trickling until tearDown opens it. setUp starts the server and
 * calls Host.install before each test.
 */
package com.cyreren.mehrab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.cyreren.mehrab.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through Audio626550's context menu and the real cache services, against an
 * HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Body of /files/sample.ogg: 3000 zero bytes, compared byte for byte with the file the cache
     * stores.
     */
    private static final byte[] AUDIO = new byte[3000];
    /**
     * Opened only in tearDown. Until then, send keeps trickling any response whose declared length
     * exceeds its body. After it, the trickle loop stops at its next 50 ms wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Context context;
    private Audio626550 activity;
    private AudioCacheService cache;
    /**
     * Full URL of row 2 as set by launch; the assertions look up cache entries by this string.
     */
    private String url;

    @Before
    public void setUp() throws IOException {
        // The cache services run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is why URLs are built later from
        // server.getAddress().getPort(). Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each exchange on its own thread, so a trickling /slow.ogg response
        // blocks neither other requests nor the server's dispatcher.
        server.setExecutor(Executors.newCachedThreadPool());
        // The declared length equals the body length, so send writes once and returns without
        // trickling.
        server.createContext("/files/sample.ogg", exchange -> send(exchange, "audio/ogg", AUDIO, AUDIO.length));
        // A 200 reply typed text/html, which downloadRules expects to end in ERROR; 7 is the byte
        // length of the body.
        server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html/>".getBytes(), 7));
        // Sends 100 KB of a megabyte, then a trickle.
        server.createContext("/slow.ogg", exchange -> send(exchange, "audio/ogg", new byte[100000], 1000000));
        server.start();
        Host.install();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping, so every handler thread still in its trickle loop ends
        // instead of writing on toward the full length.
        release.countDown();
        // Delay 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Replies 200 with a Content-Length of length and writes body. When body is shorter, it then
     * adds 1000-byte chunks about every 50 ms until length is reached or release opens. For
     * /slow.ogg that is 100000 bytes first, then up to 900 chunks, about 45 s, long enough to
     * cancel a running download.
     */
    private void send(HttpExchange exchange, String type, byte[] body, int length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length is sent as a fixed Content-Length, so the client keeps reading for all
        // of it while the body trickles.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
            out.flush();
            // a short body goes on as a trickle until the test ends
            for (int sent = body.length; sent < length && !release.await(50, TimeUnit.MILLISECONDS); sent += 1000) {
                // Each pass adds 1000 bytes to sent. await returns true once release opens, and
                // that ends the loop.
                out.write(new byte[1000]);
                // Flushed per chunk so the bytes reach the client at once rather than waiting in a
                // buffer.
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Launches the screen with the remote track (row 2) served from path on the test server. */
    private void launch(String path) {
        activity = Host.launch();
        // The cache service whose entries, paths and foreground state the assertions read.
        cache = Host.service(AudioCacheService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 2 holds the remote track. Its url is replaced before any menu action, so the cache
        // keys its entry on the test server address.
        AudioItem remote = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2);
        // The same string goes to the item and to the url field, so getItem(url) finds the entry
        // that the menu action creates.
        remote.url = url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Picks the row's context menu entry of the group, which must be offered. */
    private void select(int group, int row) {
        // Host.select returns false when the group is missing from the row's menu; the message
        // names the group, so such a failure is easy to read.
        assertTrue("menu group " + group + " not offered", Host.select(activity, row, group));
    }

    private void download() {
        // Group 12 starts a plain download of row 2.
        select(12, 2);
        // These tests take a pinned entry as the sign that the download finished and was kept.
        assertTrue(Host.runUntil(() -> cache.getItem(url).pinned, 5000));
    }

    @Test
    public void downloadFromMenuLandsFileAndPinsEntry() throws IOException {
        launch("/files/sample.ogg");
        download();
        CacheItem item = cache.getItem(url);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(cache.isReady(url));
        // The stored file must hold exactly the 3000 bytes the server sent.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        // The entry's path is its fileName inside the service's current cache directory.
        assertEquals(new File(cache.getCurrentPath(), item.fileName).getPath(), item.path);
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntent() {
        launch("/files/sample.ogg");
        // Group 11 downloads row 2 and then plays it.
        select(11, 2);
        // The autoplay request shows up as a started service intent with the PLAY action; runUntil
        // keeps pumping until it appears.
        assertTrue(Host.runUntil(() -> Host.startedWith("com.cyreren.mehrab.audio.action.PLAY") != null, 5000));
        // TRACK_INDEX must name row 2; the -1 default makes a missing extra fail.
        assertEquals(2, Host.startedWith("com.cyreren.mehrab.audio.action.PLAY").getIntExtra("com.cyreren.mehrab.extra.TRACK_INDEX", -1));
        // A download made for playback pins the entry as well.
        assertTrue(cache.getItem(url).pinned);
    }

    /** A download for a cache file other than the current one is recorded there by the updater. */
    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws IOException {
        // The key is built by hand because this test launches no screen.
        String key = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/sample.ogg";
        File to = new File(context.getCacheDir(), "other.ogg");
        Intent play = new Intent("test.PLAY", null, context, AudioService.class);
        // FileDownloader is started directly. FROM_URI is the source, TO_PATH the target file,
        // AUDIO_CACHE_FILENAME the cache file to record into, and AUTOPLAY with AUTOPLAY_INTENT
        // what to fire when done. The action test.PLAY tells this PendingIntent's delivery apart
        // from other service starts.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra("com.cyreren.mehrab.extra.FROM_URI", key)
                .putExtra("com.cyreren.mehrab.extra.TO_PATH", to.getPath())
                .putExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra("com.cyreren.mehrab.extra.AUTOPLAY", true)
                .putExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT",
                        PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(Host.runUntil(() -> Host.startedWith("test.PLAY") != null, 5000));
        // Reading other.dat back from disk shows the entry reached that file, not just memory.
        CacheItem item = AudioCacheMap.read(context.getFileStreamPath("other.dat")).getItem(key);
        assertTrue(item.pinned);
        // The recorded path is the TO_PATH given, not a path in the cache directory.
        assertEquals(to.getPath(), item.path);
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadMidway() {
        launch("/slow.ogg");
        select(12, 2);
        // Taken before the transfer ends; partial data lives at this path plus .part.
        String path = cache.getFilePath(url);
        // Waits until bytes have landed and the status is DOWNLOADING, so the cancel meets a
        // running transfer; the 900 KB trickle keeps it running.
        assertTrue(Host.runUntil(() -> new File(path + ".part").length() > 0
                && cache.getItem(url).status == CacheStatus.DOWNLOADING, 5000));
        // Group 13 cancels the download.
        select(13, 2);
        assertTrue(Host.runUntil(() -> cache.getItem(url).status == CacheStatus.CANCELLED, 5000));
        // A cancelled download leaves neither the partial file nor a finished one.
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).pinned);
    }

    /** A download begun for the cache file the service has since left still ends its foreground work. */
    @Test
    public void cancelAfterSwitchingCacheFilesEndsTheDownload() {
        launch("/slow.ogg");
        select(12, 2);
        assertTrue(Host.runUntil(() -> cache.getItem(url).status == CacheStatus.DOWNLOADING, 5000));
        // Moves the service to other.dat while the download recorded in the previous cache file is
        // still running.
        cache.switchCacheFile("other.dat", false);
        // Cancels by intent to FileDownloader, naming the download by its FROM_URI.
        context.startService(new Intent("com.cyreren.mehrab.FileDownloader.action.CANCEL", null, context,
                FileDownloader.class).putExtra("com.cyreren.mehrab.extra.FROM_URI", url));
        // The download must leave the pending set even though its cache file is no longer current.
        assertTrue(Host.runUntil(() -> !cache.isPendingDownload(url), 5000));
        // The shadow shows the cache service called stopForeground after the cancelled work ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        launch("/files/sample.ogg");
        download();
        String path = cache.getFilePath(url);
        // Group 19 deletes the cached copy of row 2.
        select(19, 2);
        // The entry itself remains but loses its pin, and its file is gone.
        assertTrue(Host.runUntil(() -> !cache.getItem(url).pinned, 5000));
        assertFalse(new File(path).exists());
    }

    /**
     * A pinned entry whose file went is unpinned; a pinned entry whose file is there stays.
     */
    @Test
    public void cacheSyncUnpinsADeletedFile() throws IOException {
        // The first argument is the entry limit, as fullMapDropsItsOldestUnpinnedEntry shows with
        // 2; null gives no deletion callback.
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Only track1.ogg gets a real file, written at the path createFilePath gives for that key.
        String kept = map.createFilePath("track1.ogg");
        new File(kept).getParentFile().mkdirs();
        Files.write(new File(kept).toPath(), AUDIO);
        // Key of row 2's track, taken from the resource array; no file is written for it.
        String gone = context.getResources().getStringArray(R.array.Audio626550_track_files)[2];
        for (String key : new String[] {"track1.ogg", gone}) {
            // Both entries are recorded as downloaded and pinned, with paths from createFilePath.
            map.setFilePath(key, map.createFilePath(key));
            map.setStatus(key, CacheStatus.DOWNLOADED);
            map.setPinned(key, true);
        }
        // Installs the map as the in-memory audio_cache.dat before launch, so the sync at start
        // checks these two entries.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        Host.launch();
        cache = Host.service(AudioCacheService.class);
        // The entry with no file on disk is unpinned.
        assertTrue(Host.runUntil(() -> !cache.getItem(gone).pinned, 5000));
        // The entry whose file exists keeps its pin.
        assertTrue(cache.getItem("track1.ogg").pinned);
    }

    @Test
    public void downloadRules() {
        // text/html is refused
        launch("/page.html");
        // First rule: a download of an HTML page.
        select(12, 2);
        // The text/html reply ends in ERROR, and no file is written.
        assertTrue(Host.runUntil(() -> cache.getItem(url).status == CacheStatus.ERROR, 5000));
        assertFalse(new File(cache.getFilePath(url)).exists());

        // a cached file is not fetched again
        List<Intent> broadcasts = new ArrayList<>();
        // Collects ALREADY_IN_CACHE broadcasts. The filter gets CATEGORY_DEFAULT through an
        // initializer block in an anonymous IntentFilter subclass.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.cyreren.mehrab.AudioCache.broadcast.ALREADY_IN_CACHE") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        // Same server, now the audio file, so this url is a fresh key.
        url = url.replace("/page.html", "/files/sample.ogg");
        // Nothing is cached yet, so a download starts and the call returns true.
        assertTrue(cache.downloadIfMissing(url));
        assertTrue(Host.runUntil(() -> cache.getItem(url).pinned, 5000));
        // The second call on the now cached url also returns true. The broadcast count below shows
        // it answers with ALREADY_IN_CACHE instead of fetching again.
        assertTrue(cache.downloadIfMissing(url));
        Host.run();
        // With nothing to fetch, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Exactly one broadcast, since the first call, made before caching, sent none.
        assertEquals(1, broadcasts.size());
        // TO_PATH in the broadcast is the cached file's path.
        assertEquals(cache.getFilePath(url), broadcasts.get(0).getStringExtra("com.cyreren.mehrab.extra.TO_PATH"));

        // without a network nothing is fetched
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Third rule: with no active network nothing is fetched.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The query suffix makes a key never seen before.
        String offline = url + "?offline";
        // downloadIfMissing returns false offline, and the key stays uncached.
        assertFalse(cache.downloadIfMissing(offline));
        Host.run();
        assertFalse(cache.isCached(offline));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        String key = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/sample.ogg";
        String path = old.createFilePath(key);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), AUDIO);
        old.setFilePath(key, path);
        old.setStatus(key, CacheStatus.DOWNLOADED);
        old.setPinned(key, true);
        // Audio626550_cache.dat holds one downloaded, pinned entry whose file exists; the service
        // is expected to merge it at start.
        File oldFile = context.getFileStreamPath("Audio626550_cache.dat");
        old.write(oldFile);
        // launch sets row 2's url to this same key.
        launch("/files/sample.ogg");
        // Once merged, the old file is deleted.
        assertTrue(Host.runUntil(() -> !oldFile.exists(), 5000));
        // The merged entry is ready in the current cache, and the service then reports the old
        // name as not found.
        assertTrue(cache.isReady(key));
        assertTrue(AudioCacheService.isNotFound(context, "Audio626550_cache.dat"));
    }

    @Test
    public void saverAndLoaderRoundTrip() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://a/1.ogg", "/x/1.ogg");
        // Entry 1 is downloaded, 42 bytes, pinned and at /x/1.ogg; entry 2 is only DOWNLOADING.
        map.setItemSizeAndStatus("http://a/1.ogg", 42, CacheStatus.DOWNLOADED);
        map.setPinned("http://a/1.ogg", true);
        map.setStatus("http://a/2.ogg", CacheStatus.DOWNLOADING);
        // Puts the map in memory under round.dat, the name the AudioCacheSaver intent below
        // carries.
        AudioCacheService.putCacheMap("round.dat", map);
        context.startService(new Intent(context, AudioCacheSaver.class)
                .putExtra("com.cyreren.mehrab.extra.FILENAME", "round.dat"));
        // Waits for the saver to write the file.
        assertTrue(Host.runUntil(() -> context.getFileStreamPath("round.dat").exists(), 5000));
        // Clearing the in-memory map means the next non-null value can only come from
        // AudioCacheLoader reading the file.
        AudioCacheService.putCacheMap("round.dat", null);
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra("com.cyreren.mehrab.extra.FILENAME", "round.dat"));
        assertTrue(Host.runUntil(() -> AudioCacheService.getCacheMap("round.dat") != null, 5000));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("round.dat");
        CacheItem item = loaded.getItem("http://a/1.ogg");
        assertTrue(item.pinned);
        assertEquals(42, item.size);
        assertEquals("/x/1.ogg", loaded.getFilePath("http://a/1.ogg"));
        // fileName is the last path segment: /x/1.ogg gives 1.ogg.
        assertEquals("1.ogg", item.fileName);
        // An entry saved as DOWNLOADING comes back QUEUED and unpinned.
        assertEquals(CacheStatus.QUEUED, loaded.getStatus("http://a/2.ogg"));
        assertFalse(loaded.getItem("http://a/2.ogg").pinned);
    }

    /** A load of a file other than the current cache file ends, so it can be loaded again. */
    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws IOException {
        // An empty map is written to disk as other.dat.
        new AudioCacheMap(10, null).write(context.getFileStreamPath("other.dat"));
        // This only brings up the cache service; other.dat is loaded by intent below.
        Host.service(AudioCacheService.class);
        // Two rounds: the second load can only succeed if the first one ended.
        for (int i = 0; i < 2; i++) {
            // Clears the map so each round waits for a fresh load.
            AudioCacheService.putCacheMap("other.dat", null);
            context.startService(new Intent("com.cyreren.mehrab.AudioCache.action.LOAD_CACHE", null, context,
                    AudioCacheService.class).putExtra("com.cyreren.mehrab.extra.FILENAME", "other.dat"));
            assertTrue(Host.runUntil(() -> AudioCacheService.getCacheMap("other.dat") != null, 5000));
        }
    }

    /** A change made after the saver wrote, before its answer arrives, is saved by the next save of changes. */
    @Test
    public void aChangeWhileASaveIsInFlightIsSavedNext() throws Exception {
        cache = Host.service(AudioCacheService.class);
        cache.setStatus("http://a/1.ogg", CacheStatus.DOWNLOADED);
        // Asks for a save of changes.dat holding a/1. The started intents are then cleared, so the
        // saver runs only as called below.
        cache.saveCache("changes.dat");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Runs the saver's work on the test thread, so the file is written now with only a/1.
        Host.service(AudioCacheSaver.class).onHandleIntent(
                new Intent().putExtra("com.cyreren.mehrab.extra.FILENAME", "changes.dat"));
        // The sleeps keep the a/2 change apart in time from the write before it and from the
        // answer after it.
        Thread.sleep(5);
        cache.setStatus("http://a/2.ogg", CacheStatus.DOWNLOADED);
        Thread.sleep(5);
        // Delivers what the saver queued in reply.
        Host.run();
        // A save with ONLY_IF_CHANGED must still treat a/2 as unsaved.
        context.startService(new Intent("com.cyreren.mehrab.AudioCache.action.SAVE_CACHE", null, context,
                AudioCacheService.class).putExtra("com.cyreren.mehrab.extra.FILENAME", "changes.dat")
                .putExtra("com.cyreren.mehrab.extra.ONLY_IF_CHANGED", true));
        Host.run();
        // a/2 on disk shows the answer to the earlier save did not mark the later change as saved.
        assertTrue(AudioCacheMap.read(context.getFileStreamPath("changes.dat")).containsItem("http://a/2.ogg"));
    }

    @Test
    public void fullMapDropsItsOldestUnpinnedEntry() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Limit 2; the callback records each deleted file with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (file, path, ok) -> deleted.add(file + " " + ok));
        for (String key : new String[] {"a", "b"}) {
            // Real files, so the deletion can be checked on disk.
            File file = new File(context.getCacheDir(), key);
            Files.write(file.toPath(), AUDIO);
            map.setFilePath(key, file.getPath());
        }
        // a is the oldest entry but pinned, so it cannot be dropped.
        map.setPinned("a", true);
        // A third entry, c, takes the map past its limit of 2.
        map.setStatus("c", CacheStatus.QUEUED);
        assertTrue(map.containsItem("a") && map.containsItem("c"));
        // b, the oldest unpinned entry, is dropped, its file is removed, and the callback reports
        // success.
        assertFalse(map.containsItem("b"));
        assertFalse(new File(context.getCacheDir(), "b").exists());
        assertEquals(List.of("b true"), deleted);
    }
}
