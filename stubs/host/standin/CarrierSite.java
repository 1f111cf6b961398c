// Stand-in for the carrier's site (https://www.prirevex.it/account/...) and the app's config server
// (https://app-config.example/getConfig.php), which can't be had here. A small HTTPS server on
// 127.0.0.1:443 that does their work for the accounts in stubs/site/accounts.csv; the test JVM maps
// both host names to this machine (stubs/site/hosts) and trusts the keystore build/android.sh makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CarrierSite {

    private static final String ACCOUNT = "/account/consumi-e-credito";
    private static final String FORGET = "/account/forget";
    private static HttpsServer server;
    private static List<String[]> accounts;
    private static String config;
    /** Session id to the signed-in account id; "" while nobody is signed in. */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private CarrierSite() {
    }

    /** Starts the site once per JVM; a later call, or one from another Robolectric sandbox, finds it up. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Path dir = Path.of(System.getProperty("site.dir", "stubs/site"));
        accounts = Files.readAllLines(dir.resolve("accounts.csv")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split(";"))
                .collect(Collectors.toList());
        config = Files.readString(dir.resolve("config.json"));

        SSLContext ssl = tls(System.getProperty("site.keystore", "target/site.p12"));

        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException alreadyUp) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        https.start();
        server = https;
    }

    /** The server side of TLS with the key in a keystore that build/android.sh makes. */
    public static SSLContext tls(String keystore) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("app-config.example")) {
            if (path.equals("/getConfig.php")) {
                send(exchange, 200, "application/json", config);
            } else {
                send(exchange, 404, "text/html", page("Pagina non trovata"));
            }
            return;
        }

        String session = cookies(exchange).get("ACCOUNT_SESSID");
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, "");
            exchange.getResponseHeaders().add("Set-Cookie", "ACCOUNT_SESSID=" + session + "; Path=/; Secure; HttpOnly");
        }
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> form = post ? form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();

        switch (path) {
            case ACCOUNT:
                if (post) {
                    signIn(exchange, session, form);
                } else {
                    String[] account = account(sessions.get(session));
                    send(exchange, 200, "text/html", account == null ? page(loginForm()) : accountPage(account));
                }
                break;
            case FORGET:
                send(exchange, 200, "text/html", page(post ? forget(form) : forgetForm()));
                break;
            case "/account/":
                if ("logout=user".equals(exchange.getRequestURI().getQuery())) {
                    sessions.put(session, "");
                }
                redirect(exchange, ACCOUNT);
                break;
            default:
                send(exchange, 404, "text/html", page("Pagina non trovata"));
        }
    }

    private static void signIn(HttpExchange exchange, String session, Map<String, String> form) throws IOException {
        String[] account = account(form.get("login-ident"));
        if (account == null || !account[1].equals(form.get("login-pwd"))) {
            send(exchange, 200, "text/html", page("<p class=\"error\">Utente o password non corretto</p>" + loginForm()));
        } else if (account[7].equals("yes")) {
            send(exchange, 200, "text/html", page("<p class=\"error\">Questo account è stato chiuso</p>" + loginForm()));
        } else {
            sessions.put(session, account[0]);
            redirect(exchange, ACCOUNT);
        }
    }

    /** Lost ID (nom, prenom, msisdn) or lost password (login, email): the credentials go by e-mail. */
    private static String forget(Map<String, String> form) {
        for (String[] account : accounts) {
            if (form.containsKey("msisdn")
                    && account[5].equalsIgnoreCase(form.get("nom")) && account[6].equalsIgnoreCase(form.get("prenom"))
                    && account[3].equals(form.get("msisdn"))) {
                return "<p>Ti abbiamo inviato una email con le tue credenziali all'indirizzo registrato per questa linea.</p>";
            }
            if (form.containsKey("login")
                    && account[0].equals(form.get("login")) && account[4].equalsIgnoreCase(form.get("email"))) {
                return "<p>Ti abbiamo inviato una email con le tue credenziali su questo indirizzo: " + escape(account[4]) + "</p>";
            }
        }
        return "<p class=\"error\">Nessun account corrisponde alle informazioni che hai inserito</p>" + forgetForm();
    }

    private static String[] account(String id) {
        return accounts.stream().filter(account -> account[0].equals(id)).findFirst().orElse(null);
    }

    private static String accountPage(String[] account) {
        return page("<div class=\"current-user\"><div class=\"identite\">" + escape(account[2]) + "</div>"
                + "<div class=\"smaller\">ID utente: " + account[0] + "</div>"
                + "<div class=\"smaller\">Linea: " + account[3] + "</div></div>"
                + "<h1>Consumi e credito</h1><a href=\"/account/?logout=user\">Esci</a>");
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"" + ACCOUNT + "\"><input name=\"login-ident\"><input name=\"login-pwd\" type=\"password\"><button>Accedi</button></form>";
    }

    private static String forgetForm() {
        return "<form method=\"post\" action=\"" + FORGET + "\"><input name=\"login\"><input name=\"email\"><button>Invia</button></form>";
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>Area clienti</title></head><body>" + body + "</body></html>";
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split("[;,]")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2) {
                    cookies.put(pair[0], pair[1]);
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
