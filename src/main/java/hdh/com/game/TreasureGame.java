package hdh.com.game;

public final class TreasureGame {
	public static int[][] cells = new int[2][18];
	public static boolean orderReceived = false;
	public static boolean myTurn = false;

	public static void markNeedsSetup() {
	}

	public static void disableMusic() {
	}

	public static void startPlay() {
	}

	public static void applyMove(int col) {
	}

	public static void setGameResult(int result) {
	}

	public static void reset() {
	}

	public static void update() {
	}

	public static void draw() {
	}
}
