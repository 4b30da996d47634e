/*
 * Rebuilds whole envelopes from a byte stream that may arrive in pieces of any size. writePool
 * passes bytes to InnerPool, a state machine that collects each envelope from SOH through EOT
 * followed by CR. Each finished envelope goes into InnerBuffer, a 1024-slot ring that readPool
 * empties in arrival order. InnerPool keeps its state and partial bytes between calls, so an
 * envelope split across writes is joined back together.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TQPool implements IPool {
   public static final byte TAG_EOT = 4;
   public static final byte TAG_NL = 13;
   public static final byte TAG_SOH = 1;
   private TQPool.InnerPool innerPool = new TQPool.InnerPool();
   private TQPool.InnerBuffer innerBuffer = new TQPool.InnerBuffer();

   public void destroy() {
      this.innerPool.destroy();
      this.innerBuffer.destroy();
   }

   public byte[] readPool() {
      return this.innerBuffer.readEnve();
   }

   public void writePool(byte[] data, int length) {
      if (data != null && length > 0) {
         this.innerPool.writePool(data, length);
      }

   }

   private class InnerBuffer {
      private final int BUF_SIZE = 1024;
      Object[] enveBuf;
      /**
       * A slot is free while its flag is true; the reader stops at the first free slot, so
       * envelopes come out in order.
       */
      boolean[] bEmpty;
      private int pR;
      private int pW;

      public InnerBuffer() {
         this.enveBuf = new Object[BUF_SIZE];
         this.bEmpty = new boolean[BUF_SIZE];

         for(int i = 0; i < BUF_SIZE; ++i) {
            this.bEmpty[i] = true;
         }

         this.pR = 0;
         this.pW = 0;
      }

      public void destroy() {
      }

      public byte[] readEnve() {
         if (this.bEmpty[this.pR]) {
            return null;
         } else {
            byte[] envelope = (byte[])this.enveBuf[this.pR];
            // Clearing the slot releases the array and makes the slot writable again.
            this.enveBuf[this.pR] = null;
            this.bEmpty[this.pR] = true;
            ++this.pR;
            if (this.pR >= BUF_SIZE) {
               this.pR = 0;
            }

            return envelope;
         }
      }

      // Drops the envelope when the ring buffer is full.
      public void writeEnve(byte[] envelope) {
         // The ring is full when the slot at pW is still unread, that is, when writes are 1024
         // envelopes ahead of reads.
         if (this.bEmpty[this.pW]) {
            this.enveBuf[this.pW] = envelope;
            this.bEmpty[this.pW] = false;
            ++this.pW;
            if (this.pW >= BUF_SIZE) {
               this.pW = 0;
            }
         }

      }
   }

   private class InnerPool {
      private final int POOL_SIZE = 1024;
      private final byte F_OK = 0;
      private final byte F_PROCESS = 1;
      private final byte F_IGNORE = 3;
      private final byte F_EOT = 4;
      /**
       * Kept between writePool calls: F_OK expects SOH, F_PROCESS copies body bytes, F_EOT has
       * just seen EOT and waits for CR, and F_IGNORE skips bytes until the next SOH.
       */
      private byte state = F_OK;
      private ByteArrayOutputStream byOut;

      public InnerPool() {
         this.byOut = new ByteArrayOutputStream(POOL_SIZE);
      }

      public void destroy() {
         try {
            this.byOut.close();
         } catch (IOException e) {
            ;
         }

      }

      private void storeEnve() {
         byte[] envelope = this.byOut.toByteArray();
         TQPool.this.innerBuffer.writeEnve(envelope);
         this.byOut.reset();
      }

      // Splits the byte stream into SOH ... EOT CR envelopes.
      public void writePool(byte[] data, int length) {
         if (data != null && data.length != 0) {
            if (length > 0 && length <= data.length) {
               int i = 0;

               while(i < length) {
                  if (this.state == F_OK) {
                     if (data[i] == TAG_SOH) {
                        this.byOut.write(TAG_SOH);
                        this.state = F_PROCESS;
                     } else {
                        // A byte other than SOH where an envelope should begin switches to
                        // skipping; the ++i below consumes that byte.
                        this.state = F_IGNORE;
                     }
                  } else if (this.state == F_PROCESS) {
                     // Copies bytes up to, but not including, EOT; if the data runs out first, the
                     // state stays F_PROCESS and copying goes on in the next call.
                     while(i < length && data[i] != TAG_EOT) {
                        this.byOut.write(data[i]);
                        ++i;
                     }

                     if (i < length) {
                        // i points at the EOT; it is written here, and the shared ++i below steps
                        // past it.
                        this.byOut.write(TAG_EOT);
                        this.state = F_EOT;
                     }
                  } else if (this.state == F_EOT) {
                     // An EOT that is not followed by CR is kept as body data and copying goes on,
                     // so an envelope can contain EOT bytes.
                     if (data[i] != TAG_NL) {
                        this.state = F_PROCESS;
                        this.byOut.write(data[i]);
                     } else {
                        this.byOut.write(TAG_NL);
                        this.storeEnve();
                        this.state = F_OK;
                     }
                  } else if (this.state == F_IGNORE) {
                     // If the data runs out before an SOH, the state stays F_IGNORE and skipping
                     // goes on in the next call.
                     while(i < length && data[i] != TAG_SOH) {
                        ++i;
                     }

                     if (i < length) {
                        this.byOut.write(TAG_SOH);
                        this.state = F_PROCESS;
                     }
                  }

                  ++i;
               }

            }
         }
      }
   }
}
