/*
 * Forwards analytics events and user properties to a single MeasurementClient, but only when
 * validation checks pass, and keeps per-origin listener wrappers in a concurrent map. getInstance
 * lazily builds one shared connector under double-checked locking. For the default app it
 * subscribes to data-collection-default changes and puts the current collection flag in a bundle
 * before the client is created. logEvent and setUserProperty drop input that fails the checks
 * without reporting an error. registerListener stores at most one wrapper per origin, and only for
 * "fiam" or "clx".
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.v1_2;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;

import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import measurement.MeasurementClient;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed connector.
     */
    private static volatile AnalyticsConnector instance;

    final MeasurementClient measurement;

    /**
     * Keys are origin strings and values are the wrappers built in registerListener; the
     * concurrent map lets lookups run without a lock.
     */
    final Map listeners;

    AnalyticsConnectorImpl(MeasurementClient client) {
        Preconditions.checkNotNull(client);
        this.measurement = client;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // The outer check skips locking once an instance exists; the inner check stops two threads
        // that both saw null from each building one.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        // This executor runs each runnable directly on the calling thread.
                        subscriber.subscribe(DataCollectionDefaultChange.class, new Executor() {
                            @Override
                            public final void execute(Runnable runnable) {
                                runnable.run();
                            }
                        }, event -> {
                            throw null;
                        });
                        // The bundle is sized for this one flag; for a non-default app it stays
                        // empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(v1_2.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    private final boolean isRegistered(String origin) {
        // True only for a non-empty origin with a non-null entry; for example "" returns false
        // without touching the map.
        return !origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // Substituting an empty bundle gives the checks and the "_r" put below a non-null bundle
        // to work on.
        if (params == null) {
            params = new Bundle();
        }
        // All three checks must pass, otherwise the event is dropped silently.
        if (com.google.firebase.analytics.connector.internal.b_2.d(origin)
                && com.google.firebase.analytics.connector.internal.b_2.b(name, params)
                && com.google.firebase.analytics.connector.internal.b_2.a(origin, name, params)) {
            // Only the exact pair origin "clx" with name "_ae" gets "_r" set to 1, and this writes
            // into the caller's own bundle when one was passed.
            if ("clx".equals(origin) && "_ae".equals(name)) {
                params.putLong("_r", 1L);
            }
            this.measurement.logEvent(origin, name, params);
        }
    }

    @Override
    public AnalyticsConnector.Handle registerListener(String origin, AnalyticsConnector.Listener listener) {
        Preconditions.checkNotNull(listener);
        // Returns null when the origin fails the check or already has a listener, so a second
        // registration for "clx" leaves the first one in place.
        if (!com.google.firebase.analytics.connector.internal.b_2.d(origin) || isRegistered(origin)) {
            return null;
        }
        MeasurementClient client = this.measurement;
        // Only "fiam" and "clx" produce a wrapper; any other origin that passed the check yields
        // null, and nothing is stored for it.
        Object connectorListener = "fiam".equals(origin)
                ? new com.google.firebase.analytics.connector.internal.d_2(client, listener)
                : "clx".equals(origin) ? new com.google.firebase.analytics.connector.internal.f_2(client, listener) : null;
        if (connectorListener == null) {
            return null;
        }
        // The entry is stored only after a wrapper exists, so isRegistered sees entries only for
        // accepted origins.
        this.listeners.put(origin, connectorListener);
        return new AnalyticsConnector.Handle() {
        };
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // The property is set only when both checks pass; otherwise the call is ignored without
        // error.
        if (com.google.firebase.analytics.connector.internal.b_2.d(origin)
                && com.google.firebase.analytics.connector.internal.b_2.e(origin, name)) {
            this.measurement.setUserProperty(origin, name, value);
        }
    }
}
