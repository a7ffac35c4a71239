package org.cyberix.portal.core.poll.statistics;

import java.util.Collections;
import java.util.List;

import lombok.Value;
import org.cyberix.portal.core.util.JsonUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Что сбросить в статистике опроса: the statistics of the listed questions, or all of the poll's
 * statistics when no list is given.
 */
@Value
public class ResetStatisticsSpec {
    int pollId;
    @Nullable
    List<Integer> questionIds;

    public static ResetStatisticsSpec resetAll(int pollId) {
        return new ResetStatisticsSpec(pollId, null);
    }

    /** Reads {"pollId": 1, "questionIds": [2, 3]}; without "questionIds" everything is reset. */
    public static ResetStatisticsSpec fromJson(JSONObject json) {
        final int pollId = JsonUtils.getInt("pollId", json);
        if (!json.has("questionIds")) {
            return resetAll(pollId);
        }
        return new ResetStatisticsSpec(pollId,
                Collections.unmodifiableList(JsonUtils.toList(json.getJSONArray("questionIds"), Integer.class)));
    }
}
