/*
 * Holds one user's profile, feed list and display settings, and turns them into a versioned byte
 * record and back. serialize writes a format version and then every field in a fixed order.
 * deserialize reads the fields in the same order and gates the trailing groups on the stored
 * version, so older records still load. reset restores defaults and installs one starter feed,
 * optionally clearing stored records first. getFeeds hands callers the live feed vector, and
 * revision is static, so every instance reads and overwrites one shared value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class UserData {
  /**
   * serialize always writes this value; deserialize shadows it with a local holding the record's
   * own version, so this field never decides what gets read.
   */
  private static final int version = Theme.settingsVersion; // format version written first

  public int count = 0;
  public int lid = 0;

  private int uid = 0; // unique id for client (0: unpopulated)

  // -------------------------------------------------
  
  public String name = "";
  public String url = "";
  public String description = "";
  public String email = "";
  public String author = "";
  public String language = "";
  public String country = "";
  public double rating = 0;
  public double weight = 0;

  /**
   * Changed in place by deserialize and reset, and exposed directly through getFeeds.
   */
  private Vector feeds = new Vector(); // of FeedItem
  
  // -------------------------------------------------

  public int fontSize = 1;

  public int infoLevel = 0;

  public String sourceName = "Unknown";

  public Vector tags = new Vector(); // of String

  public String notes = "";

  /**
   * Stays 0 until reset sets it to 20 or a version 3 record is read.
   */
  public int refreshInterval;

  // -------------------------------------------------

  public static int revision = 0;

  /**
   * Returns null if any write throws, for example on a null string field or a string whose encoded
   * form exceeds 65535 bytes. The write order here defines the format and must match deserialize
   * exactly.
   */
  public final byte[] serialize () {

    ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
    final DataOutputStream dataStream = new DataOutputStream( bOutStream );

    try {

      dataStream.writeInt(version);

      dataStream.writeInt(uid);
      dataStream.writeInt(count);
      dataStream.writeInt(lid);
      dataStream.writeUTF(name);
      dataStream.writeUTF(url);
      dataStream.writeUTF(email);
      dataStream.writeUTF(description);
      dataStream.writeUTF(author);
      dataStream.writeUTF(language);
      dataStream.writeUTF(country);
      dataStream.writeDouble(rating);
      dataStream.writeDouble(weight);

      // This count tells the reader how many ten-value feed entries follow.
      dataStream.writeInt(feeds.size());

      for (int i = 0; i < feeds.size(); i++) {
        FeedItem feedItem = (FeedItem) feeds.elementAt(i);
        dataStream.writeInt(feedItem.feedId);
        dataStream.writeInt(feedItem.type);
        dataStream.writeUTF(feedItem.title);
        dataStream.writeUTF(feedItem.url);
        dataStream.writeUTF(feedItem.link);
        dataStream.writeLong(feedItem.lastUpdated);
        dataStream.writeInt(feedItem.priority);
        dataStream.writeInt(feedItem.status);
        dataStream.writeLong(feedItem.createdTime);
        dataStream.writeInt(feedItem.ranking);
      }

      dataStream.writeInt(fontSize);

      dataStream.writeInt(infoLevel);

      dataStream.writeUTF(sourceName);

      dataStream.writeInt( tags.size() );
      for ( int i=0; i<tags.size(); i++ )
        dataStream.writeUTF( (String)tags.elementAt( i ) );

      dataStream.writeUTF( notes );
      dataStream.writeInt( refreshInterval );

      // Because revision is static, this writes whatever the last deserialize or reset left for
      // the whole class.
      dataStream.writeInt( revision );

    } catch (Exception e) {
      return null;
    }

    return bOutStream.toByteArray();
  }

  /**
   * Returns false on any failure, such as a truncated record, but fields assigned before the
   * failure keep their new values. Feeds and tags are appended to the current vectors rather than
   * replacing them.
   */
  public final boolean deserialize ( byte[] bytes ) {

    ByteArrayInputStream bInStream = new ByteArrayInputStream( bytes );
    final DataInputStream dataStream = new DataInputStream( bInStream );

    try {
      final int version = dataStream.readInt();

      // When the version is 0 or below, every block is skipped, so only four bytes are consumed
      // and the method returns true.
      if ( version > 0 ) {

        uid = dataStream.readInt();
        count = dataStream.readInt();
        lid = dataStream.readInt();
        name = dataStream.readUTF();
        url = dataStream.readUTF();
        email = dataStream.readUTF();
        description = dataStream.readUTF();
        author = dataStream.readUTF();
        language = dataStream.readUTF();
        country = dataStream.readUTF();
        rating = dataStream.readDouble();
        weight = dataStream.readDouble();

        final int feedsLength = dataStream.readInt();

        // Each entry is read as the same ten values serialize writes. Five of them, plus priority
        // and ranking, go to the constructor, and the rest are assigned afterwards.
        for (int i = 0; i < feedsLength; i++) {
          int feedId = dataStream.readInt();
          int itemId = dataStream.readInt();
          String name = dataStream.readUTF();
          String url = dataStream.readUTF();
          String title = dataStream.readUTF();
          long lastUpdated = dataStream.readLong();
          int priority = dataStream.readInt();
          int status = dataStream.readInt();
          long createdTime = dataStream.readLong();
          int ranking = dataStream.readInt();
          FeedItem feedItem = new FeedItem(feedId, itemId, name, url, title, priority, ranking);
          feedItem.lastUpdated = lastUpdated;
          feedItem.status = status;
          feedItem.createdTime = createdTime;
          feeds.addElement(feedItem);
        }
      }

      // fields added in later format versions
      if ( version >= 2 ) {
        fontSize = dataStream.readInt();
        infoLevel = dataStream.readInt();
      }

      // Version 3 adds sourceName, tags, notes, refreshInterval and revision. A version 2 record
      // leaves these fields at their current values.
      if ( version >= 3 ) {
        sourceName = dataStream.readUTF();

        int nTags = dataStream.readInt();
        for ( int i=0; i<nTags; i++ ) {
          String tag = dataStream.readUTF();
          tags.addElement( tag );
        }

        notes = dataStream.readUTF();
        refreshInterval = dataStream.readInt();

        revision = dataStream.readInt();
      }

    } catch (Throwable e) {
      return false;
    }

    return true;
  }

  /**
   * Builds key=value lines and turns newlines inside feed strings into spaces, so each value stays
   * on one line. Fields added in version 3 are left out.
   */
  public final String describe() {
    String retVal = "";

    retVal += "version=" + version;
    retVal += "\nuid=" + uid;
    retVal += "\ncount=" + count;
    retVal += "\nlid=" + lid;
    retVal += "\nfeeds=" + feeds.size();
    for (int i = 0; i < feeds.size(); i++) {
      FeedItem feedInfo = (FeedItem) feeds.elementAt(i);
      retVal += "\nfid=" + feedInfo.feedId;
      retVal += "\ntype=" + feedInfo.type;
      retVal += "\nname=" + feedInfo.title.replace('\n', ' ');
      retVal += "\nurl=" + feedInfo.url.replace('\n', ' ');
      retVal += "\ntitle=" + feedInfo.link.replace('\n', ' ');
      retVal += "\nid=" + feedInfo.lastUpdated;
      retVal += "\nrank=" + feedInfo.priority;
      retVal += "\ncount=" + feedInfo.status;
      retVal += "\ntime=" + feedInfo.createdTime;
    }

    retVal += "\nfontSize=" + fontSize;
    retVal += "\ninfo=" + infoLevel;

    return retVal;
  }

  /**
   * With deleteStores set, all stored records are deleted as well. Identity and profile fields such as
   * uid and name are not reset.
   */
  public final void reset( boolean deleteStores ) {

    if ( deleteStores )
      RecordStorage.deleteAll();

    this.count = 0;
    this.lid = 0;
    // Zeroes priority on the outgoing FeedItem objects, which is still visible to any code holding
    // them through getFeeds.
    for (int i = 0; i < feeds.size(); i++) {
      FeedItem feedInfo = (FeedItem) feeds.elementAt(i);
      feedInfo.priority = 0;
    }
    feeds.removeAllElements();
    tags.removeAllElements();

    // After reset the list holds exactly this one starter feed.
    feeds.addElement(new FeedItem(1, 1, "NewsCloud tip", "http://newsserver.example/newscloud_server/", "", 1, 5));
    fontSize = 1;
    infoLevel = 0;

    sourceName = "Unknown";

    revision = 0; refreshInterval = 20;
  }

  /**
   * Returns the internal vector itself, so a caller's changes alter what serialize writes.
   */
  public final Vector getFeeds() {
    return this.feeds;
  }

  public final int getUid() {
    return this.uid;
  }

  public final void setUid(int uid) {
    this.uid = uid;
  }
}
