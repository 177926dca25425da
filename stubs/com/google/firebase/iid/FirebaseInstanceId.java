/*
 * Stand-in for Firebase's instance id (Google's push service is not rebuilt here).
 * Each FirebaseApp gets one instance id and one push token for its sender id, issued here on
 * first use; deleteInstanceId drops both, so the next use issues new ones.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new IdentityHashMap<>();

    private final FirebaseApp app;
    private String id;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = instances.get(app);
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId(app);
            instances.put(app, instanceId);
        }
        return instanceId;
    }

    public synchronized String getId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
        }
        return id;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":" + app.getOptions().getGcmSenderId() + "-" + UUID.randomUUID();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
