/*
 * Reads the stored list of warmed-up domains and returns a map with "total" and "domains", sorted
 * so the most recently seen domains come first. The parsed result is cached under a key made of
 * the file's last-modified time and length. A fast path without locking returns the cached result
 * when both values match, and a locked recheck keeps concurrent callers from parsing the same file
 * twice. A missing file yields a fresh empty result without touching the cache. A parse failure
 * returns the last good snapshot.
 */
package com.taldelor.app;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.comparisons.ComparisonsKt;

import kotlin.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.io.FilesKt;

public final class DnsCacheStoreReader {
    private DnsCacheStoreReader() {
        super();
    }

    public static final DnsCacheStoreReader INSTANCE = new DnsCacheStoreReader();

    private static final String STORE_FILE = "dns_warmup_domains.json";

    private static final Object lock = new Object();

    /**
     * Long.MIN_VALUE never equals a real file's timestamp or length, so the first read of an
     * existing file always parses it.
     */
    private static volatile long cachedModifiedMs = Long.MIN_VALUE;

    private static volatile long cachedLength = Long.MIN_VALUE;

    private static volatile Map<String, Object> cachedSnapshot = MapsKt.mapOf(
            new Pair("total", 0), new Pair("domains", CollectionsKt.emptyList()));

    public static Map<String, Object> snapshot(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "dns-warmup");
        File file = new File(dir, STORE_FILE);
        if (!file.isFile()) {
            return MapsKt.mapOf(
                    new Pair("total", 0), new Pair("domains", CollectionsKt.emptyList()));
        }
        long modifiedMs = file.lastModified();
        long length = file.length();
        if (modifiedMs == cachedModifiedMs && length == cachedLength) {
            return cachedSnapshot;
        }
        synchronized (lock) {
            // Another thread may have refreshed the snapshot while we waited
            long lockedModifiedMs = file.lastModified();
            long lockedLength = file.length();
            if (lockedModifiedMs == cachedModifiedMs && lockedLength == cachedLength) {
                return cachedSnapshot;
            }
            try {
                // A missing or non-array "domains" value is treated as an empty list, giving total
                // 0.
                JSONArray array = new JSONObject(FilesKt.readText(file, Charsets.UTF_8)).optJSONArray("domains");
                if (array == null) {
                    array = new JSONArray();
                }
                ArrayList<Map<String, Object>> list = new ArrayList<>(array.length());
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.optJSONObject(i);
                    // Non-object entries are skipped, as are entries whose domain is empty after
                    // normalizing, so total counts only the kept entries.
                    if (object == null) {
                        continue;
                    }
                    String raw = object.optString("domain", "");
                    // Trims, lowercases with Locale.ROOT and then strips trailing dots: ' Foo.Bar.
                    // ' becomes 'foo.bar'.
                    String lowercase = StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
                    String domain = StringsKt.trimEnd(lowercase, '.');
                    if (domain.length() == 0) {
                        continue;
                    }
                    // A hits value below 1, including 0 or a negative number, is raised to 1, and
                    // a missing one also gives 1.
                    long hits = 1L;
                    long storedHits = object.optLong("hits", 1L);
                    if (storedHits >= 1L) {
                        hits = storedHits;
                    }
                    list.add(MapsKt.mapOf(
                            new Pair("domain", domain),
                            new Pair("firstSeenMs", object.optLong("firstSeenMs", 0L)),
                            new Pair("lastSeenMs", object.optLong("lastSeenMs", 0L)),
                            new Pair("hits", hits)));
                }
                if (list.size() > 1) {
                    // Most recently seen domains first
                    Collections.sort(list, new Comparator<Map<String, Object>>() {
                        @Override
                        public final int compare(Map<String, Object> left, Map<String, Object> right) {
                            Object rightValue = right.get("lastSeenMs");
                            Long rightSeen = rightValue instanceof Long ? (Long) rightValue : null;
                            Object leftValue = left.get("lastSeenMs");
                            Long leftSeen = leftValue instanceof Long ? (Long) leftValue : null;
                            // The arguments are reversed to sort in descending order, so
                            // lastSeenMs 200 comes before 100; a missing value counts as 0, and
                            // the stable sort keeps file order for ties.
                            return ComparisonsKt.compareValues(
                                    rightSeen != null ? rightSeen.longValue() : 0L,
                                    leftSeen != null ? leftSeen.longValue() : 0L);
                        }
                    });
                }
                Map<String, Object> map = MapsKt.mapOf(
                        new Pair("total", list.size()), new Pair("domains", list));
                // The cache key uses the values read under the lock, matching the content parsed.
                // The snapshot is written first, so the unlocked fast path never pairs the new key
                // with the previous snapshot.
                cachedSnapshot = map;
                cachedModifiedMs = lockedModifiedMs;
                cachedLength = lockedLength;
                return map;
            } catch (Exception e) {
                // Leaves the cache key unchanged, so the next call on the same file tries to parse
                // it again.
                return cachedSnapshot;
            }
        }
    }
}
