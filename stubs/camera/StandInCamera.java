/*
 * Stand-in for the dash camera. The camera is a device, not something this project builds; this
 * file plays it, over HTTP on 127.0.0.1, on a folder that plays its SD card (see CAMERA.md).
 *
 * Serves:  GET /cdv/cammenu.xml    the menus of stubs/camera/cammenu.xml, each with its current sel
 *          GET /cgi-bin/Config.cgi action=dir | get | set | del
 *          GET /SD/<folder>/<name>  the file's bytes
 *          GET /thumb/<folder>/<name>  the .JPG of the same base name beside a clip, else 404
 * Every reply is computed from the card folder and the settings held here; nothing is canned.
 * Does NOT serve: the RTSP live stream (rtsp://ip/liveRTSP/av4), anything on UDP port 49142.
 * It encodes no video: the clips it "records" are small placeholder files; photos are tiny JPEGs.
 *
 * Run from the project root:  java stubs/camera/StandInCamera.java <port> [card folder]
 * (port 0 = any free port; no card folder = no SD card). Tests: new StandInCamera(card).start().
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInCamera {
    private static final String MENU_FILE = "stubs/camera/cammenu.xml";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final String OK = "0\nOK\n";
    private static final String FAIL = "703\nFail\n";          // unknown or malformed request
    private static final String NO_FILE = "704\nFail\n";       // del: no such file on the card
    private static final String NO_CARD = "718\nSD card error\n";
    private static final String RECORD_STATUS = "Camera.Preview.MJPEG.status.record";
    private static final List<String> FOLDERS = Arrays.asList("DCIM", "Event", "Photo", "Share");

    /** One menu of cammenu.xml; items keep their order (id -> text). No items = the clock. */
    private static final class Menu {
        final String id, title;
        final Map<String, String> items = new LinkedHashMap<>();
        String sel;
        Menu(String id, String title) { this.id = id; this.title = title; }
    }

    private final File card;
    private final Map<String, Menu> menus = new LinkedHashMap<>();
    private final Map<String, String> props = new HashMap<>();
    private boolean recording;
    private long recordStart;
    private long clockOffset;  // camera clock minus real time, in ms
    private HttpServer server;
    private ExecutorService pool;

    /** @param card the folder that plays the SD card, or null for "no SD card" */
    public StandInCamera(File card) {
        this.card = card;
        props.put("Net.WIFI_AP.SSID", "StandInCam");
        props.put("Net.WIFI_AP.CryptoKey", "12345678");
        props.put("Net.Dev.1.Type", "AP");
        loadMenus();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/camera/StandInCamera.java <port> [card folder]");
            System.exit(2);
        }
        File card = args.length > 1 ? new File(args[1]) : null;
        if (card != null && !card.isDirectory() && !card.mkdirs()) throw new IOException("cannot make " + card);
        int port = new StandInCamera(card).start(Integer.parseInt(args[0]));
        System.out.println("stand-in camera at http://127.0.0.1:" + port
                + (card == null ? " (no SD card)" : ", card " + card.getAbsolutePath()));
    }

    /** Binds 127.0.0.1 on a free port and serves; returns the port. */
    public int start() throws IOException { return start(0); }

    private synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 32);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-camera");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** "127.0.0.1:port", what the app's camera-address setting should hold. */
    public synchronized String address() {
        if (server == null) throw new IllegalStateException("not started");
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The current value of a setting (a menu's sel, a stored property, the record status), or null. */
    public synchronized String setting(String name) {
        if (RECORD_STATUS.equals(name)) return recording ? "Recording" : "Standby";
        Menu m = menus.get(name);
        return m != null && m.sel != null ? m.sel : props.get(name);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cdv/cammenu.xml")) {
                send(ex, 200, "text/xml; charset=UTF-8", menuXml());
            } else if (path.equals("/cgi-bin/Config.cgi")) {
                send(ex, 200, TEXT, config(parseQuery(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/SD/")) {
                sendFile(ex, onCard(path.substring(4)));
            } else if (path.startsWith("/thumb/")) {
                sendFile(ex, thumbOf(onCard(path.substring(7))));
            } else {
                send(ex, 404, TEXT, "Not found\n");
            }
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, "Internal error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, TEXT, "Not found\n");
            return;
        }
        String n = f.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mov") ? "video/quicktime" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        long len = f.length();
        ex.sendResponseHeaders(200, len == 0 ? -1 : len);  // 0 would mean "chunked"
        Files.copy(f.toPath(), ex.getResponseBody());
    }

    /** Query pairs in order; '+' stays '+' (Retrofit encodes a space as %20), %XX decoded as UTF-8. */
    private static List<String[]> parseQuery(String raw) {
        List<String[]> q = new ArrayList<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.add(new String[]{decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1))});
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static List<String> all(List<String[]> q, String key) {
        List<String> out = new ArrayList<>();
        for (String[] kv : q) if (kv[0].equals(key)) out.add(kv[1]);
        return out;
    }

    private static String first(List<String[]> q, String key) {
        List<String> v = all(q, key);
        return v.isEmpty() ? null : v.get(0);
    }

    // ---- Config.cgi ----

    private synchronized String config(List<String[]> q) {
        String action = first(q, "action");
        List<String> properties = all(q, "property"), values = all(q, "value");
        try {
            if ("dir".equals(action)) return dir(first(q, "property"), first(q, "format"), first(q, "count"), first(q, "from"));
            if ("get".equals(action)) return get(properties);
            if ("set".equals(action)) return set(properties, values);
            if ("del".equals(action)) return del(properties);
            return FAIL;
        } catch (IOException e) {
            return FAIL;
        }
    }

    private String dir(String folder, String format, String count, String from) {
        if (!FOLDERS.contains(folder)) return FAIL;
        if (format != null && !format.equals("all") && !format.equals("mov")) return FAIL;
        boolean clipsOnly = "mov".equals(format);
        int max, skip;
        try {
            max = count == null ? Integer.MAX_VALUE : Integer.parseInt(count);
            skip = from == null ? 0 : Integer.parseInt(from);
        } catch (NumberFormatException e) {
            return FAIL;
        }
        if (card == null) return NO_CARD;
        File[] found = new File(card, folder).listFiles();
        List<File> files = new ArrayList<>();
        for (File f : found == null ? new File[0] : found) {
            if (f.isFile() && (!clipsOnly || isClip(f.getName()))) files.add(f);
        }
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<").append(folder).append('>');
        int k = 0;
        for (int i = Math.max(0, skip); i < files.size() && k < max; i++, k++) {
            File f = files.get(i);
            sb.append("<file><name>").append(esc("/SD/" + folder + "/" + f.getName())).append("</name><attr>RW</attr><size>")
                    .append(f.length()).append("</size><time>").append(time.format(new Date(f.lastModified())))
                    .append("</time></file>");
        }
        return sb.append("<amount>").append(k).append("</amount></").append(folder).append('>').toString();
    }

    private static boolean isClip(String name) {
        String n = name.toUpperCase();
        return n.endsWith(".MOV") || n.endsWith(".MP4");
    }

    private String get(List<String> properties) {
        if (properties.isEmpty()) return FAIL;
        StringBuilder sb = new StringBuilder();
        for (String p : properties) {
            String v = setting(p);
            if (v == null) return FAIL;
            sb.append(OK).append(p).append('=').append(v).append('\n');
        }
        return sb.toString();
    }

    /** All pairs are checked first; one bad pair fails the request with nothing applied. */
    private String set(List<String> properties, List<String> values) throws IOException {
        if (properties.isEmpty() || properties.size() != values.size()) return FAIL;
        boolean needsCard = false;
        for (int i = 0; i < properties.size(); i++) {
            String p = properties.get(i);
            if (!valid(p, values.get(i))) return FAIL;
            needsCard |= p.equals("Video") || p.equals("SD0");
        }
        if (needsCard && card == null) return NO_CARD;
        for (int i = 0; i < properties.size(); i++) apply(properties.get(i), values.get(i));
        return OK;
    }

    private boolean valid(String p, String v) {
        switch (p) {
            case "Video": return v.equals("record") || v.equals("rec_short") || v.equals("capture");
            case "SD0": return v.equals("FORMAT");
            case "TimeSettings": return parseClock(v) != null;
            case "Net.WIFI_AP.SSID":
            case "Net.WIFI_AP.CryptoKey": return !v.isEmpty();
            case "Net.Dev.1.Type": return v.equals("AP");
            case "Net": return v.equals("reset");
            default:
                Menu m = menus.get(p);
                return m != null && m.items.containsKey(v);
        }
    }

    private void apply(String p, String v) throws IOException {
        switch (p) {
            case "Video":
                if (v.equals("capture")) {
                    photo();
                } else if (v.equals("rec_short")) {
                    clip("Share", now());
                } else if (!recording) {
                    recording = true;
                    recordStart = now();
                } else {
                    recording = false;
                    clip("DCIM", recordStart);
                }
                break;
            case "SD0":
                empty(card);
                break;
            case "TimeSettings":
                clockOffset = parseClock(v) - System.currentTimeMillis();
                props.put(p, v);
                break;
            default:
                Menu m = menus.get(p);
                if (m != null && !m.items.isEmpty()) m.sel = v;
                else props.put(p, v);
        }
    }

    /** property=$SD$Folder$NAME: the card path with each '/' written as '$'. */
    private String del(List<String> properties) {
        if (properties.size() != 1) return FAIL;
        if (card == null) return NO_CARD;
        String path = properties.get(0);  // a path written with '/' names no file on the camera
        File f = path.startsWith("$SD$") && path.indexOf('/') < 0 ? onCard(path.substring(4).replace('$', '/')) : null;
        return f != null && f.isFile() && f.delete() ? OK : NO_FILE;
    }

    // ---- card and clock ----

    private long now() { return System.currentTimeMillis() + clockOffset; }

    /** yyyy$MM$dd$HH$mm$ss in the local time zone (as the phone sends it) -> epoch ms, or null. */
    private static Long parseClock(String v) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = v.matches("\\d{4}(\\$\\d{2}){5}") ? f.parse(v, pos) : null;
        return d != null && pos.getIndex() == v.length() ? d.getTime() : null;
    }

    /** A file under the card for a path relative to it, or null if there's no card or it leaves the card. */
    private File onCard(String relative) {
        if (card == null) return null;
        try {
            Path root = card.toPath().toAbsolutePath().normalize();
            Path p = root.resolve(relative).normalize();
            return p.startsWith(root) && !p.equals(root) ? p.toFile() : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static File thumbOf(File clip) {
        if (clip == null) return null;
        String name = clip.getName();
        String jpg = (name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'))) + ".JPG";
        File[] beside = clip.getParentFile().listFiles();
        for (File f : beside == null ? new File[0] : beside) {
            if (f.isFile() && f.getName().equalsIgnoreCase(jpg)) return f;
        }
        return null;
    }

    /** A new file in the card folder, named from the given camera-clock time, with a suffix if taken. */
    private File newFile(String folder, long time, String ext) throws IOException {
        File dir = new File(card, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time));
        File f = new File(dir, base + ext);
        for (int i = 1; f.exists(); i++) f = new File(dir, base + "_" + i + ext);
        return f;
    }

    private void clip(String folder, long nameTime) throws IOException {
        File f = newFile(folder, nameTime, ".MOV");
        Files.write(f.toPath(), ("stand-in camera clip " + f.getName() + ": no video encoded\n").getBytes(StandardCharsets.UTF_8));
        f.setLastModified(now());
    }

    private void photo() throws IOException {
        File f = newFile("Photo", now(), ".JPG");
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int[] colour = new int[64 * 36];
        Arrays.fill(colour, 0x3366AA);
        img.setRGB(0, 0, 64, 36, colour, 0, 64);
        if (!ImageIO.write(img, "jpg", f)) throw new IOException("no JPEG writer");
        f.setLastModified(now());
    }

    /** Empties a folder of the card: every file and folder below it (FORMAT empties the card). */
    private static void empty(File dir) throws IOException {
        File[] in = dir.listFiles();
        for (File f : in == null ? new File[0] : in) {
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) empty(f);
            if (!f.delete()) throw new IOException("cannot delete " + f);
        }
    }

    // ---- menus ----

    private void loadMenus() {
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(MENU_FILE)).getDocumentElement().getElementsByTagName("menu");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Menu m = new Menu(e.getAttribute("id"), e.getAttribute("title"));
                NodeList items = e.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    m.items.put(item.getAttribute("id"), item.getTextContent().trim());
                }
                String sel = e.getAttribute("sel");
                m.sel = m.items.isEmpty() ? null : m.items.containsKey(sel) ? sel : m.items.keySet().iterator().next();
                menus.put(m.id, m);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + new File(MENU_FILE).getAbsolutePath(), e);
        }
    }

    private synchronized String menuXml() {
        StringBuilder sb = new StringBuilder("<camera>\n");
        for (Menu m : menus.values()) {
            sb.append("  <menu id=\"").append(esc(m.id)).append("\" title=\"").append(esc(m.title)).append('"');
            if (m.sel != null) sb.append(" sel=\"").append(esc(m.sel)).append('"');
            if (m.items.isEmpty()) {
                sb.append("/>\n");
                continue;
            }
            sb.append('>');
            for (Map.Entry<String, String> it : m.items.entrySet()) {
                sb.append("<item id=\"").append(esc(it.getKey())).append("\">").append(esc(it.getValue())).append("</item>");
            }
            sb.append("</menu>\n");
        }
        return sb.append("</camera>\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
