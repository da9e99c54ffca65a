/*
 * Runs one download job end to end. It parses a job file into a JobDef, points the transfer client
 * at its URL and opens one output file per download definition. It then starts a session,
 * downloads every page of applications, writes each application through each format, confirms the
 * downloaded IDs unless in dry-run mode, and ends the session. Confirmation happens only after
 * writeApps has closed every file without error, so a failed write leaves the apps unconfirmed.
 * Any failure closes the open writers and is rethrown as a TransferClientException.
 */
package org.norvedex.xfer.client.tool;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.service.AppTransferRequestBuilder;
import org.norvedex.xfer.api.service.IFieldInfoService;
import org.norvedex.xfer.api.service.JobDefService;
import org.norvedex.xfer.api.transform.FileDownloadDef;
import org.norvedex.xfer.api.transform.FormatDef;
import org.norvedex.xfer.api.transform.JobDef;
import org.norvedex.xfer.client.TransferClient;
import org.norvedex.xfer.client.TransferClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.IOFactory;

public class JobRunner {

    private static Logger logger = LoggerFactory.getLogger(JobRunner.class);
    /**
     * Caps the page requests in downloadAllApps; the loop condition there sets the exact number of
     * requests.
     */
    private static final int MAX_PAGES = 100;

    private JobDefService jobDefService;
    private TransferClient transferClient;
    private IFieldInfoService fieldInfoService;
    /**
     * When true, files are still written and the session is still ended; only the confirm call is
     * skipped.
     */
    private boolean dryRun = false;


    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void process(File jobFile) throws TransferClientException {
        List<FileDownloadDef> downloadDefs = null;
        try {
            long startTime = System.currentTimeMillis();
            JobDef jobDef = jobDefService.buildJobDef(IOFactory.createFileReader(jobFile));
            logger.info("** Starting download of submitted applications from server {}, jobfile {}", jobDef.getUrl(), jobFile);
            transferClient.setUrl(jobDef.getUrl());

            downloadDefs = jobDef.getDownloadDefs();
            // Opened before the session starts, so a bad directory or file name fails before
            // anything is requested from the server.
            loadFileWriters(downloadDefs);

            AppTransferRequest request = AppTransferRequestBuilder.buildRequest(jobDef);
            // Sets the application type on the field info context before any application is
            // written.
            fieldInfoService.getAppTypeContext().setApplicationType(request.getApplicationType());
            logger.debug("Starting download session with server");
            transferClient.startSession(request);

            List<AppResponse> responseList = downloadAllApps(request, transferClient);
            writeApps(responseList, downloadDefs);
            if (!dryRun) {
                confirmDownloads(responseList, transferClient);
            }
            transferClient.endSession();
            // Example: 2500 ms elapsed gives 2.5 seconds.
            float seconds = (System.currentTimeMillis() - startTime) / 1000.0f;

            logger.info("Download of submitted applications complete. {} applications processed in {} seconds", responseList.size(), seconds);
        } catch (Exception e) {
            // The check also matches XML errors that arrive as the cause of a RuntimeException.
            if (e instanceof XMLStreamException || (e instanceof RuntimeException && e.getCause() instanceof XMLStreamException)) {
                System.err.println("Job and Format file must be encoded as UTF-8 without BOM.");
                System.err.println("You might have used XML Notepad 2007 to edit the file, if so use an editor that defaults to the correct encoding such as Notepad++");
            }
            logger.error(e.getMessage(), e);
            // downloadDefs is still null when the job file itself failed to parse, so there are no
            // writers to close.
            if (downloadDefs != null) {
                for (FileDownloadDef def : downloadDefs) {
                    IOUtils.closeQuietly(def.getWriter());
                }
            }
            // Every failure, including a TransferClientException from the client, is wrapped anew
            // with reason 0, so callers cannot see TIMEOUT or INVALID_HOST through getReason.
            throw new TransferClientException(e.getMessage(), e);
        }
    }

