// Stand-in for the quote server that the app talks to (the real one can't be had here): the news desk.
// Headlines and stories from stubs/data/news.txt in English and Chinese, the news groups, and headlines
// added while it runs. Each headline has the app's 20-char register: language (E, or C for Big5), the
// 10-digit time yyMMddHHmm, the 3-digit group and a 6-digit serial.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class NewsDesk {
    record Item(String register, char lang, LocalDateTime time, String group, String codes, String headline, String story) {
        long time10() {
            return Long.parseLong(register.substring(1, 11));
        }

        /** Symbol keys as the client reads them: first char skipped, then comma-separated codes. */
        String keys() {
            return "," + codes;
        }

        /** Headline text: an 8-char time prefix, then "*" when there is no story. */
        String text() {
            return time.format(DateTimeFormatter.ofPattern("HH:mm")) + "   " + (story.isEmpty() ? "*" : "") + headline;
        }
    }

    /** group number, English header, Chinese header */
    final List<String[]> groups = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private int serial;

    NewsDesk(Path dir, History history) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("newsgroups.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            groups.add(line.split("\\|", -1));
        }
        for (String line : Files.readAllLines(dir.resolve("news.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < 7) throw new IOException("news.txt: expected 7 fields: " + line);
            LocalDateTime t = history.dateOf(Integer.parseInt(f[0])).atTime(LocalTime.parse(f[1]));
            add(f[2].charAt(0), t, f[3], f[4], f[5], f[6].replace("\\n", "\n"));
        }
    }

    /** Adds a headline (no tab, CR or LF in it) and returns it. */
    synchronized Item add(char lang, LocalDateTime t, String group, String codes, String headline, String story) {
        String reg = lang + t.format(DateTimeFormatter.ofPattern("yyMMddHHmm")) + String.format("%03d", Integer.parseInt(group.trim()))
                + String.format("%06d", ++serial);
        Item i = new Item(reg, lang, t, group, codes.replace(" ", ""), headline.replaceAll("[\\t\\r\\n]", " "), story);
        items.add(i);
        return i;
    }

    /** Headlines of a language newer than the time the client already has, oldest first. */
    synchronized List<Item> since(char lang, long time10) {
        List<Item> out = new ArrayList<>();
        for (Item i : items) if (i.lang() == lang && i.time10() > time10) out.add(i);
        out.sort(Comparator.comparing(Item::time).thenComparing(Item::register));
        return out;
    }

    synchronized Item story(String register) {
        for (Item i : items) if (i.register().equals(register)) return i;
        return null;
    }
}
