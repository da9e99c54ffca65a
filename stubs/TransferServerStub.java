/*
 * STAND-IN, not part of the product: a small working replacement for the transfer server, which is
 * not in this project. It is written from what the client sends and reads (HttpsTransferClient,
 * JobRunner) and speaks the wire format through the project's own api classes. It serves the apps
 * of an XML file in the download response format over HTTPS on localhost, with a client
 * certificate required, and keeps its sessions and confirmations in memory for its life.
 *
 * Run it from the project root with the client's jar on the classpath:
 *   java -cp target/transfer-client.jar stubs/TransferServerStub.java \
 *        PORT APP_TYPE APPS_XML PAGE_SIZE SERVER_KEYSTORE PASSWORD
 * APP_TYPE is an application type key (apply, bogfw or intl); the keystore holds the server's key
 * and the client certificates it trusts (see stubs/make-keys.sh).
 *
 * Calls, under any path prefix (for example https://localhost:PORT/transfer):
 *   POST .../start                    opens a session for the request, if the certificate's user may
 *                                     use every MIS code of its scope
 *   GET  .../api/v2/download/{page}   a page of the session's apps; 204 past the end
 *   PUT  .../api/v2/downloads/status  marks the listed app ids confirmed
 *   GET  .../end                      closes the session
 *   GET  .../debug                    the user and MIS codes read from the client certificate
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.norvedex.xfer.api.AppField;
import org.norvedex.xfer.api.AppFieldSelector;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.FieldInfoConfiguration;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.TransferScope;
import org.norvedex.xfer.api.TransferUser;
import org.norvedex.xfer.api.security.SecurityUtil;
import org.norvedex.xfer.api.service.FieldInfoService;
import org.norvedex.xfer.api.service.ImmutableAppTypeContext;
import org.norvedex.xfer.api.xml.XferXML;
import org.norvedex.xfer.api.xml.XferXMLWriter;

import util.IOFactory;

public class TransferServerStub {

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final Pattern DOWNLOAD = Pattern.compile("/api/v2/download/(\\d+)$");

    private final XferXML xml;
    private final List<AppResponse> apps;
    private final int pageSize;
    private final Set<Long> confirmed = ConcurrentHashMap.newKeySet();
    private final Map<String, AppTransferRequest> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: TransferServerStub PORT APP_TYPE APPS_XML PAGE_SIZE SERVER_KEYSTORE PASSWORD");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        TransferServerStub stub = new TransferServerStub(ApplicationType.find(args[1]), args[2], Integer.parseInt(args[3]));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[4], args[5].toCharArray())) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Transfer server stub listening on https://localhost:" + port + "/ with "
            + stub.apps.size() + " apps");
    }

    TransferServerStub(ApplicationType appType, String appsFile, int pageSize) throws Exception {
        FieldInfoConfiguration fields = new FieldInfoConfiguration();
        FieldInfoService fieldInfoService = new FieldInfoService();
        fieldInfoService.setApplyFields(fields.applyFields());
        fieldInfoService.setBogFields(fields.bogFields());
        fieldInfoService.setIntlFields(fields.intlFields());
        fieldInfoService.setAppTypeContext(new ImmutableAppTypeContext(appType));

        xml = new XferXML();
        xml.setInputFactory(XMLInputFactory.newFactory());
        xml.setOutputFactory(XMLOutputFactory.newFactory());
        xml.setFieldInfoService(fieldInfoService);
        try (Reader r = IOFactory.createFileReader(appsFile)) {
            apps = xml.getAppResponseList(r);
        }
        this.pageSize = pageSize;
    }

    private static SSLContext sslContext(String keyStoreFile, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            X509Certificate cert = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
            TransferUser user = SecurityUtil.getTransferUser(cert.getSubjectX500Principal().getName());
            Matcher page = DOWNLOAD.matcher(path);

            if (method.equals("POST") && path.endsWith("/start")) {
                start(ex, user);
            } else if (method.equals("GET") && page.find()) {
                download(ex, Integer.parseInt(page.group(1)));
            } else if (method.equals("PUT") && path.endsWith("/api/v2/downloads/status")) {
                confirm(ex);
            } else if (method.equals("GET") && path.endsWith("/end")) {
                String id = sessionId(ex);
                if (id != null) {
                    sessions.remove(id);
                }
                send(ex, 200, "Session ended");
            } else if (method.equals("GET") && path.endsWith("/debug")) {
                send(ex, 200, "user=" + user.getName() + " misCodes=" + user.getAuthorizedMisCodes());
            } else {
                send(ex, 404, "Not found: " + method + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void start(HttpExchange ex, TransferUser user) throws Exception {
        AppTransferRequest request = xml.createReader(body(ex)).readRequest();
        TransferScope scope = request.getScope();
        List<String> misCodes = scope == null ? null : scope.getMisCodes();
        if (misCodes == null || misCodes.isEmpty() || !misCodes.stream().allMatch(user::authorizedToMisCode)) {
            send(ex, 403, "User " + user.getName() + " is not authorized to MIS code(s) "
                + (scope == null ? null : scope.getMisCode()));
            return;
        }
        request.setUser(user);
        String id = UUID.randomUUID().toString();
        sessions.put(id, request);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; Secure; HttpOnly");
        send(ex, 200, "Session started");
    }

    private void download(HttpExchange ex, int pageNum) throws Exception {
        AppTransferRequest request = session(ex);
        if (request == null) {
            send(ex, 500, "No open session");
            return;
        }
        List<AppResponse> selected = select(request);
        int from = pageNum * pageSize;
        if (from >= selected.size()) {
            send(ex, 204, "");
            return;
        }
        StringWriter out = new StringWriter();
        XferXMLWriter writer = xml.createWriter(out);
        writer.writeAppResponseStart();
        for (AppResponse app : selected.subList(from, Math.min(from + pageSize, selected.size()))) {
            writer.write(app);
        }
        writer.writeAppResponseEnd();
        writer.flush();
        ex.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        send(ex, 200, out.toString());
    }

    /**
     * The apps of the scope's MIS codes: for a NewScope those not yet confirmed, for an AppIdScope
     * the listed ones; each with only the fields that the request selected.
     */
    private List<AppResponse> select(AppTransferRequest request) {
        TransferScope scope = request.getScope();
        if (!(scope instanceof NewScope || scope instanceof AppIdScope)) {
            throw new IllegalArgumentException("Unsupported scope: " + scope);
        }
        AppFieldSelector fieldSelector = request.buildFieldSelector();
        List<AppResponse> selected = new ArrayList<>();
        for (AppResponse app : apps) {
            boolean wanted = scope instanceof AppIdScope
                ? ((AppIdScope) scope).getAppIdList().contains(app.getAppId())
                : !confirmed.contains(app.getAppId());
            if (wanted && scope.getMisCodes().contains(app.fieldValue("college_id"))) {
                AppResponse copy = new AppResponse();
                copy.setAppId(app.getAppId());
                for (AppField field : app.getFields()) {
                    if (fieldSelector.hasField(field.getName())) {
                        copy.addField(field);
                    }
                }
                selected.add(copy);
            }
        }
        return selected;
    }

    private void confirm(HttpExchange ex) throws Exception {
        if (session(ex) == null) {
            send(ex, 500, "No open session");
            return;
        }
        List<Long> ids = xml.createReader(body(ex)).readAppIdList();
        confirmed.addAll(ids);
        send(ex, 200, "Confirmed " + ids.size() + " app(s)");
    }

    private AppTransferRequest session(HttpExchange ex) {
        String id = sessionId(ex);
        return id == null ? null : sessions.get(id);
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Reader body(HttpExchange ex) {
        return new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
