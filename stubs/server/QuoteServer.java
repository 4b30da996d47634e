// Stand-in for the quote server that the app talks to (the real one can't be had here): the server.
// Listens on 127.0.0.1 only, logs subscribers on against stubs/data/users.txt (a second logon with an id
// in use sends "double login" to the first connection), sends the time record every few seconds, and
// takes commands on its standard input (or the same calls from tests): trade, news, msg, kick, drop.
// With --http-port (or startHttp) it also serves stubs/data/HostMap.txt over HTTPS, to the app's request through a proxy
// (CONNECT, then TLS with stubs/data/quote-hosts.p12: a test key and certificate for www.quote-hosts.example, password "stand-in").
//   javac -encoding UTF-8 -d target/stub-server stubs/server/*.java && java -cp target/stub-server server.QuoteServer --port 4200 [--http-port 8080]
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class QuoteServer {
    /** Hong Kong time, the market's clock. */
    public static final ZoneId HK = ZoneId.of("Asia/Hong_Kong");
    /** The HTTPS key store in the data directory (PKCS12) and its password; tests trust its certificate. */
    public static final String TLS_STORE = "quote-hosts.p12", TLS_PASSWORD = "stand-in";

    final Market market;
    final NewsDesk news;
    final RefFiles files;
    /** File time sent in DFV: the start of this server, so a restarted server's files are fetched again. */
    final long filesTime;
    private final Clock clock;
    private final Path dataDir;
    private final Set<String> users = new HashSet<>();
    private final int port;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Session> byId = new ConcurrentHashMap<>();
    private ServerSocket listener;
    private ServerSocket proxy;
    private ScheduledExecutorService timer;
    private volatile PrintStream log;

    /** A server on 127.0.0.1:port (0 = any free port) serving the data files in dataDir. */
    public QuoteServer(Path dataDir, int port) throws IOException {
        this(dataDir, port, Clock.system(HK));
    }

    /** The same with a given clock (its zone is taken as Hong Kong time), for tests that need fixed times. */
    public QuoteServer(Path dataDir, int port, Clock clock) throws IOException {
        this.port = port;
        this.dataDir = dataDir;
        this.clock = clock.withZone(HK);
        this.market = new Market(dataDir, this.clock);
        this.news = new NewsDesk(dataDir, market.history);
        this.files = new RefFiles(market, news);
        this.filesTime = this.clock.instant().getEpochSecond();
        for (String line : Files.readAllLines(dataDir.resolve("users.txt"), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) users.add(line.trim());
    }

    public synchronized void start() throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "quote-server-timer"));
        timer.scheduleAtFixedRate(() -> {
            LocalDateTime utc = LocalDateTime.ofInstant(clock.instant(), ZoneOffset.UTC);
            for (Session s : sessions) s.time(utc);
        }, 2, 3, TimeUnit.SECONDS);
        ServerSocket l = listener;
        daemon(() -> {
            while (!l.isClosed()) {
                try {
                    Socket s = l.accept();
                    s.setTcpNoDelay(true);
                    Session session = new Session(this, s);
                    sessions.add(session);
                    log("connection from " + session.peer());
                    daemon(session, "quote-session").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "quote-server-accept").start();
        log("quote server listening on 127.0.0.1:" + getPort() + " (session " + market.history.session + ")");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * An HTTPS proxy on 127.0.0.1:httpPort (0 = any free port) for the app's https://www.quote-hosts.example/temp/HostMap.txt:
     * it answers the CONNECT itself, speaks TLS with the key in TLS_STORE and sends HostMap.txt, with this server's
     * port for {port}, for /temp/HostMap.txt. Returns its port; stop() ends it.
     */
    public synchronized int startHttp(int httpPort) throws IOException {
        SSLSocketFactory tls;
        try (InputStream in = Files.newInputStream(dataDir.resolve(TLS_STORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TLS_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("no TLS key in " + dataDir.resolve(TLS_STORE), e);
        }
        ServerSocket l = proxy = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!l.isClosed()) {
                try {
                    Socket s = l.accept();
                    daemon(() -> tunnel(s, tls), "quote-server-https").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "quote-server-https-accept").start();
        log("HostMap.txt served through the HTTPS proxy on 127.0.0.1:" + l.getLocalPort());
        return l.getLocalPort();
    }

    /** One proxy connection: CONNECT answered here, then TLS and one request inside the tunnel. */
    private void tunnel(Socket s, SSLSocketFactory tls) {
        try (s) {
            s.setSoTimeout(10000);
            String[] connect = requestLine(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (!connect[0].equals("CONNECT")) {
                log("https proxy: no CONNECT but " + connect[0] + " " + connect[1] + " from " + s.getRemoteSocketAddress());
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // layered, then turned to server mode: Conscrypt (the provider under Robolectric) lacks createSocket(s, consumed, autoClose)
            try (SSLSocket t = (SSLSocket) tls.createSocket(s, null, s.getPort(), true)) {
                t.setUseClientMode(false);
                String[] get = requestLine(t.getInputStream());
                log("https " + get[0] + " " + get[1] + " from " + s.getRemoteSocketAddress() + " (CONNECT " + connect[1] + ")");
                byte[] body = get[1].equals("/temp/HostMap.txt") ? hostMap() : new byte[0];
                String status = body.length > 0 ? "200 OK" : "404 Not Found";
                OutputStream o = t.getOutputStream();
                o.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                o.write(body);
                o.flush();
            }
        } catch (IOException | RuntimeException e) {
            log("https proxy: " + e);
        }
    }

    /** The method and target of an HTTP request whose head, up to its empty line, is read from in (no further). */
    private static String[] requestLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0 || head.length() > 8192) throw new IOException("no HTTP request head");
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n")).split(" ", 3);
    }

    /** HostMap.txt with this server's port for {port}. */
    private byte[] hostMap() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(dataDir.resolve("HostMap.txt"), StandardCharsets.UTF_8))
            sb.append(line.startsWith("#") ? line : line.replace("{port}", Integer.toString(getPort()))).append("\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int getPort() {
        return listener == null ? port : listener.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException e) {
            // closed
        }
        if (timer != null) timer.shutdownNow();
        try {
            if (proxy != null) proxy.close();
        } catch (IOException e) {
            // closed
        }
        for (Session s : sessions) s.close();
        sessions.clear();
        byId.clear();
    }

    /** Where to print what happens (logons, commands); null for silence, the default in tests. */
    public void setLog(PrintStream out) {
        log = out;
    }

    void log(String s) {
        PrintStream p = log;
        if (p != null) p.println(s);
    }

    // ---- what the command line and tests can do ----

    /**
     * A trade of qty at price in code (e.g. "5", "H5", "HSIZ6"): last, change, change %, high, low,
     * volume, turnover, depth and every page built on them change, and subscribers get the new values.
     */
    public void trade(String code, double price, long qty) {
        Instrument i = market.trade(code, price, qty);
        log("trade " + i.code + " " + Market.px(i, price) + " x " + qty + ": volume " + i.volume + ", change " + Market.signed(i.change(), i.dec(i.last)));
        for (Session s : sessions) s.refresh();
    }

    /** A trade taken from a session's request: run apart so that no session lock is held meanwhile. */
    void tradeLater(String code, double price, long qty) {
        timer.execute(() -> {
            try {
                trade(code, price, qty);
            } catch (RuntimeException e) {
                log("price edit ignored: " + e.getMessage());
            }
        });
    }

    /** A news headline in English and Chinese, group 001, pushed to the sessions that follow news. */
    public void news(String headline) {
        news('E', "001", "", headline, headline);
        news('C', "001", "", headline, headline);
    }

    /** A headline in one language ('E' or 'C'), group number, stock codes ("5,700"), with its story. */
    public void news(char lang, String group, String codes, String headline, String story) {
        NewsDesk.Item it = news.add(lang == 'C' ? 'C' : 'E', LocalDateTime.now(clock), group, codes, headline, story);
        log("news " + it.register() + " " + headline);
        for (Session s : sessions) s.pushNews(it);
    }

    /** A server message to every logged-on session (shown by the app as a message dialog). */
    public void message(String text) {
        for (Session s : sessions) if (s.loggedOn) s.message(text);
    }

    /** Sends HDC (the client reconnects) to the sessions of id, or to all with null. */
    public void kick(String id) {
        for (Session s : sessions) if (s.loggedOn && (id == null || id.equals(s.id))) s.disconnect();
    }

    /** Closes the sockets of id, or of all with null, without a word. */
    public void drop(String id) {
        for (Session s : sessions) if (id == null || id.equals(s.id)) s.close();
    }

    /** Subscriber ids logged on now. */
    public List<String> loggedOnIds() {
        return new ArrayList<>(byId.keySet());
    }

    /** The value the server sends for a storage char of a symbol, e.g. value("5", '3') is the last price. */
    public String value(String code, char item) {
        Instrument i = market.lookup(code);
        return i == null ? null : market.field(i, item);
    }

    // ---- logon bookkeeping ----

    boolean accepts(String id) {
        return users.contains(id);
    }

    void loggedOn(Session s) {
        Session old = byId.put(s.id, s);
        log("logon " + s.id + " from " + s.peer());
        if (old != null && old != s) {
            log("double login of " + s.id + ": telling " + old.peer());
            old.message("double login: subscriber " + s.id + " has logged on elsewhere");
            timer.schedule(old::close, 5, TimeUnit.SECONDS);
        }
    }

    void loggedOff(Session s) {
        sessions.remove(s);
        if (byId.remove(s.id, s)) log("logoff " + s.id);
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int port = 4200, httpPort = -1;
        Path data = Path.of("stubs", "data");
        for (int k = 0; k + 1 < args.length; k += 2) {
            if (args[k].equals("--port")) port = Integer.parseInt(args[k + 1]);
            else if (args[k].equals("--data")) data = Path.of(args[k + 1]);
            else if (args[k].equals("--http-port")) httpPort = Integer.parseInt(args[k + 1]);
        }
        if (!Files.isRegularFile(data.resolve("users.txt"))) {
            System.err.println("no data files in " + data.toAbsolutePath() + " (run from the project root or give --data <dir>)");
            System.exit(2);
        }
        QuoteServer s = new QuoteServer(data, port);
        s.setLog(System.out);
        s.start();
        if (httpPort >= 0) s.startHttp(httpPort);
        System.out.println("commands: trade <code> <price> <qty> | news <headline> | msg <text> | kick [id] | drop [id] | who | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1].trim() : "";
            try {
                switch (w[0]) {
                    case "" -> { }
                    case "trade" -> {
                        String[] a = rest.split("\\s+");
                        if (a.length != 3) throw new IllegalArgumentException("usage: trade <code> <price> <qty>");
                        s.trade(a[0], Double.parseDouble(a[1]), Long.parseLong(a[2]));
                    }
                    case "news" -> {
                        if (rest.isEmpty()) throw new IllegalArgumentException("usage: news <headline>");
                        s.news(rest);
                    }
                    case "msg" -> s.message(rest);
                    case "kick" -> s.kick(rest.isEmpty() ? null : rest);
                    case "drop" -> s.drop(rest.isEmpty() ? null : rest);
                    case "who" -> System.out.println("logged on: " + s.loggedOnIds());
                    case "quit", "exit" -> {
                        s.stop();
                        return;
                    }
                    default -> System.out.println("unknown command: " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        // standard input closed: keep serving until killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }
}
