/*
 * Checks that EncoderPool allows two entities at once, that a third acquire times out with null,
 * and that a released entity is handed back.
 */
package io.dcloud.uniplugin.entity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class BasePoolTest {

    @Test
    public void twoPermitsAndReuse() {
        EncoderPool pool = new EncoderPool();
        EncoderEntity first = pool.acquire();
        EncoderEntity second = pool.acquire(10, TimeUnit.MILLISECONDS);
        assertNotNull(first);
        assertNotSame(first, second);
        assertNull(pool.acquire(10, TimeUnit.MILLISECONDS));

        // Releasing null gives back no permit, so the pool stays exhausted.
        pool.release(null);
        assertNull(pool.acquire(10, TimeUnit.MILLISECONDS));
        pool.release(first);
        assertSame(first, pool.acquire(10, TimeUnit.MILLISECONDS));
    }
}
