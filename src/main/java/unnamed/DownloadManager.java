/*
 * Runs HTTP GET and POST fetches for FetchRequest objects on background threads and passes each
 * body, or null, to the request's listener. enqueue adds to the queue and wakes the workers; each
 * worker drops requests whose listener reports completion, picks one by priority, registers it
 * with a ConnectionPool for the length of the fetch and then calls the listener. The worker raised
 * to normal priority selects by its own rule, favouring urgent, priority-100, POST and type-4
 * requests, while the other two take the highest listener priority. stateControlDestroy ends all
 * workers and makes later enqueue calls do nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches queued requests on three worker threads. The queue and the stopped flag are static, so
 * every instance shares them. Each request taken off the queue gets exactly one handleData call,
 * with null when nothing was fetched.
 */
public final class DownloadManager implements Destroyable, Runnable {
   private AppHost app;
   private static final Vector queue = new Vector();
   /**
    * run() tells workers apart only by thread priority, so raising the first one after start is
    * what gives it its own selection rule.
    */
   private Thread[] workers = new Thread[3];
   public static boolean stopped = false;
   /**
    * Gates type-4 fetches; when false a type-4 request still reaches handleData, with null.
    */
   private boolean allowGet = true;
   /**
    * Holds the requests in flight; getRequests reads its connections list and shutdown closes them
    * through it.
    */
   private ConnectionPool tracker;

   public DownloadManager(AppHost app) {
      this.app = app;

      for(int i = 0; i < this.workers.length; ++i) {
         this.workers[i] = new Thread(this);
         if(this.workers[i] != null) {
            this.workers[i].setPriority(Thread.MIN_PRIORITY);
            this.workers[i].start();
         }
      }

      // Set after start, but run() reads the priority on each pass, so it applies from the next
      // selection on.
      this.workers[0].setPriority(Thread.NORM_PRIORITY);
      this.tracker = new ConnectionPool(app, this);
   }

   /**
    * Once stopped is set, requests are dropped here and their listeners are never called.
    */
   public static void enqueue(FetchRequest request) {
      if(!stopped) {
         synchronized(queue) {
            queue.addElement(request);
            // Wakes all three workers; any that find nothing matching their rule wait again.
            queue.notifyAll();
         }
      }
   }

