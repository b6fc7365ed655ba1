/*
 * Lets the user tick recipients from the saved tag list, enter a sender name, and add, edit or
 * remove recipients before writing a message. rebuildForm recreates every item from the settings,
 * so a change to settings.tags shows only after it runs, and saveRecipient calls it after each add
 * or edit. Add and Edit open an EmailForm with this form passed in, and saveRecipient uses
 * selectedIndex, which only Edit sets, to choose between replacing that row's tag and inserting a
 * new one at index 0. OK copies the ticked names and the sender name into the MessageComposer
 * given to bindTargets, then shows the bound MessageForm.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class ContactsForm extends Form implements Screen, CommandListener {
   private Command backCommand = new Command(Strings.msgBack, Command.BACK, 1);
   private Command okCommand = new Command("OK", Command.SCREEN, 1);
   private Command addContactCommand = new Command("Add", Command.SCREEN, 2);
   private Command editCommand = new Command("Edit", Command.SCREEN, 3);
   private Command removeCommand = new Command("Remove", Command.SCREEN, 4);
   private AppHost app;
   private TextField nameField;
   private ChoiceGroup recipientGroup;
   private MessageForm messageForm;
   private MessageComposer target;
   /**
    * Row being edited, or -1. commandAction resets it on every command and only Edit sets it
    * again, so saveRecipient replaces a row only when the last command was Edit.
    */
   private int selectedIndex = -1;

   public ContactsForm(AppHost app) {
      super("NewsCloud");
      this.app = app;
      // Items are built before the listener is set, so no command can reach null fields.
      this.rebuildForm();
      this.setCommandListener(this);
   }

   /**
    * Until this runs both are null, and a valid OK then only closes this screen.
    */
   final void bindTargets(MessageForm messageForm, MessageComposer target) {
      this.messageForm = messageForm;
      this.target = target;
   }

   private void rebuildForm() {
      // Starts the rebuild from an empty form; both fields are then replaced by new objects, so
      // references to the old ones are stale afterwards.
      this.deleteAll();
      // Several rows can be ticked. Rows follow the order of settings.tags.
      this.recipientGroup = new ChoiceGroup("Select recipient", ChoiceGroup.MULTIPLE);
      // With no tags the group is created but not appended, so its size is 0 and OK, Edit and
      // Remove are not added.
      if(this.app.getSettings().tags != null && this.app.getSettings().tags.size() > 0) {
         for(int i = 0; i < this.app.getSettings().tags.size(); ++i) {
            this.recipientGroup.append((String)this.app.getSettings().tags.elementAt(i), null);
         }

         this.append(this.recipientGroup);
      }

      // Holds at most 100 characters with constraint ANY. "Unknown" shows only when no name is
      // saved.
      this.nameField = new TextField("Your name", "Unknown", 100, TextField.ANY);
      // A saved name replaces the default, even when it is empty.
      if(this.app.getSettings().sourceName != null) {
         this.nameField.setString(this.app.getSettings().sourceName);
      }

      this.append(this.nameField);
      this.addCommand(this.backCommand);
      if(this.recipientGroup.size() > 0) {
         this.addCommand(this.okCommand);
      }

      this.addCommand(this.addContactCommand);
      if(this.recipientGroup.size() > 0) {
         this.addCommand(this.editCommand);
      }

      if(this.recipientGroup.size() > 0) {
         this.addCommand(this.removeCommand);
      }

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

   // replaces the recipient being edited, or adds a new one at the top
   final void saveRecipient(String recipient) {
      // Trimmed first, so " Ann " and "Ann" compare equal to a stored "Ann".
      recipient = recipient.trim();
      // The bounds check also covers a row list that has shrunk since Edit set the index.
      if(this.selectedIndex >= 0 && this.selectedIndex < this.recipientGroup.size()) {
         String previous;
         // Only the first tag equal to the old text is replaced, and an unchanged name writes
         // nothing. Example: editing row 2 from "Ann" to "Anna" finds "Ann" in tags and sets that
         // slot to "Anna".
         if(!(previous = this.recipientGroup.getString(this.selectedIndex)).equals(recipient)) {
            for(int i = 0; i < this.app.getSettings().tags.size(); ++i) {
               if(previous.equals(this.app.getSettings().tags.elementAt(i))) {
                  this.app.getSettings().tags.setElementAt(recipient, i);
                  break;
               }
            }
         }
      } else {
         // New recipients go to index 0, so after the rebuild they show as the first row.
         this.app.getSettings().tags.insertElementAt(recipient, 0);
      }

      this.rebuildForm();
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         // Each command first clears the previous notice and the edit marker.
         this.setTicker(null);
         this.selectedIndex = -1;
         String text;
         if(command == this.addContactCommand) {
            this.app.showScreen(new EmailForm(this.app, this, null, this));
         } else {
            int i;
            if(command == this.removeCommand) {
               int removed = 0;

               // Walks rows from the end so that delete(i) never shifts a row not yet checked; for
               // each ticked row only the last equal tag leaves settings. Example: rows A, B, C
               // with A and C ticked remove C, then A, leaving B.
               for(i = this.recipientGroup.size() - 1; i >= 0; --i) {
                  if(this.recipientGroup.isSelected(i)) {
                     for(int index = this.app.getSettings().tags.size() - 1; index >= 0; --index) {
                        if(this.app.getSettings().tags.elementAt(index).equals(this.recipientGroup.getString(i))) {
                           this.app.getSettings().tags.removeElementAt(index);
                           break;
                        }
                     }

                     this.recipientGroup.delete(i);
                     removed = 1;
                  }
               }

               // removed is used as a flag: 0 means nothing was ticked.
               if(removed == 0) {
                  this.setTicker(new Ticker("Select some to remove"));
               } else {
                  this.setTicker(new Ticker("Contacts removed"));
               }
            } else if(command == this.editCommand) {
               // Only the first ticked row is edited, even when several are ticked.
               for(i = 0; i < this.recipientGroup.size(); ++i) {
                  if(this.recipientGroup.isSelected(i)) {
                     this.app.showScreen(new EmailForm(this.app, this, this.recipientGroup.getString(i), this));
                     this.selectedIndex = i;
                     return;
                  }
               }

               this.setTicker(new Ticker("Select one to edit"));
            } else if(command == this.okCommand) {
               // The trimmed name is written back so the field shows the value that gets saved.
               this.nameField.setString(this.nameField.getString().trim());
               if(this.nameField.getString().length() <= 0) {
                  this.setTicker(new Ticker("Your name is required!"));
               } else {
                  // The name is saved even when no recipient is ticked and the screen stays open.
                  this.app.getSettings().sourceName = this.nameField.getString();
                  text = "";

                  // Joins the ticked rows in display order with ", ". Example: ticked rows A and C
                  // give "A, C".
                  for(i = 0; i < this.recipientGroup.size(); ++i) {
                     if(this.recipientGroup.isSelected(i)) {
                        String recipient = this.recipientGroup.getString(i);
                        if(text.length() > 0) {
                           text = text + ", ";
                        }

                        text = text + recipient;
                     }
                  }

                  if(text.length() > 0) {
                     this.app.removeScreen(this);
                     if(this.target != null) {
                        this.target.toItem.setText(text);
                        this.target.fromItem.setText(this.nameField.getString());
                     }

                     if(this.messageForm != null) {
                        this.app.showScreen(this.messageForm);
                     }

                     return;
                  }

                  this.setTicker(new Ticker("Select recipient"));
               }
            } else {
               // Back, or any other command, closes this screen without saving the name.
               this.app.removeScreen(this);
            }
         }
      } catch (Throwable e) {
         // Any throwable from the handling above becomes this notice instead of leaving
         // commandAction.
         this.setTicker(new Ticker("Problem (1a)"));
      }

   }

   public final void sizeChanged(int width, int height) {
   }

   /**
    * Size comes from the shared Theme values rather than from the form itself.
    */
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
