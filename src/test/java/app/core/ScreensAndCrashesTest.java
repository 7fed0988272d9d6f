package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensAndCrashesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    @After
    public void reset() {
        AppSettings.instance = null;
        EventQueue.instance = null;
        SessionTracker3.instance = null;
        SessionController.instance = null;
        ViewMonitor.instance = null;
        FileCache.cacheDir = null;
        TaskDispatcher.listeners.clear();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (EventRecord2 r : EventQueue.getInstance().records) names.add(r.getName());
        return names;
    }

    @Test
    public void screensGoThroughTheHostListeners() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.root = new JSONObject();
        settings.merged = new JSONObject();
        HashMap<String, List<Object>> homeBucket = new HashMap<>();
        settings.buckets.put("Home", homeBucket);
        List<String> offered = new ArrayList<>();
        AppseeCore.addListener(token -> { throw new IllegalStateException(); });
        AppseeCore.addListener(token -> {
            offered.add(token.getValue());
            if (token.getValue().equals("main")) token.value = "Home";
            if (token.getValue().equals("ad")) token.value = " ";
        });
        EventQueue queue = EventQueue.getInstance();
        queue.logEvent("main", EventPriority.NORMAL, true);
        assertSame(homeBucket, settings.currentBuckets);
        SystemClock.sleep(10);
        queue.logEvent("ad", EventPriority.NORMAL, true);
        SystemClock.sleep(10);
        queue.logEvent(" home ", EventPriority.NORMAL, false);
        SystemClock.sleep(10);
        queue.logEvent("crash", EventPriority.CRITICAL, true);

        assertEquals(Arrays.asList("main", "ad"), offered);
        assertEquals(Arrays.asList("Home", "crash"), names());
        EventRecord2 home = queue.records.get(0);
        assertFalse(home.active);
        assertEquals(0, home.getTimestamp());
        assertTrue(queue.getLatest().active);
        assertEquals(30, queue.getLatest().getTimestamp());
    }

    @Test
    public void sameTimeAndNegativeTimeRules() throws Exception {
        EventQueue queue = EventQueue.getInstance();
        SessionTracker3.getInstance().sessionStart = SystemClock.uptimeMillis() - 5;
        queue.logEvent("a", EventPriority.NORMAL, false);
        queue.logEvent("b", EventPriority.NORMAL, false);
        queue.logEvent("c", EventPriority.CRITICAL, false);
        queue.logEvent("d", EventPriority.NORMAL, false);
        assertEquals(Arrays.asList("c", "d"), names());

        queue.clear();
        SessionTracker3.getInstance().sessionStart = SystemClock.uptimeMillis() + 100;
        long before = System.currentTimeMillis();
        queue.logEvent("e", EventPriority.NORMAL, false);
        long after = System.currentTimeMillis();
        queue.logEvent("f", EventPriority.NORMAL, true);
        EventRecord2 e = queue.records.get(0);
        assertEquals(0, e.getTimestamp());
        assertTrue(e.parentId >= before && e.parentId <= after);
        assertEquals(e.parentId, e.toJson().getLong(""));
        assertEquals(-1, queue.getLatest().parentId);
        assertEquals(0, queue.getLatest().toJson().getLong(""));
    }

    @Test
    public void recordsAndBatchesAsJson() throws Exception {
        SignedBatch batch = new SignedBatch("app", "s1", Arrays.asList("x", "y"));
        assertEquals(String.format("", TextUtils2.hashStringHex("2apps1xy")), batch.getSignature());
        JSONObject json = batch.toJson();
        assertEquals(1, json.length());
        assertEquals("y", json.getJSONArray("").getString(1));
        SignedBatch empty = new SignedBatch(null, null, null);
        assertEquals("", empty.getSessionId());
        assertEquals(0, empty.toJson().getJSONArray("").length());

        EventQueue queue = EventQueue.getInstance();
        queue.addBatch(batch, "data");
        queue.logEvent("s", EventPriority.HIGH, false);
        Object[] kept = queue.takeSnapshot(false);
        assertSame(queue.records, kept[0]);
        Object[] taken = queue.takeSnapshot(true);
        assertEquals(Collections.singletonList(batch), taken[1]);
        assertEquals(1, ((List<?>) taken[0]).size());
        assertNull(queue.getLatest());
        assertTrue(queue.batches.isEmpty());
        queue.addBatch(batch, "data");
        queue.logEvent("s", EventPriority.HIGH, false);
        queue.clear();
        assertTrue(queue.records.isEmpty() && queue.batches.isEmpty());

        assertEquals(2, new TimedLevel(7, Orientation.ROTATION_180).toJson().getInt(""));
        SettingsRecord setting = new SettingsRecord();
        setting.setLabel("l");
        setting.setEnabled(true);
        assertEquals("{\"\":true}", setting.toJson().toString());
    }

    @Test
    public void asyncListenersRunOnTheMainLooper() throws Exception {
        List<String> seen = new ArrayList<>();
        AppseeCore.addListener(token -> seen.add(token.getValue()));
        TaskDispatcher.notifyListenersMaybeAsync(l -> l.setSettingsListener(new Token("t")), true);
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("t"), seen);
        assertTrue(TaskDispatcher.isMainThread());
        boolean[] onWorker = {true};
        Thread worker = new Thread(() -> onWorker[0] = TaskDispatcher.isMainThread());
        worker.start();
        worker.join();
        assertFalse(onWorker[0]);
    }

    @Test
    public void crashReachesReplacedHandlerAndClosesSession() throws Exception {
        List<Throwable> caught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> caught.add(ex));
        AppseeCore.start(RuntimeEnvironment.getApplication(), "key");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(ViewMonitor.getInstance().application != null);
        EventQueue.getInstance().logEvent("s", EventPriority.NORMAL, false);

        RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(() -> { throw boom; });
        thread.start();
        thread.join();

        assertEquals(Collections.singletonList(boom), caught);
        assertNull(ViewMonitor.getInstance().application);
        assertNull(EventQueue.getInstance().getLatest());
        assertFalse(CrashHandler.isHandling());
    }

    @Test
    public void closedSessionSavedWithCrash() throws Exception {
        ContextProvider.application = RuntimeEnvironment.getApplication();
        FileCache.cacheDir = folder.getRoot();
        EventQueue.getInstance().logEvent("s", EventPriority.NORMAL, false);
        EventQueue.getInstance().addBatch(new SignedBatch("a", "b", null), "");
        SessionController.getInstance().startSession(new ErrorReport(new IllegalStateException("boom")));

        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        JSONObject session = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        assertEquals(1, session.getJSONArray("records").length());
        assertEquals(1, session.getJSONArray("batches").length());
        JSONObject crash = session.getJSONObject("crash");
        assertEquals(IllegalStateException.class.getName(), crash.getString("class"));
        assertEquals("boom", crash.getString("message"));
        assertTrue(crash.getString("stackTrace").contains("closedSessionSavedWithCrash"));
        assertNull(EventQueue.getInstance().getLatest());
    }
}
