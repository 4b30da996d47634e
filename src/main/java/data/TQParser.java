/*
 * Runs a background thread that takes whole envelopes from the pool and decodes each one by the
 * three-letter tag at bytes 7 to 9. The fields it cuts out go to the ICast receiver, to the TQComm
 * handshake callbacks, or to IData connection control. start and setICast must both have been
 * called before envelopes arrive, because the handlers use those references directly. Most fields
 * sit at fixed byte offsets; fields of variable length end at a space, '*', '~' or '.'. Symbol
 * names from DQRF records go into a table that getBEName reads, and DQRC text parts are collected
 * in a static buffer until the last part arrives.
 */
package data;

import java.util.Hashtable;

import misc.TQMisc;

public class TQParser implements IParse, Runnable {
   /**
    * Static, so every TQParser instance shares it; it holds the DQRC text parts received so far
    * and is emptied once the part flagged Y has been delivered.
    */
   private static String cp_buf = "";
   private ICast icast;
   private TQComm icomm;
   private IData idata;
   private IPool ipool;
   /**
    * Volatile so that the parse thread sees a destroy call made on another thread and leaves its
    * loop.
    */
   private volatile boolean bExit = false;
   private Thread parseThread = null;
   /**
    * Maps the trimmed, upper-cased symbol of a DQRF record to its second 10-byte field; Hashtable
    * is synchronized, so getBEName can be called from other threads.
    */
   private Hashtable tblSymbol;

   public TQParser() {
      this.tblSymbol = new Hashtable(30);
   }

