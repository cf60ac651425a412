/*
 * Test helpers for Robolectric's paused main looper. waitFor alternates running queued main-thread
 * tasks with checking a condition. startMain uses it to block until a player is logged in.
 */
package com.talvetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvetro.gc.DGCInternal;
import com.talvetro.tofu.Main;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Shared by the tests: waits for background requests while running the main looper.
 */
public final class TestSupport
{
	public static void waitFor(BooleanSupplier condition)
	{
		// Ten seconds of wall-clock time, because background threads need real time to answer.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Idling first lets callbacks posted by background threads run before the condition is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			try
			{
				// A short real sleep lets worker threads make progress between polls.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Starts the stand-in (seeded afresh) and Main, and waits until the login has finished.
	 */
	public static Main startMain() throws Exception
	{
		StubServer.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The login has finished once getCurrentPlayer is no longer null.
		waitFor(() -> DGCInternal.getInstance().getCurrentPlayer() != null);
		return main;
	}
}
