package com.dortanex.zdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortanex.sdk.Request;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * For tests of the SDK's jobs: starts the stand-in server, sets the SDK up against it (as the app
 * does) and stops the server after the test; waits by running the main looper.
 */
public final class StandInRule extends ExternalResource {
    /**
     * The fixed ids the tests create keys and reservations under. They are used as they stand.
     */
    public static final String SITE = "5000000000000000000000000000000A";
    public static final String RESERVATION = "E0000000000000000000000000000001";
    public static final String DOOR = "D0000000000000000000000000000101";

    public StandInServer server;
    public DortanexManager manager;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        System.setProperty(ZDK.SERVER_SETTING, server.url());
        Outcome setup = new Outcome();
        ZDK.setup(RuntimeEnvironment.getApplication(), "Brivilix", "test", setup.as(ZDK.OnSetupListener.class));
        // Waits until setup calls back and fails the test if setup failed.
        manager = setup.value();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * The server's record of the list whose field has this value.
     */
    public JsonObject record(String list, String field, String value) {
        // Server threads change the state while a test reads it. Tests that change a record lock
        // on this same object.
        synchronized (server.state()) {
            return server.state().find(list, field, value);
        }
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        // This is a wall-clock limit of 60 seconds. Past it, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            // Moving the looper clock 100 ms per turn lets delayed posts run. The 2 ms sleep gives
            // other threads, such as the server's, time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T> T result(Request<T> request) {
        List<T> results = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        request.withSuccessListener(results::add).withErrorListener(failures::add);
        await(() -> !results.isEmpty() || !failures.isEmpty());
        if (!failures.isEmpty()) {
            // Only the first failure is reported, as the cause.
            throw new AssertionError("failed", failures.get(0));
        }
        return results.get(0);
    }

    public static Throwable failure(Request<?> request) {
        List<Object> outcomes = new ArrayList<>();
        request.withSuccessListener(outcomes::add).withErrorListener(outcomes::add);
        await(() -> !outcomes.isEmpty());
        // A success that hands over a Throwable is counted as a failure here.
        if (!(outcomes.get(0) instanceof Throwable)) {
            fail("succeeded with " + outcomes.get(0));
        }
        return (Throwable) outcomes.get(0);
    }

    /**
     * Syncs the device's keys: those the SDK hands on.
     */
    public static List<Key> fetchKeys(DortanexManager manager) {
        Outcome keys = new Outcome();
        manager.fetchKeys(keys.as(DortanexManager.OnFetchKeysListener.class));
        return keys.value();
    }

    /**
     * Unlocks the key: "opened", or the ErrorType it failed with.
     */
    public static Object unlock(Key key) {
        Outcome outcome = new Outcome();
        key.unlock(outcome.as(Key.OnUnlockListener.class));
        return outcome.unlocked();
    }

    /**
     * What an SDK listener was told: any listener interface, whose method named "...Fail..." is
     * the failure (with its ErrorType, if any) and whose other method the success.
     */
    public static final class Outcome {
        /**
         * The fields are volatile because a listener called on another thread must be seen by the
         * waiting loop. A null here means no success has been told yet.
         */
        private volatile Object[] values;
        private volatile ErrorType error;
        private volatile boolean failed;

        public <L> L as(Class<L> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                // Methods like equals, hashCode and toString are answered by the Outcome itself.
                // That way they never count as a callback.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // A call without arguments gets an empty array. A success with no value then still
                // marks the Outcome as told.
                Object[] given = args == null ? new Object[0] : args;
                if (method.getName().contains("Fail")) {
                    for (Object arg : given) {
                        // The last ErrorType among the arguments wins. A failure without one
                        // leaves the error as it was, which is null at first.
                        error = arg instanceof ErrorType ? (ErrorType) arg : error;
                    }
                    // This is set after the error so that a reader who sees failed also sees the
                    // error.
                    failed = true;
                } else {
                    // A later success overwrites an earlier one.
                    values = given;
                }
                return null;
            }));
        }

        /**
         * The first value given on success (null when none).
         */
        @SuppressWarnings("unchecked")
        public <T> T value() {
            await(() -> values != null || failed);
            if (failed) {
                fail("failed: " + error);
            }
            // Only the first argument is returned. Any others are dropped.
            return values.length > 0 ? (T) values[0] : null;
        }

        public ErrorType error() {
            await(() -> values != null || failed);
            if (!failed) {
                fail("succeeded");
            }
            return error;
        }

        /**
         * For an unlock: "opened", or the ErrorType it failed with.
         */
        public Object unlocked() {
            await(() -> values != null || failed);
            return failed ? error : "opened";
        }
    }
}
