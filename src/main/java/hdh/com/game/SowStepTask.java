/*
 * Drops one piece into the current pit on each run, then schedules the next step into the
 * following pit while turn + 1 is below total; with total 3, the runs for turns 0, 1 and 2 fill
 * three pits.
 */
package hdh.com.game;

final class SowStepTask implements Runnable {
    private final int pit;
    private final int turn;
    private final int step;
    private final int total;

    SowStepTask(int pit, int turn, int step, int total) {
        this.pit = pit;
        this.turn = turn;
        this.step = step;
        this.total = total;
    }

    @Override
    public final synchronized void run() {
        int pit = this.pit;
        int turn = this.turn;
        GameState.updateMovingPosition(this.pit);
        GameState.incrementPip(this.pit);
        // Wrapping sends any pit past 11 to 0 and any pit below 0 to 11.
        int pit2 = pit + this.step;
        if (pit2 < 0) {
            pit2 = 11;
        }
        if (pit2 >= 12) {
            pit2 = 0;
        }
        int turn2 = turn + 1;
        if (turn2 < this.total) {
            GameState.scheduleSow(this.total, pit2, this.step, turn2);
        }
    }
}
