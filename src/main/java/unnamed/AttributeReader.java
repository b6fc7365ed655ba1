package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser of the feed loaders and the browser. The loops read the current event with
 * getEventType() and call next() only when the handler did not move, so text is read in place. Entities
 * added with addEntity are known to every parser after each setInput.
 */
public class AttributeReader extends KXmlParser {
    private static Hashtable entities = new Hashtable();

    public static void addEntity(String name, String value) throws XmlPullParserException {
        entities.put(name, value);
    }

    public void setInput(Reader reader) throws XmlPullParserException {
        super.setInput(reader);
        defineEntities();
    }

    public void setInput(InputStream stream, String encoding) throws XmlPullParserException {
        super.setInput(stream, encoding);
        defineEntities();
    }

    private void defineEntities() throws XmlPullParserException {
        for (Enumeration e = entities.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            defineEntityReplacementText(name, (String) entities.get(name));
        }
    }

    /** On a text event returns that text without moving; otherwise reads the element's text. */
    public String nextText() throws XmlPullParserException, IOException {
        if (getEventType() == TEXT) {
            return getText();
        }
        return super.nextText();
    }
}
