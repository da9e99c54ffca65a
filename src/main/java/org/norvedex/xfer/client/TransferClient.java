package org.norvedex.xfer.client;

import java.util.List;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;

/**
 * JobRunner calls setUrl, then startSession, downloadSubmittedApps per page, confirmDownloads, and
 * endSession in that order. HttpsTransferClient returns null from downloadSubmittedApps when there
 * is nothing to download.
 */
public interface TransferClient {

    /**
     * Starts a session on the server for use in subsequent calls that must be authenticated
     *
     * @throws TransferClientException
     */
    public abstract void startSession(AppTransferRequest request) throws TransferClientException;

    /**
     * Downloads one page of submitted applications.
     *
     * @return List of payload objects returned from the server
     * @throws TransferClientException
     */
    public abstract List<AppResponse> downloadSubmittedApps(int pageNum) throws TransferClientException;

    /**
     * Communicates to the server that the applications were downloaded successfully.
     *
     * @throws TransferClientException
     */
    public abstract void confirmDownloads(List<Long> appIds) throws TransferClientException;

    /**
     * Closes the session on the server
     *
     * @throws TransferClientException
     */
    public void endSession() throws TransferClientException;

    /**
     * Sets the URL of the host to connect to
     */
    public abstract void setUrl(String url);

    /**
     * Tests if the client is authorized to connect to the host.
     *
     * @return String response received from the Host
     * @throws TransferClientException
     */
    public abstract String authorizationTest(String testUrl) throws TransferClientException;

}