    /**
     * Prints the server's reply to standard output, and prints errors instead of throwing them. A
     * timeout gets only a short message, while other failures are also logged with their stack
     * trace.
     */
    public void authorizationTest(String url) {
        System.out.println("Testing download connection to server at " + url);
        try {
            System.out.println(transferClient.authorizationTest(url));
        } catch (TransferClientException e) {
            if (TransferClientException.TIMEOUT == e.getReason()) {
                System.err.println("Request to " + url + " timed out");
            } else {
                logger.error(e.getMessage(), e);
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Requests pages from 0 upward and concatenates them in order, stopping at the first null or
     * empty page. With an AppIdScope scope, eof is set before the first request, so exactly one
     * page is fetched.
     */
    private List<AppResponse> downloadAllApps(AppTransferRequest request, TransferClient client) throws TransferClientException {
        List<AppResponse> results = new ArrayList<>();
        boolean eof = false;
        int requestCount = 0;
        if (logger.isDebugEnabled()) {
            logger.debug("Download request {}", requestCount++);
        }
        int pageNum = 0;
        // pageNum++ is evaluated only while eof is false, so pageNum ends as the index of the last
        // page fetched. If no page is empty, pages 0 through 100 are fetched, 101 requests, before
        // 100 < 100 fails.
        do {
            if (request.getScope() instanceof AppIdScope) {
                eof = true;
            }
            List<AppResponse> page = client.downloadSubmittedApps(pageNum);
            if (page == null || page.isEmpty()) {
                eof = true;
            } else {
                results.addAll(page);
            }
        } while (!eof && pageNum++ < MAX_PAGES);
        // Also true when the empty page was page 100 itself, since pageNum is then left at 100.
        if (pageNum >= MAX_PAGES) {
            logger.error("WARNING:  At least {} pages of results were found.  This probably indicates an issue.", MAX_PAGES);
        }
        return results;
    }

    /**
     * Each application goes to every definition that has a format, so all files get the same
     * applications in the same order. finalizeDownloadFiles then closes them and throws on the
     * first failure.
     */
    private void writeApps(List<AppResponse> responseList, List<FileDownloadDef> downloadDefs) throws IOException {
        int appCount = 0;
        for (AppResponse response : responseList) {
            appCount++;
            for (FileDownloadDef def : downloadDefs) {
                FormatDef format = def.getFormatDefinition();
                // Definitions without a format are skipped here.
                if (format != null) {
                    logger.debug("Writing appId {} to {}", response.getAppId(), def.getFile().getAbsolutePath());
                    format.process(def.getWriter(), response);
                }
            }
        }
        finalizeDownloadFiles(downloadDefs, appCount);
    }

    private void confirmDownloads(List<AppResponse> responseList, TransferClient client) throws TransferClientException {
        List<Long> appIdList = new ArrayList<>();
        for (AppResponse app : responseList) {
            appIdList.add(app.getAppId());
        }
        // The IDs go in one call in download order; with no applications an empty list is still
        // sent.
        client.confirmDownloads(appIdList);
    }

    /**
     * Names files as optional "prefix-", then yyMMdd or yyMMdd-HHmmss, then the suffix. The suffix
     * is appended with no separator, so it needs its own dot. Date-only names repeat within a day
     * and overwrite. A name that an earlier file of this job took gets "-1", "-2", ... before the
     * suffix.
     */
    private void loadFileWriters(List<FileDownloadDef> downloadDefs) {
        Set<String> opened = new HashSet<>();
        // Open a writer for each download file; existing files are overwritten
        for (FileDownloadDef def : downloadDefs) {
            try {
                File dir = new File(def.getDirectory());
                dir.mkdirs();
                DateFormat df = def.isTimeInFilename() ? new SimpleDateFormat("yyMMdd-HHmmss") : new SimpleDateFormat("yyMMdd");
                StringBuilder b = new StringBuilder();
                if (def.getPrefix() != null) {
                    b.append(def.getPrefix()).append("-");
                }
                // Each definition formats its own new Date, so the timestamped names of two
                // definitions can differ by a second.
                b.append(df.format(new Date()));
                String suffix = def.getSuffix() != null ? def.getSuffix() : "";
                File file = new File(dir, b + suffix);
                // Canonical paths are compared, so two definitions that point at the same file
                // through different directory strings still count as duplicates; n counts up until
                // an unused name is found.
                for (int n = 1; !opened.add(file.getCanonicalPath()); n++) {
                    file = new File(dir, b + "-" + n + suffix);
                }
                if (file.exists()) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("File " + file.getAbsolutePath() + " already exists.  Overwriting!");
                    }
                }
                // The charset is read from the format definition, so each definition reaching this
                // line needs a non-null format.
                def.setWriter(file, def.getFormatDefinition().getCharset());
            } catch (IOException ioe) {
                // Wrapped because the loop may not throw IOException; process catches this and
                // rethrows it as a TransferClientException.
                throw new RuntimeException(ioe);
            }
        }
    }

    /**
     * Closes every writer. With zero apps each file is deleted. Otherwise each file's row count is
     * compared with the first file's, and a difference is logged only. The first error is thrown
     * once every writer has been closed, so that nothing is confirmed.
     */
    private void finalizeDownloadFiles(List<FileDownloadDef> downloadDefs, int appCount) throws IOException {
        // Holds the row count of the first file closed without error; later files are compared
        // with it, not with the file just before them.
        Integer lastCount = null;
        IOException failure = null;
        for (FileDownloadDef def : downloadDefs) {
            File file = def.getFile();
            // A definition with no file is skipped, writer included.
            if (file == null) {
                logger.error("Unexpected null file in FileDownloadDef");
                continue;
            }
            if (appCount > 0) {
                logger.info("Finalizing download file {}", def.getFile().getAbsolutePath());
            }
            Writer writer = def.getWriter();
            if (writer == null) {
                logger.error("Unexpected null writer in FileDownloadDef");
            } else {
                try {
                    writer.close();
                    // The row count is read after close so that all buffered output is in the
                    // file. With zero apps it is still computed, then left unused because the file
                    // is deleted.
                    int rowCount = DownloadFileUtility.getRowCount(file);
                    if (appCount == 0) {
                        file.delete();
                    } else if (lastCount == null) {
                        lastCount = rowCount;
                    } else {
                        if (rowCount != lastCount) {
                            logger.error("FILESIZE ERROR {} has a row count of {} but the previous file had a row count of {}", file.getAbsolutePath(), rowCount, lastCount);
                        }
                    }
                } catch (Exception e) {
                    // The error is logged and the loop continues, so the writers after this one
                    // still get closed.
                    logger.error("Caught error {} while trying to close file {}", e.getMessage(), file.getAbsolutePath());
                    if (failure == null) {
                        failure = new IOException("Could not finish download file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
                    }
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void setJobDefService(JobDefService jobDefService) {
        this.jobDefService = jobDefService;
    }

    public void setTransferClient(TransferClient client) {
        this.transferClient = client;
    }

    public void setFieldInfoService(IFieldInfoService fieldInfoService) {
        this.fieldInfoService = fieldInfoService;
    }
}
