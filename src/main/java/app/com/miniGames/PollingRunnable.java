package app.com.miniGames;

/**
 * Posts empty messages (what 0) to redrawHandler in bursts of at most 24, sleeps 50 ms, then
 * repeats. It returns once its thread is interrupted.
 */
public final class PollingRunnable implements Runnable {
    final Create create;

    public PollingRunnable(Create create) {
        this.create = create;
    }

    @Override
    public final void run() {
        long counter = -1;
        long t0 = -1;
        boolean measuring = true;
        while (true) {
            if (measuring) {
                t0 = System.currentTimeMillis();
                measuring = false;
            }
            ++counter;
            // counter starts at -1 and is incremented before the check, so one burst sends indices
            // 0 to 23. A burst also ends once one second has passed since it started.
            if (System.currentTimeMillis() - t0 < 1000 && counter < 24) {
                this.create.redrawHandler.sendEmptyMessage(0);
                continue;
            }
            try {
                Thread.sleep(50);
                counter = -1;
                measuring = true;
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
