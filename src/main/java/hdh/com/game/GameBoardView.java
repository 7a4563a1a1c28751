/*
 * Hosts whichever mini-game AppState.selectedGame names, drawing it on an Android View and
 * recording touches for it. A constructor stores the screen size in AppState and writes matching
 * scale factors into CardRenderer's static fields. The first call to prepare() decodes that game's
 * bitmaps and atlas rectangles into this view's fields; each later call runs the game's update
 * while the shared static state is 5. onDraw draws nothing until that first prepare() has run,
 * then calls the game's draw routine or the logo, and onTouchEvent keeps the latest touch points
 * in three Point fields. release() recycles every loaded bitmap and drops the rectangle maps.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.atlas.ButtonAtlas;
import app.atlas.KeyAtlas;
import app.dravelia.CardRenderer;
import app.dravelia.Point;
import app.com.miniGames.Create;
import app.com.miniGames.Join;
import app.com.miniGames.R;
import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class GameBoardView extends View {
	private final boolean closed = false;

	/**
	 * The glyph sheet and its pressed copy are always scaled to the same size, so a single
	 * glyphRects entry finds the same glyph in either bitmap.
	 */
	protected Bitmap fontBitmap = null;
	protected Bitmap fontPressBitmap = null;
	/**
	 * Keys are one-character strings, including a space, and each maps to a source Rect in
	 * fontBitmap's scaled coordinates. prepare() replaces the whole map and release() sets it to
	 * null.
	 */
	protected Map glyphRects = new HashMap();
	/**
	 * A coordinate of -1 means no position is held. The constructors start all three points there,
	 * and onTouchEvent and resetTouch put them back to it.
	 */
	protected Point lastTouch = null, touchStart = null, touchMove = null;

	/**
	 * Each constructor sets one of these two references and sets the other to null, so exactly one
	 * of them is non-null.
	 */
	protected Create createScreen = null;
	protected Join joinScreen = null;

	/**
	 * paint is created once per view. canvas is the canvas passed to the latest onDraw, stored
	 * before the game draw calls, which take no canvas argument.
	 */
	public Paint paint = null;
	public Canvas canvas = null;

	/**
	 * Static, so it is shared by every GameBoardView. Each constructor resets it to 5, and
	 * showLogo() changes it for all instances at once. onDraw acts only on 5 and 7, and
	 * prepare() acts only on 5.
	 */
	private static int state = 5;



	/**
	 * Set to true by the constructors and set to false once the first prepare() finishes loading.
	 * Nothing shown here sets it back to true, release() included, so a later prepare() never
	 * reloads.
	 */
	private boolean needsLoad = true;
	protected Bitmap logoBitmap = null;
	protected Bitmap backgroundBitmap = null;
	/**
	 * In the horizontal asset set these rects are listed by hand in prepare(); in the vertical set
	 * they come from ButtonAtlas.
	 */
	public Map buttonRects = new HashMap();
	/**
	 * Stays null until prepare() loads Chess, which fills 12 slots, or Vietnamese Chess, which
	 * fills 14, so its length depends on the game.
	 */
	protected Bitmap[] pieceBitmaps;
	protected Bitmap ownMarkBitmap = null;
	protected Bitmap otherMarkBitmap = null;
	protected Bitmap chickenBitmap = null;
	protected Bitmap brainBitmap = null;
	protected Bitmap selectedBitmap = null;
	protected Bitmap rightSelectedBitmap = null;
	protected Bitmap leftSelectedBitmap = null;
	protected Bitmap moveBitmap = null;
	protected Bitmap rockBitmap = null;
	/**
	 * Filled only for Mandarin Square Capturing, with keys "1" to "11" plus "big".
	 */
	protected Map numberRects = new HashMap();
	protected Bitmap circleBitmap = null;
	protected Bitmap crossBitmap = null;
	protected Bitmap redBitmap = null;
	protected Bitmap blackBitmap = null;
	protected Bitmap cardsBitmap = null;
	/**
	 * Filled only for 13 Cards. The rects lie within cardsBitmap's scaled 480x800 area.
	 */
	protected Map cardRects = new HashMap();
	protected Bitmap emoBitmap = null;
	/**
	 * Both asset sets use the same seven keys, so a lookup by key works in either orientation even
	 * though the rectangles differ.
	 */
	protected Map emoRects = new HashMap();
	protected Bitmap treasureBitmap = null;
	/**
	 * Filled only for Treasure, as a grid over treasureBitmap's scaled 800x480 area.
	 */
	protected Map treasureRects = new HashMap();
	public ArrayList items = new ArrayList();

	/**
	 * Builds a view for the creating side of a session and keeps only the Create reference. Apart
	 * from that, the setup matches the Join constructor step for step.
	 */
	public GameBoardView(final Create create, final Context context) {
		super(context);
		createScreen = create; // save reference
		joinScreen = null;
		needsLoad = true;
		paint = new Paint(); // reusable paint
		lastTouch = new Point(-1, -1);
		touchStart = new Point(-1, -1);
		touchMove = new Point(-1, -1);
		// The screen size has to be in AppState before setBaseScale() and setPieceSizes() run,
		// because both read it.
		AppState.screenWidth = getResources().getDisplayMetrics().widthPixels;
		AppState.screenHeight = getResources().getDisplayMetrics().heightPixels;
		DebugUtil.onFailure();
		setBaseScale();
		// setPieceSizes() compares AppState.selectedGame with equals(), so the game must be chosen
		// before the view is built. A null name would throw NullPointerException here.
		setPieceSizes();
		AppState.gameOver = false;
		// state is static, so this reset applies to every view and undoes any earlier showLogo().
		state = 5;
		items = new ArrayList();
	}

	/**
	 * Same setup as the Create constructor, but it keeps the Join reference and sets createScreen
	 * to null.
	 */
	public GameBoardView(Join join, Context context) {
		super(context);
		joinScreen = join; // save reference
		createScreen = null;
		needsLoad = true;
		paint = new Paint(); // reusable paint
		lastTouch = new Point(-1, -1);
		touchStart = new Point(-1, -1);
		touchMove = new Point(-1, -1);
		AppState.screenWidth = getResources().getDisplayMetrics().widthPixels;
		AppState.screenHeight = getResources().getDisplayMetrics().heightPixels;
		DebugUtil.onFailure();
		setBaseScale();
		setPieceSizes();
		AppState.gameOver = false;
		state = 5;
		items = new ArrayList();
	}
	
	/**
	 * Changes the shared state for every view. The next onDraw calls GameLauncher.drawLogo() instead
	 * of drawing a game, and prepare() stops updating.
	 */
	public static void showLogo(){
		DebugUtil.onFailure();
		state = 7;
	}
	
	/**
	 * Sets CardRenderer.GLYPH_TEXT_SCALE from AppState.screenWidth and screenHeight, so those must be
	 * filled first. A width of exactly 480 or a height of exactly 800, either one alone, selects
	 * the fixed 0.3.
	 */
	public static void setBaseScale(){
		// scaling to proper screen scale 
		if (AppState.screenWidth == 480 || AppState.screenHeight == 800){
			// This is the value the ratio branch would give for 1.0. Because either match alone
			// picks it, a 480x700 screen also gets 0.3, where the ratio would give 0.875 * 0.3 =
			// 0.2625.
			CardRenderer.GLYPH_TEXT_SCALE = 0.3f;
		} else {
			float baseScale = 1.0f;
			// Takes the smaller of the two ratios against a 480x800 reference, so the layout fits
			// in both directions. For 720x1280: 720/480 = 1.5 and 1280/800 = 1.6, so baseScale is
			// 1.5 and GLYPH_TEXT_SCALE ends at 1.5 * 0.3 = 0.45.
			if ((AppState.screenWidth/480f) > (AppState.screenHeight/800f)) baseScale = AppState.screenHeight/800f; else baseScale = AppState.screenWidth/480f;
			CardRenderer.GLYPH_TEXT_SCALE = baseScale;
			
			CardRenderer.GLYPH_TEXT_SCALE *= 0.3f; // main game scale
		}
	}

	/**
	 * Writes the CardRenderer size fields used by the selected game. Only that game's fields
	 * change; fields for other games keep whatever they held before. A name with no branch here,
	 * such as Bingo, gets only the three shared values. The screen size and AppState.selectedGame
	 * must both be set before the call.
	 */
	public static void setPieceSizes(){
		// scaling to proper screen scale 
		if (AppState.screenWidth == 480 || AppState.screenHeight == 800){
			// Unscaled reference values, chosen under the same width-or-height test that
			// setBaseScale() uses. They equal the ratio branch with baseScale 1.0.
			CardRenderer.toggleScale = 0.24f;
			CardRenderer.logoScale = 1.0f;
			CardRenderer.emojiScale = 0.2f;
			if (AppState.selectedGame.equals("Chess")){
				CardRenderer.pieceScale = 0.125f;
				CardRenderer.markerScale = 0.3f;
			} else if (AppState.selectedGame.equals("Vietnamese Chess")){
				CardRenderer.pieceScale = 0.1f;
				CardRenderer.markerScale = 0.24f;
			} else if (AppState.selectedGame.equals("Mandarin Square Capturing")){
				CardRenderer.SPRITE_SCALE = 0.3f;
				CardRenderer.BITMAP_SCALE = 0.3f;
				CardRenderer.toggleScale = 0.24f;
				CardRenderer.boxScale = 0.45f;
				CardRenderer.logoScale = 1.0f;
				CardRenderer.moveScale = 0.2f;
				CardRenderer.RANK_DIGIT_SCALE = 1.0f;
			} else if (AppState.selectedGame.equals("Caro")){
				CardRenderer.crossScale = 0.25f;
				CardRenderer.circleScale = 0.25f;
				CardRenderer.markerScale = 0.25f;
			} else if (AppState.selectedGame.equals("Vietnamese Hexagon")){
				CardRenderer.redPieceScale = 0.25f;
				CardRenderer.blackPieceScale = 0.25f;
				CardRenderer.markerScale = 0.25f;
			} else if (AppState.selectedGame.equals("Domino")){
				CardRenderer.PIP_CELL_SIZE = 55.0f;
			} else if (AppState.selectedGame.equals("99 Number")){
				CardRenderer.blackPieceScale = 0.25f;
				CardRenderer.markerScale = 0.25f;
			} else if (AppState.selectedGame.equals("13 Cards")){
				CardRenderer.CARD_WIDTH = 100.0f;
			} else if (AppState.selectedGame.equals("Reversi")){
				CardRenderer.redPieceScale = 0.25f;
				CardRenderer.blackPieceScale = 0.25f;
				CardRenderer.markerScale = 0.25f;
			} else if (AppState.selectedGame.equals("Treasure")){
				CardRenderer.treasureScale = 0.2f;
			}
		} else {
			float baseScale = 1.0f;
			// Smaller of the two ratios against 480x800. For 1080x1920 that is 1080/480 = 2.25
			// against 1920/800 = 2.4, so baseScale is 2.25; toggleScale becomes 0.54, Chess
			// pieceScale 0.28125, and Domino's PIP_CELL_SIZE 123.75.
			if ((AppState.screenWidth/480f) > (AppState.screenHeight/800f)) baseScale = AppState.screenHeight/800f; else baseScale = AppState.screenWidth/480f;
			// The three shared values are set for every game before the per-game branch. Mandarin
			// Square Capturing writes toggleScale and logoScale again with the same numbers.
			CardRenderer.toggleScale = 0.24f*baseScale;
			CardRenderer.logoScale = 1.0f*baseScale;
			CardRenderer.emojiScale = 0.2f*baseScale;
			if (AppState.selectedGame.equals("Chess")){
				CardRenderer.pieceScale = 0.125f*baseScale;
				CardRenderer.markerScale = 0.3f*baseScale;
			} else if (AppState.selectedGame.equals("Vietnamese Chess")){
				CardRenderer.pieceScale = 0.1f*baseScale;
				CardRenderer.markerScale = 0.24f*baseScale;
			} else if (AppState.selectedGame.equals("Mandarin Square Capturing")){
				CardRenderer.SPRITE_SCALE = 0.3f*baseScale;
				CardRenderer.BITMAP_SCALE = 0.3f*baseScale;
				CardRenderer.toggleScale = 0.24f*baseScale;
				CardRenderer.boxScale = 0.45f*baseScale;
				CardRenderer.logoScale = 1.0f*baseScale;
				CardRenderer.moveScale = 0.2f*baseScale;
				CardRenderer.RANK_DIGIT_SCALE = 1.0f*baseScale;
			} else if (AppState.selectedGame.equals("Caro")){
				CardRenderer.crossScale = 0.25f*baseScale;
				CardRenderer.circleScale = 0.25f*baseScale;
				CardRenderer.markerScale = 0.25f*baseScale;
			} else if (AppState.selectedGame.equals("Vietnamese Hexagon")){
				CardRenderer.redPieceScale = 0.25f*baseScale;
				CardRenderer.blackPieceScale = 0.25f*baseScale;
				CardRenderer.markerScale = 0.25f*baseScale;
			} else if (AppState.selectedGame.equals("Domino")){
				CardRenderer.PIP_CELL_SIZE = 55.0f*baseScale;
			} else if (AppState.selectedGame.equals("99 Number")){
				CardRenderer.blackPieceScale = 0.25f*baseScale;
				CardRenderer.markerScale = 0.25f*baseScale;
			} else if (AppState.selectedGame.equals("13 Cards")){
				CardRenderer.CARD_WIDTH = 100.0f*baseScale;
			} else if (AppState.selectedGame.equals("Reversi")){
				CardRenderer.redPieceScale = 0.25f*baseScale;
				CardRenderer.blackPieceScale = 0.25f*baseScale;
				CardRenderer.markerScale = 0.25f*baseScale;
			} else if (AppState.selectedGame.equals("Treasure")){
				CardRenderer.treasureScale = 0.2f*baseScale;
			}
		}
	}
	
	
	// first call loads the assets of the selected game, later calls update it
	public final void prepare() {
		
		// The load branch runs once per view. The first if-chain picks the background, font, logo
		// and emoji assets by screen orientation; the second adds the game's own bitmaps and rect
		// maps.
		if(needsLoad) {
			AppState.showTimer = false;
			// The requested redraw draws nothing until needsLoad turns false at the end of this
			// branch.
			invalidate(); // force a redraw
			DebugUtil.onFailure();
			// These four games use the 480x800 asset set and the games in the next list use
			// 800x480. A name in neither list loads no background, font, logo or emoji bitmap, yet
			// needsLoad is still cleared.
			if(AppState.selectedGame.equals("Caro") ||
					AppState.selectedGame.equals("Mandarin Square Capturing") ||
					AppState.selectedGame.equals("Domino") ||
					AppState.selectedGame.equals("13 Cards") 
				){
				// Each resource is scaled to a fixed size after decoding, so the hard-coded rects
				// below keep matching pixel positions whatever density the decoded resource had.
				backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.horizontal), 480, 800, false);
				// Button rects for this orientation are listed by hand; the vertical branch gets
				// them from ButtonAtlas instead.
				Map mapButtons = new HashMap<String, Rect>();
				mapButtons.put("off", new Rect(286,0,479,236));
				mapButtons.put("on", new Rect(284,247,478,478));
				mapButtons.put("off_press", new Rect(92,0,285,236));
				mapButtons.put("on_press", new Rect(89,247,283,478));
				mapButtons.put("exit", new Rect(12,11,62,61));
				mapButtons.put("exit_press", new Rect(10,80,60,130));
				buttonRects = mapButtons;
				
				// One entry per drawable character. All rects lie within the 480x800 font bitmaps
				// decoded just below.
				Map mapKeys = new HashMap<String, Rect>();
				mapKeys.put("Q", new Rect(396,3,477,70));
				mapKeys.put("W", new Rect(410,88,476,182));
				mapKeys.put("E", new Rect(412,198,475,255));
				mapKeys.put("R", new Rect(412,275,475,344));
				mapKeys.put("T", new Rect(412,356,476,414));
				mapKeys.put("Y", new Rect(412,432,476,501));
				mapKeys.put("U", new Rect(411,516,475,582));
				mapKeys.put("I", new Rect(412,599,475,635));
				mapKeys.put("O", new Rect(411,654,476,722));
				mapKeys.put("P", new Rect(412,740,475,794));
				mapKeys.put("A", new Rect(332,1,396,67));
				mapKeys.put("S", new Rect(330,87,397,133));
				mapKeys.put("D", new Rect(332,152,395,216));
				mapKeys.put("F", new Rect(332,236,395,291));
				mapKeys.put("G", new Rect(331,310,397,380));
				mapKeys.put("H", new Rect(331,396,396,468));
				mapKeys.put("J", new Rect(331,483,395,532));
				mapKeys.put("K", new Rect(331,547,396,621));
				mapKeys.put("L", new Rect(332,634,395,694));
				mapKeys.put("Z", new Rect(332,713,395,774));
				mapKeys.put("X", new Rect(261,1,326,69));
				mapKeys.put("C", new Rect(261,86,327,149));
				mapKeys.put("V", new Rect(260,166,326,234));
				mapKeys.put("B", new Rect(262,250,325,309));
				mapKeys.put("N", new Rect(260,328,325,393));
				mapKeys.put("M", new Rect(261,411,325,498));
				mapKeys.put("1", new Rect(262,518,327,556));
				mapKeys.put("2", new Rect(262,577,327,620));
				mapKeys.put("3", new Rect(261,640,327,682));
				mapKeys.put("4", new Rect(262,704,327,747));
				mapKeys.put("5", new Rect(191,2,255,45));
				mapKeys.put("6", new Rect(191,66,257,110));
				mapKeys.put("7", new Rect(191,129,255,172));
				mapKeys.put("8", new Rect(191,192,256,234));
				mapKeys.put("9", new Rect(191,253,257,298));
				mapKeys.put("0", new Rect(191,317,257,361));
				mapKeys.put(",", new Rect(177,380,209,401));
				mapKeys.put(".", new Rect(191,422,209,440));
				mapKeys.put("/", new Rect(191,458,257,488));
				mapKeys.put(";", new Rect(177,508,238,529));
				mapKeys.put("'", new Rect(224,555,258,573));
				mapKeys.put("[", new Rect(175,601,255,624));
				mapKeys.put("]", new Rect(176,642,255,666));
				mapKeys.put("\\", new Rect(191,688,257,719));
				mapKeys.put("-", new Rect(208,733,222,764));
				mapKeys.put("=", new Rect(121,2,146,53));
				mapKeys.put("<", new Rect(110,71,158,122));
				mapKeys.put(">", new Rect(110,139,157,192));
				mapKeys.put("?", new Rect(101,212,167,251));
				mapKeys.put(":", new Rect(101,278,148,297));
				mapKeys.put("\"", new Rect(134,326,167,364));
				mapKeys.put("{", new Rect(84,394,168,423));
				mapKeys.put("}", new Rect(84,444,167,472));
				mapKeys.put("|", new Rect(83,499,167,512));
				mapKeys.put("+", new Rect(108,533,160,585));
				mapKeys.put("_", new Rect(82,599,93,650));
				mapKeys.put(")", new Rect(84,664,168,694));
				mapKeys.put("(", new Rect(83,714,167,745));
				mapKeys.put("*", new Rect(44,5,82,43));
				mapKeys.put("&", new Rect(16,66,82,138));
				mapKeys.put("^", new Rect(45,161,82,205));
				mapKeys.put("%", new Rect(14,231,82,314));
				mapKeys.put("$", new Rect(11,337,82,380));
				mapKeys.put("#", new Rect(15,397,82,445));
				mapKeys.put("@", new Rect(-2,464,82,545));
				mapKeys.put("!", new Rect(16,567,82,588));
				mapKeys.put("`", new Rect(63,611,82,634));
				mapKeys.put("~", new Rect(33,658,53,710));
				mapKeys.put(" ", new Rect(160,12,180,67));
				glyphRects = mapKeys;
				// Same 480x800 size as the background. The pressed copy must share that size for
				// glyphRects to index both bitmaps.
				fontBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.font_horizontal), 480, 800, false);
				fontPressBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.font_horizontal_press), 480, 800, false);
				logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hdh_logo_horizontal), 480, 456, false);
				
				// The emoji sheet is scaled to 800x480 here, and its rects fill x from 320 to 800.
				// The vertical set uses a 480x800 sheet with rects in its upper left part.
				emoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.emo_horizontal), 800, 480, false);
				Map mapEmo = new HashMap<String, Rect>();
				mapEmo.put("CRY0", new Rect(640,0,800,160));
				mapEmo.put("CRY1", new Rect(640,160,800,320));
				mapEmo.put("THINKING0", new Rect(480,0,640,160));
				mapEmo.put("THINKING1", new Rect(480,160,640,320));
				mapEmo.put("SMILE0", new Rect(320,0,480,160));
				mapEmo.put("SMILE1", new Rect(320,160,480,320));
				mapEmo.put("SMILE2", new Rect(320,320,480,480));
				emoRects = mapEmo;
			} else if (AppState.selectedGame.equals("Chess") || 
					AppState.selectedGame.equals("Vietnamese Chess") ||
					AppState.selectedGame.equals("Vietnamese Hexagon") ||
					AppState.selectedGame.equals("99 Number") ||
					AppState.selectedGame.equals("Reversi") || 
					AppState.selectedGame.equals("Bingo") ||
					AppState.selectedGame.equals("Treasure")){
				// Width and height are swapped relative to the horizontal set: the background,
				// font and emoji sheets here are 800x480 or 480x800 in reverse.
				backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.vertical), 800, 480, false);
				buttonRects = ButtonAtlas.createButtonRects();
				
				glyphRects = KeyAtlas.createKeyRects();
				fontBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.font), 800, 480, false);
				fontPressBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.font_press), 800, 480, false);
				logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hdh_logo), 456, 480, false);
				
				emoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.emo_vertical), 480, 800, false);
				Map mapEmo = new HashMap<String, Rect>();
				mapEmo.put("CRY0", new Rect(0,0,160,160));
				mapEmo.put("CRY1", new Rect(160,0,320,160));
				mapEmo.put("THINKING0", new Rect(0,160,160,320));
				mapEmo.put("THINKING1", new Rect(160,160,320,320));
				mapEmo.put("SMILE0", new Rect(0,320,160,480));
				mapEmo.put("SMILE1", new Rect(160,320,320,480));
				mapEmo.put("SMILE2", new Rect(320,320,480,480));
				emoRects = mapEmo;
			}
			// This chain is separate from the one above and adds only game-specific assets on top
			// of the orientation set. Bingo has no branch, so it gets the orientation set alone.
			if(AppState.selectedGame.equals("Caro")){
				circleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.o), 200, 200, false);
				crossBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.x), 200, 200, false);
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark_caro_me), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark_caro), 200, 200, false);
			} else if(AppState.selectedGame.equals("Mandarin Square Capturing")){
				// Keys are the strings "1" to "11" plus "big". Code that draws these cells must
				// use exactly these strings.
				Map mapChicken = new HashMap<String, Rect>();
				mapChicken.put("6", new Rect(10, 3, 123, 96));
				mapChicken.put("big", new Rect(137, 3, 250, 96));
				mapChicken.put("7", new Rect(10, 106, 123, 196));
				mapChicken.put("1", new Rect(139, 104, 252, 194));
				mapChicken.put("8", new Rect(10, 205, 123, 295));
				mapChicken.put("2", new Rect(138, 205, 251, 295));
				mapChicken.put("9", new Rect(8, 305, 121, 395));
				mapChicken.put("3", new Rect(136, 304, 249, 394));
				mapChicken.put("10", new Rect(9, 405, 122, 495));
				mapChicken.put("4", new Rect(134, 405, 247, 495));
				mapChicken.put("11", new Rect(9, 504, 122, 596));
				mapChicken.put("5", new Rect(134, 505, 247, 595));
				numberRects = mapChicken;
				
				chickenBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chicken), 188, 268, false);
				brainBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.brain), 201, 251, false);
				selectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.selected), 303, 275, false);
				rightSelectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.right_selected), 303, 275, false);
				leftSelectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.left_selected), 303, 275, false);
				moveBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.move), 684, 480, false);
				rockBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rock), 260, 600, false);
			} else if(AppState.selectedGame.equals("Chess")){
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.another_mark), 200, 200, false);
				// Slots come in pairs: each even index is decoded from a b_ resource and the next
				// odd index from its r_ counterpart. Code reading pieceBitmaps by index depends on
				// this order.
				pieceBitmaps = new Bitmap[12];
				pieceBitmaps[0]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_pawn), 480, 480, false);
				pieceBitmaps[1]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_pawn), 480, 480, false);
				pieceBitmaps[2]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_knight), 480, 480, false);
				pieceBitmaps[3]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_knight), 480, 480, false);
				pieceBitmaps[4]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_rook), 480, 480, false);
				pieceBitmaps[5]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_rook), 480, 480, false);
				pieceBitmaps[6]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_bishop), 480, 480, false);
				pieceBitmaps[7]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_bishop), 480, 480, false);
				pieceBitmaps[8]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_queen), 480, 480, false);
				pieceBitmaps[9]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_queen), 480, 480, false);
				pieceBitmaps[10]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_king), 480, 480, false);
				pieceBitmaps[11]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_king), 480, 480, false);
			} else if(AppState.selectedGame.equals("Vietnamese Chess")){
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.another_mark), 200, 200, false);
				// The same even b_, odd r_ pairing holds across 14 slots.
				pieceBitmaps = new Bitmap[14];
				pieceBitmaps[0]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_tot), 480, 480, false);
				pieceBitmaps[1]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_tot), 480, 480, false);
				pieceBitmaps[2]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_ma), 480, 480, false);
				pieceBitmaps[3]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_ma), 480, 480, false);
				pieceBitmaps[4]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_phao), 480, 480, false);
				pieceBitmaps[5]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_phao), 480, 480, false);
				pieceBitmaps[6]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_xe), 480, 480, false);
				pieceBitmaps[7]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_xe), 480, 480, false);
				pieceBitmaps[8]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_tinh), 480, 480, false);
				pieceBitmaps[9]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_tinh), 480, 480, false);
				pieceBitmaps[10]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_si), 480, 480, false);
				pieceBitmaps[11]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_si), 480, 480, false);
				pieceBitmaps[12]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_tuong), 480, 480, false);
				pieceBitmaps[13]  = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.r_tuong), 480, 480, false);
			} else if (AppState.selectedGame.equals("Vietnamese Hexagon")){
				blackBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black), 200, 200, false);
				redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red), 200, 200, false);
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.another_mark), 200, 200, false);
			} else if(AppState.selectedGame.equals("Domino")){
				// nothing extra to load
			} else if(AppState.selectedGame.equals("99 Number")){
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.another_mark), 200, 200, false);
			} else if(AppState.selectedGame.equals("13 Cards")){
				// The card sheet is scaled to 480x800, the space in which the cardRects below are
				// defined.
				cardsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cards), 480, 800, false);
				Map mapCards = new HashMap<String, Rect>();
				mapCards.put("diamond", new Rect(0,15,233,206));
				mapCards.put("spade", new Rect(245,20,479,202));
				mapCards.put("heart", new Rect(0,241,234,428));
				mapCards.put("club", new Rect(246,211,480,458));
				mapCards.put("ace", new Rect(374,487,460,532));
				mapCards.put("king", new Rect(374,535,461,571));
				mapCards.put("queen", new Rect(368,573,462,617));
				mapCards.put("jack", new Rect(373,618,460,644));
				mapCards.put("two", new Rect(373,651,461,689));
				mapCards.put("three", new Rect(373,697,461,734));
				mapCards.put("four", new Rect(374,741,460,781));
				mapCards.put("five", new Rect(256,494,344,531));
				mapCards.put("six", new Rect(257,540,344,577));
				mapCards.put("seven", new Rect(258,585,344,623));
				mapCards.put("eight", new Rect(257,630,345,669));
				mapCards.put("nine", new Rect(258,676,346,714));
				mapCards.put("ten", new Rect(257,740,345,791));
				mapCards.put("tenRed", new Rect(25,740,113,791));
				mapCards.put("aceRed", new Rect(142,487,228,532));
				cardRects = mapCards;
			} else if(AppState.selectedGame.equals("Reversi")){
				blackBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.black), 200, 200, false);
				redBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red), 200, 200, false);
				ownMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark), 200, 200, false);
				otherMarkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.another_mark), 200, 200, false);
			} else if(AppState.selectedGame.equals("Treasure")){
				// Each key covers a 160-pixel cell in a 5-column by 3-row grid, so the cell at
				// column c and row r is Rect(160c, 160r, 160c+160, 160r+160). For example, "bomb"
				// at column 2, row 2 is (320, 320, 480, 480).
				Map mapTreasure = new HashMap<String, Rect>();
				mapTreasure.put("ruby", new Rect(0,0,160,160));
				mapTreasure.put("gold", new Rect(160,0,320,160));
				mapTreasure.put("ducat", new Rect(320,0,480,160));
				mapTreasure.put("bag", new Rect(480,0,640,160));
				mapTreasure.put("cash", new Rect(640,0,800,160));
				mapTreasure.put("chests", new Rect(0,160,160,320));
				mapTreasure.put("box", new Rect(160,160,320,320));
				mapTreasure.put("diamond", new Rect(320,160,480,320));
				mapTreasure.put("gemstone", new Rect(480,160,640,320));
				mapTreasure.put("mark", new Rect(640,160,800,320));
				mapTreasure.put("skull", new Rect(0,320,160,480));
				mapTreasure.put("cranium", new Rect(160,320,320,480));
				mapTreasure.put("bomb", new Rect(320,320,480,480));
				mapTreasure.put("gunpowder", new Rect(480,320,640,480));
				mapTreasure.put("markPress", new Rect(640,320,800,480));
				treasureRects = mapTreasure;
				treasureBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.treasure_game), 800, 480, false);
			}
			DebugUtil.onFailure();
			// Cleared even when the game name matched no branch, so later calls go to the update
			// path and onDraw starts dispatching.
			needsLoad = false;
		} else {
			// Only state 5 runs a game update. After showLogo() sets 7, this falls through to
			// default and does nothing, while onDraw draws the logo.
			switch(state){
				case 5:
					if(AppState.selectedGame.equals("Chess")){
						CheckersGame.update();
					} else if(AppState.selectedGame.equals("Vietnamese Chess")){
						XiangqiGame.update();
					} else if(AppState.selectedGame.equals("Mandarin Square Capturing")){
						GameState.update();
					} else if(AppState.selectedGame.equals("Caro")){
						MiniGame.update();
					} else if(AppState.selectedGame.equals("Vietnamese Hexagon")){
						MiniGame2.update();
					} else if(AppState.selectedGame.equals("Domino")){
						CardGame.updateGame();
					} else if(AppState.selectedGame.equals("99 Number")){
						NumberGame.update();
					} else if(AppState.selectedGame.equals("13 Cards")){
						CardGameManager.tick();
					} else if(AppState.selectedGame.equals("Reversi")){
						Reversi.update();
					} else if(AppState.selectedGame.equals("Bingo")){
						GameController.update();
					} else if(AppState.selectedGame.equals("Treasure")){
						TreasureGame.update();
					}
				break;
				default:
			}
		}
	}



	/**
	 * Clears only lastTouch. touchStart and touchMove change only in onTouchEvent.
	 */
	protected final void resetTouch() {
		lastTouch.x = -1;
		lastTouch.y = -1;
	}

	// clean up memory we don't need
	public final synchronized void release() {
		// Each bitmap is recycled only if it is non-null and not yet recycled, and its field is
		// then set to null. A second call therefore finds nothing left to recycle.
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		} if (ownMarkBitmap != null && !ownMarkBitmap.isRecycled()) {
			ownMarkBitmap.recycle();
			ownMarkBitmap = null;
		} if (otherMarkBitmap != null && !otherMarkBitmap.isRecycled()) {
			otherMarkBitmap.recycle();
			otherMarkBitmap = null;
		}
		// The null test is inside the loop condition, so a game that never filled pieceBitmaps
		// skips the loop. The array itself is kept and only its slots are set to null.
		for (int i = 0; pieceBitmaps!=null && i < pieceBitmaps.length; i++) {
			if (pieceBitmaps[i] != null && !pieceBitmaps[i].isRecycled()) {
				pieceBitmaps[i].recycle();
				pieceBitmaps[i] = null;
			}
		}
		if (chickenBitmap != null && !chickenBitmap.isRecycled()) {
			chickenBitmap.recycle();
			chickenBitmap = null;
		} if (brainBitmap != null && !brainBitmap.isRecycled()) {
			brainBitmap.recycle();
			brainBitmap = null;
		} if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
			selectedBitmap.recycle();
			selectedBitmap = null;
		} if (rightSelectedBitmap != null && !rightSelectedBitmap.isRecycled()) {
			rightSelectedBitmap.recycle();
			rightSelectedBitmap = null;
		} if (leftSelectedBitmap != null && !leftSelectedBitmap.isRecycled()) {
			leftSelectedBitmap.recycle();
			leftSelectedBitmap = null;
		} if (moveBitmap != null && !moveBitmap.isRecycled()) {
			moveBitmap.recycle();
			moveBitmap = null;
		} if (rockBitmap != null && !rockBitmap.isRecycled()) {
			rockBitmap.recycle();
			rockBitmap = null;
		} 
		if (fontBitmap != null && !fontBitmap.isRecycled()) {
			fontBitmap.recycle();
			fontBitmap = null;
		} if (fontPressBitmap != null && !fontPressBitmap.isRecycled()) {
			fontPressBitmap.recycle();
			fontPressBitmap = null;
		} if (logoBitmap != null && !logoBitmap.isRecycled()) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		if (circleBitmap != null && !circleBitmap.isRecycled()) {
			circleBitmap.recycle();
			circleBitmap = null;
		} if (crossBitmap != null && !crossBitmap.isRecycled()) {
			crossBitmap.recycle();
			crossBitmap = null;
		} if (cardsBitmap != null && !cardsBitmap.isRecycled()) {
			cardsBitmap.recycle();
			cardsBitmap = null;
		} if (redBitmap != null && !redBitmap.isRecycled()) {
			redBitmap.recycle();
			redBitmap = null;
		} if (blackBitmap != null && !blackBitmap.isRecycled()) {
			blackBitmap.recycle();
			blackBitmap = null;
		} if (emoBitmap != null && !emoBitmap.isRecycled()) {
			emoBitmap.recycle();
			emoBitmap = null;
		} if (treasureBitmap != null && !treasureBitmap.isRecycled()) {
			treasureBitmap.recycle();
			treasureBitmap = null;
		}
		// The maps are set to null rather than cleared. Because needsLoad stays false, prepare()
		// will not rebuild them, and anything that reads them afterwards gets null.
		treasureRects = null;
		emoRects = null;
		cardRects = null;
		glyphRects = null;
		buttonRects = null;
		numberRects = null;
		// System.gc() only asks the runtime to collect garbage; it does not force a collection.
		System.gc();
	}

	// this draws everything
	@Override
	protected final void onDraw(Canvas canvas) {
		// Stored first so that the canvas field refers to this pass's canvas while the game draw
		// routine runs.
		this.canvas = canvas;

		// Until the first prepare() finishes loading, nothing is drawn here; only super.onDraw
		// runs.
		if(needsLoad){
			// do nothing
		} else {
			// State 5 draws the selected game and 7 draws the logo. Any other value, or a game
			// name with no branch, leaves the frame with only what super.onDraw produces.
			switch(state){
				case 5:
					if(AppState.selectedGame.equals("Chess")){
						CheckersGame.draw();
					} else if(AppState.selectedGame.equals("Vietnamese Chess")){
						XiangqiGame.draw();
					} else if(AppState.selectedGame.equals("Mandarin Square Capturing")){
						GameState.draw();
					} else if(AppState.selectedGame.equals("Caro")){
						MiniGame.draw();
					} else if(AppState.selectedGame.equals("Vietnamese Hexagon")){
						MiniGame2.draw();
					} else if(AppState.selectedGame.equals("Domino")){
						CardGame.draw();
					} else if(AppState.selectedGame.equals("99 Number")){
						NumberGame.draw();
					} else if(AppState.selectedGame.equals("13 Cards")){
						CardGameManager.render();
					} else if(AppState.selectedGame.equals("Reversi")){
						Reversi.draw();
					}  else if(AppState.selectedGame.equals("Bingo")){
						GameController.draw();
					}  else if(AppState.selectedGame.equals("Treasure")){
						TreasureGame.draw();
					}
				break;
				case 7:
					GameLauncher.drawLogo();
				break;
				default:
			}
		}

		// done 
		super.onDraw(canvas);
	}

	// records touch positions and asks for a redraw
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// getAction() is compared without masking, so ACTION_CANCEL and pointer actions fall to
		// default and leave all three points as they were.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press sets only touchStart; lastTouch keeps its previous value until the finger
			// lifts.
			touchStart.x = (int) event.getX();
			touchStart.y = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Lifting the finger clears the start and move points and records the lift position in
			// lastTouch. A tap at (120, 300) therefore leaves lastTouch at (120, 300) with the
			// other two points at -1.
			touchStart.x = -1;
			touchStart.y = -1;
			touchMove.x = -1;
			touchMove.y = -1;
			lastTouch.x = (int) event.getX(); // store it
			lastTouch.y = (int) event.getY(); // store it
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move clears touchStart, so touchStart holds a position only between the
			// press and the first reported movement.
			touchStart.x = -1;
			touchStart.y = -1;
			touchMove.x = (int) event.getX();
			touchMove.y = (int) event.getY();
			break;
		default:
		}
		// ask for a redraw 
		invalidate();
		// eat it 
		super.onTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view. The result of
		// super.onTouchEvent is ignored.
		return true;
	}
}
