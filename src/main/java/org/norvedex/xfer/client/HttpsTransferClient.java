/*
 * Talks to a remote transfer server over HTTPS with Apache HttpClient, turning requests into XML
 * through the injected IXferXML service. Calls are meant to run in order: startSession, then
 * downloadSubmittedApps page by page, then confirmDownloads, then endSession. The URL given to
 * setUrl is the base for all of these except authorizationTest, which takes a full URL. Every
 * request goes through getDefaultHttpClient, which builds one HttpsClientFactory lazily and reuses
 * it, so its session cookie is shared across calls. Any failure passes to wrapException, which
 * turns it into a TransferClientException with a reason code for timeouts and unreachable hosts.
 */
package org.norvedex.xfer.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.xml.IXferXML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import util.IOFactory;

public class HttpsTransferClient implements TransferClient {
    /**
     * Built on first use by getDefaultHttpClient from the keystore and timeout fields, and null
     * until then.
     */
    private HttpsClientFactory connection;
    private String url;
    private String keyStoreFile;
    private String keyStorePassword;
    private String sessionId = null;
    private IXferXML xferXMLService;
    /**
     * Held in milliseconds; the setters below take seconds and multiply by 1000.
     */
    private int connectionTimeout = 10000;  // default to 10 seconds
    private int socketTimeout = 30000;      // default 30 sec

    private static final Logger logger = LoggerFactory.getLogger(HttpsTransferClient.class);

    @Autowired
    public void setXferXMLService(IXferXML xferXMLService) {
        this.xferXMLService = xferXMLService;
    }

    @Override
    public void startSession(AppTransferRequest request) throws TransferClientException {
        HttpPost post = new HttpPost(url + "/start");
        logger.debug("sending start request {}", post.getURI());
        try {
            // The request body is the XML form of the request, encoded with IOFactory's encoding.
            HttpEntity entity = new StringEntity(xferXMLService.toXmlString(request), IOFactory.getEncoding());
            post.setEntity(entity);
            HttpResponse response = getDefaultHttpClient().execute(post);
            // The session ID can be read here because execute has just gone through
            // getDefaultHttpClient, which created the connection factory.
            logger.debug("Got start response {}, sessionId {}", response.getStatusLine(), getSessionId());
        } catch (Exception e) {
            wrapException(e, "start");
        } finally {
            // Frees the connection whether or not execute succeeded, so a failed start does not
            // keep hold of it.
            post.releaseConnection();
        }
    }

    /**
     * @return null on HTTP_NO_CONTENT (code 204), indicating no apps to download, or when the response has no body.
     */
    @Override
    public List<AppResponse> downloadSubmittedApps(int pageNum) throws TransferClientException {
        // Example: a base URL B and pageNum 2 give B/api/v2/download/2.
        HttpGet get = new HttpGet(url + "/api/v2/download/" + pageNum);
        get.addHeader("Content-Type", "application/json; charset=UTF-8");
        logger.debug("Sending download request {}", get.getURI());
        InputStream instream = null;
        try {
            HttpResponse response = getDefaultHttpClient().execute(get);
            logger.debug("Download Response Status = {}", response.getStatusLine());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                return null;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                // The catch below also catches this exception, and wrapException rewraps it with
                // the same message and reason 0.
                throw new TransferClientException("Caught internal server error.  See error logs for more information");
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            instream = entity.getContent();
            // The whole body is read into a String first so it can be trace-logged, then turned
            // back into UTF-8 bytes for the XML stream reader.
            String content = IOUtils.toString(instream, StandardCharsets.UTF_8);
            logger.trace("Read: {}", content);

            ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            return xferXMLService.getAppResponseList(IOFactory.createStreamReader(bis));
        } catch (Exception e) {
            wrapException(e, "download");
            // Never reached, since wrapException always throws; it only gives the compiler the
            // return value it needs.
            return null;
        } finally {
            // instream is still null when the method returned early or execute failed, and
            // closeQuietly accepts null.
            IOUtils.closeQuietly(instream);
            get.releaseConnection();
        }
    }

