/*
 * Plays looping background music and one-shot effect sounds from the app's assets, choosing each
 * file by the game name in AppState.selectedGame and falling back to shared files for other games.
 * Background music has its own player, which is built once and reused until stopPlayers drops it.
 * All effects share one player that each effect call releases and replaces, so a new effect cuts
 * off the last one. Every play method checks isMuted first, sets playing when start succeeds, and
 * clears it on mute or on any caught failure. The context has to be set before any play call,
 * since every asset is opened through it.
 */
package app.dravelia;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.io.IOException;

public final class SoundManager {
  /**
   * When null, isMuted reports muted and every play method returns before touching the assets.
   */
  public Context context = null;

  private MediaPlayer backgroundPlayer = null;
  /**
   * Replaced on each effect call and set to null by stopPlayers, so any reference held elsewhere
   * goes stale.
   */
  public MediaPlayer effectPlayer = null;
  /**
   * Turning this off silences later play calls through isMuted but does not stop a player that is
   * already running.
   */
  public boolean soundEnabled = true;

  /**
   * One flag for both players, holding only the outcome of the most recent call. A muted or failed
   * effect call clears it even while background music keeps looping, and nothing sets it back to
   * false when a one-shot effect ends. AppState.playMusic reads it to avoid restarting the music.
   */
  public boolean playing = false;

  public SoundManager(Context context) {
    this.context = context;
    DebugUtil.isDebug();
  }

