/*
 * Loads, checks, stores and applies configuration for starts that use no server response.
 * loadConfiguration picks a source by the saved OfflinePolicy. It takes either a stored
 * configuration whose meta matches this app build, or the encrypted default asset, which
 * decodeConfiguration decrypts and readConfiguration checks. applyConfiguration handles a server
 * configuration: it reconciles offline session files, records the server hash and policy, and
 * saves a meta-wrapped payload from buildPayload for later offline starts. isValidMeta is the
 * shared test tying saved and bundled configurations to the current API key, version name, version
 * code and package.
 */
package app.core;

import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineConfigUtil {

    /**
     * Returns null when no source qualifies; otherwise returns a JsonEntry holding the
     * configuration object and the source it came from.
     */
    public static JsonEntry loadConfiguration(String offlineHash, JSONObject config)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        OfflinePolicy offlinePolicy = SessionStorage.getOfflinePolicy();
        if (offlinePolicy == null) {
            // With no saved policy, the offline asset file is used.
            offlinePolicy = OfflinePolicy.OFFLINE_FILE;
        }

        JSONObject configuration = null;
        ConfigSource configSource = null;

        switch (offlinePolicy) {
            case STORED_ONLY:
            case STORED_WITH_FALLBACK:
                AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));
                JSONObject emergencyConfiguration = SessionStorage.getStoredConfiguration();
                // STORED_ONLY with nothing stored ends here, while STORED_WITH_FALLBACK goes on to
                // the offline file.
                if (emergencyConfiguration == null && offlinePolicy == OfflinePolicy.STORED_ONLY) {
                    AppseeLogger.logDebug(0, TimedRect.decodeString(""));
                    return null;
                }
                if (emergencyConfiguration != null) {
                    if (isValidMeta(emergencyConfiguration)) {
                        configuration = emergencyConfiguration.getJSONObject("configuration");
                        configSource = ConfigSource.STORED;
                    } else if (offlinePolicy == OfflinePolicy.STORED_ONLY) {
                        AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));
                        return null;
                    }
                }
                break;
            case OFFLINE_FILE:
                break;
            // Any other policy, such as DISABLED, yields no configuration.
            default:
                AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));
                return null;
        }

        // No usable stored configuration: fall back to the offline configuration file
        if (configuration == null) {
            // The hash checked here comes from the config argument's OfflineConfigurationHash key,
            // not from offlineHash; optString gives an empty string when the key is absent.
            JSONObject offlineConfiguration = readConfiguration(config.optString("OfflineConfigurationHash"));
            if (offlineConfiguration == null) {
                return null;
            }

            configSource = ConfigSource.OFFLINE_FILE;
            configuration = offlineConfiguration.getJSONObject("configuration");
            // Only a configuration read from the file gets the endpoint from AppSettings added.
            configuration.put(TimedRect.decodeString(""), AppSettings.getInstance().getEndpoint());
        }
        // The offlineHash argument is written into whichever configuration was chosen, stored or
        // file.
        configuration.put(TimedRect.decodeString(""), "".concat(offlineHash));
        return new JsonEntry(configuration, configSource);
    }

    /**
     * Returns an empty string when the asset can't be read. Returns null, after logging, when
     * decoding or hashing fails. Otherwise it returns a prefix followed by TextUtils2.truncatedHex
     * of the decrypted text, with 32 as its length argument.
     */
    public static String readOfflineHash() {
        byte[] rawData;
        try {
            rawData = FileCache.readDefaultAsset();
        } catch (IOException ex) {
            return "";
        }

        try {
            String txt = decodeConfiguration(rawData);
            String hash = TextUtils2.truncatedHex(txt, 32);
            return TimedRect.decodeString("").concat(hash);
        } catch (Exception ex) {
            ErrorLog.logException(ex, NamedTagSet.decodeString(""));
            return null;
        }
    }

    public static String decodeConfiguration(byte[] data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // An empty asset skips decryption and yields the text from TimedRect.decodeString instead.
        if (data.length == 0) {
            return TimedRect.decodeString("");
        } else {
            // The asset bytes are Base64 without line wrapping; they are decoded, then decrypted
            // with ApiTransport.CONFIG_KEY, then turned into a String in a named charset.
            byte[] decodedData = Base64.decode(data, Base64.NO_WRAP);
            byte[] decryptedData = CryptoUtil.decrypt(decodedData, ApiTransport.CONFIG_KEY);
            return new String(decryptedData, NamedTagSet.decodeString(""));
        }
    }

    /**
     * Returns null for an unreadable asset, a keyless object, a hash mismatch or bad meta;
     * decryption and JSON parse errors are thrown to the caller instead.
     */
    public static JSONObject readConfiguration(String offlineHash) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));

        byte[] rawData;
        try {
            rawData = FileCache.readDefaultAsset();
        } catch (IOException ex) {
            AppseeLogger.logDebug(0, TimedRect.decodeString(""));
            return null;
        }

        String settingsString = decodeConfiguration(rawData);
        JSONObject settings = new JSONObject(settingsString);
        // names() is null for an object without keys
        if (settings.names() == null || settings.names().length() == 0) {
            AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));
            return null;
        }

        // A stored valid hash must equal the caller's hash, while with no stored hash any hash
        // passes.
        String storedOfflineHash = SessionStorage.getValidHash();
        if (storedOfflineHash != null && !storedOfflineHash.equals(offlineHash)) {
            AppseeLogger.logDebug(0, TimedRect.decodeString(""));
            return null;
        }

        if (!isValidMeta(settings)) {
            AppseeLogger.logDebug(0, NamedTagSet.decodeString(""));
            return null;
        }

        return settings;
    }

    /**
     * Wraps a copy of the configuration, stripped of the offline control keys, beside a meta block
     * for this app build; this is the same shape that isValidMeta and loadConfiguration read back.
     */
    public static JSONObject buildPayload(JSONObject configuration) throws PackageManager.NameNotFoundException, JSONException {
        JSONObject meta = new JSONObject();
        meta.put(NamedTagSet.decodeString(""), AppseeCore.API_KEY);
        meta.put(TimedRect.decodeString(""), DeviceInfo.getPackageName());
        meta.put(NamedTagSet.decodeString(""), DeviceInfo.getVersionName());
        meta.put(TimedRect.decodeString(""), DeviceInfo.getVersionCode());

        JSONObject wrappedConfiguration = JsonUtils.copyExcept(configuration, "OfflineConfigurationPolicy", "TrackedOfflineSessions",
                "ServerValidHash", NamedTagSet.decodeString(""), TimedRect.decodeString(""));
        JSONObject payload = new JSONObject();
        payload.put("meta", meta);
        payload.put("configuration", wrappedConfiguration);
        return payload;
    }

    /**
     * For each session id, a false first flag deletes its files through
     * FileCache.deleteVariants(id, true) and skips the rest. Otherwise, sessions not marked ended
     * get deleteVariants(id, false), and their files are then renamed by prefix to the entry's
     * string value.
     */
    public static void trackSessions(JSONObject sessions) throws JSONException {
        for (Iterator<String> keys = sessions.keys(); keys.hasNext(); ) {
            String sessionId = keys.next();
            JSONObject sessionData = sessions.getJSONObject(sessionId);
            AppseeLogger.logFormatted(1, NamedTagSet.decodeString(""), sessionId, sessionData.toString());

            sessionId = "".concat(sessionId);
            if (!sessionData.getBoolean(TimedRect.decodeString(""))) {
                FileCache.deleteVariants(sessionId, true);
                continue;
            }

            boolean sessionEnded = sessionData.getBoolean(NamedTagSet.decodeString(""));
            if (!sessionEnded) {
                FileCache.deleteVariants(sessionId, false);
            }
            FileCache.renameByPrefix(sessionId, sessionData.getString(TimedRect.decodeString("")));
        }
    }

    /**
     * The source is stored as its ordinal, so reading it back depends on the declaration order of
     * ConfigSource.
     */
    public static void saveConfiguration(JSONObject configuration, ConfigSource source) throws JSONException {
        JSONObject configurationToSave = JsonUtils.copyExcept(configuration, NamedTagSet.decodeString(""), "OfflineConfigurationHash");
        configurationToSave.put(TimedRect.decodeString(""), source.ordinal());
        SessionStorage.setCurrentConfiguration(configurationToSave);
    }

    /**
     * Steps run in order: sessions are reconciled first, then the server hash is saved, and a
     * valid configuration then resets SessionStorage state and clears all cached files. Any
     * failure is logged with isValid and the configuration text instead of being thrown.
     */
    public static void applyConfiguration(boolean isValid, JSONObject configuration) {
        try {
            if (configuration.has("TrackedOfflineSessions")) {
                trackSessions(configuration.getJSONObject("TrackedOfflineSessions"));
            }

            if (configuration.has("ServerValidHash")) {
                SessionStorage.setServerValidHash(configuration.getString("ServerValidHash"));
            }

            if (isValid) {
                SessionStorage.resetState();
                FileCache.clearAll();
            }

            if (configuration.has("OfflineConfigurationPolicy")) {
                // The policy arrives as an ordinal: 0 selects the first declared OfflinePolicy,
                // and an out-of-range number throws and lands in the catch below.
                OfflinePolicy offlinePolicy = OfflinePolicy.values()[configuration.getInt("OfflineConfigurationPolicy")];
                if (configuration.has("OfflineOverride")) {
                    // The override is merged in before any payload is built, and its key is
                    // removed so the saved payload doesn't carry it.
                    JsonUtils.merge(configuration, configuration.getJSONObject("OfflineOverride"));
                    configuration.remove("OfflineOverride");
                }

                // The file-based and DISABLED policies drop any stored configuration; the stored
                // policies save the payload so loadConfiguration can use it on an offline start.
                switch (offlinePolicy) {
                    case OFFLINE_FILE:
                    case DISABLED:
                        SessionStorage.clearStoredConfiguration();
                        break;
                    case STORED_ONLY:
                    case STORED_WITH_FALLBACK:
                        JSONObject payload = buildPayload(configuration);
                        SessionStorage.setStoredConfiguration(payload);
                        break;
                }

                // The policy is saved after storage is updated; loadConfiguration reads it on its
                // next call.
                SessionStorage.setOfflinePolicy(offlinePolicy);
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex, TimedRect.decodeString(""), isValid, configuration.toString());
        }
    }

    /**
     * All four meta fields must be present and equal to this build's values. A missing meta object
     * or field throws JSONException, which is logged, and the method returns false; a package
     * lookup failure is logged at level 2.
     */
    public static boolean isValidMeta(JSONObject configuration) {
        try {
            JSONObject meta = configuration.getJSONObject("meta");
            String apiKey = meta.getString(NamedTagSet.decodeString(""));
            String appVersion = meta.getString(TimedRect.decodeString(""));
            String versionCode = meta.getString(NamedTagSet.decodeString(""));
            String bundleId = meta.getString(TimedRect.decodeString(""));
            if (apiKey.equals(AppseeCore.API_KEY) &&
                    appVersion.equals(DeviceInfo.getVersionName()) &&
                    versionCode.equals(String.valueOf(DeviceInfo.getVersionCode())) &&
                    (bundleId.equals(DeviceInfo.getPackageName()))) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppseeLogger.logDebug(2, NamedTagSet.decodeString(""));
        } catch (Exception e) {
            ErrorLog.logException(e, TimedRect.decodeString(""));
        }

        return false;
    }
}
