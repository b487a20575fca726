// Stand-in for Google Play services' InstanceID: hands out a token per sender id that stays the same
// for the life of the process, as the GCM backend would until it rotates the token. Without an active
// network the fetch fails with SERVICE_NOT_AVAILABLE, as Play services' does.
package com.google.android.gms.iid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID instance = new InstanceID();
    private final Map<String, String> tokens = new HashMap<>();
    private Context context;

    public static InstanceID getInstance(Context context) {
        instance.context = context;
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // Scope is ignored here; Play services keys tokens by sender and scope.
        String token = tokens.get(authorizedEntity);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(authorizedEntity, token);
        }
        return token;
    }
}
