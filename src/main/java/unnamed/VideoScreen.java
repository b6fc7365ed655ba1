/*
 * Plays a media link on a black view. load records the URL, registers this screen with the menu
 * and starts a low-priority thread that starts a PlaybackThread. startPlayer creates, realizes and
 * prefetches the Player, attaches direct video and starts playback, while closePlayer releases
 * everything and unregisters the screen. mediaUrl, player, playbackThread and the started and
 * playerCreated flags are shared between the UI thread and playback threads. replaced() lets a
 * superseded PlaybackThread leave without touching the newer load.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/** Full screen video. */
public final class VideoScreen extends ScreenView implements Runnable, PlayerListener {

    /** Should the player be set to full screen? */
    public boolean fullScreen = false;

    /** Playback thread. */
    private PlaybackThread playbackThread;

    /** Media url. */
    private String mediaUrl;

    /** Generic media player. */
    Player player;

    /** Is the player created and realized? */
    private boolean playerCreated;

    /** Application host. */
    AppHost host;

    /* State. */
    public boolean started = false;
    boolean paused = false;

    /** Video control for video player. */
    public VideoControl videoControl;

    /** Progress tracker, created once playback starts. */
    private PlaybackTicker progressTracker;

    /** Menu that is told which player is active. */
    private NewsMenu mediaManager;

    /**
     * The menu is told about this screen on each new load; the view title is fixed to "player".
     */
    public VideoScreen(final AppHost host, final NewsMenu mediaManager) {
        this.host = host;
        this.mediaManager = mediaManager;
        title = "player";
    }

    /**
     * A new URL closes any current player or load and starts a fresh background load. The same URL
     * shows this screen only once playback has started; before that it repeats the loading notice.
     */
    public final void load(final String url) {
        // mediaUrl is null after closePlayer, so the first load and any load after a close take
        // this branch; an equal URL means the same load is still current.
        if (mediaUrl == null || !mediaUrl.equals(url)) {
            if (player != null || playbackThread != null) {
                if (!started) {
                    final MenuScreen form = new MenuScreen();
                    form.addItem("Info", "Loading on background. Previous media loading was cancelled.");
                    form.addItemFor("OK", "newscloud://ok", form);
                    form.show();
                }
                // closePlayer clears mediaUrl and unregisters from the menu, so the new URL and
                // registration below must be set after it, not before.
                closePlayer();
            }
            mediaUrl = url;
            mediaManager.setPlayerScreen(this);
            playbackThread = new PlaybackThread(this);
            // This status replaces the "Player closed" text that closePlayer has just shown.
            host.showStatus(Strings.msgLoading + " " + "media");
            // The thread only starts the new PlaybackThread, so load returns without waiting for
            // the media.
            Thread thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } else {
            // For the same URL still loading, a notice is shown and the screen stays hidden until
            // startPlayer shows it.
            if (!started) {
                final MenuScreen form = new MenuScreen();
                form.addItem("Info", "Loading on background. Playback starts when ready.");
                form.addItemFor("OK", "newscloud://ok", form);
                form.show();
                return;
            }
            host.showScreen(this);
        }
    }

    public final void run() {
        playbackThread.start();
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    /** Pause media. */
    private void pausePlayback(boolean showAlert) {
        // paused is set even when no playback thread exists.
        paused = true;
        if (playbackThread == null) return;
        try {
            playbackThread.stopPlayer();
        } catch (Throwable t) {
            host.showStatus(Strings.msgError);
        }
    }

    /** Resume playback. */
    private void resumePlayback() {
        paused = false;
        if (playbackThread == null) return;
        try {
            // The video overlay is shown again before the thread is woken, so frames appear as
            // soon as playback resumes.
            if (videoControl != null) {
                videoControl.setVisible(true);
            }
            playbackThread.wake();
        } catch (Throwable t) {
            host.showStatus(Strings.msgError);
        }
    }

    /** Set full screen mode. */
    public final void setFullScreen(boolean value) {
        try {
            fullScreen = value;
            videoControl.setDisplayFullScreen(value);
            // Centres the video horizontally below one text line: with screen width 240 and
            // display width 176, x is (240 - 176) / 2 = 32.
            videoControl.setDisplayLocation((Theme.screenWidth - videoControl.getDisplayWidth()) / 2, Theme.lineHeight);
        } catch (final MediaException e) {
            host.showStatus(Strings.msgError);
        }
    }

    // Event handling.

    public final void keyReleased(int keyCode) {
        // The soft keys (and the keys that stand for them) set state 6 or 8 here and act; any
        // other key toggles playback.
        super.keyReleased(keyCode);
        if (state != 0) {
            return;
        }
        // A started player is paused and any other state resumes.
        if (player.getState() == Player.STARTED) {
            pausePlayback(false);
        } else {
            resumePlayback();
        }
    }

    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        int zone = zoneFor(x, y);
        // A release counts as a tap on the action zone (8) or the menu zone (6) only if it lands
        // in the zone that state already holds; anywhere else it toggles playback.
        if (zone == state && state == 8) {
            dispatchAction();
        } else if (zoneFor(x, y) == state && state == 6) {
            host.toggleMenu();
            // This returns before state is reset, so state stays 6 after the menu toggles.
            return;
        } else {
            if (player.getState() == Player.STARTED) {
                pausePlayback(false);
            } else {
                resumePlayback();
            }
        }
        state = 0;
    }

