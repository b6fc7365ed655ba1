/*
 * Drives the app through Create news from start to finish. createNews reaches the contacts form,
 * entering an address first when none is saved. The tests then fill the contact, text and media
 * screens by issuing commands. shows and waitUntil poll the current displayable, so each command
 * is followed by a wait before the next screen is used. One test checks that the server received a
 * single message with the expected fields and a PNG attachment. The other checks that a bad
 * address or an empty text keeps the same screen on top.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Menu > Create news, to a saved recipient, with a photo from the stand-in camera. */
public class CreateNewsTest extends AppHarness {

    /**
     * Blocks until the current displayable is an instance of the given class, using its simple
     * name as the label while waiting.
     */
    static void shows(Class<?> form) {
        waitUntil(form.getSimpleName(), () -> form.isInstance(current()));
    }

    /** From the feed screen: Menu > Create news, up to the recipient list (with no saved recipient it asks for one first). */
    static Form createNews() {
        ShareTest.feedScreen();
        FeedTestSupport.menu("Create news");
        waitUntil("a recipient form", () -> current() instanceof EmailForm || current() instanceof ContactsForm);
        // With no saved recipient an EmailForm comes first and leads on to the ContactsForm, so
        // both paths return the contacts form.
        if (current() instanceof EmailForm) {
            ((TextField) ((Form) current()).get(0)).setString("bob@example.org");
            command("OK");
            shows(ContactsForm.class);
        }
        return (Form) current();
    }

    /** The messages the stand-in server received at mimemail.php. */
    static File[] sentNews() {
        // Only names like mimemail-3.txt match, so other files in the outbox are not counted.
        return server.getOutbox().listFiles((dir, name) -> name.matches("mimemail-\\d+\\.txt"));
    }

    @Test
    public void newsWithAPhotoIsSent() throws Exception {
        Form contacts = createNews();
        ((ChoiceGroup) contacts.get(0)).setSelectedIndex(0, true);
        ((TextField) contacts.get(1)).setString("Ann");
        command("OK");
        shows(MessageForm.class);
        ((TextBox) current()).setString("Water at the bridge");
        command("OK");
        shows(MessageComposer.class);
        MessageComposer composer = (MessageComposer) current();
        assertEquals("bob@example.org", composer.toItem.getText());
        assertEquals("Ann", composer.fromItem.getText());

        command("Camera");
        shows(MediaCaptureForm.class);
        command("Video");
        // Recording runs for just over a second before Stop, so there is a clip to cancel.
        Thread.sleep(1100);
        command("Stop");
        command("Cancel"); // the clip is dropped: the photo taken next must not be replaced by it
        command("Photo");
        command("Use");
        shows(MessageComposer.class);
        command("Send");
        // The ticker showing the success string is the only sign that sending finished.
        waitUntil("the sent notice", () -> composer.getTicker() != null && composer.getTicker().getString().equals(Strings.msgSendSuccess));

        assertEquals(1, sentNews().length);
        String mail = new String(Files.readAllBytes(sentNews()[0].toPath()), "UTF-8");
        // The hash field must equal the settings' notes value.
        assertTrue(mail, mail.contains("to=bob@example.org\n") && mail.contains("from=Ann\n") && mail.contains("text=Water at the bridge\n")
                && mail.contains("hash=" + app().getSettings().notes + "\n") && mail.contains("-media.png "));
        command("Close");
    }

    @Test
    public void noRecipientOrNoTextIsRefused() throws Exception {
        Form contacts = createNews();
        command("Add");
        shows(EmailForm.class);
        Form email = (Form) current();
        ((TextField) email.get(0)).setString("carol.example.org"); // no '@': not an address
        command("OK");
        // A refused address leaves the same form on top, with a prompt in its ticker.
        assertSame(email, top());
        assertEquals("Type recipient's email address", email.getTicker().getString());
        command("Back");
        shows(ContactsForm.class);

        // OK with no contact selected is refused, with a ticker on the contacts form.
        command("OK");
        assertEquals("Select recipient", contacts.getTicker().getString());
        ((ChoiceGroup) contacts.get(0)).setSelectedIndex(0, true);
        command("OK");
        shows(MessageForm.class);
        Screen message = top();
        command("OK"); // an empty text (MicroEmulator's TextBox shows no ticker)
        assertSame(message, top());
        command("Back");
        shows(ContactsForm.class);
        command("Back");
    }
}
