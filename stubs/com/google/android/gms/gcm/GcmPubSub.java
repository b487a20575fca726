// Stand-in for Google Play services' GcmPubSub: keeps the topics each token subscribed to.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub instance = new GcmPubSub();
    public final Set<String> topics = new LinkedHashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return instance;
    }

    /**
     * Unlike Play services, topic format and token go unchecked.
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        topics.add(topic);
    }
}
