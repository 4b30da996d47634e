/*
 * Splits each fixed-width quote record for one option into named fields and formats them into
 * eight display columns. valueUpdated stores the trimmed symbol and passes any non-blank record to
 * parseValue. parseValue slices the record at the offsets from ioption.getPs() and stores each
 * slice under the matching name from ioption.getUs(). It then reads the "S" field to choose the
 * call or put layout. Each column is built from one or two fields and left blank when their
 * numbers are zero or unreadable; a put uses the same columns in reverse order. After either
 * layout is built, the item reports itself through ioption.onValueUpdate, and clearLast empties
 * the parsed state between records.
 */
package model;

import data.IDUPListener;

import java.util.Hashtable;

import misc.TQMisc;

/**
 * Represents an individual option of an options series.
 * May be either a call or a put.
 */

public class TQOptionItem implements IDUPListener {
    
    /**
     * Slices of the last record between consecutive offsets. The slice after the final offset goes
     * only to datas, so the last element stays null. This is null before any parse and after
     * clearLast.
     */
    String[] vals = null;
    /**
     * Maps each field name from ioption.getUs() to its raw, untrimmed slice of the last record.
     * Entries are overwritten on each parse but never removed, so a name missing from the current
     * name list keeps its older value until clearLast.
     */
    Hashtable<String, String> datas = new Hashtable<String, String>();
    
    /**
     * The trimmed symbol from the last valueUpdated; "" at the start and after clearLast.
     */
    String symbol = "";
    /**
     * Eight display strings built by parseValue, each trimmed, and "" when its fields hold no
     * nonzero number. A call holds a given field at index i and a put holds it at index 7 - i.
     */
    String[] cols = new String[8];
    
    /**
     * Supplies the offsets and field names used to slice every record, and receives the
     * onValueUpdate callback.
     */
    IOption ioption;
    
    /**
     * Passed back unchanged as the first argument of every onValueUpdate call made by this item.
     */
    int unifyvalue;
    
    /**
     * Only stores the option source and key; nothing is parsed here, so getValue gives "" and
     * getCPPrice gives null until the first record arrives.
     */
    public TQOptionItem(IOption ioption, int unifyvalue) {
        
        this.ioption = ioption;
        this.unifyvalue = unifyvalue;
    }
    
    /**
     * Resets symbol, datas and vals, so getValue returns "" for every name and getCPPrice returns
     * null until the next record. cols is not touched and keeps the strings from the last call or
     * put parse.
     */
    public void clearLast() {
        
        symbol = "";
        datas.clear();
        vals = null;
    }
    
    /**
     * category, parameter, trade and symboldes are not read here. A blank value still updates the
     * symbol but leaves the parsed fields as they were. A null symbol throws before the symbol is
     * stored, and a null value throws after; both are only logged.
     */
    public void valueUpdated(int category, int parameter, String value,
                             boolean trade, String symbol, String symboldes) {
        
        try {
            
            this.symbol = symbol.trim();
            if(!value.trim().equals(""))
                parseValue(value);
        }
        catch(Exception ex) {
            // Failures are logged and swallowed, so no exception reaches the caller.
            TQMisc.debugEx("Exception at TQOptionItem.valueUpdated() " + ex.getMessage());
        }
    }
    
    /**
     * Re-sends the last notification without reparsing. The kind comes from the trimmed "S" field,
     * and nothing is sent when that field ends in neither "C" nor "P", as after clearLast, when it
     * is "".
     */
    public void updateCache() {
            
        String t = getValue("S");
        if(t != null) {
            if(t.trim().endsWith("C"))
                ioption.onValueUpdate(unifyvalue, "C", this);
            else if(t.trim().endsWith("P"))
                ioption.onValueUpdate(unifyvalue, "P", this);
        }
    }
    
