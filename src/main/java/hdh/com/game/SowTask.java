/*
 * Empties a pit and starts sowing its pieces one at a time from the next pit, then chooses the
 * follow-up task from the pit just after the last one sown.
 */
package hdh.com.game;

final class SowTask implements Runnable {
    private final int pit;
    private final int step;

    SowTask(int pit, int step) {
        this.pit = pit;
        this.step = step;
    }

    @Override
    public final synchronized void run() {
        int pick = this.pit;
        // The count is read before clearPip runs on the pit.
        int num = GameState.pipCounts[pick];
        GameState.clearPip(pick);
        int pit = pick + this.step;
        if (pit < 0) {
            pit = 11;
        }
        if (pit >= 12) {
            pit = 0;
        }
        GameState.scheduleSow(num, pit, this.step, 0);
        // last ends one step past the final sown pit: pick 2, step 1 and num 3 sow pits 3, 4 and 5
        // and land on 6. Landing on pit 5 or 11 schedules a reset, a filled pit schedules another
        // SowTask, and an empty pit schedules a MoveTask.
        int last = pit;
        for (int i = 0; i < num; i++) {
            last += this.step;
            if (last < 0) {
                last = 11;
            }
            if (last >= 12) {
                last = 0;
            }
        }
        if (last == 5 || last == 11) {
            GameState.scheduleReset(num);
        } else if (GameState.pipCounts[last] > 0) {
            GameState.scheduleSowTask(last, this.step, num);
        } else if (GameState.pipCounts[last] == 0) {
            GameState.scheduleMoveTask(last, this.step, num);
        }
    }
}
