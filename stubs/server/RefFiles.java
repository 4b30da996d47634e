// Stand-in for the quote server that the app talks to (the real one can't be had here): reference files.
// Builds the files the app downloads after logon (RFV/DFV, RDL/BOD/DDT/EOD) from the same data the
// server quotes: newsgroupname.txt, broker_e.txt, broker_c.txt and tqsymbols.hkse/.indices/.hkfe/.forex/
// .menu, as Big5 text with CRLF line ends in the layouts their readers in the app parse.
package server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RefFiles {
    final Map<String, byte[]> files = new LinkedHashMap<>();

    RefFiles(Market m, NewsDesk news) {
        Text t = new Text();
        t.line("[CHINESE]");
        for (String[] g : news.groups) t.line(g[0] + "=G" + g[0] + "," + g[2]);
        t.line("[ENGLISH]");
        for (String[] g : news.groups) t.line(g[0] + "=G" + g[0] + "," + g[1]);
        files.put("newsgroupname.txt", t.bytes());

        // fixed columns: code in 0-7, second code in 9-16 (none), name from 18
        for (int lang = 0; lang < 2; lang++) {
            Text b = new Text();
            for (Map.Entry<String, String[]> e : m.brokers.entrySet())
                b.line(Wire.pad(e.getKey(), 8) + " " + Wire.pad("", 8) + " " + e.getValue()[lang]);
            files.put(lang == 0 ? "broker_e.txt" : "broker_c.txt", b.bytes());
        }

        Text hk = new Text();
        hk.line("# HK securities: code=English name,Chinese name");
        hk.line("[Main]");
        symbols(hk, m, Instrument.Kind.STOCK, true);
        hk.line("[Warrant]");
        symbols(hk, m, Instrument.Kind.WARRANT, true);
        files.put("tqsymbols.hkse", hk.bytes());

        Text ix = new Text();
        ix.line("[Indices]");
        symbols(ix, m, Instrument.Kind.INDEX, false);
        files.put("tqsymbols.indices", ix.bytes());

        Text fe = new Text();
        fe.line("[Futures]");
        symbols(fe, m, Instrument.Kind.FUTURE, false);
        fe.line("[Options]");
        symbols(fe, m, Instrument.Kind.OPTION, false);
        files.put("tqsymbols.hkfe", fe.bytes());

        Text fx = new Text();
        fx.line("[Forex]");
        symbols(fx, m, Instrument.Kind.FOREX, false);
        files.put("tqsymbols.forex", fx.bytes());

        Text menu = new Text();
        menu.line("[Main]");
        menu.line("HKSE=HK Stocks,香港股票");
        menu.line("HKFE=HK Futures,香港期貨");
        menu.line("INDICES=Indices,指數");
        menu.line("FOREX=Forex,外匯");
        menu.line("[HKSE]");
        menu.line("Main=Main Board,主板,hkexs.fpg");
        menu.line("Warrant=Warrants,窩輪,hkexw.fpg");
        menu.line("[HKFE]");
        menu.line("Futures=Futures,期貨");
        menu.line("Options=Options,期權");
        menu.line("[INDICES]");
        menu.line("Indices=Indices,指數");
        menu.line("[FOREX]");
        menu.line("Forex=Forex,外匯");
        files.put("tqsymbols.menu", menu.bytes());
    }

    private static void symbols(Text t, Market m, Instrument.Kind kind, boolean hkOnly) {
        List<Instrument> list = m.all.values().stream().filter(i -> i.kind == kind && (!hkOnly || i.hkSecurity())).toList();
        for (Instrument i : list) t.line(i.code + "=" + i.nameEn.replace(",", " ") + "," + i.nameZh.replace(",", " "));
    }

    private static final class Text {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        void line(String s) {
            byte[] x = (s + "\r\n").getBytes(Wire.BIG5);
            b.write(x, 0, x.length);
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }
}
