/*
 * Builds a multipart/form-data body once, in the constructor, and posts it with send(). buildBody
 * makes the text part: one part per params entry, then the file part's header when a filename is
 * given. The constructor encodes that text as UTF-8, appends the raw file bytes and adds the
 * closing boundary. send opens the connection, writes the body, reads the whole response into a
 * byte array and returns it, or returns null if anything throws. The connection is kept in a field
 * shared with close().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Attaches a binary file to a POST.
 */
final class MultipartPost {
	/**
	 * Separates the parts, so it must not occur in any field value or in the file bytes, or the
	 * server would split the body there.
	 */
	private final static String BOUNDARY = "----------A2yqHDg13eabqwZCvKO6jn";
	private byte[] body = null;
	private String url = null;
	HttpConnection polaczenie = null;	
	
   public MultipartPost(String url, Hashtable params, String fileField, String filename, String mimeType, byte[] data)
         throws IOException {
   	
   	// 1) Create a string that contains the entire form, including the boundaries            
      this.url = url;
      
      String head = MultipartPost.buildBody(BOUNDARY, params, fileField, filename, mimeType);
      // The CRLF ends the file data, and the trailing '--' marks the last part.
      String tail = "\r\n--" + BOUNDARY + "--\r\n";
      // 2) Write head, file data and tail into one byte array
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      OutputStreamWriter dos = new OutputStreamWriter(bos, "UTF-8");
      dos.write(head,0,head.length());
      // Flushing moves the encoded head into bos before the raw file bytes are written there,
      // which keeps the head ahead of the data.
      dos.flush();
      if (data != null) {
      	// Written straight to bos so the file bytes are not character-encoded.
      	bos.write(data);
      }
      // The tail is ASCII, so each byte written as a char encodes to the same byte; the flush
      // below moves it into bos before the array is taken.
      for (int i=0;i<tail.getBytes().length;i++)
      	dos.write(tail.getBytes()[i]);
      dos.flush();
      body = bos.toByteArray();
      dos.close();      
      bos.close();		
	}

   private static String buildBody(String boundary, Hashtable params, String fileField, String filename,String mimeType) {

   	// 1)Create a string that contains the entire form (except for file itself),
      // including the boundaries
      StringBuffer sb = new StringBuffer("--" + boundary + "\r\n");
      
      // 1a) Add the form fields
      Enumeration e = params.keys();      
      // Emitted once, ahead of the first part; every later part has only a Content-Disposition
      // header.
      sb.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
      while(e.hasMoreElements()) {
         String key = (String)e.nextElement();
         String value = (String)params.get(key);
         // Each field ends with a boundary line that also opens the next part, so the string is
         // always ready for the file header.
         sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value
         		+ "\r\n" + "--" + boundary + "\r\n");        
      }
      // 1b) Add the file header
      
      if (filename != null) 
      	sb.append("Content-Disposition: form-data; name=\"" + fileField +"\"; filename=\"" + filename 
      			+ "\"\r\n" + "Content-Type: " + mimeType + "\r\n\r\n");
      
      return sb.toString();      
   }

   public byte[] send() {
   	OutputStream dos = null;
   	ByteArrayOutputStream bas = new ByteArrayOutputStream();
   	InputStream is =null;
   	byte[] dane = null;
   	
      try {
      	
      	polaczenie =
            (HttpConnection) Connector.open(url);

         // The server needs the same boundary as the body to split the parts.
         polaczenie.setRequestProperty("Content-Type",
               "multipart/form-data; boundary=" + BOUNDARY);

         polaczenie.setRequestMethod(HttpConnection.POST);

         dos = polaczenie.openOutputStream();
         dos.write(body);
         // Closing the output stream ends the request before the response is read.
         dos.close(); 

         is =  polaczenie.openInputStream();
         
         // The answer's bytes are kept as they came.
         int znak;         
         
         // Reads one byte at a time until end of stream; an empty response gives an empty array,
         // not null.
         while ((znak = is.read()) != -1){
         	bas.write(znak);
         }
         
         dane = bas.toByteArray();
         
      } catch (Throwable e) {
      	 
   		try{   		  
    	    bas.close();
            if (is != null) is.close();
            if (polaczenie != null) polaczenie.close();             
            if (dos != null) dos.close();
        } catch(Exception t){}       
   		// dane is still null here, because it is assigned only after the read loop finishes and
   		// nothing after that can throw.
   		return dane;
      }
      
      try{
 	    bas.close();
        if (is != null) is.close();
        if (polaczenie != null) polaczenie.close();    
      } catch (Exception e) {}   
      return dane;      
   }

   /** Closes the connection of a running send, which then returns null. */
   void close() {
      try {
         if (polaczenie != null) polaczenie.close();
      } catch (Exception e) {}
   }

}
