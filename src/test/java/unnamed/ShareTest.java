package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Sharing the selected news item by e-mail and by SMS, with the share methods the server sent. */
public class ShareTest extends FeedTestSupport {

    /** From the feed screen with an item that has a web link: Menu > Share > the given method. Returns the item's title. */
    static String share(String method) {
        FeedScreen feed = feedScreen();
        waitUntil("an item with a web link", () -> {
            if (feed.currentItem.source != null && feed.currentItem.source.startsWith("http")) {
                return true;
            }
            press(Canvas.DOWN);
            return false;
        });
        menu("Share");
        pick(method);
        return feed.currentItem.title;
    }

    /** The feed screen, which the app shows once it has registered with the server (and got its hash and features). */
    static FeedScreen feedScreen() {
        waitUntil("the feed screen", () -> app().getSettings().notes.length() > 0 && top() instanceof FeedScreen
                && ((FeedScreen) top()).currentItem != null);
        return (FeedScreen) top();
    }

    @Test
    public void emailIsSentAndAnEmptyMessageRefused() throws Exception {
        String title = share("Email");
        waitUntil("the mail form", () -> current() instanceof EmailComposeForm);
        Form form = (Form) current();
        command("Send");
        assertEquals("Message is required!", form.getTicker().getString());

        ((TextField) form.get(0)).setString("Worth a read");
        command("Send");
        waitUntil("the sent notice", () -> current() instanceof MessageScreen);
        assertEquals(Strings.msgSendSuccess, ((StringItem) ((Form) current()).get(0)).getText());
        String mail = outbox("mail-");
        assertTrue(mail, mail.contains("\n" + app().getSettings().notes + "\n") && mail.contains("title=" + title)
                && mail.endsWith("Worth a read\n"));
        command("Back");
    }

    @Test
    public void smsIsSentToTheServersNumber() throws Exception {
        String title = share("SMS");
        waitUntil("the SMS", () -> smsOutbox.length() > 0);
        String sms = new String(Files.readAllBytes(smsOutbox.toPath()), "UTF-8");
        assertTrue(sms, sms.startsWith("sms://+15550100123?body=http%3a%2f%2f")
                && sms.contains("title=" + title));

        // A message the phone cannot send is reported.
        System.setProperty("sms.outbox", smsOutbox.getParent());
        press(Canvas.DOWN);
        share("SMS");
        waitUntil("the failure", () -> status().contains(Strings.msgSendFailed));
    }
}