   /**
    * Returns the body only for a 200 response; another code, a redirect past the limit or any
    * exception gives null. redirects carries the count of non-200 responses into each recursive
    * call.
    */
   private byte[] httpGet(FetchRequest request, int redirects) {
      byte[] result = null;
      if(stopped) {
         return null;
      } else {
         HttpConnection connection = null;
         DataInputStream input = null;
         boolean ok = false;

         try {
            String url = request.url;
            // The query is appended, after '?' (char 63) if the URL has none
            // yet and after '&' otherwise.
            if(request.query != null) {
               if(url.indexOf(63) == -1) {
                  url = url + '?';
               } else {
                  url = url + '&';
               }

               url = url + request.query;
            }

            // The open connection is stored on the request while the fetch uses it.
            connection = (HttpConnection)Connector.open(url, Connector.READ, true);
            request.connection = connection;
            connection.setRequestMethod("GET");
            if(Theme.userAgent != null) {
               connection.setRequestProperty("User-Agent", Theme.userAgent);
            }

            connection.setRequestProperty("Connection", "close");
            input = connection.openDataInputStream();
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpConnection.HTTP_OK) {
               ok = true;
            } else {
               // Every non-200 response counts against the limit. run() starts each request's count
               // at 0.
               ++redirects;
               String location;
               // follow redirects up to a fixed limit
               if(redirects <= 14 && (responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP) && (location = connection.getHeaderField("location")) != null) {
                  try {
                     if(input != null) {
                        input.close();
                     }
                  } catch(Exception e) {
                     ;
                  }

                  input = null;

                  try {
                     if(connection != null) {
                        connection.close();
                     }
                  } catch(IOException e) {
                     ;
                  }

                  connection = null;
                  // request.url is overwritten with the redirect target, so the caller sees the
                  // final location. The query is appended again on the retry.
                  request.url = location;
                  return this.httpGet(request, redirects);
               }
            }
         } catch (IOException | SecurityException e) {
            ;
         } catch (OutOfMemoryError e) {
            app.setBusy(false);
         } catch (Throwable e) {
            ;
         }

         ByteArrayOutputStream buffer = null;
         if(ok) {
            buffer = new ByteArrayOutputStream();
            // Tracks progress through an E2 80 prefix: 0 means none seen, 1 means after E2, 2
            // means after E2 80. savedByte1 and savedByte2 hold those bytes until the third byte
            // decides what happens to them. They are this response's own.
            int entityState = 0;
            int savedByte1 = 0;
            int savedByte2 = 0;

            try {
               // The declared length is not used; the body is read byte by byte until end of
               // stream.
               connection.getLength();

               int b;
               // A stop during the body ends the loop, and the bytes collected so far are still
               // returned.
               while((b = input.read()) != -1 && !stopped) {
                  // UTF-8 sequences starting E2 80 are turned into &apos; or &quot;
                  if(request.type != 4) {
                     if(b == 226) {
                        entityState = 1;
                        savedByte1 = b;
                        continue;
                     }

                     if(entityState == 1 && b == 128) {
                        entityState = 2;
                        savedByte2 = b;
                        continue;
                     }

                     // Bytes 38 97 112 111 115 59 spell "&apos;", and 38 113 117 111 116 59 spell
                     // "&quot;".
                     if(entityState == 2 && (b == 153 || b == 152 || b == 154 || b == 155)) {
                        entityState = 0;
                        buffer.write(38);
                        buffer.write(97);
                        buffer.write(112);
                        buffer.write(111);
                        buffer.write(115);
                        buffer.write(59);
                        continue;
                     }

                     if(entityState == 2 && (b == 156 || b == 157 || b == 147 || b == 148)) {
                        entityState = 0;
                        buffer.write(38);
                        buffer.write(113);
                        buffer.write(117);
                        buffer.write(111);
                        buffer.write(116);
                        buffer.write(59);
                        continue;
                     }

                     // Any other third byte, or a second byte other than 128, writes the held
                     // bytes in order ahead of b. Example: 226 128 65 is written as 226 128 65,
                     // and 226 65 as 226 65.
                     if(entityState > 0) {
                        buffer.write(savedByte1);
                        if(entityState == 2) {
                           buffer.write(savedByte2);
                        }

                        entityState = 0;
                     }
                  }

                  buffer.write(b);
               }

               result = buffer.toByteArray();
            } catch (OutOfMemoryError e){
               app.setBusy(false);
            } catch (Throwable e) {
               ;
            }
         }

         try {
            if(buffer != null) {
               buffer.close();
            }
         } catch (Throwable e) {
            ;
         }

         try {
            if(input != null) {
               input.close();
            }
         } catch (Throwable e) {
            ;
         }

         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Throwable e) {
            ;
         }

