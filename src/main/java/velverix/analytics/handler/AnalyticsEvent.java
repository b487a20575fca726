package velverix.analytics.handler;

import java.util.Map;

/**
 * One tracked event, as AnalyticsStore fills and reads it.
 */
public class AnalyticsEvent {
    /**
     * A plain holder with no checks; any field may be left at its default.
     */
    public String key;
    public Map<String, String> segmentation;
    public long timestamp;
    public String campaignId;
    public String appId;
    public int duration;
}
