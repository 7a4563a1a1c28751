/*
 * Draws a card game's graphics onto the canvas and paint held in AppState.board: playing cards cut
 * from a sprite sheet, two-cell pip tiles, whole bitmaps, and text built one glyph at a time.
 * Glyph and card-part source rectangles come from a Map keyed by name or character, fetched
 * through lookupGlyphRect. Each source rectangle is copied into a destination Rect, sized by the
 * public static scale fields. Text either stacks downward (advancing y) or runs rightward
 * (advancing x). The measuring methods stringHeight and totalGlyphWidth are called first to center
 * a string. Most public draw methods first run the null-check helpers, which call
 * DebugUtil.onFailure and return early, so AppState.board.canvas and paint must be set before
 * drawing.
 */
package app.dravelia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.util.Map;

public final class CardRenderer {
	/**
	 * Multiplies every text glyph's size, and also the kerning and punctuation offsets. Like all
	 * the scale fields here it starts at 1.0 and is a public mutable static, so a change affects
	 * every later call.
	 */
	public static float GLYPH_TEXT_SCALE = 1.0f;
	public static float toggleScale = 1.0f;
	public static float logoScale = 1.0f;
	public static float emojiScale = 1.0f;
	public static float pieceScale = 1.0f;
	public static float SPRITE_SCALE = 1.0f;
	public static float BITMAP_SCALE = 1.0f;
	public static float boxScale = 1.0f;
	public static float moveScale = 1.0f;
	public static float RANK_DIGIT_SCALE = 1.0f;
	public static float crossScale = 1.0f;
	public static float circleScale = 1.0f;
	public static float redPieceScale = 1.0f;
	public static float blackPieceScale = 1.0f;
	/**
	 * Side length of one square pip cell, used as a float for frame lines and truncated to int for
	 * pip centres. Tiles span two cells, and pips sit at 1/5, 1/2 or 4/5 of a cell.
	 */
	public static float PIP_CELL_SIZE = 1.0f;
	/**
	 * Card width used by drawCard; the card height is 0.7 times this, and the corner glyph cells
	 * are a fifth of it.
	 */
	public static float CARD_WIDTH = 1.0f;
	public static float treasureScale = 1.0f;
	public static float markerScale = 1.0f;

