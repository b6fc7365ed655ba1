/*
 * Stand-in for the JSR-135 (Mobile Media API) RecordControl, which MicroEmulator 2.0.4 does not
 * ship. It declares only the members the application calls; the stand-in player beside
 * javax.microedition.media.Manager implements it. Build and test classpath only, never a MIDlet jar.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	String getContentType();

	void startRecord();

	void stopRecord();

	void commit() throws IOException;

	int setRecordSizeLimit(int size) throws MediaException;
}
