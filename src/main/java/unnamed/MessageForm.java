/*
 * Edits the message text in a single text box. Back, or any command other than OK, closes the box
 * and returns to the ContactsForm given at construction. OK, when the trimmed text is not empty,
 * closes the box, copies the text into the MessageComposer set by bindTarget and shows that
 * composer.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class MessageForm extends TextBox implements Screen, CommandListener {
   private Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
   private Command okCommand = new Command("OK", Command.SCREEN, 1);
   private AppHost app;
   private ContactsForm contactsForm;
   private MessageComposer target;

   public MessageForm(AppHost app, ContactsForm contactsForm, String text) {
      // Holds up to 1000 characters with constraint ANY.
      super("NewsCloud", "", 1000, TextField.ANY);
      this.app = app;
      this.contactsForm = contactsForm;
      // A null text leaves the box empty.
      if(text != null) {
         this.setString(text);
      }

      this.addCommand(this.backCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
   }

   final void bindTarget(MessageComposer target) {
      this.target = target;
   }

   public final void keyPressed(int keyCode) {
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void paint(Graphics graphics) {
   }

   public final Displayable getDisplayable() {
      return this;
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         this.setTicker(null);
         if(command != this.okCommand) {
            this.app.removeScreen(this);
            this.app.showScreen(this.contactsForm);
         } else {
            // Text made only of spaces is refused, but accepted text is stored with its spaces
            // kept.
            if(this.getString().trim().length() <= 0) {
               this.setTicker(new Ticker("Message is required!"));
               return;
            }

            this.app.removeScreen(this);
            if(this.target == null) {
               // Without bindTarget, OK just closes the box.
               return;
            }

            this.target.textItem.setText(this.getString());
            this.app.showScreen(this.target);
         }
      } catch (Throwable e) {
         // Any throwable becomes this notice instead of leaving commandAction.
         this.setTicker(new Ticker("Problem (1b)"));
      }

   }

   public final void sizeChanged(int width, int height) {
   }

   public final int getWidth() {
      return Theme.screenWidth;
   }

   public final int getHeight() {
      return Theme.screenHeight;
   }

   public final String getType() {
      return "j2me";
   }

   public final void keyReleased(int keyCode) {
   }

   public final void keyRepeated(int keyCode) {
   }

   public final int getTop() {
      return 0;
   }

   public final boolean isScrollable() {
      return false;
   }

   public final void setActive(boolean active) {
   }
}
