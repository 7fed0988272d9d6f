package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.util.Log;

import com.appsee.AppseeBackgroundUploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FilesLogsPinningTest {
    // openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -subj /CN=pinned.test
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBhDCCASmgAwIBAgIUZJq+95fj6wVmsVVviHKyIhN/EEAwCgYIKoZIzj0EAwIw\n"
            + "FjEUMBIGA1UEAwwLcGlubmVkLnRlc3QwIBcNMjYxMjE3MDIwOTUzWhgPMjEyNjEx\n"
            + "MjMwMjA5NTNaMBYxFDASBgNVBAMMC3Bpbm5lZC50ZXN0MFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAEjVDd5amcn2veODPcYg5cGDbT6iF5+peeAq1jIslXQazVocuk\n"
            + "kCGFUanypCuNdY65wvfkCGu5I+qmwrWNcVQTJKNTMFEwHQYDVR0OBBYEFDbsJHEo\n"
            + "CMbsG5e+B7LcHhIjCoCqMB8GA1UdIwQYMBaAFDbsJHEoCMbsG5e+B7LcHhIjCoCq\n"
            + "MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAOx5Y8RlAqFsj90B\n"
            + "H6PJwuj6nEFTYNyKUqPdEaDm6hNrAiEAhjJMbLw2xaHxseT98tF1U+kVBJNol3hY\n"
            + "NETjPKqfs2I=\n"
            + "-----END CERTIFICATE-----\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void reset() {
        FileCache.cacheDir = null;
        AppSettings.instance = null;
        ViewMonitor.instance = null;
        SessionStorage.state = null;
        CounterRegistry.instance = null;
        AppseeCore.LOG_LEVEL = 1;
        AppseeLogger.debugEnabled = false;
        ShadowLog.clear();
    }

    private File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("appsee");
    }

    // The sibling's path is a hidden format ("" here): the deflate cannot open it and the original comes back
    @Test
    public void compressFileFallsBackToOriginalAndSkipsMissingOrZip() throws Exception {
        File orig = write(new File(folder.getRoot(), "data.bin"), "payload payload payload");
        assertSame(orig, FileCache.compressFile(orig));
        assertEquals("payload payload payload", read(orig));
        assertArrayEquals(new String[] {"data.bin"}, folder.getRoot().list());
        assertFalse(logs().isEmpty());

        assertNull(FileCache.compressFile(new File(folder.getRoot(), "missing.bin")));
        File zip = new File(folder.getRoot(), "done.zip");
        assertSame(zip, FileCache.compressFile(zip));
    }

    @Test
    public void copyRecursiveMovesTreeAndDeleteContentRemovesIt() throws Exception {
        File src = folder.newFolder("src");
        write(new File(src, "a.txt"), "A");
        write(new File(src, "sub/b.txt"), "B");
        File dest = new File(folder.getRoot(), "dest");
        FileCache.copyRecursive(src, dest);
        assertEquals("A", read(new File(dest, "a.txt")));
        assertEquals("B", read(new File(dest, "sub/b.txt")));
        assertEquals(0, src.list().length);

        File empty = folder.newFolder("empty");
        FileCache.copyRecursive(empty, new File(folder.getRoot(), "none"));
        assertFalse(new File(folder.getRoot(), "none").exists());
        try {
            FileCache.copyRecursive(new File(folder.getRoot(), "absent"), new File(dest, "x"));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof FileNotFoundException);
        }

        FileCache.deleteContent(dest);
        assertFalse(dest.exists());
        FileCache.deleteContent(null);
        FileCache.deleteContent(dest);
    }

    @Test
    public void cacheWorksOnCallerNamedFiles() throws Exception {
        FileCache.cacheDir = folder.getRoot();
        FileCache.saveBytes("one.bin", "0123456789".getBytes(StandardCharsets.UTF_8));
        write(new File(folder.getRoot(), "d/two.txt"), "xy");
        write(new File(folder.getRoot(), SessionStorage.FILE_NAME), "{}");

        File one = FileCache.getExistingFile("one.bin");
        byte[] buf = new byte[3];
        assertEquals(3, FileCache.readAt(one, 4, buf));
        assertEquals("456", new String(buf, StandardCharsets.UTF_8));
        assertEquals("0123456789", FileCache.readString(one));
        assertNull(FileCache.readString(new File(folder.getRoot(), "nope")));
        assertNull(FileCache.getExistingFile("nope"));
        assertEquals(14, FileCache.sizeOf(folder.getRoot()));
        assertTrue(FileCache.hasMinSize(14));
        assertFalse(FileCache.hasMinSize(15));

        assertEquals(2, FileCache.listFiles((d, n) -> true).size());
        FileCache.deleteFiltered((d, n) -> !n.startsWith("one"));
        assertTrue(one.exists());
        assertFalse(new File(folder.getRoot(), "d/two.txt").exists());
        FileCache.clearAll();
        assertFalse(one.exists());
        assertTrue(new File(folder.getRoot(), SessionStorage.FILE_NAME).exists());
    }

    @Test
    public void hiddenCacheDirRefusesWritesAndListsNothing() {
        AppseeCore.start(RuntimeEnvironment.getApplication(), "key");
        try {
            FileCache.saveBytes("one.bin", new byte[] {1});
            fail();
        } catch (IOException expected) {
        }
        assertEquals(new File(""), FileCache.getCacheDir());
        assertTrue(FileCache.listFiles((d, n) -> true).isEmpty());
    }

    @Test
    public void clearEntryDeletesItsFileAndStateKey() throws Exception {
        FileCache.cacheDir = folder.getRoot();
        FileCache.saveBytes("entry", new byte[] {1});
        SessionStorage.put("entry", "v");
        SessionStorage.put("kept", "k");
        FileCache.clearEntry("entry");
        assertFalse(new File(folder.getRoot(), "entry").exists());
        assertFalse(SessionStorage.getState().has("entry"));
        SessionStorage.state = null;
        assertFalse(SessionStorage.getState().has("entry"));
        assertEquals("k", SessionStorage.getState().getString("kept"));
    }

    @Test
    public void logLevelsAndSampledVerbose() {
        AppseeLogger.setLogLevel(2);
        assertFalse(AppseeLogger.isLoggable(1));
        assertTrue(AppseeLogger.isLoggable(2));
        assertTrue(AppseeLogger.isLoggable(3));

        AppseeLogger.setLogLevel(0);
        ViewMonitor.getInstance().pollCount = 3;
        assertTrue(AppseeLogger.isLoggable(0));
        AppSettings.getInstance().flags = Feature.fromMask(1L << Feature.SAMPLED_VERBOSE_LOGGING.ordinal());
        assertFalse(AppseeLogger.isLoggable(0));
        assertTrue(AppseeLogger.isLoggable(1));
        ViewMonitor.getInstance().pollCount = 10;
        assertTrue(AppseeLogger.isLoggable(0));
    }

    @Test
    public void writeLogGoesToLogcatByLevel() {
        AppseeLogger.writeLog("quiet", null, 0, false);
        assertTrue(logs().isEmpty());
        AppseeLogger.writeLog("info", null, 1, false);
        AppseeLogger.writeLog("warn", null, 3, false);
        AppseeLogger.writeLog("err", new Exception(), 1, true);
        List<ShadowLog.LogItem> items = logs();
        assertEquals(3, items.size());
        assertEquals(Log.DEBUG, items.get(0).type);
        assertEquals("", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertEquals(Log.ERROR, items.get(2).type);
    }

    // The dump command is hidden (""): the run fails, is reported, and the caller goes on
    @Test
    public void logcatDumpFailureIsReported() {
        AppseeLogger.dumpLogcatIfEnabled();
        assertTrue(logs().isEmpty());
        AppSettings.getInstance().flags = Feature.fromMask(1L << Feature.LOGCAT_DUMP.ordinal());
        AppseeLogger.dumpLogcatIfEnabled();
        assertEquals(1, logs().size());
        assertEquals(Log.ERROR, logs().get(0).type);
    }

    @Test
    public void pinningVerifierChecksHostThenPins() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
        String pin = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class},
                (p, m, a) -> m.getName().equals("getPeerCertificates") ? new Certificate[] {cert} : null);
        PinningHostnameVerifier pinned = new PinningHostnameVerifier(
                new HttpTransport("other", pin), new StrictHostnameVerifier());
        PinningHostnameVerifier unpinned = new PinningHostnameVerifier(
                new HttpTransport("other"), new StrictHostnameVerifier());

        pinned.verify("pinned.test", cert);
        assertTrue(pinned.verify("pinned.test", session));
        assertFalse(pinned.verify("wrong.test", session));
        assertRefused(pinned, "wrong.test", cert);

        assertFalse(unpinned.verify("pinned.test", session));
        assertRefused(unpinned, "pinned.test", cert);
        assertFalse(new HttpTransport("other").verifyCertificates(new Certificate[] {cert}, false));
    }

    private static void assertRefused(PinningHostnameVerifier v, String host, X509Certificate cert) {
        try {
            v.verify(host, cert);
            fail();
        } catch (SSLException expected) {
        }
    }

    @Test
    public void boundServiceHandsBackItself() {
        AppseeBackgroundUploader service = Robolectric.setupService(AppseeBackgroundUploader.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppseeBackgroundUploader.class);
        assertSame(service, ((UploaderBinder) service.onBind(intent)).getUploader());
    }
}