	/**
	 * Horizontal shift for glyphs that sit oddly in their cell, as a fraction of a reference
	 * width. The callers pass the width of the "A" glyph. With width 40: Q/q gives -8,
	 * quote/apostrophe 20, '*' or '^' 13, hyphen/equals/tilde 10, backtick 40/4*3 = 30,
	 * comma/semicolon -6. Any other character gives 0.
	 */
	private static int kerningAdjust(char c, int width) {
		int adjust = 0;
		switch (c) {
		case 'Q':
		case 'q':
			adjust = -width / 5;
			break;
		case 39: // apostrophe
		case 34: // quote
			adjust = width / 2;
			break;
		case '*':
		case 94: // caret
			adjust = width / 3;
			break;
		case 45: // hyphen
		case 61: // equals
		case 126: // tilde
			adjust = width / 4;
			break;
		case 96: // backtick
			adjust = width / 4 * 3;
			break;
		case 44: // comma
		case 59: // semicolon
			adjust = -width / 6;
			break;
		}
		// Scaling happens after the integer division and the result is truncated. For example, 30
		// at scale 1.5 gives 45, and 13 at scale 0.5 gives 6.
		return (int) (adjust * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * The key is used exactly as given, with no uppercasing. A null map or glyph gives the
	 * sentinel rect (-1,-1,-1,-1), so the result is 0.
	 */
	public static int scaledGlyphHeight(float scale, Map map, String glyph) {
		Rect r = lookupGlyphRect(map, glyph, false);
		return (int) ((r.bottom - r.top) * scale);
	}

	public static int scaledGlyphWidth(float scale, Map map, String glyph) {
		Rect r = lookupGlyphRect(map, glyph, false);
		return (int) ((r.right - r.left) * scale);
	}

	/**
	 * Uses SPRITE_SCALE, the same factor drawBitmapAt applies, so it predicts that method's drawn
	 * width. Returns -1 for a null bitmap.
	 */
	public static int getScaledBitmapWidth(Bitmap bmp) {
		if (isNullBitmap(bmp))
			return -1;
		return (int) (bmp.getWidth() * CardRenderer.SPRITE_SCALE);
	}

	public static int getScaledBitmapHeight(Bitmap bmp) {
		if (isNullBitmap(bmp))
			return -1;
		return (int) (bmp.getHeight() * CardRenderer.SPRITE_SCALE);
	}

	/**
	 * Uses the caller's scale instead of a shared field; drawBitmapCentered uses it to centre
	 * vertically.
	 */
	public static int getBitmapHeightAtScale(Bitmap bmp, float scale) {
		if (isNullBitmap(bmp))
			return -1;
		return (int) (bmp.getHeight() * scale);
	}

	/**
	 * Uses BITMAP_SCALE, matching drawBitmapAtY rather than drawBitmapAt.
	 */
	public static int getBitmapHeight(Bitmap bmp) {
		if (isNullBitmap(bmp))
			return -1;
		return (int) (bmp.getHeight() * CardRenderer.BITMAP_SCALE);
	}

	/**
	 * Draws one card face from index: index/4 picks the rank and index%4 picks the suit. Returns
	 * half the card height so callers can stack or offset by it. It performs no canvas or bitmap
	 * null checks of its own.
	 */
	public static int drawCard(Bitmap deck, Map map, int index, int x, int y) {
		String rank = null;
		String suit = null;
		// Ranks run from "three" at 0 up to "two" at 12. For example, index 45 gives 45/4 = 11,
		// which is "ace", and 45%4 = 1, which is "club". Indices 52 and above leave rank null.
		switch (index / 4) {
		case 0:
			rank = "three";
			break;
		case 1:
			rank = "four";
			break;
		case 2:
			rank = "five";
			break;
		case 3:
			rank = "six";
			break;
		case 4:
			rank = "seven";
			break;
		case 5:
			rank = "eight";
			break;
		case 6:
			rank = "nine";
			break;
		case 7:
			rank = "ten";
			break;
		case 8:
			rank = "jack";
			break;
		case 9:
			rank = "queen";
			break;
		case 10:
			rank = "king";
			break;
		case 11:
			rank = "ace";
			break;
		case 12:
			rank = "two";
			break;

		default:
			break;
		}
		switch (index % 4) {
		case 0:
			suit = "spade";
			break;
		case 1:
			suit = "club";
			break;
		case 2:
			suit = "diamond";
			break;
		case 3:
			suit = "heart";
			break;

		default:
			break;
		}
		// The card is CARD_WIDTH wide and 0.7×CARD_WIDTH high. With CARD_WIDTH 100 at (0,0), the
		// border is (0,0)-(100,70).
		Rect border = new Rect(x, y, x + (int) CARD_WIDTH, y
				+ (int) (0.7f * CARD_WIDTH));
		// An out-of-range index draws a plain black card instead. Negative indices also land here:
		// -1/4 is 0 in Java, but -1%4 is -1, so suit stays null.
		if (rank == null || suit == null) {
			int originalColor = AppState.board.paint.getColor();
			AppState.board.paint.setColor(Color.BLACK);
			AppState.board.canvas.drawRect(border, AppState.board.paint);
			AppState.board.paint.setColor(originalColor);
			return (border.bottom - border.top) / 2;
		}

		// The white fill uses a temporary color. The original color is restored first so that the
		// four outline lines below are drawn in the caller's color.
		int originalColor = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.WHITE);
		AppState.board.canvas.drawRect(border, AppState.board.paint);
		AppState.board.paint.setColor(originalColor);

		AppState.board.canvas.drawLine(x, y, x, border.bottom,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x, y, border.right, y,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x, border.bottom, border.right,
				border.bottom, AppState.board.paint);
		AppState.board.canvas.drawLine(border.right, y, border.right,
				border.bottom, AppState.board.paint);

		// The rank glyph is drawn twice, into the top-right and bottom-left corner cells. With
		// CARD_WIDTH 100 these are (80,0)-(100,20) and (0,50)-(20,70).
		Rect rankRect = lookupGlyphRect(map, rank, false);
		Rect rankDest = new Rect(border.right - (int) (CARD_WIDTH / 5f),
				border.top, border.right, border.top
						+ (int) (CARD_WIDTH / 5f));
		AppState.board.canvas
				.drawBitmap(deck, rankRect, rankDest, AppState.board.paint);
		rankDest.set(border.left, border.bottom
				- (int) (CARD_WIDTH / 5f), border.left
				+ (int) (CARD_WIDTH / 5f), border.bottom);
		AppState.board.canvas
				.drawBitmap(deck, rankRect, rankDest, AppState.board.paint);

		// The suit glyph goes beside each rank, one cell toward the card's centre. With width 100
		// this gives (60,0)-(80,20) and (20,50)-(40,70). rankDest is reused to avoid new Rects.
		Rect suitRect = lookupGlyphRect(map, suit, false);
		rankDest.set(
				border.right - (int) (CARD_WIDTH / 5f) * 2,
				border.top,
				border.right - (int) (CARD_WIDTH / 5f),
				border.top + (int) (CARD_WIDTH / 5f));
		AppState.board.canvas
				.drawBitmap(deck, suitRect, rankDest, AppState.board.paint);
		rankDest.set(border.left + (int) (CARD_WIDTH / 5f), border.bottom
				- (int) (CARD_WIDTH / 5f), border.left
				+ (int) (CARD_WIDTH / 5f) * 2, border.bottom);
		AppState.board.canvas
				.drawBitmap(deck, suitRect, rankDest, AppState.board.paint);

		// A larger suit glyph fills the middle. It is inset by 0.35×width horizontally and
		// 0.2×width vertically, so width 100 gives (35,20)-(65,50).
		rankDest.set(border.left + (int) ((CARD_WIDTH * 0.7f) / 2),
				border.top + (int) (CARD_WIDTH / 5),
				border.right - (int) ((CARD_WIDTH * 0.7f) / 2),
				border.bottom - (int) (CARD_WIDTH / 5));
		AppState.board.canvas
				.drawBitmap(deck, suitRect, rankDest, AppState.board.paint);
		// The same half-height (35 for width 100) is returned as in the invalid-index branch.
		return (border.bottom - border.top) / 2;
	}

	/**
	 * Measures text that drawTextRow stacks downward, so glyph heights are summed rather than
	 * maxed. For example, "ab" with A 20 and B 22 high gives 42×GLYPH_TEXT_SCALE. Null input
	 * reports a failure and returns -1; an empty string gives 0.
	 */
	public static int stringHeight(Map resources, String text) {
		if (resources == null) {
			DebugUtil.onFailure();
			return -1;
		}
		if (text == null) {
			DebugUtil.onFailure();
			return -1;
		}
		int h = 0;
		for (int i = 0; i < text.length(); i++) {
			String g;
			// Only ASCII a–z (97–122) are mapped to their uppercase key, matching
			// lookupGlyphRect's upperCase mode used when drawing.
			if (text.charAt(i) >= 97 && text.charAt(i) <= 122) {
				g = "" + Character.toUpperCase(text.charAt(i));
			} else {
				g = "" + text.charAt(i);
			}
			// The Rect is copied so the map's stored rectangles are never changed through src.
			Rect src = new Rect((Rect) resources.get(g));
			h += src.bottom - src.top;
		}
		return (int) (h * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * Builds the map key from text, optionally uppercasing ASCII a–z, and returns a copy of the
	 * stored Rect. Null text or a null map returns the sentinel (-1,-1,-1,-1), whose width and
	 * height are 0, so callers that scale it draw or measure nothing useful.
	 */
	private static Rect lookupGlyphRect(Map resources, String text, boolean upperCase) {
		if (isNullString(text) || isNullMap(resources))
			return new Rect(-1, -1, -1, -1);
		String name = "";
		for (int i = 0; i < text.length(); i++) {
			// Multi-character keys such as "on_press" pass through unchanged except for their
			// lowercase letters when upperCase is true.
			if (upperCase && text.charAt(i) >= 97 && text.charAt(i) <= 122) {
				name += Character.toUpperCase(text.charAt(i));
			} else {
				name += text.charAt(i);
			}
		}
		return new Rect((Rect) resources.get(name));
	}

	/**
	 * Value 1: one red pip at the cell centre. With PIP_CELL_SIZE 50 at (0,0), the centre is
	 * (25,25) and the radius 5. This radius is a float, so size 55 gives 5.5, while the other pips
	 * use int division and get 5.
	 */
	private static void drawRedDot(int x, int y) {
		int cx = (int) PIP_CELL_SIZE / 2 + x;
		int cy = (int) PIP_CELL_SIZE / 2 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.RED);
		AppState.board.canvas.drawCircle(cx, cy, PIP_CELL_SIZE / 10f,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Value 2: two black pips on the diagonal, top-left and bottom-right. Size 50 puts them at
	 * (10,10) and (40,40), because (int) binds before / and the cast size is multiplied by 4
	 * before dividing by 5.
	 */
	private static void drawBlackPair(int x, int y) {
		int x1 = (int) PIP_CELL_SIZE / 5 + x;
		int y1 = (int) PIP_CELL_SIZE / 5 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.BLACK);
		AppState.board.canvas.drawCircle(x1, y1, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		x1 = (int) PIP_CELL_SIZE * 4 / 5 + x;
		y1 = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(x1, y1, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Value 3: three yellow pips along the diagonal (centre, top-left, bottom-right). The colour
	 * is restored afterwards.
	 */
	private static void drawYellowPips(int x, int y) {
		int cx = (int) PIP_CELL_SIZE / 2 + x;
		int cy = (int) PIP_CELL_SIZE / 2 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.YELLOW);
		AppState.board.canvas.drawCircle(cx, cy, PIP_CELL_SIZE / 10f,
				AppState.board.paint);
		int px = (int) PIP_CELL_SIZE / 5 + x;
		int py = (int) PIP_CELL_SIZE / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		int qx = (int) PIP_CELL_SIZE * 4 / 5 + x;
		int qy = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(qx, qy, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Value 5: four corner pips plus the centre, in blue.
	 */
	private static void drawBluePips(int x, int y) {
		int cx = (int) PIP_CELL_SIZE / 2 + x;
		int cy = (int) PIP_CELL_SIZE / 2 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.BLUE);
		AppState.board.canvas.drawCircle(cx, cy, PIP_CELL_SIZE / 10f,
				AppState.board.paint);
		int px = (int) PIP_CELL_SIZE / 5 + x;
		int py = (int) PIP_CELL_SIZE / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		int qx = (int) PIP_CELL_SIZE * 4 / 5 + x;
		int qy = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(qx, qy, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		int rx = (int) PIP_CELL_SIZE / 5 + x;
		int ry = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(rx, ry, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		int sx = (int) PIP_CELL_SIZE * 4 / 5 + x;
		int sy = (int) PIP_CELL_SIZE / 5 + y;
		AppState.board.canvas.drawCircle(sx, sy, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Four corner pips in the given colour; value 4 calls it with red, and drawPipCross reuses it
	 * in black.
	 */
	private static void drawPipGroup(int x, int y, int color) {
		int px = (int) PIP_CELL_SIZE / 5 + x;
		int py = (int) PIP_CELL_SIZE / 5 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(color);
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		px = (int) PIP_CELL_SIZE * 4 / 5 + x;
		py = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		px = (int) PIP_CELL_SIZE / 5 + x;
		py = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		px = (int) PIP_CELL_SIZE * 4 / 5 + x;
		py = (int) PIP_CELL_SIZE / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Value 6: black corners from drawPipGroup plus top-middle and bottom-middle pips, giving two
	 * rows of three. For size 50 the middle pips are at (25,10) and (25,40).
	 */
	private static void drawPipCross(int x, int y) {
		drawPipGroup(x, y, Color.BLACK);
		int px = (int) PIP_CELL_SIZE / 2 + x;
		int py = (int) PIP_CELL_SIZE / 5 + y;
		int saved = AppState.board.paint.getColor();
		AppState.board.paint.setColor(Color.BLACK);
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		py = (int) PIP_CELL_SIZE * 4 / 5 + y;
		AppState.board.canvas.drawCircle(px, py, (int) PIP_CELL_SIZE / 10,
				AppState.board.paint);
		AppState.board.paint.setColor(saved);
	}

	/**
	 * Draws a horizontal tile two cells wide and one cell high, then a pip face in each cell. The
	 * frame is always drawn once the canvas is ready, even for values outside 1–6; such a value
	 * leaves its cell blank because no switch case matches.
	 */
	public static void drawPipFrame(int x, int y, int v1, int v2) {
		if (isNotReady())
			return;
		// Outer rectangle first, then a divider at x + PIP_CELL_SIZE splitting the two cells.
		AppState.board.canvas.drawLine(x, y, (int) PIP_CELL_SIZE * 2 + x, y,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x, y, x, (int) PIP_CELL_SIZE + y,
				AppState.board.paint);
		AppState.board.canvas.drawLine((int) PIP_CELL_SIZE * 2 + x, y,
				(int) PIP_CELL_SIZE * 2 + x, (int) PIP_CELL_SIZE + y,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x, (int) PIP_CELL_SIZE + y,
				(int) PIP_CELL_SIZE * 2 + x, (int) PIP_CELL_SIZE + y,
				AppState.board.paint);
		AppState.board.canvas.drawLine((int) PIP_CELL_SIZE + x, y,
				(int) PIP_CELL_SIZE + x, (int) PIP_CELL_SIZE + y,
				AppState.board.paint);

		// A 0/0 tile shows only the empty frame.
		if (v1 == 0 && v2 == 0)
			return;

		// Normalize: v2 should be the larger value
		if (v1 > v2) {
			int temp = v1;
			v1 = v2;
			v2 = temp;
		}

		// After the swap v2 holds the larger value and is drawn in the left cell. For example,
		// (5,2) becomes v1=2, v2=5: five blue pips on the left and a black pair on the right.
		switch (v2) {
		case 1:
			drawRedDot(x, y);
			break;
		case 2:
			drawBlackPair(x, y);
			break;
		case 3:
			drawYellowPips(x, y);
			break;
		case 4:
			drawPipGroup(x, y, Color.RED);
			break;
		case 5:
			drawBluePips(x, y);
			break;
		case 6:
			drawPipCross(x, y);
			break;
		}

		// The smaller value goes one cell to the right; PIP_CELL_SIZE is truncated, so a
		// fractional size slightly overlaps the divider.
		int rightX = x + (int) PIP_CELL_SIZE;
		switch (v1) {
		case 1:
			drawRedDot(rightX, y);
			break;
		case 2:
			drawBlackPair(rightX, y);
			break;
		case 3:
			drawYellowPips(rightX, y);
			break;
		case 4:
			drawPipGroup(rightX, y, Color.RED);
			break;
		case 5:
			drawBluePips(rightX, y);
			break;
		case 6:
			drawPipCross(rightX, y);
			break;
		}
	}

	/**
	 * Draws a vertical tile one cell wide and two cells high. v1 goes in the top cell and v2 in
	 * the bottom, with no ordering by size. swapped exchanges them first, so the caller controls
	 * orientation.
	 */
	public static void drawPlacedCard(int x, int y, int v1, int v2,
			boolean swapped) {
		if (isNotReady())
			return;
		// These lines use float coordinates from PIP_CELL_SIZE directly, while the pip positions
		// below truncate it.
		AppState.board.canvas.drawLine(x, y, x + PIP_CELL_SIZE, y,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x, y, x, y + PIP_CELL_SIZE * 2,
				AppState.board.paint);
		AppState.board.canvas.drawLine(x + PIP_CELL_SIZE, y, x + PIP_CELL_SIZE,
				y + PIP_CELL_SIZE * 2, AppState.board.paint);
		AppState.board.canvas.drawLine(x, y + PIP_CELL_SIZE * 2, x
				+ PIP_CELL_SIZE, y + PIP_CELL_SIZE * 2, AppState.board.paint);
		AppState.board.canvas.drawLine(x, y + PIP_CELL_SIZE, x
				+ PIP_CELL_SIZE, y + PIP_CELL_SIZE, AppState.board.paint);

		// Swapping before the 0/0 test keeps that test symmetric, so the result is the same either
		// way.
		if (swapped) {
			int temp = v1;
			v1 = v2;
			v2 = temp;
		}

		if (v1 == 0 && v2 == 0)
			return;

		switch (v1) {
		case 1:
			drawRedDot(x, y);
			break;
		case 2:
			drawBlackPair(x, y);
			break;
		case 3:
			drawYellowPips(x, y);
			break;
		case 4:
			drawPipGroup(x, y, Color.RED);
			break;
		case 5:
			drawBluePips(x, y);
			break;
		case 6:
			drawPipCross(x, y);
			break;
		}

		// The bottom cell starts one truncated cell size below y, just under the middle divider
		// drawn above.
		int bottomY = y + (int) PIP_CELL_SIZE;
		switch (v2) {
		case 1:
			drawRedDot(x, bottomY);
			break;
		case 2:
			drawBlackPair(x, bottomY);
			break;
		case 3:
			drawYellowPips(x, bottomY);
			break;
		case 4:
			drawPipGroup(x, bottomY, Color.RED);
			break;
		case 5:
			drawBluePips(x, bottomY);
			break;
		case 6:
			drawPipCross(x, bottomY);
			break;
		}
	}

	/**
	 * Draws the whole bitmap with its left edge at x=0, scaled by BITMAP_SCALE. For example,
	 * 200×100 at scale 0.5 and y=30 fills (0,30)-(100,80).
	 */
	public static void drawBitmapAtY(Bitmap src, int y) {
		if (isBitmapUnavailable(src))
			return;
		Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
		Rect dstRect = new Rect(0,
				y,
				(int) ((srcRect.right - srcRect.left) * CardRenderer.BITMAP_SCALE)
						+ 0,
				(int) ((srcRect.bottom - srcRect.top) * CardRenderer.BITMAP_SCALE)
						+ y);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * Same as drawBitmapAtY but at any x and scaled by SPRITE_SCALE, matching
	 * getScaledBitmapWidth/Height.
	 */
	public static void drawBitmapAt(Bitmap bmp, int x, int y) {
		if (isBitmapUnavailable(bmp))
			return;
		Rect r1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect r2 = new Rect(x, y,
				(int) ((r1.right - r1.left) * CardRenderer.SPRITE_SCALE) + x,
				(int) ((r1.bottom - r1.top) * CardRenderer.SPRITE_SCALE) + y);
		AppState.board.canvas.drawBitmap(bmp, r1, r2, AppState.board.paint);
	}

	/**
	 * The top-left corner stays at (x,y) and the size is the bitmap size times scale, truncated.
	 */
	public static void drawBitmapScaled(Bitmap bmp, int x, int y, float scale) {
		if (isBitmapUnavailable(bmp))
			return;
		Rect r1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect r2 = new Rect(x, y, (int) ((r1.right - r1.left) * scale) + x,
				(int) ((r1.bottom - r1.top) * scale) + y);
		AppState.board.canvas.drawBitmap(bmp, r1, r2, AppState.board.paint);
	}

	/**
	 * Stretches the whole bitmap to fill dest, ignoring aspect ratio.
	 */
	public static void drawBitmapInRect(Bitmap bmp, Rect dest) {
		if (isBitmapUnavailable(bmp))
			return;
		Rect r1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		AppState.board.canvas.drawBitmap(bmp, r1, dest, AppState.board.paint);
	}

	/**
	 * Draws the named sheet region at its natural pixel size with its top-left at (x,y). Used for
	 * the exit button.
	 */
	private static void drawGlyph(Bitmap src, Map resources, int x, int y,
			String key) {
		Rect srcRect = lookupGlyphRect(resources, key, false);
		Rect dstRect = new Rect(x, y, srcRect.right + x - srcRect.left,
				srcRect.bottom + y - srcRect.top);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * Only the lookup guards against null input here; the canvas and bitmap are used unchecked.
	 */
	public static void drawGlyphScaled(Bitmap src, Map resources, int x, int y,
			String key, float scale) {
		Rect srcRect = lookupGlyphRect(resources, key, false);
		Rect dstRect = new Rect(x, y,
				(int) ((srcRect.right - srcRect.left) * scale) + x,
				(int) ((srcRect.bottom - srcRect.top) * scale) + y);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * Picks the "exit_press" region while pressed, otherwise "exit", drawn unscaled.
	 */
	public static void drawExitButton(Bitmap src, Map resources, int x, int y,
			boolean pressed) {
		if (isBitmapUnavailable(src))
			return;
		if (pressed) {
			drawGlyph(src, resources, x, y, "exit_press");
		} else {
			drawGlyph(src, resources, x, y, "exit");
		}
	}

	/**
	 * The "on" switch draws "on_press" when on is true, otherwise "on", both scaled by
	 * toggleScale.
	 */
	public static void drawOnOffSwitch(Bitmap src, Map resources, int x, int y,
			boolean on) {
		if (isBitmapUnavailable(src))
			return;
		if (on) {
			drawGlyphScaled(src, resources, x, y, "on_press",
					CardRenderer.toggleScale);
		} else {
			drawGlyphScaled(src, resources, x, y, "on", CardRenderer.toggleScale);
		}
	}

	/**
	 * Mirrors drawOnOffSwitch with "off_press" when off is true, otherwise "off".
	 */
	public static void drawOffSwitch(Bitmap src, Map resources, int x, int y,
			boolean off) {
		if (isBitmapUnavailable(src))
			return;
		if (off) {
			drawGlyphScaled(src, resources, x, y, "off_press",
					CardRenderer.toggleScale);
		} else {
			drawGlyphScaled(src, resources, x, y, "off", CardRenderer.toggleScale);
		}
	}

	/**
	 * Pins the left edge at x=0 and centres the scaled glyph vertically on y. A 40×30 glyph at
	 * scale 2 and y=100 gives (0,70)-(80,130).
	 */
	public static void drawCenteredGlyph(Bitmap src, Map resources, int y,
			String name, float scale) {
		Rect srcRect = lookupGlyphRect(resources, name, false);
		Rect dstRect = new Rect(0,
				y - (int) ((srcRect.bottom - srcRect.top) * scale) / 2,
				(int) ((srcRect.right - srcRect.left) * scale) + 0,
				y + (int) ((srcRect.bottom - srcRect.top) * scale) / 2);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * Despite laying out one glyph per character, this advances y, not x: each glyph is drawn at
	 * the same x and the next starts at the previous glyph's bottom, stacking the text downward.
	 */
	public static void drawTextRow(Bitmap src, Map resources, String text,
			int x, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// With text already checked non-null, this only fails if the bitmap, map, canvas or
			// paint is null. It then sets y to -1, so later glyphs start from there.
			if (hasInvalidText(src, resources, String.valueOf(c))) {
				y = -1;
			} else {
				// Lowercase letters use the uppercase glyph, matching stringHeight.
				Rect srcRect = lookupGlyphRect(resources, String.valueOf(c),
						true);
				int glyphHeight = srcRect.bottom - srcRect.top;
				int kerning = 0;
				// Only these characters get a horizontal kerning shift, measured against the width
				// of "A". Both 'Q' and 'q' match through the toUpperCase test.
				if (String.valueOf(c).equals("`")
						|| String.valueOf(c).equals("~")
						|| String.valueOf(c).equals("'")
						|| String.valueOf(c).equals("=")
						|| String.valueOf(c).equals("\"")
						|| String.valueOf(c).equals("*")
						|| String.valueOf(c).equals("^")
						|| String.valueOf(c).equals("-")
						|| Character.toUpperCase(c) == 'Q' || c == 'q'
						|| String.valueOf(c).equals(",")
						|| String.valueOf(c).equals(";")) {
					Rect ref = lookupGlyphRect(resources, "A", true);
					kerning = kerningAdjust(c, ref.right - ref.left);
				}
				// Kerning moves the glyph sideways only; it does not affect the next glyph's y.
				Rect dstRect = new Rect(x + kerning, y,
						(int) ((srcRect.right - srcRect.left) * CardRenderer.GLYPH_TEXT_SCALE)
								+ x + kerning,
						(int) (glyphHeight * CardRenderer.GLYPH_TEXT_SCALE)
								+ y);
				AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
						AppState.board.paint);
				y = dstRect.bottom;
			}
		}
	}

	/**
	 * Centres the downward-stacked text on y by starting half of stringHeight above it. For
	 * example, total height 60 at y=200 starts at 170.
	 */
	public static void drawTextCentered(Bitmap src, Map resources, String text,
			int x, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		drawTextRow(src, resources, text, x, y - stringHeight(resources, text)
				/ 2);
	}

	/**
	 * Centers the glyph horizontally on cx, with the top fixed at 0.
	 */
	public static void drawGlyphCentered(Bitmap src, Map resources, int cx,
			String key, float scale) {
		Rect srcRect = lookupGlyphRect(resources, key, false);
		// For a 40×30 glyph at scale 1.5 and cx=100, the half-width is 60/2 = 30, giving
		// (70,0)-(130,45).
		Rect dstRect = new Rect(
				cx - (int) ((srcRect.right - srcRect.left) * scale) / 2,
				0,
				cx + (int) ((srcRect.right - srcRect.left) * scale) / 2,
				(int) ((srcRect.bottom - srcRect.top) * scale) + 0);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * Same key mapping as stringHeight. Widths are summed and scaled once, which drawBoxedTextCenteredX
	 * and drawTextCenteredX use for centering.
	 */
	public static int totalGlyphWidth(Map resources, String text) {
		if (resources == null) {
			DebugUtil.onFailure();
			return -1;
		}
		if (text == null) {
			DebugUtil.onFailure();
			return -1;
		}
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			String g;
			if (text.charAt(i) >= 97 && text.charAt(i) <= 122) {
				g = "" + Character.toUpperCase(text.charAt(i));
			} else {
				g = "" + text.charAt(i);
			}
			Rect src = new Rect((Rect) resources.get(g));
			w += src.right - src.left;
		}
		// Summing first avoids per-glyph truncation. For example, widths 11 and 11 at scale 1.5
		// give (int)33 = 33, where truncating each glyph would give 16+16 = 32.
		return (int) (w * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * The widest single glyph in text, using the same lowercase-to-uppercase key mapping, scaled
	 * once. Returns -1 on null input and 0 for an empty string.
	 */
	public static int maxGlyphWidth(Map resources, String text) {
		if (resources == null) {
			DebugUtil.onFailure();
			return -1;
		}
		if (text == null) {
			DebugUtil.onFailure();
			return -1;
		}
		int maxW = 0;
		for (int i = 0; i < text.length(); i++) {
			String g;
			if (text.charAt(i) >= 97 && text.charAt(i) <= 122) {
				g = "" + Character.toUpperCase(text.charAt(i));
			} else {
				g = "" + text.charAt(i);
			}
			Rect src = new Rect((Rect) resources.get(g));
			int w = src.right - src.left;
			maxW = Math.max(maxW, w);
		}
		return (int) (maxW * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * The tallest single glyph in text, with the same key mapping and the same null and empty
	 * behaviour as maxGlyphWidth.
	 */
	public static int maxGlyphHeight(Map resources, String text) {
		if (resources == null) {
			DebugUtil.onFailure();
			return -1;
		}
		if (text == null) {
			DebugUtil.onFailure();
			return -1;
		}
		int maxH = 0;
		for (int i = 0; i < text.length(); i++) {
			String g;
			if (text.charAt(i) >= 97 && text.charAt(i) <= 122) {
				g = "" + Character.toUpperCase(text.charAt(i));
			} else {
				g = "" + text.charAt(i);
			}
			Rect src = new Rect((Rect) resources.get(g));
			int h = src.bottom - src.top;
			maxH = Math.max(maxH, h);
		}
		return (int) (maxH * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * Stacks glyphs downward like drawTextRow, centred on y. Behind each glyph it draws a red
	 * square box sized to the largest of the "W" and "@" glyph dimensions.
	 */
	public static void drawTextCenteredVertical(Bitmap src, Map resources,
			String text, int x, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		int startY = y - stringHeight(resources, text) / 2;
		if (hasInvalidText(src, resources, text))
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (hasInvalidText(src, resources, String.valueOf(c))) {
				startY = -1;
			} else {
				// The box side becomes the largest of W's and @'s width and height. For example, W
				// 30×28 and @ 32×30 give wW=32 and wH=30; since wH < wW, the side stays 32. This
				// is recomputed for every character with the same result.
				Rect wRect = lookupGlyphRect(resources, "W", true);
				int wW = wRect.right - wRect.left;
				int wH = wRect.bottom - wRect.top;
				Rect aRect = lookupGlyphRect(resources, "@", true);
				if (aRect.right - aRect.left > wW)
					wW = aRect.right - aRect.left;
				if (aRect.bottom - aRect.top > wH)
					wH = aRect.bottom - aRect.top;
				if (wH >= wW)
					wW = wH;
				Rect border = new Rect(x, startY,
						(int) (wW * CardRenderer.GLYPH_TEXT_SCALE) + x,
						(int) (wW * CardRenderer.GLYPH_TEXT_SCALE) + startY);
				String key = String.valueOf(c);
				// W glyphs get a box a fifth taller: a 32 side becomes 32 + 6 = 38.
				if (key.equals("W") || key.equals("w")) {
					border = new Rect(x, startY,
							(int) (wW * CardRenderer.GLYPH_TEXT_SCALE) + x,
							(int) ((wW + wW / 5) * CardRenderer.GLYPH_TEXT_SCALE)
									+ startY);
				}
				// The red box is drawn before the glyph so the glyph appears on top. The caller's
				// colour is restored at 804, before the glyph is drawn.
				int saved = AppState.board.paint.getColor();
				AppState.board.paint.setColor(Color.RED);
				AppState.board.canvas.drawRect(border.left, border.top,
						border.right, border.bottom, AppState.board.paint);
				Rect srcRect = lookupGlyphRect(resources, key, true);
				int glyphHeight = srcRect.bottom - srcRect.top;
				int kerning = 0;
				if (String.valueOf(c).equals("`")
						|| String.valueOf(c).equals("~")
						|| String.valueOf(c).equals("'")
						|| String.valueOf(c).equals("=")
						|| String.valueOf(c).equals("\"")
						|| String.valueOf(c).equals("*")
						|| String.valueOf(c).equals("^")
						|| String.valueOf(c).equals("-")
						|| Character.toUpperCase(c) == 'Q' || c == 'q'
						|| String.valueOf(c).equals(",")
						|| String.valueOf(c).equals(";")) {
					Rect ref = lookupGlyphRect(resources, "A", true);
					kerning = kerningAdjust(c, ref.right - ref.left);
				}
				Rect dstRect = new Rect(
						x + kerning,
						startY,
						(int) ((srcRect.right - srcRect.left) * CardRenderer.GLYPH_TEXT_SCALE)
								+ x + kerning,
						(int) (glyphHeight * CardRenderer.GLYPH_TEXT_SCALE)
								+ startY);
				AppState.board.paint.setColor(saved);
				AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
						AppState.board.paint);
				// startY advances by the glyph's own scaled height, not the box height, so boxes
				// of neighbouring glyphs can overlap.
				startY = dstRect.bottom;
			}
		}
	}

	/**
	 * Vertical shift for punctuation, as a fraction of the "A" glyph height passed by callers.
	 * With height 30: quote, apostrophe, caret, asterisk and backtick get -5 (raised); comma and
	 * underscore 30/6*5 = 25; hyphen 7; colon, semicolon, equals and tilde 10. '.', '(' and ')'
	 * pass the callers' checks but match no case, so they get 0.
	 */
	private static int punctuationOffset(char c, int height) {
		int offset = 0;
		switch (c) {
		case 39: // apostrophe
		case 34: // quote
		case 94: // caret
		case 42: // asterisk
		case 96: // backtick
			offset = -height / 6;
			break;
		case 44: // comma
		case '_':
			offset = height / 6 * 5;
			break;
		case 45: // hyphen
			offset = height / 4;
			break;
		case 58: // colon
		case 59: // semicolon
		case 61: // equals
		case 126: // tilde
			offset = height / 3;
			break;
		}
		return (int) (offset * CardRenderer.GLYPH_TEXT_SCALE);
	}

	/**
	 * Glyphs run left to right: startX advances to each glyph's right edge. The
	 * whole string is centered on x using its total scaled width.
	 */
	public static void drawBoxedTextCenteredX(Bitmap src, Map resources, String text,
			int x, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		// The string is centred on x using half of totalGlyphWidth. For example, a total of 90 at
		// x=160 starts at 115.
		int startX = x - totalGlyphWidth(resources, text) / 2;
		if (hasInvalidText(src, resources, text))
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (hasInvalidText(src, resources, String.valueOf(c))) {
				startX = -1;
			} else {
				// The box side is the largest of the W and @ widths and heights. This is the same
				// rule as drawTextCenteredVertical, with the roles of wW and wH swapped.
				Rect wRect = lookupGlyphRect(resources, "W", true);
				int wW = wRect.right - wRect.left;
				int wH = wRect.bottom - wRect.top;
				Rect atRect = lookupGlyphRect(resources, "@", true);
				if (atRect.bottom - atRect.top > wH)
					wH = atRect.bottom - atRect.top;
				if (atRect.right - atRect.left > wW)
					wW = atRect.right - atRect.left;
				if (wH < wW)
					wH = wW;
				// The box sits at the glyph's unshifted top, y. Only the glyph below gets the
				// punctuation offset.
				Rect border = new Rect(startX, y,
						(int) (wH * CardRenderer.GLYPH_TEXT_SCALE) + startX,
						(int) (wH * CardRenderer.GLYPH_TEXT_SCALE) + y);
				int saved = AppState.board.paint.getColor();
				AppState.board.paint.setColor(Color.RED);
				AppState.board.canvas.drawRect(border.left, border.top,
						border.right, border.bottom, AppState.board.paint);
				Rect srcRect = lookupGlyphRect(resources, String.valueOf(c),
						true);
				int glyphHeight = srcRect.bottom - srcRect.top;
				int offset = 0;
				// These characters are shifted vertically by punctuationOffset; all others sit
				// with their top at y.
				if (String.valueOf(c).equals("`")
						|| String.valueOf(c).equals("~")
						|| String.valueOf(c).equals("'")
						|| String.valueOf(c).equals("=")
						|| String.valueOf(c).equals("\"")
						|| String.valueOf(c).equals("*")
						|| String.valueOf(c).equals("^")
						|| String.valueOf(c).equals(":")
						|| String.valueOf(c).equals("-")
						|| String.valueOf(c).equals(",")
						|| String.valueOf(c).equals(";")
						|| String.valueOf(c).equals("_")
						|| String.valueOf(c).equals(".")
						|| String.valueOf(c).equals("(")
						|| String.valueOf(c).equals(")")) {
					Rect ref = lookupGlyphRect(resources, "A", true);
					offset = punctuationOffset(c, ref.bottom - ref.top);
				}
				Rect dstRect = new Rect(
						startX,
						y + offset,
						(int) ((srcRect.right - srcRect.left) * CardRenderer.GLYPH_TEXT_SCALE)
								+ startX,
						(int) (glyphHeight * CardRenderer.GLYPH_TEXT_SCALE)
								+ (y + offset));
				AppState.board.paint.setColor(saved);
				AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
						AppState.board.paint);
				// The next glyph starts at this glyph's scaled right edge, so glyphs butt together
				// with no gap.
				startX = dstRect.right;
			}
		}
	}

	/**
	 * Stretches the region named exactly by text (no uppercasing) to fill dest.
	 */
	public static void drawTextInRect(Bitmap src, Map resources, String text,
			Rect dest) {
		if (hasNullInput(src, resources))
			return;
		Rect srcRect = lookupGlyphRect(resources, text, false);
		AppState.board.canvas.drawBitmap(src, srcRect, dest,
				AppState.board.paint);
	}

	/**
	 * Same as drawTextInRect but with lowercase letters in text mapped to uppercase keys. The
	 * glyph fills the whole of dest.
	 */
	public static void drawGlyphInRectRight(Bitmap src, Map resources,
			String text, Rect dest) {
		if (hasNullInput(src, resources))
			return;
		Rect srcRect = lookupGlyphRect(resources, text, true);
		AppState.board.canvas.drawBitmap(src, srcRect, dest,
				AppState.board.paint);
	}

	/**
	 * Insets dest by a fifth on every side before drawing, and changes the caller's Rect in place.
	 * For example, dest 100×50 at (0,0) becomes (20,10)-(80,40).
	 */
	public static void drawGlyphInRectCentered(Bitmap src, Map resources,
			String text, Rect dest) {
		if (hasNullInput(src, resources))
			return;
		Rect srcRect = lookupGlyphRect(resources, text, true);
		int dw = dest.right - dest.left;
		int dh = dest.bottom - dest.top;
		dest.set(dest.left + dw / 5, dest.top + dh / 5, dest.right - dw / 5,
				dest.bottom - dh / 5);
		AppState.board.canvas.drawBitmap(src, srcRect, dest,
				AppState.board.paint);
	}

	/**
	 * Insets the left, top and bottom by a fifth but keeps the right edge. 100×50 becomes
	 * (20,10)-(100,40) and is modified in place.
	 */
	public static void drawGlyphInRectInset(Bitmap src, Map resources,
			String text, Rect dest) {
		if (hasNullInput(src, resources))
			return;
		Rect srcRect = lookupGlyphRect(resources, text, true);
		int dw = dest.right - dest.left;
		int dh = dest.bottom - dest.top;
		dest.set(dest.left + dw / 5, dest.top + dh / 5, dest.right,
				dest.bottom - dh / 5);
		AppState.board.canvas.drawBitmap(src, srcRect, dest,
				AppState.board.paint);
	}

	/**
	 * Keeps the left edge and insets the right, top and bottom by a fifth. 100×50 becomes
	 * (0,10)-(80,40), again written back into dest.
	 */
	public static void drawGlyphInRectShrink(Bitmap src, Map resources,
			String text, Rect dest) {
		if (hasNullInput(src, resources))
			return;
		Rect srcRect = lookupGlyphRect(resources, text, true);
		int dw = dest.right - dest.left;
		int dh = dest.bottom - dest.top;
		dest.set(dest.left, dest.top + dh / 5, dest.right - dw / 5,
				dest.bottom - dh / 5);
		AppState.board.canvas.drawBitmap(src, srcRect, dest,
				AppState.board.paint);
	}

	/**
	 * Draws the digit glyph keyed by the bucketed rank, scaled by RANK_DIGIT_SCALE. Zero or
	 * negative ranks draw nothing.
	 */
	public static void drawRankDigit(Bitmap src, Map resources, int rank,
			int x, int y) {
		if (hasNullInput(src, resources))
			return;
		if (rank <= 0)
			return;
		// Buckets: 1–6 keep their value, 7–12 become 7, 13–15 become 8, 16–20 become 9, 21–25
		// become 10, and anything above 25 becomes 11. For example, 18 draws the glyph "9".
		if (rank > 25) {
			rank = 11;
		} else if (rank > 20) {
			rank = 10;
		} else if (rank > 15) {
			rank = 9;
		} else if (rank > 12) {
			rank = 8;
		} else if (rank >= 7) {
			rank = 7;
		}
		Rect srcRect = lookupGlyphRect(resources, String.valueOf(rank), false);
		int srcH = srcRect.bottom - srcRect.top;
		Rect dstRect = new Rect(x,
				y,
				(int) ((srcRect.right - srcRect.left) * CardRenderer.RANK_DIGIT_SCALE) + x,
				(int) (srcH * CardRenderer.RANK_DIGIT_SCALE) + y);
		AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
				AppState.board.paint);
	}

	/**
	 * The Rect is read before the readiness check, so a null rect fails even when the canvas is
	 * missing.
	 */
	public static void renderOutline(Rect rect) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
		float bottom = rect.bottom;
		if (isNotReady())
			return;
		AppState.board.canvas.drawLine(left, top, left, bottom,
				AppState.board.paint);
		AppState.board.canvas.drawLine(left, top, right, top,
				AppState.board.paint);
		AppState.board.canvas.drawLine(right, top, right, bottom,
				AppState.board.paint);
		AppState.board.canvas.drawLine(left, bottom, right, bottom,
				AppState.board.paint);
	}

	/**
	 * Sets the shared paint to black and does not restore it, so later draws that don't set their
	 * own colour stay black.
	 */
	public static void fillBlackRect(Rect rect) {
		if (isNotReady())
			return;
		AppState.board.paint.setColor(Color.BLACK);
		AppState.board.canvas.drawRect(rect.left, rect.top, rect.right,
				rect.bottom, AppState.board.paint);
	}

	/**
	 * On the Android canvas, angles run clockwise from 3 o'clock, so 0 to 180 is the lower half.
	 * useCenter=true closes it as a wedge through the centre.
	 */
	public static void drawBottomArc(RectF rect) {
		if (isNotReady())
			return;
		AppState.board.canvas.drawArc(rect, 0, 180, true, AppState.board.paint);
	}

	/**
	 * Starts at 9 o'clock and sweeps 180 degrees clockwise over the top, giving the upper
	 * half-wedge.
	 */
	public static void drawTopArc(RectF rect) {
		if (isNotReady())
			return;
		AppState.board.canvas
				.drawArc(rect, 180, 180, true, AppState.board.paint);
	}

	/**
	 * Reads only the x and y fields of start and end, drawn with the shared paint.
	 */
	public static void drawSegment(Point start, Point end) {
		if (isNotReady())
			return;
		AppState.board.canvas.drawLine(start.x, start.y, end.x, end.y,
				AppState.board.paint);
	}

	/**
	 * Pins the left edge at x=0 and centres vertically on half of AppState.screenHeight. For
	 * example, a 100-high bitmap at scale 2 on a 1000 screen gets y = 500 - 100 = 400.
	 */
	public static void drawBitmapCentered(Bitmap bmp, float scale) {
		if (isBitmapUnavailable(bmp))
			return;
		int y = AppState.screenHeight / 2 - getBitmapHeightAtScale(bmp, scale)
				/ 2;
		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect dst = new Rect(0, y,
				(int) ((src.right - src.left) * scale),
				(int) ((src.bottom - src.top) * scale) + y);
		AppState.board.canvas.drawBitmap(bmp, src, dst, AppState.board.paint);
	}

	/**
	 * Centres the scaled bitmap on (x,y). For example, 100×60 at scale 0.5 gives
	 * (x-25,y-15)-(x+25,y+15). An odd scaled size loses a pixel: width 51 is drawn 50 wide.
	 */
	public static void drawBitmapAtCenter(Bitmap bmp, int x, int y, float scale) {
		if (isBitmapUnavailable(bmp))
			return;
		Rect r1 = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		int dw = (int) ((r1.right - r1.left) * scale);
		int dh = (int) ((r1.bottom - r1.top) * scale);
		Rect r2 = new Rect(x - dw / 2, y - dh / 2, dw / 2 + x, dh / 2 + y);
		AppState.board.canvas.drawBitmap(bmp, r1, r2, AppState.board.paint);
	}

	/**
	 * Canvas is checked before paint, so only the first missing one is reported. Returns true when
	 * drawing must be skipped.
	 */
	private static boolean isNotReady() {
		if (AppState.board.canvas == null) {
			DebugUtil.onFailure();
			return true;
		}
		if (AppState.board.paint == null) {
			DebugUtil.onFailure();
			return true;
		}
		return false;
	}

	private static boolean isNullBitmap(Bitmap bmp) {
		if (bmp == null) {
			DebugUtil.onFailure();
			return true;
		}
		return false;
	}

	private static boolean isNullMap(Map resources) {
		if (resources == null) {
			DebugUtil.onFailure();
			return true;
		}
		return false;
	}

	/**
	 * Returns true and reports a failure for a null string; any non-null string, including an
	 * empty one, passes.
	 */
	private static boolean isNullString(String s) {
		if (s == null || s.equals(null)) {
			DebugUtil.onFailure();
			return true;
		}
		return false;
	}

	/**
	 * A null bitmap is reported and stops the check there. Otherwise the result depends on whether
	 * the canvas and paint are ready.
	 */
	private static boolean isBitmapUnavailable(Bitmap bmp) {
		if (bmp == null) {
			DebugUtil.onFailure();
			return true;
		}
		return isNotReady();
	}

	/**
	 * Checks in order bitmap, readiness, then map; && stops at the first failure, so each call
	 * reports at most one failure through these checks.
	 */
	private static boolean hasNullInput(Bitmap bmp, Map resources) {
		if (!isBitmapUnavailable(bmp) && !isNullMap(resources))
			return isNotReady();
		return true;
	}

	/**
	 * Adds a text check on top of hasNullInput. It returns true (skip drawing) on the first null
	 * found among bitmap, canvas, paint, map and text.
	 */
	private static boolean hasInvalidText(Bitmap bmp, Map resources,
			String text) {
		if (!hasNullInput(bmp, resources) && !isNullString(text))
			return isNotReady();
		return true;
	}

	/**
	 * Centers the row horizontally on cx using totalGlyphWidth, then draws it left to right.
	 */
	public static void drawTextCenteredX(Bitmap src, Map resources,
			String text, int cx, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		// For example, total width 90 at cx=160 starts the row at 115.
		int startX = cx - totalGlyphWidth(resources, text) / 2;
		drawTextLeftToRight(src, resources, text, startX, y);
	}

	/**
	 * Lays glyphs left to right from x, with no box. Punctuation is shifted vertically as in
	 * drawBoxedTextCenteredX.
	 */
	public static void drawTextLeftToRight(Bitmap src, Map resources, String text,
			int x, int y) {
		if (hasInvalidText(src, resources, text))
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (hasInvalidText(src, resources, String.valueOf(c))) {
				// The text itself is known to be non-null here, so this fails only when bitmap,
				// map, canvas or paint is null; it then moves later glyphs to x=-1.
				x = -1;
			} else {
				Rect srcRect = lookupGlyphRect(resources, String.valueOf(c),
						true);
				int glyphHeight = srcRect.bottom - srcRect.top;
				int offset = 0;
				if (String.valueOf(c).equals("`")
						|| String.valueOf(c).equals("~")
						|| String.valueOf(c).equals("'")
						|| String.valueOf(c).equals("=")
						|| String.valueOf(c).equals("\"")
						|| String.valueOf(c).equals("*")
						|| String.valueOf(c).equals("^")
						|| String.valueOf(c).equals(":")
						|| String.valueOf(c).equals("-")
						|| String.valueOf(c).equals(",")
						|| String.valueOf(c).equals(";")
						|| String.valueOf(c).equals("_")
						|| String.valueOf(c).equals(".")
						|| String.valueOf(c).equals("(")
						|| String.valueOf(c).equals(")")) {
					Rect ref = lookupGlyphRect(resources, "A", true);
					offset = punctuationOffset(c, ref.bottom - ref.top);
				}
				Rect dstRect = new Rect(
						x,
						y + offset,
						(int) ((srcRect.right - srcRect.left) * CardRenderer.GLYPH_TEXT_SCALE)
								+ x,
						(int) (glyphHeight * CardRenderer.GLYPH_TEXT_SCALE)
								+ (y + offset));
				AppState.board.canvas.drawBitmap(src, srcRect, dstRect,
						AppState.board.paint);
				// Each glyph starts at the previous glyph's right edge, so the row's length
				// matches totalGlyphWidth apart from per-glyph truncation.
				x = dstRect.right;
			}
		}
	}
}
