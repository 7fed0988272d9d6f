/*
 * Holds the process-wide settings read from a JSON configuration and exposes each one as a typed
 * field. refresh takes a new config and keeps it as root plus a mutable merged copy. It then
 * rebuilds the grouped value buckets, rules and steps, applies every setting, and overlays the
 * keys of the variant named by the latest queued event. applyVariant later swaps that overlay: it
 * restores the keys the previous variant changed, copies in the keys suffixed for the new variant,
 * and reapplies settings from merged. Within this class, root, merged, pendingKeys and buckets
 * change only while lock is held, but getters read fields without locking.
 */
package app.core;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	public static AppSettings instance;
	/**
	 * Base names of the keys that the active variant has overwritten in merged. applyVariant uses
	 * them to put back root's value, or to remove the key, before it applies the next variant.
	 */
	public final ArrayList<String> pendingKeys = new ArrayList<>();
	/**
	 * Built by rebuildCache and keyed first by group name, then by entry key, mapping to the list
	 * of values. The default group is the one stored under the empty-name key.
	 */
	public final HashMap<String, HashMap<String, List<Object>>> buckets = new HashMap<>();
	/**
	 * Monitor held by refresh and applyVariant while they replace root, merged, pendingKeys and
	 * buckets. refresh calls applyVariant while already holding it, which works because Java
	 * monitors are reentrant.
	 */
	public final Object lock = new Object();
	/**
	 * The config exactly as last passed to refresh; this class only reads it afterwards. It is the
	 * source used to restore keys a variant overrode.
	 */
	public volatile JSONObject root;
	/**
	 * Working copy of root with the current variant's overrides written in; applyConfig reads from
	 * it after a variant change.
	 */
	public volatile JSONObject merged;
	/**
	 * Group chosen by selectGroup, or the default group after rebuildCache. It is null until
	 * buckets are built, or when no default group exists.
	 */
	public volatile HashMap<String, List<Object>> currentBuckets;
	/**
	 * rules and steps are replaced with new lists on every refresh and stay null before the first
	 * one.
	 */
	public List<NamedTagSet> rules;
	public List<Option> steps;
	public boolean ready;
	public boolean hardwareCanvas;
	public boolean paused;
	public boolean skipCodecReset;
	public boolean vibrate;
	public boolean bannerEnabled;
	public boolean compressImages;
	public boolean nativeAds;
	public boolean hasCustomRules;
	public boolean allowLoading;
	public boolean animated;
	public boolean batching;
	public boolean showNotice;
	public boolean secure;
	public boolean crashReporting;
	public boolean verbose;
	public boolean sendLogs;
	public boolean trackEvents;
	public boolean skipDisplay;
	public boolean lowPower;
	public boolean autoClose;
	public boolean remoteDisabled;
	public boolean gated;
	public boolean cookiesAllowed;
	public boolean gzipEnabled;
	public boolean guest;
	public boolean warmUp;
	public boolean sharedPrefs;
	public boolean legacyMode;
	public boolean tracking;
	public boolean offlineFirst;
	public boolean pendingSync;
	public boolean hidden;
	public boolean syncOnStart;
	public boolean useGzip;
	public boolean adEnabled;
	public boolean reportErrors;
	public boolean localOnly;
	public boolean gdprAccepted;
	public boolean trustLocal;
	public boolean autoRefresh;
	public boolean offlineMode;
	public boolean forceRefresh;
	public boolean prefetch;
	public boolean wifiOnly;
	public boolean dryRun;
	public boolean authorized;
	public boolean preferCache;
	public boolean loaded;
	public boolean strictMode;
	public boolean compressed;
	public boolean nightMode;
	public boolean reloadOnResume;
	public boolean ignoreSystem;
	public boolean hasSnapshot;
	public boolean logEnabled;
	public boolean betaChannel;
	public int retryLimit;
	public int maxEntries;
	public int backoffMs;
	public int minVersion;
	public int cacheTtl;
	public int loadCount;
	public int level;
	public int retries;
	public int timeout;
	public int accentColor;
	public int intervalMs;
	public int pageSize;
	public int minDelay;
	public int maxFailures;
	public int maxSize;
	public int sampleWindow;
	public int queueSize;
	public double scale;
	public double webViewShare;
	public double threshold;
	public long maxBytes;
	public String variant;
	public String endpoint;
	public String userId;
	public EnumSet<Feature> flags;
	/**
	 * Obtained once at construction; applyVariant times itself with start and stop, and refresh
	 * logs and resets it after each reload.
	 */
	public final Stopwatch reporter = CounterRegistry.getInstance().getCounter(TapDetector.decodeString(""));
	public StorageMode mode;

	/**
	 * Runs applyConfig on an empty object, so every setting it reads starts at its literal
	 * default. A JSONException is only logged.
	 */
	public AppSettings() {
		try {
			applyConfig(new JSONObject());
		} catch (JSONException e) {
			ErrorLog.logException(null, ReportUploader.xorDecode(""));
		}
	}

	/**
	 * Synchronized, so concurrent first calls through this method create a single instance between
	 * them; every later call returns that same object.
	 */
	public synchronized static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}

		return instance;
	}

	public boolean getSendLogs() {
		return sendLogs;
	}

	public boolean getHasSnapshot() {
		return hasSnapshot;
	}

	public boolean getLoaded() {
		return loaded;
	}

	public boolean getUseGzip() {
		return useGzip;
	}

	public boolean getBannerEnabled() {
		return bannerEnabled;
	}

	public boolean getWarmUp() {
		return warmUp;
	}

	public boolean getNativeAds() {
		return nativeAds;
	}

	public boolean getTrackEvents() {
		return trackEvents;
	}

	public boolean getRemoteDisabled() {
		return remoteDisabled;
	}

	public boolean getGzipEnabled() {
		return gzipEnabled;
	}

	/**
	 * Returns the values for name in the selected group, or null when no group is selected or the
	 * name is absent. The returned list is the one held in buckets, and it may be shared with the
	 * default group.
	 */
	public List<Object> getBucketValues(String name) {
		return currentBuckets != null ? currentBuckets.get(name) : null;
	}

	public void refresh(JSONObject config) {
		try {
			// The config must carry this key; without it the method logs and throws before
			// changing anything, and the NullPointerException leaves through the catch below.
			if (!config.has(TapDetector.decodeString(""))) {
				ErrorLog.logMessage(ReportUploader.xorDecode(""));
				throw new NullPointerException();
			}

			// The endpoint is updated before the lock is taken, so it changes even if a later step
			// fails.
			this.setEndpoint(config.getString(TapDetector.decodeString("")));

			SessionStorage.flush();

			// Order matters here. Buckets must exist before applyVariant's selectGroup picks one,
			// and applyConfig(root) must set the base values first so a variant can then override
			// them through merged.
			synchronized (lock) {
				this.root = config;
				this.merged = JsonUtils.copy(config);
				// merged is a fresh copy, so no override from the previous config survives, and
				// the old record of overridden keys is dropped with it.
				this.pendingKeys.clear();

				rebuildCache();
				loadRules();
				loadSteps();
				applyConfig(this.root);

				// The name of the latest queued event picks the variant. With no event, no overlay
				// is applied and currentBuckets stays at the default group chosen by rebuildCache.
				EventRecord2 latest = EventQueue.getInstance().getLatest();
				if (latest != null) {
					applyVariant(latest.getName());
				}
			}

			// Runs after the lock is released and reads the array from root, so variant overrides
			// in merged do not affect it.
			ModuleChecker.getInstance().load(this.root.optJSONArray(ReportUploader.xorDecode("")));

			reporter.log();
			reporter.reset();
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged through sneakyThrow. For example,
			// a JSONException from loadSteps reaches the caller even though refresh declares no
			// checked exceptions.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Removes every occurrence of the separator from TapDetector.decodeString in a random UUID
	 * string, then logs the result and returns it; each call yields a new id.
	 */
	public String generateId() {
		String id = UUID.randomUUID().toString().replace(TapDetector.decodeString(""), "");
		AppseeLogger.logFormatted(2, ReportUploader.xorDecode(""), id);
		return id;
	}

	public boolean getNightMode() {
		return nightMode;
	}

	public boolean getOfflineFirst() {
		return offlineFirst;
	}

	public boolean getPrefetch() {
		return prefetch;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean getWifiOnly() {
		return wifiOnly;
	}

	/**
	 * Returns the interval, falling back to 60000 when it is unset.
	 */
	public int getIntervalMsOrDefault() {
		// applyConfig's own default is also 60000, so 0 reaches this check only when the config
		// sets the value to 0 explicitly.
		return intervalMs == 0 ? 60000 : intervalMs;
	}

	public int getCacheTtl() {
		return cacheTtl;
	}

	public boolean getStrictMode() {
		return strictMode;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public boolean getAutoClose() {
		return autoClose;
	}

	public boolean getVibrate() {
		return vibrate;
	}

	public boolean getAutoRefresh() {
		return autoRefresh;
	}

	public boolean getAdEnabled() {
		return adEnabled;
	}

	public boolean getTracking() {
		return tracking;
	}

	public boolean getAuthorized() {
		return authorized;
	}

	public boolean getHardwareCanvas() {
		return hardwareCanvas;
	}

	public boolean getBatching() {
		return batching;
	}

	public boolean getGuest() {
		return guest;
	}

	public boolean getHasCustomRules() {
		return hasCustomRules;
	}

	public boolean getLegacyMode() {
		return legacyMode;
	}

	public boolean getPaused() {
		return paused;
	}

	public boolean getGated() {
		return gated;
	}

	public boolean getVerbose() {
		return verbose;
	}

	public boolean getCrashReporting() {
		return crashReporting;
	}

	public boolean getAnimated() {
		return animated;
	}

	public int getLevel() {
		return level;
	}

	public boolean getGdprAccepted() {
		return gdprAccepted;
	}

	public boolean getOfflineMode() {
		return offlineMode;
	}

	public int getRetries() {
		return retries;
	}

	public boolean getHidden() {
		return hidden;
	}

	/**
	 * Returns the accent colour with a fully opaque alpha channel.
	 */
	public int getOpaqueAccentColor() {
		// Example: the default 0x191919 becomes 0xFF191919. The OR forces the top byte to FF
		// whatever alpha bits accentColor already holds.
		return 0xFF000000 | accentColor;
	}

	public int getMaxFailures() {
		return this.maxFailures;
	}

	public double getWebViewShare() {
		return webViewShare;
	}

	public int getMinDelay() {
		return minDelay;
	}

	public boolean getCookiesAllowed() {
		return cookiesAllowed;
	}

	public int getBackoffMs() {
		return backoffMs;
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	public boolean getDryRun() {
		return dryRun;
	}

	public boolean getCompressed() {
		return compressed;
	}

	public boolean getIgnoreSystem() {
		return ignoreSystem;
	}

	public boolean getReady() {
		return ready;
	}

	public boolean getCompressImages() {
		return compressImages;
	}

	public boolean getLocalOnly() {
		return localOnly;
	}

	public boolean getAllowLoading() {
		return allowLoading;
	}

	public boolean getReportErrors() {
		return reportErrors;
	}

	public boolean getPreferCache() {
		return preferCache;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public boolean getBetaChannel() {
		return betaChannel;
	}

	public boolean getSharedPrefs() {
		return sharedPrefs;
	}

	public double getThreshold() {
		return threshold;
	}

	public boolean getTrustLocal() {
		return trustLocal;
	}

	public boolean getForceRefresh() {
		return forceRefresh;
	}

	public List<NamedTagSet> getRules() {
		return rules;
	}

	public boolean getLogEnabled() {
		return logEnabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public boolean getSkipDisplay() {
		return skipDisplay;
	}

	public boolean getLowPower() {
		return lowPower;
	}

	public double getScale() {
		return scale;
	}

	public boolean getReloadOnResume() {
		return reloadOnResume;
	}

	public boolean getSyncOnStart() {
		return syncOnStart;
	}

	public int getLoadCount() {
		return loadCount;
	}

	public boolean getPendingSync() {
		return pendingSync;
	}

	public List<Option> getSteps() {
		// Before the first refresh steps is null, and a new empty list is returned on each call.
		// After that, the live list built by loadSteps is returned.
		return steps == null ? new ArrayList<Option>() : steps;
	}

	/**
	 * Rebuilds buckets from scratch out of root, then points currentBuckets at the default group
	 * and lets every other group inherit the default keys it lacks.
	 */
	private void rebuildCache() {
		AppseeLogger.logDebug(0, TapDetector.decodeString(""));
		buckets.clear();
		Iterator<String> iterator = root.keys();
		while (iterator.hasNext()) {
			String next = iterator.next();
			// Only root keys with this prefix hold bucket entries. Each is an array of strings,
			// and each string is split into an entry key and a value.
			if (next.startsWith(ReportUploader.xorDecode(""))) {
				try {
					JSONArray array = root.getJSONArray(next);
					for (Object item : JsonUtils.toList(array)) {
						String value = (String) item;
						String[] parts = value.split(TapDetector.decodeString(""));
						// A string that splits into fewer than two parts throws here. The catch
						// logs the key and skips the rest of that key's array, while entries
						// already added stay.
						addEntry(next, parts[0], parts[1]);
					}
				} catch (Exception e) {
					ErrorLog.logException(e, ReportUploader.xorDecode(""), next);
				}
			}
		}

		// Null when no root key produced a default group.
		currentBuckets = buckets.get("");

		// the default ("") group supplies every key that another group lacks
		if(buckets.containsKey("")) {
			for (String group : buckets.keySet()) {
				if (!group.equalsIgnoreCase("")) {
					for (Map.Entry<String, List<Object>> pair : buckets.get("").entrySet()) {
						if (!buckets.get(group).containsKey(pair.getKey())) {
							// The list is put by reference, so both groups share one List object,
							// and a group's own keys are never replaced. Example: default {a:[1],
							// b:[2]} and group g {a:[9]} give g {a:[9], b:[2]}, with b's list the
							// same object as the default's.
							buckets.get(group).put(pair.getKey(), pair.getValue());
						}
					}
				}
			}
		}
		AppseeLogger.logDebug(0, TapDetector.decodeString(""));
	}

	/**
	 * Rebuilds steps from an optional object mapping each label to an int index; when that object
	 * is absent, steps is empty. getInt throws JSONException for a value that is not numeric, and
	 * that exception escapes through refresh.
	 */
	private void loadSteps() throws JSONException {
		JSONObject obj = root.optJSONObject(TapDetector.decodeString(""));
		steps = new ArrayList<>();
		if (obj != null) {
			Iterator<String> i = obj.keys();
			while (i.hasNext()) {
				Option option = new Option();
				option.label = i.next();
				option.index = obj.getInt(option.label);
				steps.add(option);
			}
		}
	}

	/**
	 * Rebuilds rules from an optional array. Entries that are not objects are skipped; a missing
	 * string field takes optString's default, and a missing array field is passed on as null.
	 */
	private void loadRules() {
		JSONArray array = root.optJSONArray(ReportUploader.xorDecode(""));
		rules = new ArrayList<>();
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				rules.add(new NamedTagSet(object.optString(TapDetector.decodeString("")), object.optString(ReportUploader.xorDecode("")),
						object.optJSONArray(TapDetector.decodeString(""))));
			}
		}
	}

	/**
	 * Values for a few specific keys are turned into a Class via Class.forName. When the class is
	 * missing, the failure is logged and the raw string is stored instead, so one value list can
	 * mix String and Class objects. Duplicates are appended, not merged.
	 */
	private void addEntry(String bucketName, String key, String value) {
		Object item = value;
		if (key.equals("") || key.equals("") || key.equals("")) {
			try {
				item = Class.forName(value);
			} catch (ClassNotFoundException e) {
				AppseeLogger.logFormatted(1, ReportUploader.xorDecode(""), value, key, bucketName);
			}
		}

		getOrCreateBucket(bucketName, key).add(item);
	}

	/**
	 * The group name is the second piece of prefix when prefix contains the separator, and the
	 * default group otherwise. The group map and the key's list are created on first use, so
	 * repeated calls with the same pair return the same list.
	 */
	private List<Object> getOrCreateBucket(String prefix, String key) {
		String stepName = "";
		if (prefix.contains(TapDetector.decodeString(""))) {
			stepName = prefix.split(ReportUploader.xorDecode(""))[1];
		}

		if (!buckets.containsKey(stepName)) {
			buckets.put(stepName, new HashMap<String, List<Object>>());
		}

		if (!buckets.get(stepName).containsKey(key)) {
			buckets.get(stepName).put(key, new ArrayList<>());
		}

		return buckets.get(stepName).get(key);
	}

	public int getSampleWindow() {
		return sampleWindow;
	}

	private void setSampleWindow(int value) {
		this.sampleWindow = value;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	private void setMaxEntries(int value) {
		this.maxEntries = value;
	}

	public boolean getSecure() {
		return secure;
	}

	private void setSecure(boolean value) {
		this.secure = value;
	}

	public long getMaxBytes() {
		return maxBytes;
	}

	private void setMaxBytes(long value) {
		this.maxBytes = value;
	}

	public StorageMode getMode() {
		return mode;
	}

	private void setMode(StorageMode value) {
		this.mode = value;
	}

	public EnumSet<Feature> getFlags() {
		return flags;
	}

	private void setFlags(long value) {
		// Converts the numeric mask into an EnumSet; the default mask 0 comes from applyConfig.
		this.flags = Feature.fromMask(value);
	}

	/**
	 * Sets every setting it reads, using the literal default when a key is missing or has an
	 * incompatible type, as org.json's opt methods do. It runs with an empty object from the
	 * constructor, with root on refresh, and with merged after a variant change. Each call
	 * therefore resets these fields, including ones changed through public setters. The parameter
	 * shadows the merged field.
	 */
	private void applyConfig(JSONObject merged) throws JSONException {
		// Default is 5 * 1000 = 5000.
		setSampleWindow(merged.optInt(ReportUploader.xorDecode(""), 5 * 1000));
		setMaxEntries(merged.optInt(TapDetector.decodeString(""), 2000));
		setCookiesAllowed(merged.optBoolean(ReportUploader.xorDecode(""), false));
		// Default is 100 * 1024 = 102400.
		setMaxBytes(merged.optLong(TapDetector.decodeString(""), 100L * 1024));
		// The stored int indexes StorageMode.values(). The default 1 picks the second constant,
		// and an index outside the enum's range throws ArrayIndexOutOfBoundsException out of
		// applyConfig.
		setMode(StorageMode.values()[merged.optInt(ReportUploader.xorDecode(""), 1)]);
		setFlags(merged.optLong(TapDetector.decodeString(""), 0L));
		setDryRun(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setLogEnabled(merged.optBoolean(TapDetector.decodeString(""), false));
		setGzipEnabled(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setAuthorized(merged.optBoolean(TapDetector.decodeString(""), false));
		setSendLogs(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setShowNotice(merged.optBoolean(TapDetector.decodeString(""), true));
		setOfflineFirst(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setStrictMode(merged.optBoolean(TapDetector.decodeString(""), false));
		setSkipCodecReset(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setLocalOnly(merged.optBoolean(TapDetector.decodeString(""), false));
		setWifiOnly(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setSecure(merged.optBoolean(TapDetector.decodeString(""), false));
		setPreferCache(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setOfflineMode(merged.optBoolean(TapDetector.decodeString(""), false));
		setAutoClose(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setLowPower(merged.optBoolean(TapDetector.decodeString(""), false));
		setBetaChannel(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setCompressed(merged.optBoolean(TapDetector.decodeString(""), true));
		setNativeAds(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setGuest(merged.optBoolean(TapDetector.decodeString(""), true));
		// Default is 50 * 1024 * 1024 = 52428800.
		setMaxSize(merged.optInt(ReportUploader.xorDecode(""), 50 * 1024 * 1024));
		setBackoffMs(merged.optInt(TapDetector.decodeString(""), 0));
		ignoreLegacyCount(merged.optInt(ReportUploader.xorDecode(""), 0));
		ignoreLegacyLimit(merged.optInt(TapDetector.decodeString(""), 0));
		setQueueSize(merged.optInt(ReportUploader.xorDecode(""), 0));
		setRetryLimit(merged.optInt(TapDetector.decodeString(""), 1000));
		setScale(merged.optDouble(ReportUploader.xorDecode(""), 0.25d));
		setHasCustomRules(merged.optBoolean(TapDetector.decodeString(""), false));
		setMinVersion(merged.optInt(ReportUploader.xorDecode(""), 2000));
		setIntervalMs(merged.optInt(TapDetector.decodeString(""), 60000));
		setRemoteDisabled(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setReloadOnResume(merged.optBoolean(TapDetector.decodeString(""), false));
		setPendingSync(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setReportErrors(merged.optBoolean(TapDetector.decodeString(""), false));
		setVariant(merged.optString(ReportUploader.xorDecode(""), ""));
		setLegacyMode(merged.optBoolean(TapDetector.decodeString(""), false));
		setHidden(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setPrefetch(merged.optBoolean(TapDetector.decodeString(""), true));
		setTrackEvents(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setAllowLoading(merged.optBoolean(TapDetector.decodeString(""), false));
		setVibrate(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setReady(merged.optBoolean(TapDetector.decodeString(""), false));
		setUseGzip(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setAdEnabled(merged.optBoolean(TapDetector.decodeString(""), true));
		setAutoRefresh(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setAnimated(merged.optBoolean(TapDetector.decodeString(""), true));
		setMinDelay(merged.optInt(ReportUploader.xorDecode(""), 3));
		setMaxFailures(merged.optInt(TapDetector.decodeString(""), 0));
		setHasSnapshot(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setWarmUp(merged.optBoolean(TapDetector.decodeString(""), false));
		setGated(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setSharedPrefs(merged.optBoolean(TapDetector.decodeString(""), false));
		setHardwareCanvas(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setPaused(merged.optBoolean(TapDetector.decodeString(""), false));
		setSyncOnStart(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setForceRefresh(merged.optBoolean(TapDetector.decodeString(""), false));
		setNightMode(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setLevel(merged.optInt(TapDetector.decodeString(""), 0));
		setThreshold(merged.optDouble(ReportUploader.xorDecode(""), 0));
		setPageSize(merged.optInt(TapDetector.decodeString(""), 0));
		setLoadCount(merged.optInt(ReportUploader.xorDecode(""), 0));
		setCacheTtl(merged.optInt(TapDetector.decodeString(""), 1000));
		setWebViewShare(merged.optDouble(ReportUploader.xorDecode(""), 0.7d));
		setBannerEnabled(merged.optBoolean(TapDetector.decodeString(""), false));
		setSkipDisplay(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setCompressImages(merged.optBoolean(TapDetector.decodeString(""), true));
		setVerbose(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setRetries(merged.optInt(TapDetector.decodeString(""), 5));
		setTimeout(merged.optInt(ReportUploader.xorDecode(""), 0));
		// Stored without alpha; getOpaqueAccentColor adds the opaque alpha byte.
		setAccentColor(merged.optInt(TapDetector.decodeString(""), 0x191919));
		setBatching(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setGdprAccepted(merged.optBoolean(TapDetector.decodeString(""), false));
		setIgnoreSystem(merged.optBoolean(ReportUploader.xorDecode(""), false));
		setLoaded(merged.optBoolean(TapDetector.decodeString(""), true));
		setTrustLocal(merged.optBoolean(ReportUploader.xorDecode(""), true));
		setCrashReporting(merged.optBoolean(TapDetector.decodeString(""), false));
		setTracking(merged.optBoolean(ReportUploader.xorDecode(""), true));
	}

	public String getVariant() {
		return variant;
	}

	private void ignoreLegacyCount(int ignoredCount) {
	}

	private void ignoreLegacyLimit(int ignoredLimit) {
	}

	private void setSendLogs(boolean sendLogs) {
		this.sendLogs = sendLogs;
	}

	private void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	private void setGzipEnabled(boolean gzipEnabled) {
		this.gzipEnabled = gzipEnabled;
	}

	private void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	private void setShowNotice(boolean showNotice) {
		this.showNotice = showNotice;
	}

	private void setSkipCodecReset(boolean skipCodecReset) {
		this.skipCodecReset = skipCodecReset;
	}

	private void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}

	private void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	private void setPreferCache(boolean preferCache) {
		this.preferCache = preferCache;
	}

	private void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	private void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	private void setLowPower(boolean lowPower) {
		this.lowPower = lowPower;
	}

	private void setBetaChannel(boolean betaChannel) {
		this.betaChannel = betaChannel;
	}

	private void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	private void setNativeAds(boolean nativeAds) {
		this.nativeAds = nativeAds;
	}

	private void setGuest(boolean guest) {
		this.guest = guest;
	}

	private void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	private void setBackoffMs(int backoffMs) {
		this.backoffMs = backoffMs;
	}

	private void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	private void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	private void setScale(double scale) {
		this.scale = scale;
	}

	private void setHasCustomRules(boolean hasCustomRules) {
		this.hasCustomRules = hasCustomRules;
	}

	private void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}

	private void setIntervalMs(int intervalMs) {
		this.intervalMs = intervalMs;
	}

	/**
	 * Public setters such as this one and setPendingSync are overwritten by the next applyConfig,
	 * which runs on refresh and on any variant change that reloads settings.
	 */
	public void setRemoteDisabled(boolean remoteDisabled) {
		this.remoteDisabled = remoteDisabled;
	}

	private void setReloadOnResume(boolean reloadOnResume) {
		this.reloadOnResume = reloadOnResume;
	}

	public void setPendingSync(boolean pendingSync) {
		this.pendingSync = pendingSync;
	}

	private void setReportErrors(boolean reportErrors) {
		this.reportErrors = reportErrors;
	}

	private void setVariant(String variant) {
		this.variant = variant;
	}


	private void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	private void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	private void setPrefetch(boolean prefetch) {
		this.prefetch = prefetch;
	}

	private void setTrackEvents(boolean trackEvents) {
		this.trackEvents = trackEvents;
	}

	private void setAllowLoading(boolean allowLoading) {
		this.allowLoading = allowLoading;
	}

	private void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	private void setReady(boolean ready) {
		this.ready = ready;
	}

	private void setUseGzip(boolean useGzip) {
		this.useGzip = useGzip;
	}

	private void setAdEnabled(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

	private void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	private void setAnimated(boolean animated) {
		this.animated = animated;
	}

	private void setMinDelay(int minDelay) {
		this.minDelay = minDelay;
	}

	private void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}

	private void setHasSnapshot(boolean hasSnapshot) {
		this.hasSnapshot = hasSnapshot;
	}

	private void setWarmUp(boolean warmUp) {
		this.warmUp = warmUp;
	}

	private void setGated(boolean gated) {
		this.gated = gated;
	}

	private void setSharedPrefs(boolean sharedPrefs) {
		this.sharedPrefs = sharedPrefs;
	}

	private void setHardwareCanvas(boolean hardwareCanvas) {
		this.hardwareCanvas = hardwareCanvas;
	}

	private void setSyncOnStart(boolean syncOnStart) {
		this.syncOnStart = syncOnStart;
	}

	private void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	private void setLevel(int level) {
		this.level = level;
	}

	private void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	private void setLoadCount(int loadCount) {
		this.loadCount = loadCount;
	}

	private void setCacheTtl(int cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	private void setWebViewShare(double webViewShare) {
		this.webViewShare = webViewShare;
	}

	private void setBannerEnabled(boolean bannerEnabled) {
		this.bannerEnabled = bannerEnabled;
	}

	private void setSkipDisplay(boolean skipDisplay) {
		this.skipDisplay = skipDisplay;
	}

	private void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	private void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private void setAccentColor(int accentColor) {
		this.accentColor = accentColor;
	}

	private void setBatching(boolean batching) {
		this.batching = batching;
	}

	private void setGdprAccepted(boolean gdprAccepted) {
		this.gdprAccepted = gdprAccepted;
	}

	private void setIgnoreSystem(boolean ignoreSystem) {
		this.ignoreSystem = ignoreSystem;
	}

	private void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	private void setTrustLocal(boolean trustLocal) {
		this.trustLocal = trustLocal;
	}

	private void setCrashReporting(boolean crashReporting) {
		this.crashReporting = crashReporting;
	}

	private void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	private void setCompressImages(boolean compressImages) {
		this.compressImages = compressImages;
	}

	private void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public void applyVariant(final String variantName) throws JSONException {
		synchronized (lock) {
			// Before the first refresh root is null, and the call does nothing, not even select a
			// group.
			if (root != null) {
				AppseeLogger.logFormatted(1, TapDetector.decodeString(""), variantName);
				reporter.start();
				selectGroup(variantName);
				// Records whether an earlier variant left overrides, so settings are reapplied
				// even when the new variant overrides nothing. Example: the old variant overrode 2
				// keys and the new one overrides none, so reloadConfig is true and
				// applyConfig(merged) brings back root's values.
				boolean reloadConfig = pendingKeys.size() > 0;

				// restore the keys overridden by the previous variant
				for (String pendingKey : pendingKeys) {
					if (root.has(pendingKey)) {
						// A key present in root gets root's value back. A key that existed only
						// through the override is removed, so applyConfig falls back to its
						// literal default for it.
						merged.put(pendingKey, root.get(pendingKey));
					} else {
						merged.remove(pendingKey);
					}
				}

				pendingKeys.clear();

				// Builds the variant suffix from a format string and the variant name; root keys
				// are matched below by how they end.
				String fullName = String.format(ReportUploader.xorDecode(""), variantName);
				Iterator<String> iterator = root.keys();

				// find matching:
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (key.endsWith(fullName)) {
						String[] parts = key.split(TapDetector.decodeString(""));
						// The first piece is the base setting name. The variant value replaces it
						// in merged, and the name is recorded so the next call can undo the
						// change.
						String originalName = parts[0];
						AppseeLogger.logFormatted(1, ReportUploader.xorDecode(""), originalName, variantName);
						pendingKeys.add(originalName);
						merged.put(originalName, root.get(key));
					}
				}

				// With no old or new overrides, merged still holds root's values, which refresh
				// has already applied, so nothing is reapplied.
				if (reloadConfig || pendingKeys.size() > 0) {
					applyConfig(merged);
				}

				reporter.stop();
			}
		}
	}

	private void setRetries(int retries) {
		this.retries = retries;
	}

	private void selectGroup(String currentValue) {
		// A blank name, or one with no group in buckets, falls back to the default group;
		// currentBuckets can still end up null when no default group was built.
		if (TextUtils2.isBlank(currentValue) || !buckets.containsKey(currentValue)) {
			currentValue = "";
		}
		currentBuckets = buckets.get(currentValue);
		AppseeLogger.logFormatted(1, TapDetector.decodeString(""), currentValue);
	}

	private void setCookiesAllowed(boolean cookiesAllowed) {
		this.cookiesAllowed = cookiesAllowed;
	}

	private void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	private void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	private void setOfflineFirst(boolean offlineFirst) {
		this.offlineFirst = offlineFirst;
	}

	private void setPaused(boolean paused) {
		this.paused = paused;
	}

	private void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	/**
	 * Neither refresh nor applyConfig touches userId, so it survives reloads.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * refresh overwrites this from the config every time it succeeds past its first check.
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public boolean getSkipCodecReset() {
		return skipCodecReset;
	}

	public boolean getShowNotice() {
		return showNotice;
	}

	/**
	 * Rethrows any throwable without it having to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so the unchecked cast does nothing at run time and the original throwable
		// propagates. At the call site T is inferred as RuntimeException, so no throws clause is
		// needed. The return type only lets callers write "throw sneakyThrow(...)"; the method
		// never returns normally.
		throw (T) thrown;
	}

}
