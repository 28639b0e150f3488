/*
 * Receives raw analytics messages, pulls out the event name and parameter bundle, and routes each
 * event by origin. Bundles whose "_o" value is "clx" go to the crashlytics sink and all others to
 * the other sink. Both sinks start null until the setters are called.
 */
package app.analytics.bridge;

import analyticsapi.AnalyticsApi;

import eventlog.EventReceiver;

import logging.AppLogger;

import android.os.Bundle;

import java.util.Locale;

class AnalyticsMessageListener implements AnalyticsApi.MessageListener {
    private EventReceiver crashlyticsSink;
    private EventReceiver otherSink;

    private static void deliver(EventReceiver receiver, String eventName, Bundle bundle) {
        if (receiver == null) {
            return;
        }
        receiver.onEvent(eventName, bundle);
    }

    private void dispatchEvent(String eventName, Bundle bundle) {
        // An event whose chosen sink is still null is dropped silently by deliver.
        deliver("clx".equals(bundle.getString("_o")) ? this.crashlyticsSink : this.otherSink, eventName, bundle);
    }

    @Override
    public void onMessageReceived(int id, Bundle bundle) {
        AppLogger.getLogger().verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, bundle));
        if (bundle != null) {
            String name = bundle.getString("name");
            // A message without a name is ignored, as is a null bundle.
            if (name == null) {
                return;
            }
            Bundle params = bundle.getBundle("params");
            // Missing parameters become an empty Bundle, so dispatchEvent always has a bundle to
            // read the origin key from.
            if (params == null) {
                params = new Bundle();
            }
            dispatchEvent(name, params);
        }
    }

    public void setOtherSink(EventReceiver receiver) {
        this.otherSink = receiver;
    }

    public void setCrashlyticsSink(EventReceiver receiver) {
        this.crashlyticsSink = receiver;
    }
}