         // Runs after every GET, whether or not it succeeded.
         System.gc();
         return result;
      }
   }

   /**
    * Sends payload as the request body and returns the response only for a 200 and only when the
    * request has a listener; every other path gives null.
    */
   private byte[] httpPost(FetchRequest request, int redirects) {
      boolean ok = false;
      HttpConnection connection = null;
      InputStream input = null;
      DataOutputStream output = null;
      byte[] result = null;

      try {
         String url = request.url;
         if(request.query != null) {
            if(url.indexOf(63) == -1) {
               url = url + '?';
            } else {
               url = url + '&';
            }

            url = url + request.query;
         }

         connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
         request.connection = connection;
         connection.setRequestMethod("POST");
         if(Theme.userAgent != null) {
            connection.setRequestProperty("User-Agent", Theme.userAgent);
         }

         connection.setRequestProperty("Connection", "close");
         output = connection.openDataOutputStream();
         // The payload must be a String; getBytes encodes it with the platform default encoding.
         output.write(((String)request.payload).getBytes());
         input = connection.openInputStream();
         int responseCode = connection.getResponseCode();
         if(responseCode == HttpConnection.HTTP_OK) {
            ok = true;
         } else {
            ++redirects;
            String location;
            // follow redirects up to a fixed limit
            if(redirects < 14 && (responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP) && (location = connection.getHeaderField("location")) != null) {
               try {
                  if(output != null) {
                     output.close();
                  }
               } catch(Exception e) {
                  ;
               }

               output = null;

               try {
                  if(input != null) {
                     input.close();
                  }
               } catch(IOException e) {
                  ;
               }

               input = null;

               try {
                  if(connection != null) {
                     connection.close();
                  }
               } catch(IOException e) {
                  ;
               }

               connection = null;
               // The redirect repeats the POST, with the same payload and the query appended
               // again, against the new location.
               request.url = location;
               return this.httpPost(request, redirects);
            }
         }

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         if(ok) {
            try {
               int ch;
               // The body's bytes are kept as they came, whatever their encoding.
               while((ch = input.read()) != -1 && !stopped) {
                  buffer.write(ch);
               }

               byte[] data = buffer.toByteArray();
               // toByteArray never returns null, so the result stays null only when the request
               // has no listener.
               if(request.listener != null && data != null) {
                  result = buffer.toByteArray();
               }
            } catch (OutOfMemoryError e){
               app.setBusy(false);
            } catch (Throwable e) {
               ;
            }
         }

         try {
            buffer.close();
         } catch (IOException e) {
            ;
         }
      } catch (OutOfMemoryError e) {
         // Any failure ends with null; the stream and connection cleanup below still runs.
         app.setBusy(false);
      } catch (Exception e) {
         ;
      } catch (Throwable e) {
         ;
      }

      try {
         if(output != null) {
            output.close();
         }
      } catch (Throwable e) {
         ;
      }

      try {
         if(input != null) {
            input.close();
         }
      } catch (Throwable e) {
         ;
      }

      try {
         if(connection != null) {
            connection.close();
         }
      } catch (Throwable e) {
         ;
      }

      return result;
   }

   public final void run() {
      // Each pass selects a request while holding the queue lock, then fetches it outside the lock
      // so the other workers can keep selecting.
      while(!stopped) {
         try {
            if(stopped) {
               return;
            }

            FetchRequest request = null;

            try {
               synchronized(queue) {
                  if(!queue.isEmpty()) {
                     // drop cancelled requests
                     for(int i = queue.size() - 1; i >= 0; --i) {
                        FetchRequest pending;
                        if((pending = (FetchRequest)queue.elementAt(i)).listener.isComplete()) {
                           // handleData runs while the queue lock is held. Walking backwards keeps
                           // each removal from shifting entries not yet visited.
                           pending.listener.handleData(pending, null);
                           queue.removeElement(pending);
                        }
                     }

                     int i;
                     FetchRequest candidate;
                     // the high-priority worker prefers urgent requests, then type 1 or 4
                     if(Thread.currentThread().getPriority() == Thread.NORM_PRIORITY) {
                        FetchRequest fallback = null;

                        for(i = 0; i < queue.size(); ++i) {
                           // Among urgent requests and those whose listener priority is 100, the
                           // highest priority wins. The strict > means the earliest queued wins a
                           // tie.
                           if(((candidate = (FetchRequest)queue.elementAt(i)).urgent || candidate.listener.getPriority() == 100) && (request == null || candidate.listener.getPriority() > request.listener.getPriority())) {
                              request = candidate;
                           }

                           // The first POST or type-4 request in queue order is the fallback when
                           // no urgent or priority-100 request exists. Example: with neither
                           // urgent, queue [type 2 priority 5, type 1 priority 3] gives the type-1
                           // request.
                           if((candidate.type == 1 || candidate.type == 4) && fallback == null) {
                              fallback = candidate;
                           }
                        }

                        if(request == null && fallback != null) {
                           request = fallback;
                        }
                     }

                     // The other two workers take the highest listener priority in the whole
                     // queue; the strict > gives ties to the earliest queued.
                     if(Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
                        for(i = 0; i < queue.size(); ++i) {
                           candidate = (FetchRequest)queue.elementAt(i);
                           if(request == null || candidate.listener.getPriority() > request.listener.getPriority()) {
                              request = candidate;
                           }
                        }
                     }

                     if(request != null) {
                        queue.removeElement(request);
                     } else {
                        // Reached by the normal-priority worker when nothing fits its rule, for
                        // example a queue of only type-2 requests, which it leaves for the other
                        // workers.
                        queue.wait();
                        if(stopped) {
                           return;
                        }
                     }
                  } else {
                     queue.wait();
                     if(stopped) {
                        return;
                     }
                  }
               }
            } catch (Throwable e) {
               // A failure during selection, such as an interrupted wait, just leads to the next
               // pass.
               ;
            }

            if(stopped) {
               return;
            }

            if(request != null) {
               byte[] data = null;

               try {
                  request.startTime = System.currentTimeMillis();
                  Thread.currentThread();
                  this.tracker.addConnection(request);
                  // Type 1 is a POST and types 2 and 4 are GETs; any other type fetches nothing
                  // and its listener gets null.
                  switch(request.type) {
                  case 1:
                     data = this.httpPost(request, 0);
                     break;
                  case 2:
                     data = this.httpGet(request, 0);
                     break;
                  case 4:
                     if(this.allowGet) {
                        data = this.httpGet(request, 0);
                     }
                     break;
                  }
               } catch (OutOfMemoryError e) {
                  app.setBusy(false);
               } catch (Throwable e) {
                  ;
               } finally {
                  // The request is unregistered before its listener is called, so a getRequests
                  // call made from the listener no longer lists it.
                  this.tracker.removeConnection(request);
                  if(data != null) {
                     request.listener.handleData(request, data);
                  } else {
                     request.listener.handleData(request, null);
                  }
               }
            }
         } catch (OutOfMemoryError e) {
            app.setBusy(false);
         } catch (Throwable e) {
            ;
         }
      }
   }

   /**
    * Wakes every waiting worker without adding work, so each one re-runs its selection.
    */
   public static void wakeWorkers() {
      synchronized(queue) {
         queue.notifyAll();
      }
   }

   public final void stateControlDestroy() {
      // Set before connections are closed, so reads in progress stop at their next byte and no new
      // request is selected.
      stopped = true;

      try {
         this.tracker.closeAll();
         this.stopWorkers();
      } catch (Exception e) {
         ;
      }

   }

   private void stopWorkers() {
      try {
         // Waits up to 10 rounds of 50 ms, about half a second in all, and returns early once no
         // worker is alive.
         for(int attempt = 0; attempt < 10; ++attempt) {
            boolean allStopped;
            synchronized(queue) {
               queue.notifyAll();
               allStopped = true;
            }

            for(int i = 0; i < this.workers.length; ++i) {
               if(this.workers[i] != null) {
                  if(!this.workers[i].isAlive() && attempt == 0) {
                  	new StringBuffer().append("Thread died: ").append(this.workers[i]).toString();
                  } else if(attempt == 0) {
                  	new StringBuffer().append("Thread stopped: ").append(this.workers[i]).toString();
                  }
               }
            }

            Thread.sleep(50L);

            for(int i = 0; i < this.workers.length; ++i) {
               if(this.workers[i] != null && this.workers[i].isAlive()) {
                  allStopped = false;
               }
            }

            if(allStopped) {
               return;
            }
         }
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Returns queued requests, newest first, followed by those in flight, keeping only those of the
    * given type; type 0 keeps all. A non-empty queue also wakes the workers and starts the
    * tracker's timer.
    */
   public final Vector getRequests(int type) {
      Vector requests = new Vector();
      synchronized(queue) {
         if(!queue.isEmpty()) {
            queue.notifyAll();
            this.tracker.startTimer();
         }

         for(int i = queue.size() - 1; i >= 0; --i) {
            FetchRequest pending;
            if((pending = (FetchRequest)queue.elementAt(i)).type == type || type == 0) {
               requests.addElement(pending);
            }
         }
      }

      // The tracker's list is read under its own lock, which its adds and removes take too.
      synchronized(this.tracker.connections) {
         for(int i = 0; i < this.tracker.connections.size(); ++i) {
            FetchRequest active;
            if((active = (FetchRequest)this.tracker.connections.elementAt(i)).type == type || type == 0) {
               requests.addElement(active);
            }
         }
      }

      return requests;
   }

   /**
    * Drops every queued request without calling its listener, then closes active connections and
    * waits for the workers; stopped is left unchanged.
    */
   public final synchronized void clearQueue() {
      synchronized(queue) {
         queue.removeAllElements();
      }

      this.tracker.closeAll();
      this.stopWorkers();
   }
}
