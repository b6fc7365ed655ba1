package unnamed;

/**
 * Exception that carries a Position and a cause in its message.
 */
public final class PositionException extends org.xmlpull.v1.XmlPullParserException {   
// The standard j2me Exception does not support wrapped exceptions.
   private Throwable cause;
   
   // Builds the message from the details, the position and the cause
   public PositionException(String message, org.xmlpull.v1.XmlPullParser position, Throwable cause2) {      
      // Null parts are left out. For example, "Bad tag" with no position and no cause gives "Bad
      // tag ".
      super((message == null ? "" : message + " ") + (position == null ? "" : ("(position:" + position.getPositionDescription()  + ") ")) + (cause2 == null ? "" : ("caused by: " + cause2)));
      this.cause = cause2;      
   }

   public void printStackTrace() {      
      if (cause == null) {
         super.printStackTrace();
         return;
      }      
      // When there is a cause, the message is printed and then the cause's stack trace, while
      // holding the System.err lock.
      synchronized (System.err) {   
         System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
         cause.printStackTrace();
      }
   }
}