   // An envelope starts with SOH and carries an EOT followed by CR.
   private boolean checkEnve(byte[] data) {
      if (data != null && data.length >= MIN_ENVE_SIZE) {
         if (data[0] != TAG_SOH) {
            return false;
         } else {
            // Looks for EOT at i+3 with CR right after it; for example, a 20-byte array has EOT
            // tested at positions 3 to 18 and CR at 4 to 19.
            for(int i = 0; i < data.length - 4; ++i) {
               if (data[i + 3] == TAG_EOT && data[i + 4] == TAG_NL) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Only sets the stop flag, so the run loop ends after its current drain and pause; clearing the
    * table makes getBEName return null from then on.
    */
   public void destroy() {
      this.bExit = true;
      this.tblSymbol.clear();
   }

   public String getBEName(String symbol) {
      return this.tblSymbol != null ? (String)this.tblSymbol.get(symbol) : null;
   }

   /**
    * offset is the subtype letter just after the tag (byte 10), and the letter is matched without
    * regard to case; an unknown letter is ignored, and each handler gets the offset just past the
    * letter.
    */
   private void parseDQR(byte[] data, int offset) {
      String type = (new String(data, offset, 1)).toUpperCase();
      offset = offset + 1;
      if (type.equals("F")) {
         this.parseDQRF(data, offset);
      } else if (type.equals("A")) {
         this.parseDQRA(data, offset);
      } else if (type.equals("C")) {
         this.parseDQRC(data, offset);
      } else if (type.equals("L")) {
         this.parseDQRL(data, offset);
      } else if (type.equals("H")) {
         this.parseDQRH(data, offset);
      } else if (type.equals("R")) {
         this.parseDQRR(data, offset);
      } else if (type.equals("M")) {
         this.parseDQRM(data, offset);
      }

   }

   private void parseDQRH(byte[] data, int offset) {
      this.icast.parseDQRH(data, offset);
   }

   private void parseDQRA(byte[] data, int offset) {
      offset = offset + 1;
      // Skips one more byte, then leaves out the last four bytes of the envelope; a 40-byte
      // envelope with offset 12 gives 40-1-1-2-12 = 24 bytes of text.
      int len = data.length - 1 - 1 - 2 - offset;
      String text = new String(data, offset, len);
      // When this phrase appears, the double logon is reported, the connection is closed, and
      // automatic retry is turned off.
      if (text.indexOf("double login") != -1) {
         this.idata.doubleLogon();
         this.idata.disconnect();
         this.idata.setAutoRetry(false);
      }

   }

   private void parseDQRF(byte[] data, int offset) {
      try {
         // Layout after the letter: three 10-byte fields, two 20-byte texts (the second decoded as
         // Big5), a field ending in a space, a 3-byte field, a 10-byte field, a flag byte, one
         // skipped byte, and two fields ending in '*'. Any bounds or encoding error is logged and
         // the record is dropped.
         String symbol = (new String(data, offset, 10)).toUpperCase().trim();
         offset += 10;
         String beName = (new String(data, offset, 10)).toUpperCase();
         this.storeSymName(symbol, beName);
         offset += 10;
         String code = (new String(data, offset, 10)).toUpperCase();
         offset += 10;
         String text20 = new String(data, offset, 20);
         offset += 20;
         String big5Text = new String(data, offset, 20, "Big5");
         offset += 20;
         int pos = TQMisc.FindCharInByteArray(' ', data, offset);
         // len counts up to and including pos, so this field keeps its closing space.
         int len = pos - offset + 1;
         String spaced = new String(data, offset, len);
         offset += len;
         String code3 = new String(data, offset, 3);
         offset += 3;
         String text10 = new String(data, offset, 10);
         offset += 10;
         String flag = new String(data, offset, 1);
         offset += 1;
         ++offset;
         pos = TQMisc.FindCharInByteArray('*', data, offset);
         len = pos - offset + 1;
         // len - 1 leaves out the '*', and advancing by len steps past it to the next field.
         String starField1 = new String(data, offset, len - 1);
         offset += len;
         pos = TQMisc.FindCharInByteArray('*', data, offset);
         len = pos - offset + 1;
         String starField2 = new String(data, offset, len - 1);
         this.icast.receiveDQRF(symbol, text20, big5Text, spaced, starField1, code3, starField2, text10, flag, code, beName);
      } catch (Exception e) {
         TQMisc.debugEx("TQParser.parseDQRF" + e.toString());
      }

   }

   private void parseHKK(byte[] data, int offset) {
      // The 2-byte code is always read at bytes 5 and 6, whatever offset is, and it is delivered
      // before the rest of the envelope is parsed.
      String code = new String(data, 5, 2);
      this.icast.receiveHKK(code);
      String flag = new String(data, offset, 1);
      offset = offset + 1;
      int len = data.length - offset - 2 - 1 - 1;
      String text = new String(data, offset, len);
      // 40 and 41 are '(' and ')'; the text between them is passed on with the flag. If substring
      // throws here, the exception reaches the catch in parseEnve.
      if (text.toUpperCase().indexOf("SYMBOL") != -1) {
         int start = text.indexOf(40) + 1;
         int end = text.indexOf(41);
         String symbol = text.substring(start, end);
         this.icast.receiveSymHKK(symbol, flag);
      }

   }

   private void parseDQRC(byte[] data, int offset) {
      try {
         String code = new String(data, 5, 2);
         String lastFlag = new String(data, offset, 1);
         offset = offset + 1;
         String key = new String(data, offset, 10);
         offset += 10;
         int len = data.length - offset - 2 - 1 - 1;
         String chunk = new String(data, offset, len, "Big5");
         // Parts are appended across calls until lastFlag is Y; the 10-byte key sent with the text
         // is the key of that last part.
         cp_buf += chunk;
         if (lastFlag.equals("Y")) {
            this.icast.receiveDQRC(code, key, cp_buf);
            cp_buf = "";
         }
      } catch (Exception e) {
         TQMisc.debugEx("TQParser.parseDQRC" + e.toString());
      }

   }

   private void parseDQRL(byte[] data, int offset) {
      try {
         String code = new String(data, 5, 2);
         int len = data.length - offset - 2 - 1 - 1;
         String text = new String(data, offset, len);
         this.icast.receiveDQRL(code, text);
      } catch (Exception e) {
         TQMisc.debugEx("TQParser.parseDQRL" + e.toString());
      }

   }

   /**
    * Returns the 20-byte header, the title ending in '*', and the body, which stops four bytes
    * before the end and is decoded as Big5 when the header starts with C, otherwise as GB2312. On
    * error it logs the raw envelope and returns three empty strings, so callers always get three
    * elements.
    */
   private String[] parseNewsHeader(byte[] data, int offset) {
      try {
         String header = new String(data, offset, 20);
         offset += 20;
         int end = offset;

         while(data[end] != 42) {
            ++end;
         }

         String title;
         // A '*' right after the header gives an empty title.
         if (end == offset) {
            title = "";
         } else {
            title = new String(data, offset, end - offset);
         }

         offset = end + 1;
         String charset;
         if (header.startsWith("C")) {
            charset = "Big5";
         } else {
            charset = "GB2312";
         }

         String body = new String(data, offset, data.length - 4 - offset, charset);
         return new String[]{header, title, body};
      } catch (Exception e) {
         TQMisc.debugEx(new String(data));
         TQMisc.debugEx("TQParser.parseNewsHeader()" + e.toString());
         return new String[]{"", "", ""};
      }
   }

   private void parseDQRR(byte[] data, int offset) {
      String flag = new String(data, offset, 1);
      String[] news = this.parseNewsHeader(data, offset + 1);
      boolean last = flag.equals("Y");
      // An item whose header holds 015 at positions 11 to 13 is passed on only when it is flagged
      // last; all other items are passed on. An empty header from a failed parse makes substring
      // throw, and parseEnve catches that exception.
      if (!news[0].substring(11, 14).equals("015") || last) {
         this.icast.receiveDQRR(last, news[0], news[1], news[2]);
      }

   }

   private void parseDQRM(byte[] data, int offset) {
      try {
         String header = new String(data, offset, 20);
         header.startsWith("C");
         offset += 20;
         // The text after the 20-byte header, without the last four bytes, is decoded as Big5.
         int len = data.length - 1 - 1 - 2 - offset;
         String text = new String(data, offset, len, "Big5");
         this.icast.receiveDQRM(header, text);
      } catch (Exception e) {
         TQMisc.debugEx("TQParser.parseDQRM" + e.toString());
      }

   }

   private void parseDUP(byte[] data, int offset) {
      // The byte at offset 10 is skipped and the subtype letter is read at 11, so handlers get
      // offset 12. The match is case-sensitive, unlike parseDQR.
      ++offset;
      String sub = new String(data, offset, 1);
      ++offset;
      if (sub.equals("i")) {
         this.parseDUPxi(data, offset);
      } else if (sub.equals("T")) {
         this.parseDUPxT(data, offset);
      } else if (sub.equals("N")) {
         this.parseDUPxN(data, offset);
      }

   }

   private void parseDUPxi(byte[] data, int offset) {
      try {
         // Reads repeated entries until a '.' (46) stands where an entry would begin; each entry
         // is a 5-byte id, one skipped byte, and a Big5 name ending in '~' (126). The flag is
         // always byte 10 of the envelope, and an empty name is sent as a single space.
         while(data[offset] != 46) {
            String flag = new String(data, 10, 1);
            String id = new String(data, offset, 5);
            offset += 5 + 1;

            int end;
            for(end = offset; data[end] != 126; ++end) {
               ;
            }

            String name = new String(data, offset, end - offset, "Big5");
            offset = end + 1;
            if (name.equals("")) {
               name = " ";
            }

            this.icast.receiveDUPxi(id, name, flag);
         }

      } catch (Exception e) {
         TQMisc.debugEx("TQParser.ParseDUPxi():" + e.toString());
      }
   }

   private void parseDUPxT(byte[] data, int offset) {
      // An 8-byte date is followed by a 6-byte time, split into hour, minute and second; for
      // example, 093015 becomes 09, 30 and 15.
      String date = new String(data, offset, 8);
      String time = new String(data, offset + 8, 6);
      String hour = time.substring(0, 2);
      String minute = time.substring(2, 4);
      String second = time.substring(4);
      this.icast.receiveDUPxT(date, hour, minute, second);
   }

   private void parseDUPxN(byte[] data, int offset) {
      String[] news = this.parseNewsHeader(data, offset);
      this.icast.receiveDUPxN(news[0], news[1], news[2]);
   }

   /**
    * An envelope shorter than 10 bytes cannot hold the tag at bytes 7 to 9, so it is skipped. Tags
    * are matched without regard to case, and handlers get offset 10, the first byte after the tag.
    * Runtime errors from handlers are logged here, so one bad envelope does not end the parse
    * thread.
    */
   private void parseEnve(byte[] data) {
      if (data == null || data.length < 10) {
         return;
      }

      String tag = new String(data, 7, 3);
      tag = tag.toUpperCase();
      // At most the first 200 bytes go to the log.
      int len = data.length < 200 ? data.length : 200;
      String head = new String(data, 0, len);
      TQMisc.debugMes("To parse " + tag + head);
      try {
         if (tag.equals("HDC")) {
            this.icomm.HDCReceived();
         } else if (tag.equals("HHI")) {
            this.icomm.HHIReceived();
            this.parseHHI(data);
         } else if (tag.equals("DQR")) {
            this.parseDQR(data, 10);
         } else if (tag.equals("DUP")) {
            this.parseDUP(data, 10);
         } else if (tag.equals("HKK")) {
            this.parseHKK(data, 10);
         }
      } catch (RuntimeException e) {
         TQMisc.debugEx("TQParser.parseEnve()" + e.toString());
      }

   }

   /**
    * Logs up to 98 bytes starting after the first byte, then returns whether checkEnve accepts the
    * data; when parseEnve calls this for an HHI envelope, the result is ignored.
    */
   public boolean parseHHI(byte[] data) {
      int len = data.length - 1 <= 98 ? data.length - 1 : 98;
      String text = new String(data, 1, len);
      TQMisc.debugLogon(text);
      if (!this.checkEnve(data)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean parseHHIExt(byte[] data, int length) {
      if (!this.parseHHI(data)) {
         return false;
      } else {
         int crPos = 0;

         // checkEnve has just found an EOT with CR after it, so this scan stops at the first CR in
         // the data.
         while(data[crPos] != TAG_NL) {
            ++crPos;
         }

         // Whatever follows the first CR is a further envelope.
         int restLen = length - crPos - 1;
         // length is the number of valid bytes; for example, with length 50 and the CR at 20,
         // bytes 21 to 49 (29 bytes) are parsed as a second envelope.
         if (restLen > 0) {
            byte[] rest = new byte[restLen];
            int src = crPos + 1;

            for(int i = 0; i < restLen; rest[i++] = data[src++]) {
               ;
            }

            this.parseEnve(rest);
         }

         return true;
      }
   }

   /**
    * Takes every envelope that is ready, pauses with TQMisc.faint(100L), and polls again until
    * destroy sets bExit.
    */
   public void run() {
      while(!this.bExit) {
         byte[] envelope;
         while((envelope = this.ipool.readPool()) != null) {
            this.parseEnve(envelope);
         }

         TQMisc.faint(100L);
      }

   }

   public void setICast(ICast icast) {
      this.icast = icast;
   }

   /**
    * The three references are replaced on every call, but the thread is created and started only
    * on the first call.
    */
   public void start(IData idata, TQComm icomm, IPool ipool) {
      this.idata = idata;
      this.icomm = icomm;
      this.ipool = ipool;
      if (this.parseThread == null) {
         this.parseThread = new Thread(this);
         this.parseThread.start();
      }

   }

   /**
    * A later DQRF record for the same symbol overwrites the earlier name.
    */
   private void storeSymName(String symbol, String beName) {
      if (this.tblSymbol != null) {
         this.tblSymbol.put(symbol, beName);
      }

   }
}
