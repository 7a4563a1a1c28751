/*
 * Runs the TCP sockets of the host and of the joiners, and turns each network event into a message
 * to one Handler: state changes as what 4, the device name as what 7, toasts as what 8, lines read
 * as what 13 then 5, and write echoes as what 6. The host binds the port, accepts connections on
 * one thread and starts one reader thread per socket. A socket stays in pending until its first
 * line, when register is queued on the handler so the socket joins clients in handler order. All
 * writes go through one single-thread executor, and the lists and sets are guarded by the instance
 * lock.
 */
package hdh.com.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.game.session.DebugUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP link between the host (Create) and the joiners (Join): one message per text line on one
 * fixed port. The host's reader puts the connection's key in front of every line it reads, and a
 * joiner adds "`%~" and its own name to the command token, so the host knows who sent it. Every
 * line read is posted as what 13 (reset the length records) and then what 5 (the message); every
 * write is echoed as what 6 with the caller's own bytes. A joiner's connection lost at the host
 * is posted twice as what 5 "key connection".
 */
public final class ConnectionManager {

	/* one fixed port for the host and the joiners; the setting minigames.port moves it */
	public static final int PORT = Integer.getInteger("minigames.port", 8888);

	/**
	 * Posted as a what 8 toast when a reader ends and its socket was not closed through close.
	 */
	static final String LOST = "Connection Lost - Device connection was lost";

	/**
	 * Toast shown when binding the port or connecting to the host throws.
	 */
	static final String FAILED = "Connection Failed - Unable to connect device. Please close this app and try again!!!";

	/* 0 stopped, 1 listening, 2 connecting, 3 connected */
	public static volatile int state = 0;

	/**
	 * Static, so it outlives an instance; it is set only in onStarted and released by
	 * setHotspotEnabled(false).
	 */
	private static WifiManager.LocalOnlyHotspotReservation hotspot = null;

	private final Handler handler;

	/* the registered connections, in the order of the host's client index */
	private final ArrayList<Socket> clients = new ArrayList<>();

	/* accepted sockets that have not sent a line yet */
	private final HashSet<Socket> pending = new HashSet<>();

	/* sockets closed on purpose: their end is not a lost connection */
	private final HashSet<Socket> closing = new HashSet<>();

	/**
	 * A single thread, so writes run in the order they were submitted and the lines of two
	 * broadcasts never interleave on one socket.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();

	private ServerSocket serverSocket = null;

	/**
	 * True on a joiner: frame appends the name tag, and a lost host sets state 0 instead of
	 * posting a leave message.
	 */
	private boolean clientMode = false;

	private String ownName = "";

	/**
	 * Raised under the lock at each accept, so keys run c1, c2, … and are never reused by this
	 * instance, even after a removal.
	 */
	private int keyCount = 0;

	public ConnectionManager(Handler handler) {
		this.handler = handler;
		// state is static, so every new instance resets it for all readers.
		state = 0;
	}

	public int getState() {
		return state;
	}

	private void setState(int newState) {
		state = newState;
		// arg1 carries the new state; what 4 is posted even when the value did not change.
		handler.obtainMessage(4, newState, -1).sendToTarget();
	}

