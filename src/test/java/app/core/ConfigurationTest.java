package app.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every hidden key is "": the endpoint key and every setting's key read "", String.format("", screen) is "",
// split("") splits into characters, and meta's four fields are one entry
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        CounterRegistry.instance = null;
        AppSettings.instance = null;
        EventQueue.instance = null;
        ModuleChecker.instance = null;
        ViewMonitor.instance = null;
        SessionStorage.state = null;
        FileCache.cacheDir = null;
        AppseeCore.start(RuntimeEnvironment.getApplication(), "key");
    }

    @After
    public void tearDown() {
        FileCache.cacheDir = null;
    }

    private static JSONObject j(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void refreshAppliesEverySettingFromTheEndpointKey() throws Exception {
        AppSettings s = AppSettings.getInstance();
        EventQueue.getInstance().logEvent("y", EventPriority.NORMAL, false);
        s.refresh(j("{'':'1','xy':['ab']}"));
        assertEquals("1", s.getEndpoint());
        assertEquals("1", s.getVariant());
        assertEquals(1, s.getSampleWindow());
        assertEquals(1L, s.getMaxBytes());
        assertEquals(EnumSet.of(Feature.LOGCAT_DUMP), s.getFlags());
        assertTrue(s.getDryRun());
        // "xy":["ab"]: group "y" (the key's 2nd character), key "a", value "b"; the latest screen "y" selects it
        assertEquals(Arrays.asList((Object) "b"), s.getBucketValues("a"));
        // the timer was logged and reset
        assertEquals(0, CounterRegistry.countersToJson(CounterRegistry.getInstance().counters).length());

        // a fractional setting keeps its fraction
        s.refresh(j("{'':0.5}"));
        assertEquals(0.5, s.getThreshold(), 0);
    }

    @Test
    public void refreshReadsRulesStepsAndModulesAndRejectsAConfigurationWithoutEndpointKey() throws Exception {
        AppSettings s = AppSettings.getInstance();
        s.refresh(j("{'':[{'':['t']}]}"));
        assertEquals(Arrays.asList("t"), s.getRules().get(0).getTags());
        assertEquals("[\"t\"]", s.getRules().get(0).getName());
        assertEquals(1, ModuleChecker.getInstance().modules.size());
        assertTrue(s.getSteps().isEmpty());

        s.refresh(j("{'':{'s':2}}"));
        assertEquals("s", s.getSteps().get(0).label);
        assertEquals(2, s.getSteps().get(0).index);
        assertTrue(s.getRules().isEmpty());
        assertTrue(ModuleChecker.getInstance().modules.isEmpty());

        s.refresh(j("{'':'true'}"));
        assertTrue(s.getLogEnabled());
        assertEquals(2000, s.getMaxEntries());

        assertThrows(NullPointerException.class, () -> s.refresh(j("{'a':'x'}")));
        assertEquals("true", s.getEndpoint());
        assertFalse(s.root.has("a"));
    }

    @Test
    public void applyVariantSelectsTheScreensGroupAndOverridesByFirstCharacter() throws Exception {
        AppSettings s = AppSettings.getInstance();
        s.applyVariant("y");
        assertTrue(s.pendingKeys.isEmpty());

        s.refresh(j("{'':'e','x':1,'xy':['ab']}"));
        assertNull(s.getBucketValues("a"));
        s.applyVariant("y");
        assertEquals(Arrays.asList((Object) "b"), s.getBucketValues("a"));
        // every key ends with "": each overrides the key named by its first character
        assertEquals(Arrays.asList("", "x", "x"), s.pendingKeys);
        assertEquals("[\"ab\"]", s.merged.get("x").toString());

        s.applyVariant("unknown");
        assertNull(s.getBucketValues("a"));
        assertEquals(3, s.pendingKeys.size());
        // the settings read "", whose override is itself
        assertEquals("e", s.getVariant());
        assertEquals(5000, s.getSampleWindow());

        String id = s.generateId();
        assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        assertNotEquals(id, s.generateId());
    }

    @Test
    public void counterRegistryAveragesSwapsAndClears() throws Exception {
        CounterRegistry r = CounterRegistry.getInstance();
        Stopwatch a = r.getCounter("a");
        assertSame(a, r.getCounter("a"));
        r.getCounter("b").stop();
        for (int i = 0; i < 2; i++) {
            a.start();
            Thread.sleep(2);
            a.stop();
        }
        JSONObject json = CounterRegistry.countersToJson(r.counters);
        assertEquals(a.totalNanos / 2 / 1000000, json.getInt("a"));
        assertFalse(json.has("b"));

        HashMap<String, Stopwatch> old = r.swapCounters(false);
        assertSame(old, r.counters);
        assertSame(old, r.swapCounters(true));
        assertTrue(r.counters.isEmpty());
        assertSame(a, old.get("a"));
        assertNotSame(a, r.getCounter("a"));
        r.clear();
        assertTrue(r.counters.isEmpty());
    }

    @Test
    public void applyConfigurationTracksSessionsAndKeepsHashAndPolicy() throws Exception {
        FileCache.cacheDir = folder.getRoot();
        for (String name : new String[] {"s1", "s1png", "s2.mp4"}) {
            folder.newFile(name);
        }
        OfflineConfigUtil.applyConfiguration(false, j("{'TrackedOfflineSessions':{'s1':{'':false},'s2':{'':true}},"
                + "'ServerValidHash':'h','OfflineConfigurationPolicy':0,'OfflineOverride':{'a':2},'a':1,'':'e'}"));
        assertFalse(new File(folder.getRoot(), "s1").exists());
        assertFalse(new File(folder.getRoot(), "s1png").exists());
        // the new name is "": the rename goes nowhere
        assertTrue(new File(folder.getRoot(), "s2.mp4").exists());
        assertEquals("h", SessionStorage.getValidHash());
        assertEquals(OfflinePolicy.STORED_ONLY, SessionStorage.getOfflinePolicy());
        // meta's "" is the last field put: the version code
        assertEquals(j("{'meta':{'':0},'configuration':{'a':2}}").toString(),
                SessionStorage.getStoredConfiguration().toString());

        OfflineConfigUtil.applyConfiguration(false, j("{'OfflineConfigurationPolicy':2}"));
        assertNull(SessionStorage.getStoredConfiguration());
        assertEquals(OfflinePolicy.OFFLINE_FILE, SessionStorage.getOfflinePolicy());

        OfflineConfigUtil.applyConfiguration(true, j("{'OfflineConfigurationPolicy':9}"));
        assertEquals("h", SessionStorage.getValidHash());
        assertNull(SessionStorage.getOfflinePolicy());
        assertArrayEquals(new String[] {SessionStorage.FILE_NAME}, folder.getRoot().list());
    }

    @Test
    public void storedAndOfflineConfigurationsAreSavedButNeverLoaded() throws Exception {
        OfflineConfigUtil.saveConfiguration(j("{'':'e','OfflineConfigurationHash':'h','a':1}"), ConfigSource.OFFLINE_FILE);
        assertEquals("{\"a\":1,\"\":1}",
                SessionStorage.getState().getJSONObject(SessionStorage.CURRENT_CONFIGURATION).toString());

        // the offline file is the asset "", which does not open
        assertNull(OfflineConfigUtil.loadConfiguration("h", new JSONObject()));
        assertNull(OfflineConfigUtil.readConfiguration("h"));
        assertEquals("", OfflineConfigUtil.readOfflineHash());

        OfflineConfigUtil.applyConfiguration(false, j("{'OfflineConfigurationPolicy':0,'a':1}"));
        // one meta value cannot be the API key, version name, version code and package name at once
        assertFalse(OfflineConfigUtil.isValidMeta(SessionStorage.getStoredConfiguration()));
        assertFalse(OfflineConfigUtil.isValidMeta(j("{'meta':{'':'key'}}")));
        assertFalse(OfflineConfigUtil.isValidMeta(new JSONObject()));
        assertNull(OfflineConfigUtil.loadConfiguration("h", new JSONObject()));

        SessionStorage.setOfflinePolicy(OfflinePolicy.DISABLED);
        assertNull(OfflineConfigUtil.loadConfiguration("h", new JSONObject()));

        // every write to the cache directory "" failed: the state lived in memory only
        SessionStorage.state = null;
        assertNull(SessionStorage.getOfflinePolicy());
    }

    @Test
    public void decodeConfigurationDecryptsThenRefusesTheHiddenCharset() throws Exception {
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(new byte[0]), "AES"),
                new IvParameterSpec(iv));
        byte[] body = cipher.doFinal("{}".getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, data, 16, body.length);

        assertEquals("{}", new String(CryptoUtil.decrypt(data, ApiTransport.CONFIG_KEY), StandardCharsets.UTF_8));
        assertEquals("", OfflineConfigUtil.decodeConfiguration(new byte[0]));
        assertThrows(UnsupportedEncodingException.class,
                () -> OfflineConfigUtil.decodeConfiguration(Base64.getEncoder().encode(data)));
        data[data.length - 1] ^= 1;
        assertThrows(BadPaddingException.class,
                () -> OfflineConfigUtil.decodeConfiguration(Base64.getEncoder().encode(data)));
        assertThrows(IllegalBlockSizeException.class,
                () -> OfflineConfigUtil.decodeConfiguration(Base64.getEncoder().encode(new byte[8])));
    }
}
