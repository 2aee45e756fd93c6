/*
 * Tests the queueing and listener rules of Request under Robolectric. Tasks given to
 * Request.enqueue run one at a time in order. waitForResult returns a task's value or throws its
 * failure. Listeners are called on the main looper, so each test idles that looper before reading
 * what they heard.
 */
package com.dortanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    @Test
    public void tasksRunOneAtATimeInOrderAndALateListenerStillHearsTheResultOnMain() {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 5; i++) {
            final int task = i;
            Request.enqueue(() -> {
                // Earlier tasks sleep longer, from 5 ms down to 1 ms. If they ran at the same time
                // they would finish out of order, so the 0 to 4 order shows they ran one at a
                // time.
                Thread.sleep(5 - task);
                order.add(task);
                return null;
            });
        }
        // Counts the list when it runs, so 5 means every earlier task had finished.
        Request<Integer> last = Request.enqueue(order::size);

        assertEquals(5, (int) last.waitForResult());
        assertEquals(List.of(0, 1, 2, 3, 4), order);
        AtomicReference<Integer> heard = new AtomicReference<>();
        last.withSuccessListener(value -> {
            heard.set(value);
            return false;
        });
        // Added after the result was ready, the listener has still not run, because its call is
        // posted to the main looper.
        assertNull(heard.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, (int) heard.get());
    }

    @Test
    public void aFailureReachesTheErrorListenersUntilOneConsumesIt() {
        DortanexException busy = new DortanexException("409", "busy");
        Request<Object> request = Request.enqueue(() -> {
            throw busy;
        });
        AtomicReference<Object> heard = new AtomicReference<>();
        AtomicReference<Boolean> toldAfterConsumed = new AtomicReference<>(false);
        request.withSuccessListener(value -> {
            heard.set("success");
            return false;
        }).withErrorListener(error -> {
            heard.set(error);
            return true;
        }).withErrorListener(error -> {
            toldAfterConsumed.set(true);
            return false;
        });

        assertThrows(DortanexException.class, request::waitForResult);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(busy, heard.get());
        assertFalse(toldAfterConsumed.get());
    }
}
