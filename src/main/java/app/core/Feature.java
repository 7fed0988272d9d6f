package app.core;

import java.util.EnumSet;

public enum Feature {
    LOGCAT_DUMP, SAMPLED_VERBOSE_LOGGING;

    // Each feature is the bit of its ordinal in the configuration's mask
    public static EnumSet<Feature> fromMask(long mask) {
        EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
        for (Feature feature : values()) {
            if ((mask & (1L << feature.ordinal())) != 0) {
                features.add(feature);
            }
        }
        return features;
    }
}
