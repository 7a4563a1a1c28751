/*
 * Counts down a fixed duration in one-second ticks and, on every tick and at the end, publishes
 * the time left as a fresh minutes-and-seconds value.
 */
package app.dravelia;

import android.os.CountDownTimer;

public final class Countdown extends CountDownTimer
{
	public TimeValue remaining;
	private final int tickInterval;
	final GameTimer owner;
	
	public Countdown(GameTimer owner, long countdownInMilis)
	{
		super(countdownInMilis, 1000L);
		this.owner = owner;
		this.tickInterval = 1000;
		// Minus one in both fields marks a countdown that has not ticked yet.
		remaining = new TimeValue(this.owner, -1L, -1L);
	}
	
	@Override
	public final synchronized void onFinish()
	{
		remaining = new TimeValue(this.owner, 0, 0);
	}
	
	@Override
	public final synchronized void onTick(long remainingMilis)
	{
		long remainingSeconds = remainingMilis / 1000;
		long remainingMinutes = remainingSeconds / 60;
		// For example, 125,999 ms gives 125 seconds, which is 2 minutes with 5 seconds left over.
		remaining = new TimeValue(this.owner, remainingMinutes, remainingSeconds - remainingMinutes * 60);
	}

}
