/*
 * Stands in for the app's Dart side in tests: constructing it builds and sets up MainActivity,
 * then calls and listeners go through the activity engine's messenger. Reply and Events record
 * whatever the plugins send back, so tests can assert on it afterwards. Answers and events the
 * plugins post to the main looper only land once the looper runs, through idle or the polling in
 * await.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the app's Dart side: starts MainActivity and talks to its channels through the messenger. */
final class DartSide {

    /**
     * Initialisers run top to bottom, so the messenger is read from the activity only after setup
     * has run its lifecycle.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();

    @SuppressWarnings("unchecked")
    <T> T plugin(Class<T> pluginClass) {
        // The raw Class cast lets the engine's plugin registry be queried with the requested type,
        // so tests can reach the registered instance's state.
        return (T) activity.getFlutterEngine().getPlugins().get((Class) pluginClass);
    }

    /**
     * Returns the Reply at once; it holds an answer only if the plugin answered synchronously, or
     * later once the main looper is idled.
     */
    Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Calls and waits for the reply, which may come from a worker thread through the main looper. */
    Reply await(String channel, String method, Map<String, Object> arguments) throws InterruptedException {
        Reply reply = call(channel, method, arguments);
        // Up to 500 rounds of 10 ms, about five seconds, each running the main looper so a reply
        // posted there from a worker thread gets delivered; after that the assertion fails the
        // test if none came.
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(method + " was answered", reply.answered);
        return reply;
    }

    Events listen(String channel) {
        Events events = new Events();
        // The test fails here if listen returns false.
        assertTrue(messenger.listen(channel, null, events));
        return events;
    }

    /**
     * Runs every task queued on the main looper, delivering the events and replies plugins posted
     * there.
     */
    static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    /**
     * answered turns true on any of the three outcomes; value, errorCode or notImplemented then
     * tells which one it was.
     */
    static final class Reply implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;
        String errorCode;
        String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    /**
     * An error is recorded as just its code string, mixed in with the event objects; endOfStream
     * records nothing.
     */
    static final class Events implements EventChannel.EventSink {
        final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object event) {
            received.add(event);
        }

        @Override
        public void error(String code, String message, Object details) {
            received.add(code);
        }

        @Override
        public void endOfStream() {}

        /**
         * Throws if no event has arrived yet.
         */
        Object last() {
            return received.get(received.size() - 1);
        }
    }
}