    @Override
    public void confirmDownloads(List<Long> appIds) throws TransferClientException {
        HttpPut put = new HttpPut(url + "/api/v2/downloads/status");
        logger.debug("Sending confirm request {}", put.getURI());
        try {
            // All app IDs go as XML in a single PUT; the response status is only logged.
            HttpEntity entity = new StringEntity(xferXMLService.toXmlString(appIds), IOFactory.getEncoding());
            put.setEntity(entity);
            HttpResponse response = getDefaultHttpClient().execute(put);
            logger.debug("Got confirm response {}", response.getStatusLine().toString());
        } catch (Exception e) {
            wrapException(e, "confirm");
        } finally {
            put.releaseConnection();
        }
    }

    @Override
    public String authorizationTest(String testUrl) throws TransferClientException {
        // testUrl is used as given and is not appended to the base URL.
        HttpGet get = new HttpGet(testUrl);
        try {
            logger.debug("Sending test request {}", get.getURI());
            HttpResponse response = getDefaultHttpClient().execute(get);
            logger.debug("Got test response {}", response.getStatusLine().toString());
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            wrapException(e, "test");
            return null;
        } finally {
            get.releaseConnection();
        }
    }

    @Override
    public void endSession() throws TransferClientException {
        HttpGet get = new HttpGet(url + "/end");
        // getSessionId dereferences the connection factory, so endSession relies on an earlier
        // call having created it through getDefaultHttpClient.
        logger.debug("Sending end request {} for session {}", get.getURI(), getSessionId());
        try {
            HttpResponse response = getDefaultHttpClient().execute(get);
            logger.debug("Got end response {}", response.getStatusLine());
        } catch (Exception e) {
            wrapException(e, "end");
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one factory. Because the factory is
     * built once, keystore or timeout setters called after the first request do not change it.
     */
    private synchronized HttpClient getDefaultHttpClient() {
        if (connection == null) {
            logger.trace("Creating DefaultHttpClient using keystore {}", keyStoreFile);
            connection = new HttpsClientFactory(keyStoreFile, keyStorePassword, socketTimeout, connectionTimeout);
        }
        return connection.getHttpClient();
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    private String getSessionId() {
        return connection.getSessionCookie();
    }

    /**
     * Example: with the default socketTimeout of 30000 and action "download", the message begins
     * "download timeout after 30 seconds. Session ID: ". Integer division drops fractions, so 1500
     * ms shows as 1.
     */
    private String buildTimeoutMessage(String request) {
        StringBuilder sb = new StringBuilder(request);
        sb.append(" timeout after ");
        sb.append(socketTimeout / 1000);
        sb.append(" seconds. ");
        sb.append("Session ID: ");
        sb.append(getSessionId());
        return sb.toString();
    }

    public void setKeyStoreFile(String keystoreFile) {
        this.keyStoreFile = keystoreFile;
    }

    public void setKeyStorePassword(String keystorePassword) {
        this.keyStorePassword = keystorePassword;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        // Example: setConnectionTimeout(15) stores 15000 ms.
        this.connectionTimeout = connectionTimeout * 1000;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout * 1000;
    }

    /**
     * Always throws. SocketTimeoutException maps to TIMEOUT and HttpHostConnectException to
     * INVALID_HOST; anything else keeps its message with reason 0.
     */
    private void wrapException(Exception e, String action) throws TransferClientException {
        if (e instanceof SocketTimeoutException) {
            throw new TransferClientException(buildTimeoutMessage(action), e, TransferClientException.TIMEOUT);
        } else if (e instanceof HttpHostConnectException) {
            throw new TransferClientException(e.getMessage(), e, TransferClientException.INVALID_HOST);
        } else {
            throw new TransferClientException(e.getMessage(), e);
        }
    }

}