	/**
	 * Wraps one string in a Bundle under the given key; it carries what 7 and what 8.
	 */
	private void post(int what, String key, String value) {
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/** The name the user gave this phone, else its model. */
	private static String deviceName(Context context) {
		String name = Settings.Global.getString(context.getContentResolver(), "device_name");
		return name == null || name.trim().length() == 0 ? Build.MODEL : name;
	}

	public synchronized void setStatus(boolean up) {
		setState(up ? 3 : 1);
	}

	/** Host: switches the hotspot on, names the room after this phone and waits for joiners. */
	public synchronized void startServer(Context context) {
		// The hotspot starts asynchronously, so the port is bound whether or not it comes up.
		setHotspotEnabled(context, true);
		clientMode = false;
		setState(1);
		post(7, "device_name", deviceName(context));
		try {
			serverSocket = new ServerSocket();
			// Set before bind so a restarted host can take the port while an earlier socket
			// lingers in TIME_WAIT.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			DebugUtil.formatThrowable(e);
			serverSocket = null;
			setState(0);
			post(8, "toast", FAILED);
			return;
		}
		final ServerSocket server = serverSocket;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Throws once stopServer closes the server socket, which is how this loop
						// ends.
						Socket socket = server.accept();
						socket.setTcpNoDelay(true);
						synchronized (ConnectionManager.this) {
							pending.add(socket);
							// Added to pending and given its reader under one lock, so the
							// reader's first line always finds the socket in pending.
							read(socket, "c" + (++keyCount));
						}
					}
				} catch (IOException e) {
					DebugUtil.onFailure();
				}
			}
		}).start();
	}

	/** Joiner: connects to the host at this address. */
	public synchronized void connect(final Context context, final String host) {
		clientMode = true;
		setState(2);
		new Thread(new Runnable() {
			public void run() {
				Socket socket = new Socket();
				try {
					// Gives up after ten seconds; state then falls back to 0.
					socket.connect(new InetSocketAddress(host, PORT), 10000);
					socket.setTcpNoDelay(true);
				} catch (IOException e) {
					DebugUtil.formatThrowable(e);
					setState(0);
					post(8, "toast", FAILED);
					return;
				}
				synchronized (ConnectionManager.this) {
					// A joiner holds only this one socket, at index 0, and reads with a null key,
					// so its lines pass on unprefixed.
					clients.add(socket);
					setState(3);
					post(7, "device_name", deviceName(context));
					read(socket, null);
				}
			}
		}).start();
	}

	/** The joiner's own name, sent after "`%~" on every line; "" sends none. */
	public synchronized void setOwnName(String name) {
		ownName = name;
	}

	private void read(final Socket socket, final String key) {
		new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						// For example, key "c2" and line "move 3" give "c2 move 3".
						String text = key == null ? line : key + " " + line;
						synchronized (ConnectionManager.this) {
							// Only the first line of a host socket finds it in pending; register
							// is queued before this line's what 13 and 5, so the handler adds the
							// socket first.
							if (key != null && pending.remove(socket))
								handler.post(new Runnable() {
									public void run() {
										register(socket);
									}
								});
							byte[] bytes = text.getBytes();
							handler.obtainMessage(13, bytes.length, -1, bytes).sendToTarget();
							handler.obtainMessage(5, bytes.length, -1, bytes).sendToTarget();
						}
					}
				} catch (IOException e) {
					DebugUtil.onFailure();
				}
				synchronized (ConnectionManager.this) {
					// False only while the socket never sent a line, so a silent socket posts no
					// leave message.
					boolean joined = !pending.remove(socket);
					// Sockets closed through close are in closing and end without any message.
					if (!closing.contains(socket)) {
						if (clientMode)
							setState(0);
						else if (joined) {
							// shorter than any line the key sent: the host's length check drops the key;
							// the second, under the dropped key, ends the session if one user is left
							byte[] bytes = (key + " connection").getBytes();
							handler.obtainMessage(5, bytes.length, -1, bytes).sendToTarget();
							handler.obtainMessage(5, bytes.length, -1, bytes).sendToTarget();
						}
						post(8, "toast", LOST);
					}
				}
			}
		}).start();
	}

	/**
	 * Takes a joiner into the client index on the handler's turn, just before its first line: no
	 * message reaches it before the host has taken its join request.
	 */
	private synchronized void register(Socket socket) {
		// After disconnectAll the socket is closed instead of added, and close marks it so its
		// reader ends silently.
		if (writer.isShutdown())
			close(socket);
		else {
			clients.add(socket);
			setState(3);
		}
	}

	private String frame(byte[] bytes) {
		// Line breaks inside the payload become spaces, so one message always stays one line.
		String text = new String(bytes, StandardCharsets.UTF_8).replace('\n', ' ').replace('\r', ' ');
		if (clientMode && ownName.length() > 0)
			text = text.trim() + "`%~" + ownName.replaceAll(" ", "~`%");
		return text + "\n";
	}

	private void write(final ArrayList<Socket> targets, final byte[] bytes) {
		// Framed on the caller's thread, under its lock, so clientMode and ownName are read
		// consistently.
		final byte[] line = frame(bytes).getBytes(StandardCharsets.UTF_8);
		writer.execute(new Runnable() {
			public void run() {
				for (Socket socket : targets) {
					try {
						OutputStream out = socket.getOutputStream();
						out.write(line);
						out.flush();
					} catch (IOException e) {
						DebugUtil.onFailure();
					}
				}
				// Echoed once after all targets, with the caller's own bytes rather than the
				// framed line, even if some writes failed.
				handler.obtainMessage(6, bytes.length, -1, bytes).sendToTarget();
			}
		});
	}

	/** Writes the message to every registered connection, then echoes it once as what 6. */
	public synchronized void broadcast(byte[] bytes) {
		// A copy, so the writer thread loops over a snapshot while clients may change.
		write(new ArrayList<>(clients), bytes);
	}

	/** Writes the message to the connection at this client index only. */
	public synchronized void sendBytesTo(byte[] bytes, int index) {
		// An index out of range is ignored without a message.
		if (index >= 0 && index < clients.size())
			write(new ArrayList<>(Collections.singletonList(clients.get(index))), bytes);
	}

	private void close(Socket socket) {
		// Marked before the close so the reader that then ends treats it as deliberate.
		closing.add(socket);
		try {
			socket.close();
		} catch (IOException e) {
			DebugUtil.onFailure();
		}
	}

	public synchronized void removeConnection(int index) {
		// Removal shifts every later client index down by one.
		if (index >= 0 && index < clients.size())
			close(clients.remove(index));
	}

	public synchronized void swapConnections(int index, int step) {
		// step may be negative, and both positions must be in range; index 2 with step -1 swaps 2
		// and 1.
		if (index >= 0 && index < clients.size() && index + step >= 0 && index + step < clients.size())
			Collections.swap(clients, index, index + step);
	}

	public synchronized void refreshClients() {
		// 3 with any client, else 1 while the server socket is open, else 0.
		setState(!clients.isEmpty() ? 3 : (serverSocket != null && !serverSocket.isClosed() ? 1 : 0));
	}

	/** No one joins after this; the registered connections stay. */
	public synchronized void stopServer() {
		if (serverSocket != null) {
			try {
				// Makes the accept call throw, which ends the accept thread.
				serverSocket.close();
			} catch (IOException e) {
				DebugUtil.onFailure();
			}
		}
		// Sockets that never sent a line are closed; their readers find them in closing and stay
		// silent.
		for (Socket socket : new ArrayList<>(pending))
			close(socket);
		pending.clear();
	}

	public synchronized void disconnectAll() {
		stopServer();
		for (Socket socket : clients)
			close(socket);
		clients.clear();
		// Lets the writes already queued finish; register checks this to refuse late joiners.
		writer.shutdown();
		setState(0);
	}

	/** Leaves the screen: the handler finishes it on the UI thread. */
	public void sendReadyMessage() {
		handler.obtainMessage(11).sendToTarget();
	}

	/**
	 * " game name(n-1) ... name0 n hdh_send_list_user_hdh", names last to first, each space written
	 * as "~`%", as JoinHandler2 reads it back.
	 */
	public static String formatListMessage(ArrayList users, String game) {
		// For example, users "Ann" and "Bo Li" with game "Chess" give " Chess Bo~`%Li Ann 2
		// hdh_send_list_user_hdh".
		StringBuilder text = new StringBuilder(" ").append(game.replaceAll(" ", "~`%"));
		for (int i = users.size() - 1; i >= 0; i--)
			text.append(" ").append(((String) users.get(i)).replaceAll(" ", "~`%"));
		return text.append(" ").append(users.size()).append(" hdh_send_list_user_hdh").toString();
	}

	/**
	 * The phone's own hotspot, through the only public way (a local-only hotspot, Android 8+). Where
	 * the system refuses it, the user switches on the mobile hotspot by hand.
	 */
	public static void setHotspotEnabled(final Context context, boolean on) {
		if (!on) {
			if (hotspot != null)
				hotspot.close();
			hotspot = null;
			return;
		}
		// Does nothing when a reservation is already held or the system is older than API 26.
		if (hotspot != null || Build.VERSION.SDK_INT < 26)
			return;
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
				@Override
				public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
					hotspot = reservation;
				}

				@Override
				public void onFailed(int reason) {
					DebugUtil.showLongToast("Turn on the mobile hotspot in Setting", context);
				}
			}, null);
		} catch (RuntimeException e) {
			// A runtime exception from the call gets the same toast as onFailed.
			DebugUtil.showLongToast("Turn on the mobile hotspot in Setting", context);
		}
	}
}
