/*
 * Bridges a deferred analytics connector to the app's event logging and event listening. Until the
 * connector arrives, the sink and logger given to the constructor are used. When the whenAvailable
 * callback runs, a message listener is registered with the analytics API. If that succeeds, both
 * fields are swapped for a receiver-backed source and a connector logger wrapped with a 500
 * millisecond setting. Handlers registered early are kept in a pending list and replayed into the
 * new source under this instance's monitor. The objects returned by the two getters read the
 * current fields on every call, so they follow the swap.
 */
package app.analytics.bridge;

import analyticsapi.AnalyticsApi;

import deferred.DeferredValue;

import eventlog.ConnectorEventLogger;
import eventlog.DefaultEventLogger;
import eventlog.EventLogger;
import eventlog.ReceiverEventSource;
import eventlog.TimeoutEventLogger;

import eventsource.DefaultEventSource;
import eventsource.EventHandler;
import eventsource.EventSource;

import logging.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AnalyticsListenerRegistrar {
    private final DeferredValue analyticsConnector;
    /**
     * Volatile because the availability callback replaces it, and the logger returned by
     * getEventLogger reads it without taking the lock.
     */
    private volatile EventLogger eventLogger;
    private volatile EventSource eventSink;
    /**
     * Handlers registered while the sink is still a DefaultEventSource. It is guarded by this
     * instance's monitor and replayed into the receiver source once the listener is registered.
     */
    private final List pendingListeners;

    public AnalyticsListenerRegistrar(DeferredValue analyticsConnector) {
        this(analyticsConnector, new DefaultEventSource(), new DefaultEventLogger());
    }

    public AnalyticsListenerRegistrar(DeferredValue analyticsConnector, EventSource eventSink, EventLogger eventLogger) {
        this.analyticsConnector = analyticsConnector;
        this.eventSink = eventSink;
        this.pendingListeners = new ArrayList();
        this.eventLogger = eventLogger;
        // Registration starts inside the constructor, so all fields above must already be
        // assigned; the callback may read them as soon as it runs.
        registerListener();
    }

    private void registerListener() {
        this.analyticsConnector.whenAvailable(provider -> {
            AppLogger.getLogger().debug("AnalyticsConnector now available.");
            AnalyticsApi analyticsApi = (AnalyticsApi) provider.get();
            ConnectorEventLogger connectorLogger = new ConnectorEventLogger(analyticsApi);
            AnalyticsMessageListener analyticsMessageListener = new AnalyticsMessageListener();
            // A non-null handle means the listener was accepted under one of the two origins. A
            // null handle leaves the original sink and logger in place and only logs the warning
            // below.
            if (registerCrashlyticsListener(analyticsApi, analyticsMessageListener) != null) {
                AppLogger.getLogger().debug("Registered Firebase Analytics listener.");
                ReceiverEventSource receiverSource = new ReceiverEventSource();
                TimeoutEventLogger timeoutLogger = new TimeoutEventLogger(connectorLogger, 500, TimeUnit.MILLISECONDS);
                // This is the same monitor that getEventListener's lambda locks, so a handler
                // cannot slip in between the replay and the sink swap and be missed.
                synchronized (AnalyticsListenerRegistrar.this) {
                    Iterator it = AnalyticsListenerRegistrar.this.pendingListeners.iterator();
                    while (it.hasNext()) {
                        receiverSource.register((EventHandler) it.next());
                    }
                    // Both sinks of the message listener are set before the fields are published,
                    // so incoming messages routed by origin reach the new receiver source and the
                    // timeout logger.
                    analyticsMessageListener.setOtherSink(receiverSource);
                    analyticsMessageListener.setCrashlyticsSink(timeoutLogger);
                    AnalyticsListenerRegistrar.this.eventSink = receiverSource;
                    AnalyticsListenerRegistrar.this.eventLogger = timeoutLogger;
                }
                return;
            }
            AppLogger.getLogger().warn("Could not register Firebase Analytics listener; a listener is already registered.");
        });
    }

    /**
     * Tries the "clx" origin first and falls back to "crash". Returns the handle from whichever
     * succeeds, or null when both registrations return null.
     */
    private static AnalyticsApi.ListenerHandle registerCrashlyticsListener(AnalyticsApi analyticsApi, AnalyticsMessageListener analyticsMessageListener) {
        AnalyticsApi.ListenerHandle handle = analyticsApi.registerAnalyticsListener("clx", analyticsMessageListener);
        if (handle == null) {
            AppLogger.getLogger().debug("Could not register AnalyticsConnectorListener with Crashlytics origin.");
            AnalyticsApi.ListenerHandle fallbackHandle = analyticsApi.registerAnalyticsListener("crash", analyticsMessageListener);
            if (fallbackHandle != null) {
                AppLogger.getLogger().warn("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
                return fallbackHandle;
            }
            return handle;
        }
        return handle;
    }

    public EventLogger getEventLogger() {
        // The lambda reads the volatile field at call time, so a logger obtained before the swap
        // forwards to the timeout logger afterwards.
        return (name, params) -> this.eventLogger.logEvent(name, params);
    }

    public EventSource getEventListener() {
        return handler -> {
            // Inside the lambda, this is the registrar, so it locks the same monitor as the swap
            // in registerListener.
            synchronized (this) {
                // Handlers added before analytics is available are replayed once it registers.
                if (this.eventSink instanceof DefaultEventSource) {
                    this.pendingListeners.add(handler);
                }
                // The handler is also registered with the current sink at once, so it is live on
                // the default source before the swap and on the receiver source after it.
                this.eventSink.register(handler);
            }
        };
    }
}
