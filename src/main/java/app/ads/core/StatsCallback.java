/*
 * Callback contract for statistics: batched items, per-code event counts, per-slot values and
 * ranges with start and end values.
 */
package app.ads.core;

import java.util.List;

public interface StatsCallback {

    void onBatch(int type, int count, List<String> items);

    void onEventStat(int type, int code, int count, String message, Integer extra);

    void onSlot(Long time, Integer code, Integer count);

    void onRange(String id, long start, long end, int type, int count);
}
