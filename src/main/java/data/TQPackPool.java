/*
 * Reassembles framed, compressed data that arrives in arbitrary chunks into separate envelopes for
 * the parser. writePool feeds bytes to InnerPool, whose state machine collects a frame made of
 * SOH, a two-byte little-endian length, the body and EOT. A complete frame is decompressed and
 * split on 0x00 bytes, and each piece is queued in InnerBuffer, a ring that readPool drains.
 * Framing state stays in InnerPool across calls, so a frame may span several writes; a bad frame
 * is dropped and input is skipped to the next SOH. InnerBuffer's methods are synchronized, so the
 * reader and the writer take turns on the ring.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import misc.TQMisc;

public class TQPackPool implements IPool {
		// control TAG
		public static final byte TAG_SOH = 0x01;//start of head flag
		public static final byte TAG_EOT = 0x04;
		public static final byte TAG_NL = 0x0D;
		private InnerPool innerPool = new InnerPool();
		private InnerBuffer innerBuffer = new InnerBuffer();

		public void destroy() {
			innerPool.destroy();
			innerBuffer.destroy();
		}
        
		/**
		 * 
		 * @return byte[]
		 */
		public byte[] readPool() {
			return innerBuffer.readEnve();
		}

		public void writePool(byte[] by_data, int pos) {
			if (by_data == null || pos <= 0)
				return;
			innerPool.writePool(by_data, pos);
		}

		/**
		 * *
		 *        ..........           .............
		 * Pool -->         Buffer -->             Parser
		 */

		/**
		 * Pool
		 */
		private class InnerPool {
			private final int POOL_SIZE = 1024;
			// process flag
			private final byte F_OK = 0;
			private final byte F_PROCESS = 1;
			// ignore the content
			private final byte F_IGNORE = 3;
			private final byte F_EOT = 4;
			private final byte F_LEN_1 = 5;
			private final byte F_LEN_2 = 6;

			/**
			 * Total frame length from the two length bytes, counting SOH, both length bytes, the
			 * body and EOT.
			 */
			private int enveLen = 0;
			private int lbyte = 0;
			private int hbyte = 0;
			/**
			 * Current framing state; it persists between writePool calls.
			 */
			private byte state = 0;
			private ByteArrayOutputStream byOut;

			public InnerPool() {
				byOut = new ByteArrayOutputStream(POOL_SIZE);
			}

			public void destroy() {
				try {
					byOut.close();
				} catch (IOException _ex) {

				}
			}

			/**
			 * 直接丢弃后续不需要的信息块
			 */
			private void ignoreEnve() {
				byOut.reset();
			}


			/**
			 * 解压一个完整的信息块, 按 0x00 拆分后写入 Buffer
			 */
			private void storeEnve() {		
				// The first five bytes and the last two, including EOT, are left out of the
				// compressed data; a 272-byte frame gives 265 bytes, and 265*20 is passed as the
				// second argument to uncompressfile.
				byte[] msg = byOut.toByteArray();
				@SuppressWarnings("unused")
				int l1 = (msg[3] < 0 ? msg[3] + 256 : msg[3]) ;
				@SuppressWarnings("unused")
				int l2 = (msg[4] < 0 ? msg[4] + 256 : msg[4]) ;

				int len = msg.length - 7;
				byte uncmpmsg[] = new byte[len];
				System.arraycopy(msg, 5, uncmpmsg, 0, (msg.length - 7));
                
				byte[] imsg;
				try {
					imsg = TQMisc.uncompressfile(uncmpmsg,len*20);//decompress
				} catch (IllegalStateException e) {
					// Data that does not inflate drops this frame only, as a frame without its EOT is.
					ignoreEnve();
					return;
				}
				// A new local stream shadows the field, so the frame buffer stays intact until it
				// is reset at the end.
				ByteArrayOutputStream byOut = new ByteArrayOutputStream(POOL_SIZE);
				for (int i = 0; i < imsg.length; i++) {
					if (imsg[i] != 0x0)
						byOut.write(imsg[i]);
					else {
						innerBuffer.writeEnve(byOut.toByteArray());//msg
						byOut.reset();
					}
				}
				// The piece after the last 0x00 is queued too, even when it is empty.
				innerBuffer.writeEnve(byOut.toByteArray());//store message msg
				this.byOut.reset();
			
			}

			public void writePool(byte[] data, int _pos) {
				if (data == null || data.length == 0 || _pos <= 0 || _pos > data.length) {
					return;
				}
				
				for (int i = 0; i < _pos;) {
					if (state == F_OK) {
						// Any byte other than SOH outside a frame switches to skipping.
						if (data[i] == TQPackPool.TAG_SOH) {
							byOut.write(TQPackPool.TAG_SOH);
							state = F_LEN_1;
						} else {
							state = F_IGNORE;
						}
					}
					else if (state == F_LEN_1) {
						byOut.write(data[i]);
						// Length bytes are unsigned and low byte first: 0x10 then 0x01 gives 16 +
						// 256 = 272.
						lbyte = (data[i] < 0 ? data[i] + 256 : data[i]);
						i++;
						state = F_LEN_2;
						continue;
					}
					else if (state == F_LEN_2) {
						byOut.write(data[i]);
						hbyte = (data[i] < 0 ? data[i] + 256 : data[i]);
						enveLen = lbyte + (hbyte) * 256;
						state = F_PROCESS;
					}
					else if (state == F_PROCESS) {
						// Copies until only the EOT is missing; if the chunk ends first, the state
						// stays F_PROCESS and the next call continues.
						for (; i < _pos && (byOut.size() < enveLen - 1); i++) {
							byOut.write(data[i]);
						}
						if (i < _pos && byOut.size() == enveLen - 1 && data[i] == TQPackPool.TAG_EOT) {
							byOut.write(TQPackPool.TAG_EOT);
							storeEnve();
							state = F_OK;
						} else if (i < _pos && byOut.size() == enveLen - 1 && data[i] != TQPackPool.TAG_EOT || byOut.size() >= enveLen) {
							state = F_IGNORE;
							ignoreEnve();
							TQMisc.debugLogon("*************************** Ignore Enve");
							continue;
						}else {
							continue;
						}
					}
					else if (state == F_IGNORE) {
						// Skips to the next SOH without consuming it, so the F_OK branch handles
						// it.
						for (; i < _pos;) {
							if (data[i] == TQPackPool.TAG_SOH) {
								break;
							} else {
								i++;
							}
						}
						if (i < _pos) {
							state = F_OK;
						}
						continue;
					}
					i++;
				}
			}
		}

		/**
		 * Buffer
		 */
		private class InnerBuffer {
			private final int BUF_SIZE = 8192;
			Object enveBuf[] = new Object[BUF_SIZE];
			/**
			 * Marks which slots hold an unread envelope; the ring holds up to 8192, and the read
			 * and write indexes advance independently.
			 */
			boolean bEmpty[] = new boolean[BUF_SIZE];
			private int pR;
			private int pW;

			public InnerBuffer() {
				for (int i = 0; i < BUF_SIZE; i++) {
					bEmpty[i] = true;
				}
				pR = 0;
				pW = 0;
			}

			public void destroy() {
				
			}

			/**
			 * 
			 * @return byte[]
			 */
			public synchronized byte[] readEnve() {
				// Returns null when the slot at the read index is empty, which tells the parser
				// loop to stop draining.
				if (bEmpty[pR])
					return null;
				byte[] tmp = (byte[]) enveBuf[pR];
				// Clears the reference so the slot no longer holds the array.
				enveBuf[pR] = null;
				bEmpty[pR] = true;
				pR++;
				if (pR >= BUF_SIZE) {
					pR = 0;
				}
				return tmp;
			}

			/**
			 * 写入一个信息块, 如果缓存区满则丢弃
			 */
			public synchronized void writeEnve(byte[] msg) {
				// When the slot at the write index is still unread, the ring is full and the
				// envelope is discarded.
				if (!bEmpty[pW])
					return;
				enveBuf[pW] = msg;
				bEmpty[pW] = false;
				pW++;
				if (pW >= BUF_SIZE) {
					pW = 0;
				}
			}
		}

}
