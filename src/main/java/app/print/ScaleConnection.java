/*
 * Runs a background session with a scale over a BluetoothConnection. start2 spawns a reader thread
 * that connects and turns incoming lines into frames, and a writer thread that sends the pending
 * set value; both loop while isRunning holds. Frames and status codes reach the listener only as
 * tasks posted to its Handler. The listener and Handler are held through soft references, so a
 * collected listener ends the session unless detached is set. controlLock serialises connecting
 * and stopping, frameLock guards outgoingFrame, and waitLock parks the workers until attach or
 * stop wakes them.
 */
package app.print;

import android.os.Handler;

import androidx.emoji2.text.OwnerTask;

import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.ScaleService;

import app.tasks.DelayedRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

public final class ScaleConnection {
   public volatile SoftReference listenerRef = new SoftReference(null);
   public SoftReference handlerRef = new SoftReference(null);
   public ScaleWorkerThread pollThread;
   public ScaleWorkerThread readThread;
   public volatile boolean running = false;
   public final BluetoothConnection link;
   public volatile ScaleFrame outgoingFrame;
   /**
    * 5 while the reader is assembling a line and 0 after each line; the writer counts it down and
    * sends only at 0.
    */
   public volatile int keepAlive = 0;
   public volatile boolean detached = false;
   public final Byte controlLock;
   public final Byte frameLock;
   public final Byte waitLock;
   public volatile boolean started;

   /**
    * Byte.valueOf returns cached instances, so these three lock objects are the same for every
    * ScaleConnection in the process.
    */
   public ScaleConnection(String macAdress, ScaleCallback listener) {
      byte controlId = 0;
      this.controlLock = Byte.valueOf(controlId);
      this.frameLock = Byte.valueOf((byte)1);
      this.waitLock = Byte.valueOf((byte)2);
      this.started = false;
      synchronized (this.controlLock) {
         BluetoothConnection connection = new BluetoothConnection();
         connection.adapter = AppUtils.getBluetoothAdapter(PantheonRAApplication.instance);
         connection.address = macAdress;
         this.link = connection;
         this.listenerRef = new SoftReference(listener);
         this.handlerRef = new SoftReference(listener.getHandler());
      }
   }

   /**
    * Unless detached is set, a cleared listener reference switches running off for good; while
    * detached, the flag is returned unchanged.
    */
   public static boolean isRunning(ScaleConnection conn) {
      if (!conn.detached) {
         conn.running = conn.running && conn.listenerRef.get() != null;
      }
      return conn.running;
   }

   /**
    * The replaced frame's setValue is copied into the new frame even when it is null or the new
    * frame parsed its own, so a set value carries over across later weight frames.
    */
   public static void publishFrame(ScaleConnection conn, ScaleFrame f) {
      synchronized(conn.frameLock) {
         // keep the set value of the frame being replaced
         if (conn.outgoingFrame != null) {
            f.setValue = conn.outgoingFrame.setValue;
         }
         conn.outgoingFrame = f;
      }

      Handler handler = (Handler)conn.handlerRef.get();
      if (handler != null && conn.listenerRef.get() != null) {
         handler.post(new DelayedRunnable(conn, 1));
      }
   }

   /**
    * Interrupting the workers ends any wait or sleep, and disconnect leaves link.state at 2, which
    * is the status reported. waitLock is notified last, so a worker parked for a missing listener
    * wakes, sees running is false and exits.
    */
   public final synchronized void stop() {
      synchronized(this.controlLock) {
         this.running = false;
         this.started = false;
         if (this.readThread != null) {
            this.readThread.interrupt();
         }
         if (this.pollThread != null) {
            this.pollThread.interrupt();
         }
         this.link.disconnect();
         this.notifyStatus(this.link.state);
      }

      synchronized(this.waitLock) {
         this.waitLock.notifyAll();
      }
   }

   /**
    * started blocks a second call until the reader has made its connect attempt and cleared the
    * flag. Nothing happens if the link is already up. The reader takes controlLock before
    * connecting, so it cannot begin until this method releases the lock.
    */
   public final synchronized void start2() {
      if (!this.started) {
         this.started = true;
         synchronized(this.controlLock) {
            if (!this.isLinked()) {
               this.link.disconnect();
               this.running = true;
               this.readThread = new ScaleWorkerThread(this, 0);
               this.readThread.start();
               this.pollThread = new ScaleWorkerThread(this, 1);
               this.pollThread.start();
            }
         }
      }
   }

   public final boolean isLinked() {
      return this.link.socket != null && this.link.output != null && this.link.input != null && this.running;
   }

   public final void notifyStatus(int status) {
      Handler handler = (Handler)this.handlerRef.get();
      if (handler != null) {
         handler.post(new OwnerTask(status, 4, this));
      }
   }

   /**
    * Encodes the pending frame under frameLock but writes outside the lock, so a slow write does
    * not hold up publishFrame.
    */
   public final void sendFrame() throws IOException {
      if (this.isLinked()) {
         byte[] bytes = null;
         synchronized(this.frameLock) {
            try {
               // a frame read from the scale carries no set value until the program sets one: nothing to send
               String command = this.outgoingFrame.toCommand();
               bytes = command == null ? null : command.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException ignored) {}
         }
         if (bytes != null) {
            OutputStream out = this.link.output;
            if (out != null) {
               out.write(bytes);
            }
         }
      }
   }

   /**
    * A new listener and Handler let a detached session deliver again; the notify wakes workers
    * parked on waitLock.
    */
   public final void attach(ScaleService service, Handler handler) {
      this.listenerRef = new SoftReference(service);
      this.handlerRef = new SoftReference(handler);
      synchronized(this.waitLock) {
         this.waitLock.notifyAll();
      }
   }
}