    public final void pointerDragged(int x, int y) {}

    // Player management.

    final void startPlayer() {
        try {
            started = false;
            // A player is created only when none is ready; a later call after success reuses the
            // existing player and only restarts it.
            if (!playerCreated || player == null) {
                try {
                    playerCreated = false;
                    if (mediaUrl != null) {
                        Player created = Manager.createPlayer(mediaUrl);
                        // load closed this load for another media link during the fetch: its
                        // player closes unseen, and the new load's player stays.
                        if (replaced()) {
                            created.close();
                            return;
                        }
                        player = created;
                        player.addPlayerListener(this);
                        player.realize();
                        playerCreated = true;
                        // playerCreated is set before prefetch, so a prefetch failure leaves it
                        // true until closePlayer in the catch resets it.
                        player.prefetch();
                    }
                } catch (final MediaException e) {
                    closePlayer();
                    host.showStatus(Strings.msgUnsupportedMedia);
                } catch (final SecurityException e) {
                    closePlayer();
                    host.showStatus(Strings.msgError);
                } catch (final OutOfMemoryError e) {
                    closePlayer();
                    host.setBusy(true);
                } catch (final Throwable t) {
                    // closePlayer ends by showing "Player closed", so here that text replaces the
                    // error; in the branches that close first, the error text is what remains.
                    host.showStatus(Strings.msgError);
                    closePlayer();
                }
            }
            if (!playerCreated) {
                return;
            }
            // closePlayer ran while the player was created (Stop loading): that player is closed too.
            if (mediaUrl == null) {
                closePlayer();
                return;
            }
            // Brings the player up to at least PREFETCHED before start; a PREFETCHED or STARTED
            // player is left as it is.
            int st = player.getState();
            if (st == Player.CLOSED)
                player.prefetch();
            else if (st == Player.UNREALIZED)
                player.realize();
            else if (st == Player.REALIZED)
                player.prefetch();

            host.showScreen(this);
            host.repaintScreen(this);
            player.setLoopCount(1);
            // The control is fetched and placed once per player, and closePlayer nulls it for the
            // next one. A player without video returns null and skips this.
            if (videoControl == null) {
                videoControl = (VideoControl) player.getControl("VideoControl");
                if (videoControl != null) {
                    try {
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, getDisplayable());
                        setFullScreen(fullScreen);
                        videoControl.setDisplayLocation(
                                (Theme.screenWidth - videoControl.getDisplayWidth()) / 2, Theme.lineHeight);
                    } catch (final Throwable t) {
                        // ignore
                    }
                    // This is outside the try, so the overlay is shown even when display setup
                    // throws.
                    videoControl.setVisible(true);
                }
            }
            player.start();
            started = true;
            if (progressTracker == null) {
                progressTracker = new PlaybackTicker(this);
            }
        } catch (final MediaException e) {
            closePlayer();
            host.showStatus(Strings.msgUnsupportedMedia);
        } catch (final SecurityException e) {
            host.showStatus(Strings.msgError);
            closePlayer();
        } catch (final OutOfMemoryError e) {
            closePlayer();
            host.setBusy(true);
        } catch (final Throwable e) {
            closePlayer();
            host.showStatus(Strings.msgError);
        }
    }

    /** The calling playback thread's load was replaced by another media link. */
    private boolean replaced() {
        Thread current = Thread.currentThread();
        // This is true only on a PlaybackThread that is no longer the one in playbackThread; after
        // closePlayer nulls the field, even an old thread gets false.
        return current instanceof PlaybackThread && playbackThread != null && current != playbackThread;
    }

    /** Close nicely. A replaced load's failure leaves the new load alone. */
    final void closePlayer() {
        // Returning here stops a superseded load from clearing mediaUrl, the menu registration, or
        // the new thread and player.
        if (replaced()) {
            return;
        }
        try {
            started = false;
            playerCreated = false;
            // Clearing mediaUrl lets a startPlayer that is still creating a player notice the
            // close and release that player.
            mediaUrl = null;
            mediaManager.setPlayerScreen(null);
            if (progressTracker != null) {
                progressTracker.stopTimer();
                progressTracker = null;
            }
            if (videoControl != null) {
                videoControl.setVisible(false);
                videoControl = null;
            }
            if (playbackThread != null) {
                playbackThread.shutdown();
                playbackThread = null;
            }
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (final Throwable t) {
            // ignore
        }
        // These run after the try, so the screen is removed and the status shown even if releasing
        // the player throws.
        host.removeScreen(this);
        host.showStatus("Player closed");
    }

    // Event listener routines.

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // handle the event serially on the display thread
        host.getDisplay().callSerially(new PlayerEventTask(this, player, event, eventData));
    }

    // Event dispatch.

    public final void sizeChanged(int w, int h) {
        // Returns early on an unchanged size, so repeated notices don't re-centre the video.
        if (w == width && h == height) return;
        super.sizeChanged(w, h);
        if (videoControl != null) {
            videoControl.setDisplayLocation((Theme.screenWidth - videoControl.getDisplayWidth()) / 2, Theme.lineHeight);
        }
    }

    public final void setActive(boolean active) {
        // The direct-video overlay follows the screen's active state: shown when active, hidden
        // when not.
        if (active) {
            if (videoControl != null) videoControl.setVisible(true);
        } else {
            if (videoControl != null) videoControl.setVisible(false);
        }
    }
}