    /**
     * The record must reach at least the last offset. A shorter one throws partway through
     * slicing, and the outer catch logs it, leaving datas partly updated and cols unchanged, with
     * no notification.
     */
    public void parseValue(String value) {
        

        try {
            
            // ps and us are read fresh on every call and used in parallel, so us needs at least as
            // many names as ps has offsets.
            int[] ps = ioption.getPs();
            String[] us = ioption.getUs();
            
            // A new array on every parse, so getCPPrice never mixes slices from two records.
            vals = new String[ps.length];
            
            for(int i=0; i<ps.length; i++) {
                
                // Example: with ps = {0, 4, 9} and value "ABCD12345XY", vals becomes {"ABCD",
                // "12345", null} and datas maps us[0], us[1] and us[2] to "ABCD", "12345" and
                // "XY".
                if(i+1 < ps.length) {
                    vals[i] = value.substring(ps[i], ps[i+1]);
                    datas.put(us[i], value.substring(ps[i], ps[i+1]));
                }
                else
                    datas.put(us[i], value.substring(ps[i]));
            }
            
            // The raw "S" slice is tested here without trimming, unlike in updateCache, so a slice
            // ending in padding selects neither layout; then cols keep their old strings and
            // nothing is sent.
            String t = getValue("S");
            if(t != null && t.endsWith("C")) {
                
                for(int i=0; i<cols.length; i++) {
                    
                    String s = "";
                    
                    // Column 0 of a call is the trimmed "I" field, shown as is.
                    if(i == 0)
                        s = getValue("I").trim();
                    else if(i == 1) {
                        
                        double bid = 0;
                        double ask = 0;
                        
                        // "0" (the digit) and "O" (the letter) are two separate field names.
                        String b = getValue("0").trim();
                        String a = getValue("O").trim();
                        
                        try {
                            
                            // bid is set only when b contains "/" or ends in "S". A bare number
                            // such as "1.25" leaves bid at 0, so the column then depends on ask.
                            // For "1.25/3", b becomes "1.25" and bid becomes 1.25.
                            int io = b.indexOf("/");
                            if(io != -1) {
                                
                                b = b.substring(0, io);
                                bid = Double.valueOf(b);
                            }
                            
                            try {
                                
                                // Strips one trailing "S", so "1.25S" gives bid 1.25, while b
                                // keeps the "S" in the displayed text. If this parse fails, the
                                // value from the slash cut stays.
                                if(b.endsWith("S"))
                                    bid = Double.valueOf(b.substring(0, b.length() - 1));
                            }
                            catch(NumberFormatException nfe) {
                                // keep the value parsed before the suffix check
                            }
                        }
                        catch(NumberFormatException nfe) {
                            
                            // Reached only when the text before "/" is not a number.
                            bid = 0;
                        }
                        
                        try {
                            
                            ask = Double.valueOf(a);
                        }
                        catch(NumberFormatException nfe) {
                            
                            ask = 0;
                        }
                        
                        // Example: b "1.25/3" and a "1.30" give "1.25/1.30". When both are zero or
                        // unreadable, the column stays blank.
                        if(bid != 0 || ask != 0)
                            s = b + "/" + a;
                    }
                    else if(i == 2) {
                        
                        // The untrimmed slice is kept for display and trimmed later at cols[i].
                        s = getValue("6");
                        
                        String vol = s.trim();
                        long volume = -1;
                        
                        try {
                            
                            volume = Long.parseLong(vol);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        // Only a positive whole number survives. "0", "-5" or an unparseable
                        // "12.5" all leave volume at -1 or below and blank the column.
                        if(volume <= 0)
                            s = "";
                    }
                    else if(i == 3) {
                        
                        s = getValue("Z");
                        
                        String net = s.trim();
                        
                        // The sign is dropped only for the test. "-0.35" parses as 0.35 and is
                        // shown as "-0.35", while "+0.00" or an unreadable value blanks the
                        // column.
                        if(net.startsWith("+") || net.startsWith("-"))
                            net = net.substring(1);
                        
                        double netd = -1;
                        
                        try {
                            
                            netd = Double.valueOf(net);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(netd <= 0)
                            s = "";
                    }
                    else if(i == 4) {
                        
                        String _last = getValue("3").trim();
                        String _time = getValue("7").trim();
                        
                        double last = 0.0;
                        
                        try {
                                    
                            // The price is the text before the first "(", else before the first
                            // "S", then "A", then "B" in that order, else the whole field. For
                            // "2.10(" this gives 2.10.
                            int io = _last.indexOf("(");
                            if(io == -1) {
                                
                                io = _last.indexOf("S");
                                if(io == -1) {
                                    
                                    io = _last.indexOf("A");
                                    if(io == -1) {
                                 
                                        io = _last.indexOf("B");
                                        if(io == -1)
                                            last = Double.valueOf(_last.trim());
                                        else {
                                            
                                            last = Double.valueOf(_last.substring(0, io));
                                        }
                                    }
                                    else {
                                        
                                        last = Double.valueOf(_last.substring(0, io));
                                    }
                                }
                                else {
                                    
                                    last = Double.valueOf(_last.substring(0, io));
                                }
                                
                            }
                            else {
                                
                                last = Double.valueOf(_last.substring(0, io));
                            }
                        }
                        catch(NumberFormatException nfe) {
                            
                            last = 0.0;
                        }
                                    
                        // An unparseable time falls back to 0, so an unreadable last price and
                        // time together blank the column.
                        int time = 0;
                                    
                        try {
                                    
                            // The time is the integer before ")" or else the whole field. "15)"
                            // gives 15, so with "2.10(" the column reads "2.10(15)".
                            int io = _time.indexOf(")");
                            if(io != -1) {
                                
                                time = Integer.parseInt(_time.substring(0, io).trim());
                            }
                            else
                                time = Integer.parseInt(_time.trim());
                        }
                        catch(NumberFormatException nfe) {
                            
                            time = 0;
                        }
                        
                        // Both texts are joined with no separator and kept when only one of the
                        // two numbers is nonzero.
                        if(last != 0.0 || time != 0)
                            s = _last + _time;
                    }
                    else if(i == 5) {

                        // Joins "1" with "!" using the same rule as the last-price column: a
                        // number before "(" and an integer before ")". An unreadable part stays 0
                        // through the empty catch.
                        String _bids = getValue("1").trim();
                        // Not trimmed, so any inner spacing stays inside the joined text; only the
                        // ends are trimmed at cols[i].
                        String _bidd = getValue("!");
                                    
                        double bids = 0.0;
                                    
                        try {
                                    
                            int io = _bids.indexOf("(");
                            if(io != -1) {
                                
                                bids = Double.valueOf(_bids.substring(0, io));
                            }
                            else
                                bids = Double.valueOf(_bids);
                        }
                        catch(NumberFormatException nfe) {
                        }
                                    
                        int biddv = 0;
                                    
                        try {
                                    
                            int io = _bidd.indexOf(")");
                            if(io != -1) {
                                
                                biddv = Integer.parseInt(_bidd.substring(0, io).trim());
                            }
                            else
                                biddv = Integer.parseInt(_bidd.trim());
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(bids != 0.0 || biddv != 0)
                            s = _bids + _bidd;
                    }
                    else if(i == 6) {
                        
                        // Mirror of the previous column, using "2" and "@" instead of "1" and "!".
                        String _asks = getValue("2").trim();
                        String _askd = getValue("@");
                        
                        double asks = 0.0;
                        
                        try {
                                    
                            int io = _asks.indexOf("(");
                            if(io != -1) {
                                
                                asks = Double.valueOf(_asks.substring(0, io));
                            }
                            else
                                asks = Double.valueOf(_asks);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        int askdv = 0;
                        
                        try {
                                        
                            // getValue returns the same stored string as _askd, so this index
                            // applies to _askd.
                            int io = getValue("@").indexOf(")");
                            if(io != -1) {
                                                
                                askdv = Integer.parseInt(_askd.substring(0, io).trim());
                            }
                            else
                                askdv = Integer.parseInt(_askd.trim());
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(asks != 0.0 || askdv != 0)
                            s = _asks + _askd;
                    }
                    else if(i == 7) {
                      
                        // Only the part of "4" before "/" is kept, both for parsing and in the
                        // output. For example, "0.8/2" and "0.9" give "0.8/0.9".
                        String sa = getValue("4").trim();
                        String sd = getValue("5").trim();
                        
                        double sai = 0;
                        double say = 0;
                        
                        try {
                            
                            int io = sa.indexOf("/");
                            if(io != -1)
                                sa = sa.substring(0, io);
                            
                            sai = Double.valueOf(sa);
                        }
                        catch(NumberFormatException nfe) {
                            
                            sai = 0;
                        }
                        
                        try {
                            
                            // "5" is parsed whole; it has no slash cut.
                            say = Double.valueOf(sd);
                        }
                        catch(NumberFormatException nfe) {
                            
                            say = 0;
                        }
                        
                        if(sai != 0 || say != 0)
                            s = sa + "/" + sd;
                    }
                    
                    // s is never null because getValue returns "" for missing names.
                    cols[i] = s.trim();
                }
                
                // Sent only after all eight columns are filled, so the listener sees a complete
                // call row.
                ioption.onValueUpdate(unifyvalue, "C", this);
           }
            else if(t != null && t.endsWith("P")) {
                
                // puts fill the columns in mirrored order
                for(int i=0; i<cols.length; i++) {
                    
                    String s = "";
                    
                    // The field in call column 0 goes to put column 7, and so on down to put
                    // column 0, which gets the "4"/"5" pair. Each field is parsed exactly as in
                    // the call branch.
                    if(i == 7)
                        s = getValue("I").trim();
                    else if(i == 6) {
                        
                        double bid = 0;
                        double ask = 0;
                        
                        String b = getValue("0").trim();
                        String a = getValue("O").trim();
                        
                        try {
                            
                            int io = b.indexOf("/");
                            if(io != -1) {
                                
                                b = b.substring(0, io);
                                bid = Double.valueOf(b);
                            }
                            
                            try {
                                
                                if(b.endsWith("S"))
                                    bid = Double.valueOf(b.substring(0, b.length() - 1));
                            }
                            catch(NumberFormatException nfe) {
                                // keep the value parsed before the suffix check
                            }
                        }
                        catch(NumberFormatException nfe) {
                            
                            bid = 0;
                        }
                        
                        try {
                            
                            ask = Double.valueOf(a);
                        }
                        catch(NumberFormatException nfe) {
                            
                            ask = 0;
                        }
                        
                        // Same bid/ask rule as call column 1: "1.25/3" with "1.30" gives
                        // "1.25/1.30".
                        if(bid != 0 || ask != 0)
                            s = b + "/" + a;
                    }
                    else if(i == 5) {
                        
                        s = getValue("6");
                        
                        String vol = s.trim();
                        long volume = -1;
                        
                        try {
                            
                            volume = Long.parseLong(vol);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(volume <= 0)
                            s = "";
                    }
                    else if(i == 4) {
                        
                        s = getValue("Z");
                        
                        String net = s.trim();
                        
                        if(net.startsWith("+") || net.startsWith("-"))
                            net = net.substring(1);
                        
                        double netd = -1;
                        
                        try {
                            
                            netd = Double.valueOf(net);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(netd <= 0)
                            s = "";
                    }
                    else if(i == 3) {
                        
                        String _last = getValue("3").trim();
                        String _time = getValue("7").trim();
                        
                        double last = 0.0;
                        
                        try {
                                    
                            int io = _last.indexOf("(");
                            if(io == -1) {
                                
                                io = _last.indexOf("S");
                                if(io == -1) {
                                    
                                    io = _last.indexOf("A");
                                    if(io == -1) {
                                 
                                        io = _last.indexOf("B");
                                        if(io == -1)
                                            last = Double.valueOf(_last.trim());
                                        else {
                                            
                                            last = Double.valueOf(_last.substring(0, io));
                                        }
                                    }
                                    else {
                                        
                                        last = Double.valueOf(_last.substring(0, io));
                                    }
                                }
                                else {
                                    
                                    last = Double.valueOf(_last.substring(0, io));
                                }
                                
                            }
                            else {
                                
                                last = Double.valueOf(_last.substring(0, io));
                            }
                        }
                        catch(NumberFormatException nfe) {
                            
                            last = 0.0;
                        }
                                    
                        int time = 0;
                                    
                        try {
                                    
                            int io = _time.indexOf(")");
                            if(io != -1) {
                                
                                time = Integer.parseInt(_time.substring(0, io).trim());
                            }
                            else
                                time = Integer.parseInt(_time.trim());
                        }
                        catch(NumberFormatException nfe) {
                            
                            time = 0;
                        }
                        
                        // Same joining as call column 4: "2.10(" with "15)" gives "2.10(15)".
                        if(last != 0.0 || time != 0)
                            s = _last + _time;
                    }
                    else if(i == 2) {

                        String _bids = getValue("1").trim();
                        String _bidd = getValue("!");
                                    
                        double bids = 0.0;
                                    
                        try {
                                    
                            int io = _bids.indexOf("(");
                            if(io != -1) {
                                
                                bids = Double.valueOf(_bids.substring(0, io));
                            }
                            else
                                bids = Double.valueOf(_bids);
                        }
                        catch(NumberFormatException nfe) {
                        }
                                    
                        int biddv = 0;
                                    
                        try {
                                    
                            int io = _bidd.indexOf(")");
                            if(io != -1) {
                                
                                biddv = Integer.parseInt(_bidd.substring(0, io).trim());
                            }
                            else
                                biddv = Integer.parseInt(_bidd.trim());
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(bids != 0.0 || biddv != 0)
                            s = _bids + _bidd;
                    }
                    else if(i == 1) {
                        
                        String _asks = getValue("2").trim();
                        String _askd = getValue("@");
                        
                        double asks = 0.0;
                        
                        try {
                                    
                            int io = _asks.indexOf("(");
                            if(io != -1) {
                                
                                asks = Double.valueOf(_asks.substring(0, io));
                            }
                            else
                                asks = Double.valueOf(_asks);
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        int askdv = 0;
                        
                        try {
                                        
                            int io = getValue("@").indexOf(")");
                            if(io != -1) {
                                                
                                askdv = Integer.parseInt(_askd.substring(0, io).trim());
                            }
                            else
                                askdv = Integer.parseInt(_askd.trim());
                        }
                        catch(NumberFormatException nfe) {
                        }
                        
                        if(asks != 0.0 || askdv != 0)
                            s = _asks + _askd;
                    }
                    else if(i == 0) {
                      
                        String sa = getValue("4").trim();
                        String sd = getValue("5").trim();
                        
                        double sai = 0;
                        double say = 0;
                        
                        try {
                            
                            int io = sa.indexOf("/");
                            if(io != -1)
                                sa = sa.substring(0, io);
                            
                            sai = Double.valueOf(sa);
                        }
                        catch(NumberFormatException nfe) {
                            
                            sai = 0;
                        }
                        
                        try {
                            
                            say = Double.valueOf(sd);
                        }
                        catch(NumberFormatException nfe) {
                            
                            say = 0;
                        }
                        
                        if(sai != 0 || say != 0)
                            s = sa + "/" + sd;
                    }
                    
                    cols[i] = s.trim();
                }
                // Same callback as for calls, told apart only by the "P" kind.
                ioption.onValueUpdate(unifyvalue, "P", this);
            }
        }
        catch(Exception ex) {
            // Any exception during slicing or formatting lands here, including a short record or a
            // name list shorter than the offsets. Fields already stored stay in datas.
            TQMisc.debugEx("Exception at TQOptionItem.parseValue() " + ex.getMessage());
        }
    }
    
    /**
     * Returns the first slice, between ps[0] and ps[1], trimmed. It is null before any parse,
     * after clearLast, or when there were no offsets.
     */
    public String getCPPrice() {
        
        String[] v = vals;
        if(v != null && v.length > 0)
            return v[0].trim();
        
        return null;
    }
    
    /**
     * A missing name gives "" rather than null. The formatting code relies on this when it trims
     * and searches results without null checks.
     */
    public String getValue(String k) {
        
        String lv = datas.get(k);
        if(lv != null)
            return lv;
        
        return "";
    }
    
    /**
     * Returns the trimmed symbol from the last valueUpdated, or "" at the start and after
     * clearLast.
     */
    public String getSymbol() {
        
        return symbol;
    }
}