  /**
   * Picks a per-game Background.mp3 for Chess, Vietnamese Chess, Mandarin Square Capturing and
   * Caro; any other name, such as Domino, uses the shared sounds/Background.mp3.
   */
  public final void playBackground() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = null;
      // selectedGame must not be null here, because equals would throw a NullPointerException,
      // which none of the catch clauses handle.
      if (AppState.selectedGame.equals("Chess")) {
        afd = context.getAssets().openFd("sounds/chess/Background.mp3");
      } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
        afd = context.getAssets().openFd("sounds/vn_chess/Background.mp3");
      } else if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
        afd = context.getAssets().openFd("sounds/mandarin/Background.mp3");
      } else if (AppState.selectedGame.equals("Caro")) {
        afd = context.getAssets().openFd("sounds/caro/Background.mp3");
      } else {
        afd = context.getAssets().openFd("sounds/Background.mp3");
      }

      // The data source is set and prepared only on a newly created player. A reused player keeps
      // the track chosen when it was built, even if selectedGame has changed since, and start
      // leaves it playing where it is.
      if (backgroundPlayer == null) {
        backgroundPlayer = new MediaPlayer();
        backgroundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        backgroundPlayer.prepare();
      }

      // Looping and volume are applied on every call, to a fresh or reused player alike, before
      // start.
      backgroundPlayer.setLooping(true);
      backgroundPlayer.setVolume(1.0f, 1.0f);
      backgroundPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Stops everything, then plays a win or lose jingle once. Wins have their own files for Caro and
   * Mandarin Square Capturing, losses only for Caro, and all other games use the shared Win.mp3 or
   * Lose.mp3.
   */
  public final void playResult(boolean win) {
    // Runs before the mute check, so even a muted result call ends the background music and any
    // effect, and the next playBackground has to build a new player.
    stopPlayers();

    if (win) {
      if (isMuted()) {
        playing = false;
        return;
      }

      try {
        AssetFileDescriptor afd = null;
        if (AppState.selectedGame.equals("Caro")) {
          afd = context.getAssets().openFd("sounds/caro/Win.mp3");
        } else if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
          afd = context.getAssets().openFd("sounds/mandarin/Win.mp3");
        } else {
          afd = context.getAssets().openFd("sounds/Win.mp3");
        }

        // A new player is made on every call. stopPlayers above has already stopped and released
        // the previous effectPlayer.
        effectPlayer = new MediaPlayer();
        effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        effectPlayer.prepare();
        effectPlayer.setVolume(1.0f, 1.0f);
        effectPlayer.start();
        playing = true;
      } catch (IOException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      } catch (IllegalArgumentException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      } catch (IllegalStateException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      }
    } else {
      if (isMuted()) {
        playing = false;
        return;
      }

      try {
        AssetFileDescriptor afd = null;
        if (AppState.selectedGame.equals("Caro")) {
          afd = context.getAssets().openFd("sounds/caro/Lose.mp3");
        } else {
          afd = context.getAssets().openFd("sounds/Lose.mp3");
        }

        effectPlayer = new MediaPlayer();
        effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        effectPlayer.prepare();
        effectPlayer.setVolume(1.0f, 1.0f);
        effectPlayer.start();
        playing = true;
      } catch (IOException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      } catch (IllegalArgumentException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      } catch (IllegalStateException e) {
        DebugUtil.formatThrowable(e);
        DebugUtil.onFailure();
        playing = false;
      }
    }
  }

  /**
   * Mandarin Square Capturing and Caro get their own Select.mp3; other games share one.
   */
  public final void playSelect() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      // The asset is opened before the old effect player is touched, so when openFd fails the
      // previous effect player is left in place.
      AssetFileDescriptor afd = null;
      if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
        afd = context.getAssets().openFd("sounds/mandarin/Select.mp3");
      } else if (AppState.selectedGame.equals("Caro")) {
        afd = context.getAssets().openFd("sounds/caro/Select.mp3");
      } else {
        afd = context.getAssets().openFd("sounds/Select.mp3");
      }

      // Release without stop frees the previous effect even while it is still sounding, cutting it
      // off; the field is overwritten on the next line, so the released object is not used again.
      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Caro has its own AnotherPlay.mp3; every other game uses the shared one.
   */
  public final void playAnotherPlay() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = null;
      if (AppState.selectedGame.equals("Caro")) {
        afd = context.getAssets().openFd("sounds/caro/AnotherPlay.mp3");
      } else {
        afd = context.getAssets().openFd("sounds/AnotherPlay.mp3");
      }

      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Uses the same sounds/Ding.mp3 for every game and otherwise follows the replace-and-start steps
   * of playSelect.
   */
  public final void playDing() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = context.getAssets().openFd("sounds/Ding.mp3");
      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Caro and Mandarin Square Capturing have their own Play.mp3; other games share sounds/Play.mp3.
   */
  public final void playPlay() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = null;
      if (AppState.selectedGame.equals("Caro")) {
        afd = context.getAssets().openFd("sounds/caro/Play.mp3");
      } else if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
        afd = context.getAssets().openFd("sounds/mandarin/Play.mp3");
      } else {
        afd = context.getAssets().openFd("sounds/Play.mp3");
      }

      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Uses the fixed sounds/Thunder.mp3 regardless of the selected game.
   */
  public final void playThunder() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = context.getAssets().openFd("sounds/Thunder.mp3");
      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Uses the fixed sounds/Skip.mp3 regardless of the selected game.
   */
  public final void playSkip() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = context.getAssets().openFd("sounds/Skip.mp3");
      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Uses the fixed sounds/No.mp3 regardless of the selected game.
   */
  public final void playNo() {
    if (isMuted()) {
      playing = false;
      return;
    }

    try {
      AssetFileDescriptor afd = context.getAssets().openFd("sounds/No.mp3");
      if (effectPlayer != null) {
        effectPlayer.release();
      }
      effectPlayer = new MediaPlayer();
      effectPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      effectPlayer.prepare();
      effectPlayer.setVolume(1.0f, 1.0f);
      effectPlayer.start();
      playing = true;
    } catch (IOException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalArgumentException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    } catch (IllegalStateException e) {
      DebugUtil.formatThrowable(e);
      DebugUtil.onFailure();
      playing = false;
    }
  }

  /**
   * Stops and releases both players and nulls the fields, so the next effect call skips its
   * release and the next playBackground builds a new player that picks up any change of
   * selectedGame. The playing flag is left as it was.
   */
  public final void stopPlayers() {
    if (effectPlayer != null) {
      effectPlayer.stop();
      effectPlayer.release();
      effectPlayer = null;
    }
    if (backgroundPlayer != null) {
      backgroundPlayer.stop();
      backgroundPlayer.release();
      backgroundPlayer = null;
    }
  }

  /**
   * Reports muted when there is no context, when AppState.dataDir is empty, or when soundEnabled
   * is off; for example, a set context with an empty dataDir still counts as muted.
   */
  public final boolean isMuted() {
    return context == null || AppState.dataDir.length() <= 0 || !soundEnabled;
  }
}
