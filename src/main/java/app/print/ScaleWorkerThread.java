/*
 * Runs one of a ScaleConnection's two loops, chosen by mode. Mode 0 connects the link, reads
 * bytes, cuts them into newline-ended lines, parses and publishes each one, and calls stop when
 * its loop ends. Any other mode wakes every 150 ms and writes the pending set value when no line
 * is arriving. The two threads share the owner's fields: running ends both loops, keepAlive passes
 * line progress from the reader to the writer, and both park on waitLock while the owner is
 * detached without a listener.
 */
package app.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScaleWorkerThread extends Thread {
   public final int mode;
   public final ScaleConnection owner;

   public ScaleWorkerThread(ScaleConnection connection, int mode) {
      super();
      this.mode = mode;
      owner = connection;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0 -> {
            // Connecting under controlLock keeps stop and start2 out until the attempt is done;
            // clearing started afterwards lets start2 run again.
            synchronized (this.owner.controlLock) {
               int status = this.owner.link.connect();
               this.owner.started = false;
               if (status != 1) {
                  this.owner.running = false;
                  this.owner.link.disconnect();
                  this.owner.notifyStatus(status);
                  return;
               }
            }

            this.owner.notifyStatus(1);
            byte[] buffer = new byte[1024];
            InputStream input = this.owner.link.input;
            int errors = 0;

            // Each pass assembles and handles one line. errors rises on each exception and falls
            // by one on each parsed frame.
            readLoop:
            while(ScaleConnection.isRunning(this.owner)) {
               Object waitLock = this.owner.waitLock;
               synchronized (waitLock) {
                  // block while detached without a listener
                  if (this.owner.listenerRef.get() == null && this.owner.detached) {
                     try {
                        this.owner.waitLock.wait();
                     } catch (InterruptedException e) {
                        this.owner.running = false;
                        break;
                     }
                  }
               }

               try {
                  long lastChunkTime = System.currentTimeMillis();
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  boolean lineComplete = false;

                  while(true) {
                     if (!lineComplete) {
                        int count = input.read(buffer);
                        ScaleConnection conn = this.owner;
                        if (count < 0) {
                           conn.running = false;
                           break readLoop;
                        }

                        // Marks a line as in progress so the writer holds off.
                        conn.keepAlive = 5;
                        long elapsed = System.currentTimeMillis() - lastChunkTime;
                        // discard a partial line that went stale
                        if (elapsed > 500L && stream.size() > 0) {
                           stream.size();
                           stream = new ByteArrayOutputStream();
                        }

                        lastChunkTime = System.currentTimeMillis();
                        int index = 0;

                        // Scans the chunk for the first '\n'. If found, the bytes up to and
                        // including it are kept and the rest of the chunk is dropped. If not, the
                        // whole chunk is appended and another read follows.
                        while(true) {
                           if (index >= count) {
                              if (!lineComplete) {
                                 stream.write(buffer, 0, count);
                              }
                              break;
                           }

                           if ((char)buffer[index] == '\n') {
                              stream.write(buffer, 0, index + 1);
                              lineComplete = true;
                              break;
                           }
                           ++index;
                        }
                        continue;
                     }

                     if (!ScaleConnection.isRunning(this.owner)) {
                        break readLoop;
                     }

                     // Cut at the first newline. A line that parse returns null for is skipped
                     // without counting as an error.
                     String data = stream.toString("US-ASCII");
                     if (data.endsWith("\n")) {
                        data = data.substring(0, data.indexOf(10) + 1);
                        ScaleFrame frame = ScaleFrame.parse(data);
                        if (frame != null) {
                           if (errors > 0) {
                              --errors;
                           }

                           ScaleConnection.publishFrame(this.owner, frame);
                        }
                     }
                     break;
                  }
               } catch (Exception e) {
                  // Read failures and parse exceptions on malformed lines both land here; once
                  // errors reaches 12, status 9 is reported and the loop ends.
                  ++errors;
                  // give up after too many communication errors
                  if (errors > 11) {
                     this.owner.notifyStatus(9);
                     this.owner.running = false;
                  }
               }

               // The line has been handled or has failed, so the writer may send again.
               this.owner.keepAlive = 0;
            }

            // stop disconnects the link and reports its state to the listener.
            this.owner.stop();
         }
         default -> {
            // Does nothing here, since no Runnable was passed to the constructor.
            super.run();

            while(ScaleConnection.isRunning(this.owner)) {
               Object waitLock = this.owner.waitLock;
               synchronized (waitLock) {
                  // block while detached without a listener
                  if (this.owner.listenerRef.get() == null && this.owner.detached) {
                     try {
                        this.owner.waitLock.wait();
                     } catch (InterruptedException e) {
                        this.owner.running = false;
                        break;
                     }
                  }
               }

               // A failed write, or an interrupt from stop, clears running and ends the loop.
               try {
                  // send only once the scale has been quiet for a while
                  if (this.owner.outgoingFrame != null && this.owner.keepAlive <= 0) {
                     this.owner.sendFrame();
                  } else if (this.owner.keepAlive > 0) {
                     // Counted down once per 150 ms tick, so sending waits about five ticks after
                     // the reader's last chunk unless the reader resets it to 0 first.
                     this.owner.keepAlive--;
                  }

                  Thread.sleep(150L);
               } catch (IOException e) {
                  this.owner.running = false;
               } catch (InterruptedException e) {
                  this.owner.running = false;
               }
            }
         }
      }
   }
}
