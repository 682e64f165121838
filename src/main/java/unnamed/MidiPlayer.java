/*
 * Loads MIDI resources as players and keeps one static current player, which play and stopCurrent
 * replace or release. Creation and playback swallow failures, so a MidiPlayer may hold a null
 * player, and calls on it then do nothing. setPaused deallocates the current player during a pause
 * and can restart a looping one afterwards. play during a pause only records the track as current.
 * The volume is one shared level, applied on creation, on prefetch, or at once to a started
 * player.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
	public volatile Player player;
	private VolumeControl volumeControl;
	public int loops;
	public static int volumeLevel = 20;
	public static MidiPlayer current;
	public static boolean paused = false;
	public static int busy = 0;
	public static boolean autoResume = false;

	private MidiPlayer() {
	}

	public static MidiPlayer create(String resourcePath) throws IOException {
		MidiPlayer instance = new MidiPlayer();

		// Any failure in this block is swallowed, which leaves player or volumeControl null.
		try {
			instance.player = Manager.createPlayer(RecordStorage.openResource(resourcePath), "audio/midi");
			instance.player.realize();
			instance.volumeControl = (VolumeControl)instance.player.getControl("javax.microedition.media.control.VolumeControl");
			instance.applyVolume();
			instance.player.addPlayerListener(instance);
		} catch (Throwable ignored) {
		}

		return instance;
	}

	public final void play(int loopCount) {
		try {
			if (!paused) {
				// Only one track plays at a time, so the previous current player is stopped and
				// released first.
				if (current != null && current.player != null) {
					// stop is called only on a running player before it is deallocated.
					if (current.player.getState() == Player.STARTED) {
						current.player.stop();
					}
					current.player.deallocate();
				}

				if (this.player != null) {
					// Below PREFETCHED the player was realized or deallocated, so it is prefetched
					// again and the volume control is fetched again.
					if (this.player.getState() < Player.PREFETCHED) {
						this.player.prefetch();
						this.volumeControl = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
						this.applyVolume();
					}

					// A loopCount of 0 becomes -1, which loops forever. Any other count is passed
					// on as is.
					this.player.setLoopCount(loopCount == 0 ? -1 : loopCount);
					this.player.start();
				}
			}
		} catch (Throwable ignored) {
		}

		// Set even when paused or when starting failed, so setPaused(false) and stopCurrent still
		// reach this track.
		current = this;
		this.loops = loopCount;
	}

	public static void stopCurrent() {
		if (current != null) {
			try {
				if (current.player != null) {
					if (current.player.getState() == Player.STARTED) {
						current.player.stop();
					}
					current.player.deallocate();
				}
			} catch (Throwable failure) {
				// A player that failed to stop or deallocate is dropped, so later calls skip it.
				current.player = null;
			}

			current = null;
		}
	}

	public static void setPaused(boolean state) {
		if (paused != state) {
			paused = state;
			// While busy is nonzero the flag changes but the current player is left untouched.
			if (busy == 0 && current != null) {
				if (state) {
					try {
						if (current.player != null) {
							current.player.getState();
							current.player.deallocate();
						}
					} catch (Throwable failure) {
						GameEngine.showMessage(failure.toString());
					}
				} else if (current.loops == 0 && autoResume) {
					current.play(current.loops);
				}
			}

		}
	}

	public final void playerUpdate(Player sourcePlayer, String eventType, Object eventData) {
	}

	private void applyVolume() {
		if (this.volumeControl != null) {
			this.volumeControl.setLevel(volumeLevel);
		}

	}

	public static void setVolume(int level) {
		volumeLevel = level;
		// A player that is not started gets the new level when play prefetches it again.
		if (current != null && current.player != null && current.player.getState() == Player.STARTED) {
			current.applyVolume();
		}

	}
}
