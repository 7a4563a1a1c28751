/*
 * Runs one interactive phone of the app. main runs the run test through JUnit so Robolectric
 * builds the Android environment. run then sets the device name, the location permission, one
 * Wi-Fi scan result and the DHCP gateway, launches MiniGames, and loops over commands from
 * standard input. stack holds the screen controllers, and follow, called from every run step,
 * pushes screens the app starts and pops ones that finish. After each command come 100 ms of
 * looper and real time and a printout of the screen; quit, end of input or a closed last screen
 * ends the process.
 */
package app.com.miniGames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import hdh.com.game.GameBoardView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * One phone of the app, with Robolectric as its host: launches MiniGames as the launcher would,
 * then reads the user's actions from standard input (click TEXT, long TEXT, tap X Y, wait MS,
 * shot FILE, back, quit) and prints the screen after each. Settings: -Dphone.name (the device name),
 * -Dphone.host (the address the Wi-Fi stand-in hands a joiner as the DHCP gateway, default this
 * machine's loopback). Run it through main, not as a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Phone {

	/**
	 * A session that ends normally exits inside run with status 0. The failure printout and this
	 * exit status only come into play when run throws.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/* the started screens, the top one last */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Global.putString(app.getContentResolver(), "device_name", System.getProperty("phone.name", "Phone"));
		// Android hands out scan results only to apps that hold fine location, so the permission
		// is granted first.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		// One network with a fixed BSSID is what the Join scan will list.
		ScanResult host = new ScanResult();
		host.setWifiSsid(WifiSsid.fromBytes("MiniGames host".getBytes()));
		host.BSSID = "02:00:00:00:00:01";
		shadowOf(wifi).setScanResults(Collections.singletonList(host));
		DhcpInfo dhcp = new DhcpInfo();
		byte[] address = InetAddress.getByName(System.getProperty("phone.host", "127.0.0.1")).getAddress();
		dhcp.gateway = (address[3] & 0xff) << 24 | (address[2] & 0xff) << 16 | (address[1] & 0xff) << 8 | (address[0] & 0xff);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// Every media source reports 3600000 ms of length and no preparation delay, so the app's
		// players can be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// a frame waits for the clock, which follows real time, instead of moving it on by itself
		ShadowChoreographer.setPaused(true);

		stack.add(Robolectric.buildActivity(MiniGames.class).setup());
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
			// A missing or bad number, such as in "tap 5", throws a RuntimeException. It is
			// printed with "!" and the session goes on; a bare word like "wait" without an
			// argument fails the prefix checks and prints as "?".
			try {
				if (line.startsWith("click ")) {
					click(arg, false);
				} else if (line.startsWith("long ")) {
					click(arg, true);
				} else if (line.startsWith("tap ")) {
					String[] xy = arg.split(" ");
					tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				} else if (line.startsWith("wait ")) {
					run(Long.parseLong(arg));
				} else if (line.startsWith("shot ")) {
					shot(arg);
				} else if (line.equals("back")) {
					back();
				} else if (line.equals("quit")) {
					break;
				} else if (line.length() > 0) {
					System.out.println("? " + line);
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			// follow has already popped any finishing screen above the first. A finishing top here
			// is therefore the last screen, and the session ends.
			run(100);
			if (top().isFinishing()) {
				System.out.println("(" + top().getClass().getSimpleName() + " closed)");
				break;
			}
			show();
		}
		// Screens are destroyed from the top down, the reverse of the order they were started.
		for (int i = stack.size() - 1; i >= 0; i--)
			stack.get(i).pause().stop().destroy();
		System.exit(0);
	}

	Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/* Runs the phone for at least ms milliseconds of its clock and of real time: its main looper, and the screens it starts or closes. */
	void run(long ms) throws InterruptedException {
		// The loop stops only when both the looper clock and the wall clock have covered ms. For
		// 100 ms that takes at least ten steps of 10 ms, and more if the sleeps run late.
		long end = System.currentTimeMillis() + ms;
		for (long clock = 0; clock < ms || System.currentTimeMillis() < end; clock += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			follow();
		}
	}

	void follow() {
		// Read from the application, so a start is seen whichever screen made it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The screen underneath is paused and stopped, as when a new activity covers it.
				stack.get(stack.size() - 1).pause().stop();
				stack.add(Robolectric.buildActivity(type, next).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		} else if (next != null) {
			System.out.println("(system screen: " + next.getAction() + ")");
		}
		// The first screen is never popped here; run ends the session when it finishes.
		while (stack.size() > 1 && top().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			// The screen uncovered by the pop is restarted and resumed.
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is showing, so once it is dismissed, clicks and
		// keys go back to the screen.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	void click(String text, boolean longPress) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// An open popup menu takes a short click first. It is dismissed before its listener runs,
		// as a menu closes on a choice.
		if (popup != null && !longPress && shadowOf(popup).isShowing()) {
			Menu menu = popup.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (text.contentEquals(item.getTitle())) {
					popup.dismiss();
					shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
					return;
				}
			}
		}
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		// An exact text match anywhere in the tree wins over a partial match that comes earlier.
		View view = find(root, text, true);
		if (view == null)
			view = find(root, text, false);
		if (view == null)
			throw new IllegalArgumentException("no view shows " + text);
		// Walks up from the matched view. A row inside a list is clicked through its AdapterView,
		// so the item listeners get the row's position and id.
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				// A long press uses the list's long-click listener when one is set, and otherwise
				// opens a context menu for the row.
				if (!longPress)
					list.performItemClick(child, position, list.getItemIdAtPosition(position));
				else if (list.getOnItemLongClickListener() != null)
					list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
				else
					list.showContextMenuForChild(child);
				return;
			}
		}
		// Outside any list, the matched view itself is clicked.
		if (longPress)
			view.performLongClick();
		else
			view.performClick();
	}

	/* The back key, pressed and lifted: to the open dialog, else to the top screen, which handles it with its own code. */
	void back() {
		Dialog dialog = dialog();
		// Down and then up, the two events of one key press.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog != null)
				dialog.dispatchKeyEvent(key);
			else
				top().dispatchKeyEvent(key);
		}
	}

	/* The visible view that shows this text (else, with exact false, a text that holds it) or has this id name. */
	View find(View view, String text, boolean exact) {
		// A hidden view hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && (exact ? text.contentEquals(((TextView) view).getText()) : ((TextView) view).getText().toString().contains(text)))
			return view;
		// A view can also be named by its id's resource name, which reaches views that show no
		// text.
		if (view.getId() > 0 && text.equals(name(view)))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, exact);
				if (found != null)
					return found;
			}
		return null;
	}

	String name(View view) {
		try {
			// An id with no resource entry gives an empty name instead of an exception.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/* A finger's press lasts a frame or two before it lifts. */
	void tap(float x, float y) throws InterruptedException {
		// The touch goes to the first GameBoardView of the top screen, even when a dialog is open.
		// A screen without a board gives a NullPointerException, which the command loop prints.
		View board = find(top().getWindow().getDecorView(), GameBoardView.class);
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// 50 ms pass between down and up, matching the time stamped on the up event.
		run(50);
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	View find(View view, Class<?> type) {
		// Unlike the text search, this one also finds hidden views.
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	void shot(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		// The size is at least 1x1 because createBitmap rejects a zero size, which the decor view
		// has before its first layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved " + file + ")");
	}

	/* The screen's name and its visible texts, then an open menu, dialog and the last toast. */
	void show() {
		StringBuilder screen = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
		texts(top().getWindow().getDecorView(), screen);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			screen.append("\n  menu:");
			for (int i = 0; i < popup.getMenu().size(); i++)
				screen.append(" | ").append(popup.getMenu().getItem(i).getTitle());
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			screen.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), screen);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null)
			screen.append("\n  toast: ").append(toast);
		// Clearing the toast keeps it from printing again after the next command.
		ShadowToast.reset();
		System.out.println(screen);
		System.out.flush();
	}

	void texts(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// The board draws its content rather than holding text, so only its size is shown.
		if (view instanceof GameBoardView)
			screen.append(" | (game board ").append(view.getWidth()).append("x").append(view.getHeight()).append(")");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			screen.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), screen);
	}
}
