/*
 * Writes application responses to one output file per FileDownloadDef. begin must run first: it
 * creates each directory, claims an unused time-stamped file name and stores an open writer on the
 * def. handleResponse then passes every response through each def's format definition into that
 * writer, and end flushes and closes all the writers.
 */
package org.norvedex.xfer.api.transform;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.IOFactory;

public class FileDownloadResponseHandler implements AppResponseHandler {
    private static Logger logger = LoggerFactory.getLogger(FileDownloadResponseHandler.class);

    List<FileDownloadDef> defList;

    public FileDownloadResponseHandler(List<FileDownloadDef> defList) {
        this.defList = defList;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void begin() {
        if (logger.isDebugEnabled())
            logger.debug("Initializing Handler");

        for (FileDownloadDef def : defList) {
            try {
                File dir = new File(def.getDirectory());
                // Make dir if it doesn't exist
                dir.mkdirs();

                // The name is the prefix plus "-" if a prefix is set, then a local-time stamp,
                // then the suffix with no separator. For example, "app" and ".txt" give "app-" +
                // stamp + ".txt". The stamp has one-second resolution, so a name that is taken
                // gets "-1", "-2", ... before the suffix.
                DateFormat df = new SimpleDateFormat("yyMMdd-HHmmss");
                StringBuilder b = new StringBuilder();
                if (def.getPrefix() != null) {
                    b.append(def.getPrefix());
                    b.append("-");
                }
                b.append(df.format(new Date()));
                String suffix = def.getSuffix() != null ? def.getSuffix() : "";

                File file = new File(dir, b + suffix);
                // createNewFile checks and creates in one step, so the chosen file already exists
                // when the writer opens it and two handlers started in the same second cannot
                // claim the same name.
                for (int n = 1; !file.createNewFile(); n++) {
                    file = new File(dir, b + "-" + n + suffix);
                }

                System.out.println("Downloading format definition " + def.getFormatDefinition().getId() + " into " + file.getAbsolutePath());

                def.setWriter(IOFactory.createFileWriter(file, def.getFormatDefinition().getCharset()));
            } catch (IOException ioe) {
                // IOException is rethrown unchecked since begin declares none; defs after the
                // failing one are left without a writer.
                throw new RuntimeException(ioe);
            }
        }
    }

    @Override
    public void handleResponse(AppResponse appResponse) {
        try {
            for (FileDownloadDef def : defList) {
                final FormatDef format = def.getFormatDefinition();
                // Each response goes to every def in list order; a def with no format definition
                // is skipped.
                if (format != null)
                    format.process(def.getWriter(), appResponse);
            }
        } catch (IOException ioe) {
            // The first IOException ends the loop, so later defs miss this response.
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public void end() {
        // Try-with-resources closes every writer even after an earlier failure; only the first
        // failure is kept and thrown once all have been tried.
        RuntimeException failure = null;
        for (FileDownloadDef def : this.defList) {
            try (Writer writer = def.getWriter()) {
                writer.flush();
            } catch (IOException ioe) {
                if (failure == null)
                    failure = new RuntimeException(ioe);
            }
        }
        if (failure != null)
            throw failure;
    }

    public List<FileDownloadDef> getDefList() {
        return defList;
    }
}
