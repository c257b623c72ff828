// STAND-IN: a small replacement for the servers the app calls over HTTPS (payment gateway, SetPay
// sign-in, mail, signature and image uploads, free registration, licence server, RKI, vendor files).
// It is not the real service: it runs on this machine's loopback (127.0.0.1:443, TLS with a
// self-signed certificate) and the host names reach it through target/host/hosts
// (-Djdk.net.hosts.file) and target/host/trust.p12 (-Djavax.net.ssl.trustStore).
// Start from the project root: java stubs/host/HostStub.java   ("--keys" only writes the key files).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostStub {
    static final String PASS = "hoststub";
    static final String[] NAMES = {"www.payhost.example", "webtest.payhost.example", "webdev.payhost.example",
            "www.paymenthost.example", "webtest.paymenthost.example", "www.vendor.example"};
    static final Path DIR = Path.of("target", "host");
    static final BigDecimal LIMIT = new BigDecimal("10000.00");
    static final Pattern EMAIL = Pattern.compile("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");

    public static void main(String[] args) throws Exception {
        ensureKeys();
        if (args.length > 0 && args[0].equals("--keys"))
            return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("host.p12").toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", HostStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("host stand-in listening on 127.0.0.1:443");
    }

    /** Key pair (host.p12), trust store with its certificate (trust.p12) and hosts file, if missing. */
    static void ensureKeys() throws Exception {
        Files.createDirectories(DIR);
        if (!Files.exists(DIR.resolve("trust.p12"))) {
            StringBuilder san = new StringBuilder("SAN=IP:127.0.0.1");
            for (String n : NAMES)
                san.append(",DNS:").append(n);
            Files.deleteIfExists(DIR.resolve("host.p12"));
            keytool("-genkeypair", "-keystore", "host.p12", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=host stand-in", "-ext", san.toString());
            keytool("-exportcert", "-keystore", "host.p12", "-alias", "host", "-rfc", "-file", "host.crt");
            keytool("-importcert", "-noprompt", "-keystore", "trust.p12", "-alias", "host", "-file", "host.crt");
        }
        Files.writeString(DIR.resolve("hosts"), "127.0.0.1 localhost " + String.join(" ", NAMES) + "\n");
    }

    static void keytool(String... a) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(a));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASS));
        if (new ProcessBuilder(cmd).directory(DIR.toFile()).inheritIO().start().waitFor() != 0)
            throw new IOException("keytool failed: " + cmd);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String reply;
        int status = 200;
        try {
            if (path.endsWith("/comsgate.asp"))
                reply = Gateway.answer(host, body.startsWith("TransactionData=") ? body.substring(16) : body);
            else if (path.endsWith("/loginFromClient.asp"))
                reply = login(form(body));
            else if (path.endsWith("/scripts/email.aspx"))
                reply = mail(form(body));
            else if (path.endsWith("/Signature/SignatureCapture.asp"))
                reply = signature(body);
            else if (path.endsWith("/Signature/ImageCapture.asp"))
                reply = image(form(ex.getRequestURI().getRawQuery()), body);
            else if (path.endsWith("/helpers/helpers.asmx/InitialRegistration"))
                reply = register(form(body));
            else if (path.endsWith("/helpers/helpers.asmx/Registration") || path.endsWith("/helpers/helpers.asmx/FeatureUpdate"))
                reply = escaped("0", "The licence key was not accepted.");
            else if (path.matches("/RKI(Test)?/Default\\.aspx"))
                reply = rki(form(body), body);
            else if (path.matches("/RKI(Test)?/terminals/[^/]+") && Files.exists(rkiFile(path.substring(path.lastIndexOf('/') + 1))))
                reply = Files.readString(rkiFile(path.substring(path.lastIndexOf('/') + 1)), StandardCharsets.ISO_8859_1);
            else if (path.endsWith("/RemoteFiles/downloads/configs/IDT_uniMagCfg.xml") && Files.exists(Path.of("src/main/assets/IDT_uniMagCfg.xml")))
                reply = Files.readString(Path.of("src/main/assets/IDT_uniMagCfg.xml"), StandardCharsets.ISO_8859_1);
            else {
                status = 404;
                reply = "Not Found";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = "Server Error";
        }
        System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + status);
        byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits a&b=c text; values are URL-decoded where they are valid encodings, else kept as sent. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                m.putIfAbsent(i < 0 ? p : p.substring(0, i), i < 0 ? "" : decode(p.substring(i + 1)));
            }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String get(Map<String, String> m, String k) {
        return m.getOrDefault(k, "");
    }

    static String tag(String data, String name) {
        int s = data.indexOf("<" + name + ">");
        int e = s < 0 ? -1 : data.indexOf("</" + name + ">", s);
        return e < 0 ? "" : data.substring(s + name.length() + 2, e);
    }

    static synchronized void save(String folder, String name, byte[] data) {
        try {
            Path dir = Files.createDirectories(DIR.resolve(folder));
            Files.write(dir.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_")), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- SetPay sign-in: users from stubs/host/users.txt ("name password merchantId-or-*")
    static String login(Map<String, String> f) {
        try {
            for (String line : Files.readAllLines(Path.of("stubs/host/users.txt"))) {
                String[] u = line.trim().split("\\s+");
                if (u.length < 3 || u[0].startsWith("#") || !u[0].equalsIgnoreCase(get(f, "UserName")))
                    continue;
                if (!u[1].equals(get(f, "Password")))
                    break;
                if (!u[2].equals("*") && !u[2].equals(get(f, "MerchantId")))
                    return "<ResponseCode>2</ResponseCode><ResponseText>User not set up for this merchant</ResponseText>";
                return "<ResponseCode>0</ResponseCode><ResponseText>Signed in</ResponseText>";
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return "<ResponseCode>1</ResponseCode><ResponseText>Invalid user name or password</ResponseText>";
    }

    // ---- mail: writes each message to target/host/outbox; "1" is success, a reply without 1 a failure
    static String mail(Map<String, String> f) {
        String to = get(f, "to"), from = get(f, "from"), bcc = get(f, "bcc");
        for (String a : (to + "," + from + (bcc.isEmpty() ? "" : "," + bcc)).split(","))
            if (!EMAIL.matcher(a.trim()).matches())
                return "0Invalid e-mail address";
        String body = get(f, "body");
        if (get(f, "base64").equalsIgnoreCase("TRUE")) {
            if (body.contains("%")) // callers that URL-encoded the Base64 text before the form encoding
                body = decode(body);
            body = new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.ISO_8859_1);
        }
        String msg = "From: " + from + "\nTo: " + to + (bcc.isEmpty() ? "" : "\nBcc: " + bcc) + "\nSubject: " + get(f, "subject")
                + "\nContent-Type: text/" + (get(f, "html").equalsIgnoreCase("TRUE") ? "html" : "plain") + "; charset=ISO-8859-1\n\n" + body;
        save("outbox", System.currentTimeMillis() + "-" + Math.abs(msg.hashCode()) + ".eml", msg.getBytes(StandardCharsets.ISO_8859_1));
        return "1";
    }

    // ---- signatures: base form ReferenceNumber=..&Image=.., SetPay form <BI>ref</BI><EB>base64 PNG</EB>
    static String signature(String body) {
        String ref = tag(body, "BI");
        byte[] data;
        String ext;
        if (!ref.isEmpty()) {
            data = Base64.getDecoder().decode(tag(body, "EB").trim());
            ext = ".png";
        } else {
            Map<String, String> f = form(body);
            ref = get(f, "ReferenceNumber");
            data = get(f, "Image").getBytes(StandardCharsets.ISO_8859_1);
            ext = ".txt";
        }
        if (data.length == 0 || !Gateway.isReference(ref))
            return "ERROR";
        save("signatures", ref + ext, data);
        return "OK";
    }

    /** Check image of an ACH transaction: octet-stream body, reference in the query; "1" is success. */
    static String image(Map<String, String> q, String body) {
        String ref = get(q, "ReferenceNumber");
        if (body.isEmpty() || !Gateway.isReference(ref))
            return "0";
        save("images", ref + ".img", body.getBytes(StandardCharsets.ISO_8859_1));
        return "1";
    }

    // ---- free registration, answered as an escaped XML string
    static String register(Map<String, String> f) {
        if (get(f, "HardwareId").isEmpty() || get(f, "FirstName").isEmpty() || get(f, "LastName").isEmpty()
                || !EMAIL.matcher(get(f, "EmailAddress")).matches())
            return escaped("0", "Incomplete registration");
        save("registrations", get(f, "HardwareId") + ".txt", f.toString().getBytes(StandardCharsets.UTF_8));
        return escaped("1", "Registered");
    }

    static String escaped(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>&lt;ResponseCode&gt;" + code + "&lt;/ResponseCode&gt;&lt;ResponseText&gt;"
                + text + "&lt;/ResponseText&gt;</string>";
    }

    // ---- RKI: plain stand-in; keeps what the terminal posted and serves it back under terminals/<id>
    static String rki(Map<String, String> f, String body) {
        String id = get(f, "identification");
        if (id.isEmpty())
            return "<ResponseCode>1</ResponseCode><ResponseText>No identification</ResponseText>";
        save("rki", id, body.getBytes(StandardCharsets.ISO_8859_1));
        return "<ResponseCode>0</ResponseCode>";
    }

    static Path rkiFile(String id) {
        return DIR.resolve("rki").resolve(decode(id).replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The payment gateway: decides each request from its tags and remembers transactions per terminal. */
    static class Gateway {
        static class Txn {
            String id, hash, type, pan, approval = "", ref = "", reply;
            BigDecimal amount = BigDecimal.ZERO, left = BigDecimal.ZERO;
            boolean approved, voided;
            Txn of; // the sale a return draws on
        }

        static class Terminal {
            final Map<String, Txn> byId = new HashMap<>(), byRef = new HashMap<>(), byHash = new HashMap<>();
            long maxId;
        }

        static final Map<String, Terminal> TERMINALS = new HashMap<>();
        static final Set<String> REFERENCES = new HashSet<>(), CODES = new HashSet<>();
        static final Map<String, BigDecimal> GIFTS = new HashMap<>(); // active gift cards' balances, by merchant and card
        static long counter = System.currentTimeMillis() % 10000000000L;

        static synchronized boolean isReference(String ref) {
            return REFERENCES.contains(ref);
        }

        static synchronized String answer(String host, String r) {
            String mid = tag(r, "BB"), tid = tag(r, "BC"), id = tag(r, "A"), hash = tag(r, "CC");
            if (mid.isEmpty() || tid.isEmpty() || id.isEmpty())
                return "<AC>FFF</AC><AD>INVALID MERCHANT OR TERMINAL</AD><AF></AF>";
            Terminal term = TERMINALS.computeIfAbsent(host + "|" + mid + "|" + tid, k -> new Terminal());
            Txn prev = term.byId.get(id);
            String c1 = tag(r, "C");
            int at = r.indexOf("</C>");
            String c2 = at < 0 ? "" : tag(r.substring(at), "C");
            boolean retry = c1.equals("Retry");
            String type = retry ? c2 : c1;
            if (retry && type.isEmpty()) { // a resend whose type was overwritten: tell it by its tags
                if (!tag(r, "IF").isEmpty()) type = "Inquiry";
                else if (!r.contains("<AI>")) type = "Void";
                else if (prev != null) return prev.reply;
                else if (!tag(r, "CB").isEmpty() && tag(r, "AK").isEmpty()) type = "Return";
                else if (tag(r, "AL").equals("Auth Only")) type = "Force";
                else type = "Sale";
            }
            if (type.equals("Void") || type.equals("Inquiry")) {
                Txn orig = find(term, first(tag(r, "AK"), id), tag(r, "CB"), hash);
                String reply;
                if (retry && orig != null && orig.voided)
                    return orig.reply;
                if (type.equals("Inquiry") && !tag(r, "IF").equals("V"))
                    reply = orig != null ? orig.reply : "<AC>FED</AC><AD>NO SUCH TRANSACTION</AD><AF></AF>";
                else if (type.equals("Inquiry") || orig != null && orig.approved && !orig.voided) {
                    if (orig != null && orig.of != null && orig.approved && !orig.voided)
                        orig.of.left = orig.of.left.add(orig.amount);
                    if (orig != null)
                        orig.voided = orig.approved;
                    reply = "<AC>000</AC><AD>" + (type.equals("Void") ? "VOID" : "REVERSAL") + " APPROVED</AD><AF>"
                            + (orig != null ? orig.approval : "") + "</AF>" + refTag(orig) + "<BZ>0.00</BZ>";
                } else
                    reply = "<AC>FED</AC><AD>" + (orig == null ? "NO SUCH TRANSACTION" : orig.voided ? "ALREADY VOIDED" : "ORIGINAL DECLINED") + "</AD><AF></AF>";
                if (orig != null && reply.startsWith("<AC>000"))
                    orig.reply = reply;
                else if (orig == null)
                    remember(term, id, hash, type, "", false, BigDecimal.ZERO, reply);
                return reply;
            }
            if (prev != null && !prev.hash.equals(hash))
                return "<AC>FE2</AC><AD>OUT OF SEQUENCE</AD><AF>" + (term.maxId + 1) + "</AF>";
            if (prev != null && retry)
                return prev.reply;
            if (prev != null && prev.type.equals(type)) {
                if (!prev.approved)
                    return prev.reply;
                return prev.reply.replace("<AC>000</AC>", "<AC>094</AC>").replaceFirst("<AD>[^<]*</AD>", "<AD>APPROVED DUPLICATE</AD>");
            }
            if (prev != null)
                return "<AC>FFF</AC><AD>TRANSACTION ID IN USE</AD><AF></AF>";
            return decide(term, r, id, hash, type);
        }

        static Txn find(Terminal t, String id, String ref, String hash) {
            Txn x = t.byId.get(id);
            if (x == null || x.type.equals("Void") || x.type.equals("Inquiry"))
                x = t.byRef.get(ref);
            return x != null ? x : t.byHash.get(hash);
        }

        static String first(String a, String b) {
            return a.isEmpty() ? b : a;
        }

        static String refTag(Txn t) {
            return t == null ? "" : "<BI>" + t.ref + "</BI>";
        }

        static String decide(Terminal term, String r, String id, String hash, String type) {
            BigDecimal amount = money(tag(r, "Z"));
            String route = tag(r, "0"), pan = pan(r), why = null, code = "FFE", avs = "", cvv = "", gift = "";
            Txn orig = null;
            if (amount.signum() <= 0)
                why = "INVALID AMOUNT";
            else if (amount.compareTo(LIMIT) > 0)
                why = "OVER LIMIT";
            if (route.equals("25")) { // cash and check: the terminal has already taken the money
                type = type.equals("2") ? "Return" : "Sale";
            } else if (route.equals("24")) { // ACH: routing number checksum, account number present
                String aba = tag(r, "BP");
                if (why == null && (!aba.matches("\\d{9}") || !abaOk(aba) || tag(r, "BQ").isEmpty()))
                    why = "INVALID ACCOUNT";
            } else if (route.equals("8")) { // gift card: its balance is kept here
                String card = tag(r, "BB") + "|" + pan;
                BigDecimal balance = GIFTS.get(card);
                boolean noAmount = type.equals("BalanceInquiry") || type.equals("Deactivate");
                cvv = cvv(tag(r, "AT"), tag(r, "AU"), pan);
                if (noAmount)
                    why = null;
                if (why == null) {
                    if (!pan.matches("\\d{6,}"))
                        why = "INVALID CARD";
                    else if (cvv.equals("N"))
                        why = "CVV MISMATCH";
                    else if (type.equals("Activate"))
                        why = balance != null ? "CARD ALREADY ACTIVE" : null;
                    else if (balance == null)
                        why = "CARD NOT ACTIVE";
                    else if (type.equals("Charge") && amount.compareTo(balance) > 0)
                        why = "INSUFFICIENT FUNDS";
                    else if (!noAmount && !type.matches("Charge|Refund|AddValue"))
                        why = "INVALID TRANSACTION TYPE";
                }
                if (why == null) {
                    balance = type.equals("Activate") ? amount : type.equals("Charge") ? balance.subtract(amount)
                            : type.matches("Refund|AddValue") ? balance.add(amount) : balance;
                    if (type.equals("Deactivate"))
                        GIFTS.remove(card);
                    else
                        GIFTS.put(card, balance);
                    gift = " BALANCE " + balance.setScale(2);
                }
            } else if (type.equals("Return") || type.equals("Force")) {
                orig = find(term, tag(r, "AK"), tag(r, "CB"), hash);
                if (orig == null) // keyed at the terminal: the same card's sale, or its authorisation by approval code
                    for (Txn x : term.byId.values())
                        if (x.approved && !x.voided && x.pan.equals(pan) && (type.equals("Force")
                                ? x.type.equals("Auth Only") && x.approval.equals(tag(r, "AG")) : x.type.matches("Sale|Force") && x.left.compareTo(amount) >= 0))
                            orig = x;
                boolean unreferenced = orig == null && type.equals("Return") && pan.matches("\\d+"); // card present, naming no sale
                for (Txn x : term.byId.values())
                    unreferenced &= !(x.approved && x.pan.equals(pan) && x.type.matches("Sale|Force")); // else drawn on the card's sale
                pan = orig != null && !pan.matches("\\d+") ? orig.pan : pan;
                if (unreferenced)
                    why = why != null || luhn(pan) ? why : "INVALID CARD"; // credited to the card, as a sale's card is charged
                else if (orig == null || !orig.approved || orig.voided
                        || type.equals("Force") != orig.type.equals("Auth Only") || orig.type.equals("Return"))
                    why = orig == null ? "NO SUCH TRANSACTION" : "ORIGINAL NOT USABLE";
                else if (type.equals("Return") && why == null && amount.compareTo(orig.left) > 0)
                    why = "RETURN EXCEEDS ORIGINAL";
                if (orig == null && !unreferenced)
                    code = "FED";
            } else if (type.equals("Sale") || type.equals("Auth Only")) {
                boolean e2e = !tag(r, "CD").isEmpty() && !tag(r, "CD").equals("0");
                String exp = expiry(r);
                if (pan.matches("\\d+") ? !luhn(pan) : !e2e)
                    why = "INVALID CARD";
                else if (!exp.isEmpty() && (!exp.matches("(0[1-9]|1[0-2])\\d\\d")
                        || YearMonth.of(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2))).isBefore(YearMonth.now())))
                    why = "EXPIRED CARD";
                avs = avs(tag(r, "H"), tag(r, "I"));
                cvv = cvv(tag(r, "AT"), tag(r, "AU"), pan);
                if (why == null && cvv.equals("N")) {
                    why = "CVV MISMATCH";
                    code = "FEF";
                }
            } else
                why = "INVALID TRANSACTION TYPE";
            String reply;
            if (why == null) {
                String n = String.format("%010d", ++counter);
                String approval;
                int k = 0;
                do
                    approval = sha1(n + "|" + k++ + "|" + id + "|" + hash + "|" + amount).substring(0, 6);
                while (!CODES.add(approval));
                if (orig != null && type.equals("Return"))
                    orig.left = orig.left.subtract(amount);
                if (orig != null && type.equals("Force"))
                    orig.voided = true; // the authorisation is used up
                REFERENCES.add(n);
                reply = "<AC>000</AC><AD>APPROVED" + gift + "</AD><AF>" + approval + "</AF>" + (avs.isEmpty() ? "" : "<AE>" + avs + "</AE>")
                        + (cvv.isEmpty() ? "" : "<AV>" + cvv + "</AV>") + "<BI>" + n + "</BI><BX>" + cardType(pan) + "</BX><BZ>"
                        + amount.setScale(2) + "</BZ>" + (tag(r, "DE").isEmpty() ? "" : "<DE>8A023030</DE>");
                Txn t = remember(term, id, hash, type, pan, true, amount, reply);
                t.approval = approval;
                t.of = type.equals("Return") ? orig : null;
                t.ref = n;
                term.byRef.put(n, t);
                if (!hash.isEmpty())
                    term.byHash.putIfAbsent(hash, t);
            } else {
                reply = "<AC>" + code + "</AC><AD>DECLINED " + why + "</AD><AF></AF>" + (avs.isEmpty() ? "" : "<AE>" + avs + "</AE>")
                        + (cvv.isEmpty() ? "" : "<AV>" + cvv + "</AV>") + "<BX>" + cardType(pan) + "</BX>"
                        + (tag(r, "DE").isEmpty() ? "" : "<DE>8A023035</DE>");
                remember(term, id, hash, type, pan, false, amount, reply);
            }
            return reply;
        }

        static Txn remember(Terminal term, String id, String hash, String type, String pan, boolean ok, BigDecimal amount, String reply) {
            Txn t = new Txn();
            t.id = id;
            t.hash = hash;
            t.type = type;
            t.pan = pan;
            t.approved = ok;
            t.amount = t.left = amount;
            t.reply = reply;
            term.byId.put(id, t);
            if (id.matches("\\d{1,18}"))
                term.maxId = Math.max(term.maxId, Long.parseLong(id));
            return t;
        }

        static BigDecimal money(String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }

        /** PAN from the manual field, else track 2 (before '='), else track 1 (after 'B', before '^'). */
        static String pan(String r) {
            String f = tag(r, "F"), t2 = tag(r, "AJ"), t1 = tag(r, "D");
            if (!f.isEmpty())
                return f;
            if (t2.contains("="))
                return t2.substring(0, t2.indexOf('=')).replaceAll("^;", "");
            Matcher m = Pattern.compile("^%?B(\\d+)\\^").matcher(t1);
            return m.find() ? m.group(1) : "";
        }

        /** MMYY from the manual field, else from a track (YYMM after the separator). */
        static String expiry(String r) {
            String g = tag(r, "G"), t2 = tag(r, "AJ"), t1 = tag(r, "D");
            if (!g.isEmpty())
                return g;
            Matcher m = Pattern.compile("=(\\d\\d)(\\d\\d)").matcher(t2);
            if (!m.find())
                m = Pattern.compile("\\^[^^]*\\^(\\d\\d)(\\d\\d)").matcher(t1);
            return m.find(0) ? m.group(2) + m.group(1) : "";
        }

        static boolean luhn(String pan) {
            int sum = 0;
            for (int i = 0; i < pan.length(); i++) {
                int d = pan.charAt(pan.length() - 1 - i) - '0';
                sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
            }
            return pan.length() >= 12 && sum % 10 == 0;
        }

        static boolean abaOk(String a) {
            int[] w = {3, 7, 1};
            int s = 0;
            for (int i = 0; i < 9; i++)
                s += (a.charAt(i) - '0') * w[i % 3];
            return s % 10 == 0;
        }

        /** Y both address (with a house number) and 5/9-digit ZIP, Z ZIP only, A address only, N neither. */
        static String avs(String address, String zip) {
            if (address.isEmpty() && zip.isEmpty())
                return "";
            boolean a = address.trim().matches("\\d+\\s+\\S.*"), z = zip.trim().matches("\\d{5}(-?\\d{4})?");
            return a && z ? "Y" : z ? "Z" : a ? "A" : "N";
        }

        /** M a well-formed code (4 digits for American Express, else 3), N otherwise; P bypassed or illegible, S not on card. */
        static String cvv(String reason, String code, String pan) {
            if (reason.isEmpty())
                return "";
            if (reason.equals("1"))
                return code.matches(pan.matches("3[47].*") ? "\\d{4}" : "\\d{3}") ? "M" : "N";
            return reason.equals("9") ? "S" : "P";
        }

        static String cardType(String pan) {
            return pan.startsWith("4") ? "01" : pan.matches("(5[1-5]|2[2-7]).*") ? "02" : pan.matches("3[47].*") ? "03"
                    : pan.matches("(3|6).*") ? "04" : pan.startsWith("7") ? "08" : "07";
        }

        static String sha1(String s) {
            try {
                StringBuilder b = new StringBuilder();
                for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                    b.append(String.format("%02X", x));
                return b.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
