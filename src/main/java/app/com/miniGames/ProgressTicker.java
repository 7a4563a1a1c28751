/*
 * Background loop that posts empty message 0 to Join's redrawHandler in bursts, sleeping 50 ms
 * between bursts until interrupted.
 */
package app.com.miniGames;

public final class ProgressTicker implements Runnable {

	final Join join;

	public ProgressTicker(Join join) {
		this.join = join;
	}

	@Override
	public final void run() {
		// Starts at -1, so the first increment yields 0.
		long counter = -1;
		boolean firstTime = true;
		long startTime = -1;
		while (true) {
			if (firstTime) {
				startTime = System.currentTimeMillis();
				firstTime = false;
			}
			counter += 1;
			// Send up to 24 update messages within one second, then pause briefly
			if ((System.currentTimeMillis() - startTime) < 1000L && counter < 24) {
				join.redrawHandler.sendEmptyMessage(0);
				continue;
			}
			try {
				Thread.sleep(50L);
				// Resetting both restarts the one-second window and the count.
				counter = -1;
				firstTime = true;
				continue;
			} catch (InterruptedException exc) {
				// An interrupt is the only exit; one arriving mid-burst surfaces at the next
				// sleep.
				return;
			}
		}
	}
}
