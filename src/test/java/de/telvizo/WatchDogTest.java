/*
 * Checks that the watchdog calls back only when Trigger stops arriving within its interval, and
 * that no further call comes after Stop.
 */
package de.telvizo;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class WatchDogTest {
	@Test
	public void FiresOnlyWithoutTrigger() throws Exception {
		AtomicInteger elapsed = new AtomicInteger();
		WatchDog dog = new WatchDog(() -> elapsed.incrementAndGet());
		dog.Start(400);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			dog.Trigger();
		}
		assertEquals(0, elapsed.get());
		Thread.sleep(1000);
		assertTrue(elapsed.get() >= 1);
		dog.Stop();
		// Waiting 450, longer than the interval given to Start, lets any call already under way
		// land before the count is frozen.
		Thread.sleep(450);
		int stopped = elapsed.get();
		Thread.sleep(500);
		assertEquals(stopped, elapsed.get());
	}
}
