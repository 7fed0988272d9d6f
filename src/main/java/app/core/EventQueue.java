package app.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EventQueue {

    public List<EventRecord2> records = new ArrayList<>();
    public List<SignedBatch> batches = new ArrayList<>();
    public static EventQueue instance;

    public synchronized static EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    private boolean isTerminal(EventPriority priority) {
        return priority == EventPriority.CRITICAL || priority == EventPriority.HIGH;
    }

    public EventRecord2 getLatest() {
        synchronized (records) {
            if (!records.isEmpty()) {
                return records.get(records.size() - 1);
            } else {
                return null;
            }
        }
    }

    public void clear() {
        synchronized (records) {
            records.clear();
        }

        synchronized (batches) {
            batches.clear();
        }
    }

    public void addBatch(SignedBatch batch, String data) {
        synchronized (batches) {
            batches.add(batch);
        }

        AppseeLogger.logFormatted(1, NamedTagSet.decodeString(""), batch.getSessionId());
    }

    public void logEvent(String eventName, EventPriority eventPriority, boolean isTrigger) throws JSONException {
        long dateTaken = SessionTracker3.getInstance().getSessionTime();
        long realDate = SessionTracker3.getInstance().getElapsedTime();
        String eventTag = eventName != null ? eventName : "";

        if (isTrigger && !isTerminal(eventPriority)) {
            Token token = new Token(eventTag);

            TaskDispatcher.notifyListenersMaybeAsync(new ConfigCallback() {
                @Override
                public void apply(ListenerRegistry listener) {
                    listener.setSettingsListener(token);
                }
            }, false);

            if (TextUtils2.isBlank(token.getValue())) {
                AppseeLogger.logDebug(1, NamedTagSet.decodeString(""));
                return;
            }

            if (!eventTag.equals(token.getValue())) {
                eventTag = token.getValue();
                isTrigger = false;
            }
        }

        final EventRecord2 lastRecord = getLatest();

        if (lastRecord != null && TextUtils2.equalsNormalized(lastRecord.getName(), eventTag)) {
            AppseeLogger.logFormatted(1, TimedRect.decodeString(""), eventTag);
            return;
        }

        EventRecord2 rec = new EventRecord2(eventTag, dateTaken, isTrigger, eventPriority);

        if (rec.getTimestamp() < 0) {
            rec.setTimestamp(0L);

            if (!isTrigger) {
                rec.setParentId(realDate);
            }
        }

        if (lastRecord != null && lastRecord.getTimestamp() == rec.getTimestamp() && lastRecord.getTimestamp() != 0 && !isTerminal(lastRecord.getType())) {
            AppseeLogger.logDebug(1, NamedTagSet.decodeString(""));

            synchronized (records) {
                records.remove(lastRecord);
            }
        }

        AppseeLogger.logFormatted(1, TimedRect.decodeString(""), eventTag, eventPriority.toString(), rec.getTimestamp());

        synchronized (records) {
            records.add(rec);
        }

        AppSettings.getInstance().applyVariant(eventTag);
    }

    public Object[] takeSnapshot(boolean reset) {
        Object[] ret = new Object[] {records, batches};

        if (reset) {
            synchronized (records) {
                records = new ArrayList<>();
            }

            synchronized (batches) {
                batches = new ArrayList<>();
            }
        }

        return ret;
    }
}
