package systems.oblazo.jsystemdata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Eased targets by label, for the panels' bar lists; entries are created on
 * first use and keep insertion order.
 */
final class EasedSet {
    /**
     * LinkedHashMap keeps labels in first-seen order for drawing.
     */
    private final Map<String, Eased> map = new LinkedHashMap<>();

    /** Set the sample we're now approaching for {@code key}. */
    void target(String key, double v) {
        Eased e = map.get(key);
        // New entries start at 0 and ease up toward their first sample.
        if (e == null) { e = new Eased(); map.put(key, e); }
        e.target(v);
    }

    /** Eased value of {@code key}, or {@code NaN} if unseen. */
    double value(String key) {
        Eased e = map.get(key);
        return e == null ? Double.NaN : e.value();
    }

    void tick(double dt, double rate) {
        for (Eased e : map.values()) e.tick(dt, rate);
    }

    /** Jump every entry to its target. */
    void snap() {
        for (Eased e : map.values()) e.snap();
    }

    /** Drop entries whose label is absent from {@code keys}. */
    void retain(Set<String> keys) {
        // Removes through the key-set view, so the Eased goes too; a label that returns starts
        // again from 0.
        map.keySet().retainAll(keys);
    }
}
