package hdh.com.game;

public final class XiangqiGame {
	public static long endTime = 0;
	public static boolean bTimerStarted = false;
	public static boolean needToStartTimer = false;
	public static boolean gameOver = false;
	public static boolean won = false;

	public static void requestSetup() {
	}

	public static void muteSound() {
	}

	public static void clearSelection() {
	}

	public static void applyOpponentMove(int from, int to) {
	}

	public static void restart() {
	}

	public static void update() {
	}

	public static void draw() {
	}
}
