/*
 * Sorts CachedApiCall objects by a long read from each call's JSON data, for use with standard
 * sorting.
 */
package velverix.analytics.handler;

import java.util.Comparator;

import org.json.JSONObject;

import velverix.context.cache.CachedApiCall;

/**
 * Orders cached calls by their "sd" payload value, ascending. A payload that fails to parse
 * counts as 0.
 */
class SessionTimeComparator implements Comparator<CachedApiCall>
{
	public int compareSessions(CachedApiCall call1, CachedApiCall call2) {
    	long sessionTime1 = 0;
    	long sessionTime2 = 0;
		
		try
		{
			
			sessionTime1 = new JSONObject(call1.getData()).getLong("sd");
			
		}
		catch(Exception e)
		{
			
		}
		try
		{
			sessionTime2 = new JSONObject(call2.getData()).getLong("sd");
		}
		catch(Exception e)
		{
			
		}
		
        
        // Explicit comparisons, rather than a subtraction, keep the result correct for any pair of
        // longs; for example, 5 against 12 gives -1.
        if (sessionTime1 > sessionTime2 ) {
            return 1;
        }
        else
        if (sessionTime1 < sessionTime2) {
            return -1;
        } else {
            return 0;
        }

    }

	@Override
	public int compare(CachedApiCall call1, CachedApiCall call2) {
		// The Comparator entry point only delegates, so compareSessions holds all the ordering.
		return compareSessions(call1, call2);
	}
    
}
