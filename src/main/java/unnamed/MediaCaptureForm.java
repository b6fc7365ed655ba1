/*
 * Shows a live camera viewfinder, lets the user take a photo or record a video, shows the result
 * for review, and passes the captured bytes to the composer. The constructor calls resetCapture,
 * which opens the video capture locator and tries the image locator only if no preview started.
 * commandAction then moves between states: a photo is a viewfinder snapshot, a video is recorded
 * through RecordControl into an in-memory buffer, Stop commits the recording and builds a playback
 * Player, and Use or Back closes the camera and returns to the composer. Three groups of fields
 * hold the state: player, viewfinder and previewing for the live camera; recordControl and
 * recordBuffer while recording; playbackPlayer and playbackControl while reviewing. Each state
 * swaps the command set, and playerUpdate offers Play again when playback reaches the end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class MediaCaptureForm extends Form implements Screen, CommandListener, PlayerListener {
   /**
    * Removes this screen and shows the composer when the user leaves, and is marked busy when
    * commandAction runs out of memory.
    */
   private AppHost navigator;
   
   private Command useCommand = new Command("Use", Command.SCREEN, 1);
   private Command photoCommand = new Command("Photo", Command.SCREEN, 1);
   private Command videoCommand = new Command("Video", Command.SCREEN, 2);
   private Command stopCommand = new Command("Stop", Command.BACK, 1);
   private Command resumeCommand = new Command("Resume", Command.SCREEN, 1);
   private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
   private Command playCommand = new Command("Play", Command.SCREEN, 2);
   private Command stopPlaybackCommand = new Command("Stop", Command.SCREEN, 1);
   private Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
   private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

   /**
    * Receives the photo or video bytes on Use, and is the screen shown again on both Use and Back.
    */
   private MessageComposer sink;

   private VideoControl viewfinder;
   private Player player;
   /**
    * Set true by startPreview and false by stopPreview. The constructor reads it after
    * resetCapture to tell whether any capture locator opened.
    */
   private boolean previewing = false;
   
   /**
    * Set only while a video is recorded. The Stop branch nulls it after reading its content type,
    * so Pause and Resume can't reach it after that.
    */
   private RecordControl recordControl;
   private Image photo;
   /**
    * True when the video locator opened. A failed snapshot then closes that player and retries
    * with the image locator.
    */
   private boolean videoMode = false;
   private ByteArrayOutputStream recordBuffer;
   private byte[] videoBytes;
   private byte[] photoBytes;
   
   private VideoControl playbackControl;
   private Player playbackPlayer;
   /**
    * Built during review: the content type, the size in thousands of bytes and, when known, the
    * duration or image size. It is passed with the bytes on Use.
    */
   private String info = "";
   private String contentType = "";
   
   private boolean finished = false;

   /**
    * resetCapture also removes and re-adds Back. The later addCommand has no effect if Back is
    * already there, because LCDUI ignores a command that is already on the screen.
    */
   public MediaCaptureForm(AppHost navigator, MessageComposer sink) {
      super("Dispatch");
      this.navigator = navigator;
      this.sink = sink;
      resetCapture();
      if (!previewing) {
         setTicker(new Ticker("Unsupported. Cannot capture media."));
      }
      addCommand(backCommand);
      this.setCommandListener(this);
   }
   
   /* Remove all commands and items */
   private void clearCommands() {
      removeCommand(backCommand);
      removeCommand(useCommand);
      removeCommand(cancelCommand);
      removeCommand(photoCommand);
      removeCommand(videoCommand);
      removeCommand(stopCommand);
      removeCommand(resumeCommand);
      removeCommand(pauseCommand);
      removeCommand(playCommand);
      removeCommand(stopPlaybackCommand);
      this.deleteAll();
   }
   
   /**
    * Closes any live player and drops earlier capture results. If the video locator previews,
    * Photo and Video are offered. Otherwise the image locator is tried and, if it previews, only
    * Photo is offered. If neither opens, only Back remains.
    */
   private void resetCapture() {
      /* Reset the record commands and start new live viewfinder. */
      clearCommands();
      // shutdown viewfinder
      stopPreview();
      stopCapture();
      try {
         photo = null;
         recordBuffer = null;
         videoBytes = null;
         videoMode = false;
         clearCommands();
         
         addCommand(backCommand);
         
         openCapture("capture://video");
         if (previewing) 
         {
            addCommand(photoCommand);
            addCommand(videoCommand);
            videoMode = true;
         } 
         else 
         {
            openCapture("capture://image");
            if (previewing) 
            {
               addCommand(photoCommand);
            }
         }
      } 
      catch (Throwable t) 
      {
         setTicker(new Ticker("Unsupported. Cannot record."));
      }
   }

   /**
    * prefetch gets the device ready before the VideoControl is asked for. The VideoControl is null
    * on devices without a camera, and then no viewfinder item is added. USE_GUI_PRIMITIVE returns
    * an LCDUI Item, which is why the cast works.
    */
   private void openCapture(String locator) {
      try 
      { 
         // Create a Player that captures live video.
         player = Manager.createPlayer(locator);
         player.prefetch();

         // If this is a camera-enabled phone then there is a
         // VideoControl.
         viewfinder = (VideoControl) player.getControl("VideoControl");

         if (viewfinder != null) {
            append((Item) viewfinder.initDisplayMode(
                  VideoControl.USE_GUI_PRIMITIVE, null));
         }
         startPreview();
      } 
      catch (Throwable t) 
      {
         // The player that failed is closed before a fallback replaces it.
         stopCapture();
         // After a failure the player and viewfinder are null and previewing keeps its old value.
         setTicker(new Ticker("Camera not supported"));
      }
   }

   public Displayable getDisplayable() {
      return this;
   }

   /**
    * Each command clears the ticker first, so a ticker only shows the result of the latest action.
    * An OutOfMemoryError marks the navigator busy, and any other throwable is swallowed.
    */
   public void commandAction(Command c, Displayable s) {
      try 
      { 
         setTicker(null);
         // Back and Use both close the camera and navigate. Only Use attaches, after releasing any
         // playback player.
         if ((c == useCommand) || (c == backCommand)) {
            // Attach the capture or return to the composer
            stopCapture();
            // If we have a photo or video then attach it in the composer.
            if (c == useCommand) 
            {
               try 
               {
                  // Remove the playback form
                  try {
                     if (playbackControl != null) {
                        playbackControl.setVisible(false);
                        playbackControl = null;
                     }
                     if (playbackPlayer != null) {
                        playbackPlayer.stop();
                        playbackPlayer.close();
                        playbackPlayer = null;
                     }
                  } catch (Throwable t) { }
                  if (photo != null) 
                  {
                     sink.attachPhoto(photoBytes, info, contentType); 
                  }
                  if (videoBytes != null) 
                  {
                     sink.attachVideo(videoBytes, info, contentType);
                  }
               } 
               catch (Throwable t) 
               {
                  setTicker(new Ticker("Capture problem."));
               }
            }
            // The form removes itself before the composer is shown.
            this.navigator.removeScreen(this);
            this.navigator.showScreen(sink);
         } 
         else if (c == pauseCommand) 
         {
            // RecordControl.stopRecord pauses recording. A later startRecord continues into the
            // same stream until commit.
            recordControl.stopRecord();
            removeCommand(pauseCommand);
            addCommand(resumeCommand);
           
         } 
         else if (c == resumeCommand) 
         {
            recordControl.startRecord();
            removeCommand(resumeCommand);
            addCommand(pauseCommand); 
         } 
         else if (c == stopCommand) 
         {
            // Stop the video recording. Display the video playback.
            clearCommands();                       
            try 
            {  // Stop the video capture
               // commit must follow stopRecord so that the stream holds the finished recording
               // before recordBuffer is copied into videoBytes. A failure here returns to a fresh
               // viewfinder.
               if (recordControl != null) 
               {
                  recordControl.stopRecord();
                  recordControl.commit();
                  if (recordBuffer != null) 
                  {
                     videoBytes = recordBuffer.toByteArray();
                     recordBuffer = null;
                  }
               }
            } 
            catch (Throwable t) 
            {
               setTicker(new Ticker("Video capture failed"));
               resetCapture();
               return;
            }
    
            // Play back the captured video.
            if ((videoBytes != null) && (videoBytes.length > 0)) 
            {
               try {
                  ByteArrayInputStream bais = null;
                  try {
                     // Create the Player associated with the in-memory video
                     // (if video was captured instead of a photo)
                     contentType = recordControl.getContentType();                         
                     // The size uses integer division, so 45,678 bytes shows as "45kb".
                     info = "" + contentType + ", size=" + (videoBytes.length / 1000) + "kb";
                     this.stopCapture();
                     bais = new ByteArrayInputStream(videoBytes);
                     // The player is rebuilt from the in-memory bytes and the recorded content
                     // type. Any failure while setting it up is ignored, and the form still offers
                     // Use and Cancel.
                     playbackPlayer = Manager.createPlayer(bais, contentType);  

                     if (playbackPlayer != null) {
                        playbackPlayer.prefetch();
                        // Only play back one time.
                        playbackPlayer.setLoopCount(1);
                        // The playback Player has a GUI component too. Show it.
                        playbackControl = 
                           (VideoControl) playbackPlayer.getControl("VideoControl");
                        if (playbackControl != null) {
                           append((Item) playbackControl.initDisplayMode(
                                 VideoControl.USE_GUI_PRIMITIVE, null));
                           playbackControl.setVisible(true);
                        }
                        // Listen for playback finish events.
                        playbackPlayer.addPlayerListener(this);
                        // MMAPI durations are in microseconds, so 3,500,000 shows as "3s". An
                        // unknown duration (-1) or one of a second or less adds nothing.
                        if (playbackPlayer.getDuration() > 1000000L) {
                           info += ", duration=" + (playbackPlayer.getDuration() / 1000000L) + "s";
                        }
                        addCommand(playCommand);
                     }
                  } catch (Throwable ex) {
                  }
                  if (bais != null) {
                     bais.close();
                  }
               } catch (Throwable t) {
               }              
               // recordControl is dropped in both branches.
               recordControl = null; 
               if ((videoBytes != null) && (videoBytes.length > 0)) {
                  addCommand(useCommand);
               }
               addCommand(cancelCommand);
            }
            else
            {
               // An empty or missing recording goes back to the viewfinder.
               recordControl = null;
               setTicker(new Ticker("No video captured"));
               resetCapture();
            }
         } 
         else if (c == stopPlaybackCommand) 
         {
            // Stop and Play swap with each other, so only one of them is offered at a time.
            removeCommand(stopPlaybackCommand);
            if (playbackPlayer != null) 
            {
               playbackPlayer.stop();
               addCommand(playCommand);
            }
         } 
         else if (c == playCommand) 
         {
            // Replay video capture.
            if (playbackPlayer != null) 
            {   
               playbackPlayer.start();
               addCommand(stopPlaybackCommand);             
            }
            removeCommand(playCommand);
         } 
         else if (c == cancelCommand) 
         {
            // Clean-up after playback form
            try {
               // The playback player is released before resetCapture opens the camera again.
               if (playbackControl != null) {
                  playbackControl.setVisible(false);
                  playbackControl = null;
               }
               if (playbackPlayer != null) {
                  playbackPlayer.stop();
                  playbackPlayer.close();
                  playbackPlayer = null;
               }
            } catch (Throwable t) { }
            this.resetCapture();
         } 
         else if (c == photoCommand) 
         {
            clearCommands();
            try 
            {
               photo = null;
               recordBuffer = null;
               // Capture a snapshot, show it to the user
               photoBytes = this.viewfinder.getSnapshot(null);
               if (photoBytes == null) 
               {
                  setTicker(new Ticker("Photo unsupported"));
                  resetCapture();
                  return; // nothing captured, back to the viewfinder
               }
               photo = Image.createImage(photoBytes, 0, photoBytes.length);
            } 
            catch (Throwable ex) 
            {
               // On a video locator, the snapshot is retried once after reopening with the image
               // locator. That retry only runs if the new preview started.
               if (videoMode) 
               {
                  try {
                     stopCapture();
                     // Unable to take snapshot in video capture mode.
                     // Reopen the capture for image snapshot
                     openCapture("capture://image");
                     if (previewing) {
                        // take a picture
                        photoBytes = this.viewfinder.getSnapshot(null);
                        if (photoBytes == null) 
                        {
                           setTicker(new Ticker("Photo unsupported"));
                           resetCapture();
                           return; // nothing captured, back to the viewfinder
                        }
                        photo = Image.createImage(photoBytes, 0, photoBytes.length);
                     }
                  } 
                  catch (Throwable t2) 
                  {
                     setTicker(new Ticker("Capture unsupported"));
                  }
               } 
               else 
               {
                  setTicker(new Ticker("Photo failed"));
               }
            }
            
            if (photo != null) 
            {
               try {
                  // The photo is scaled to the form's width and its height minus one line, so room
                  // stays for the ticker or labels. If scaling returns null, the original image is
                  // shown.
                  contentType = "png";                     
                  // Display the photo.
                  info = "image/png, size=" + (photoBytes.length / 1000) + "kb, width=" +
                     photo.getWidth() + ", height=" + photo.getHeight();
                  // Scale the photo to fit the form.
                  Image resized = ScreenView.scaleImage(photo, this.getWidth(), this.getHeight() - Theme.lineHeight);
                  this.stopPreview();
                  this.clearCommands();
                  if (resized != null) 
                  {
                     this.append(resized);
                  } 
                  else 
                  {
                     this.append(photo);
                  }
               }
               catch (Throwable t) {
               }
               // Use and Cancel are added even if building the display failed, because photo is
               // already set.
               addCommand(useCommand);
               addCommand(cancelCommand);
            } 
            else 
            {
               // No image was decoded, so the user gets a fresh viewfinder.
               this.resetCapture();
            }
         } 
         else if (c == videoCommand) 
         {
            try 
            { // Start the video capture.
               photo = null;
               recordBuffer = null;
               // Recording uses the same live player that shows the viewfinder. setRecordStream
               // has to come before startRecord, and a size limit is set only when it is positive.
               recordControl = (RecordControl) player.getControl("RecordControl");
               if (recordControl != null) 
               {
                  recordBuffer = new ByteArrayOutputStream();
                  recordControl.setRecordStream(recordBuffer);
                  if (Theme.recordSizeLimit > 0) {
                     // A size limit was requested.
                     recordControl.setRecordSizeLimit(Theme.recordSizeLimit);
                  }
                  recordControl.startRecord();
                  // Stop is removed before it is added so it appears once, and Pause is added with
                  // it. Photo and Video stay hidden until Stop or a reset.
                  removeCommand(backCommand);
                  removeCommand(stopCommand);
                  removeCommand(useCommand);
                  removeCommand(cancelCommand);
                  removeCommand(photoCommand);
                  removeCommand(videoCommand);
                  addCommand(stopCommand);
                  addCommand(pauseCommand);
               } 
               else 
               {
                  setTicker(new Ticker("Video record unsupported"));
               }
            } 
            catch (Throwable t) 
            {
               setTicker(new Ticker("Video record failed"));
            }            
         }
         
      } 
      catch (OutOfMemoryError o) {
         navigator.setBusy(true);
      } catch (Throwable t) {
      }
   }

   /**
    * The Screen key, pointer, paint and size callbacks are all empty, so this class reacts to user
    * input only through commandAction.
    */
   public void keyPressed(int keyCode) {
   }

   public void keyReleased(int keyCode) {
   }

   public void pointerPressed(int x, int y) {
   }

   public void pointerReleased(int x, int y) {
   }

   public void pointerDragged(int x, int y) {
   }

   public void paint(Graphics g) {
   }

   public void setActive(boolean active) {
   }

   public void keyRepeated(int keyCode) {
   }

   public String getType() {
      return "j2me";
   }

   public void sizeChanged(int w, int h) {
   }

   public int getTop() {
      return 0;
   }

   public boolean isScrollable() {
      return false;
   }

   /**
    * Always stops the preview first and leaves player and viewfinder null. Exceptions during close
    * are swallowed so that cleanup paths keep going.
    */
   private void stopCapture() {
      try {
         this.stopPreview();
         if (player != null) 
         {
            player.close();
            player = null;
         }
         viewfinder = null;
      } 
      catch (Throwable e) 
      {
      }
   }
   
   /**
    * previewing becomes true even after start fails with a media or security ticker, so a later
    * stopPreview still tries to stop this player.
    */
   private synchronized void startPreview() {
      if (!previewing) {
         try {
            if (player != null) {
               player.start();
            }
            if (viewfinder != null) {
               viewfinder.setVisible(true);
            }
         } 
         catch (MediaException me) 
         {
            setTicker(new Ticker("Capture media failure"));
         }
         catch (SecurityException se) {
            setTicker(new Ticker("Capture security failure"));
         }
         previewing = true;
      }
   }
   
   /**
    * Does nothing without a player. The viewfinder is hidden before the player stops.
    */
   private synchronized void stopPreview() {
      if (player == null)
         return;
      if (previewing) {
         try {
            if (viewfinder != null) {
               viewfinder.setVisible(false);
            }
            player.stop();
         } catch (MediaException me) {
         }
         previewing = false;
      }
   }

   public void playerUpdate(Player player, String event, Object eventData) 
   {
	   // Playback runs once (loop count 1), so at the end of media Stop is replaced by Play again.
	   if (event == PlayerListener.END_OF_MEDIA) {
	      if (this.playbackPlayer != null) {
	         addCommand(playCommand);
	      }
	      removeCommand(stopPlaybackCommand);
	   } else if (event == PlayerListener.CLOSED) {
	   } else if (event == PlayerListener.STARTED) {
	   } else if (event.equals(PlayerListener.ERROR)) {
	   }
	}
}
