package com.taldelor.app;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Orders app maps by their "name" label, ignoring case. Locale.ROOT keeps the lowercase result
 * independent of the device language.
 */
public final class LabelComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        String secondName = null;
        Object firstValue = ((Map) a).get("name");
        String lowerCase = firstValue instanceof String ? ((String) firstValue).toLowerCase(Locale.ROOT) : null;
        String secondKey = "";
        // A missing or non-string name sorts as an empty string, so such entries come first.
        if (lowerCase == null) {
            lowerCase = "";
        }
        Object secondValue = ((Map) b).get("name");
        if (secondValue instanceof String) {
            secondName = (String) secondValue;
        }
        if (secondName != null) {
            secondKey = secondName.toLowerCase(Locale.ROOT);
        }
        return ComparisonsKt.compareValues(lowerCase, secondKey);
    }
}
