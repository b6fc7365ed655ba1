package unnamed;

import javax.microedition.media.MediaException;

/**
 * Thread for playing sounds.
 */
public final class PlaybackThread extends Thread {

	/** The sound controller to be managed by this thread */
    private final VideoScreen sound;
    
    /** Whether or not the thread keeps running */
    private volatile boolean running = true;
    
    /** Used to signal the thread to wake up or go to sleep */
	private Object lock;
	
	/** Creates the thread for the given sound controller. */ 
    public PlaybackThread(final VideoScreen playback) {
	    this.sound = playback;
	    lock = new Object();
    }

    /** Wakes up the sound thread to play a sound. */
    public final void wake() {
        synchronized (lock) {
	        // Nothing records the wake. If the thread is not waiting at that moment, the wake is
	        // lost.
	        lock.notify();
        }
    }
    
    /** Stops playback as soon as possible */
    public final void stopPlayer() {
        synchronized (lock) {
	    	if (sound.player != null) {
	            try {
	                sound.player.stop();
	            } catch (MediaException ex) {
	            	ex.printStackTrace();
	            }
	        }
        }
    }
    
    /** Stops the sound thread. */
    public final void shutdown() {
        // running is cleared before notify, so the woken thread sees false and returns.
        running = false;
        synchronized (lock) {
	        lock.notify();
        }
    }

    /** Starts the player, then starts it again each time the thread is woken. */
    public final void run() {
       	// The first sound plays without waiting for a wake.
       	// A shutdown during this first play ends the thread after it.
       	sound.startPlayer();
        while (running) {
        	try {
				synchronized (lock) {
					// startPlayer runs while the lock is held, so stopPlayer blocks until it
					// returns. Any exception, including an interrupt, is printed and the loop
					// continues. A shutdown that came before this point (its notify found no
					// thread waiting) ends the thread here instead of a wait with no end.
					if (running) {
						lock.wait();
					}
					if (!running) {
						return;
					}
    	            sound.startPlayer();
				}
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
        }
    }
}
