package org.norvedex.xfer.api.transform;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import util.IOFactory;

/**
 * One download file of a job: where it goes, how it is named, the format its records are written
 * in, and the writer open on it while the job runs.
 */
public class FileDownloadDef {

    private String directory;
    private String prefix;
    private String suffix;
    /** When true the file name carries the time of day as well as the date */
    private boolean timeInFilename = true;
    private FormatDef formatDefinition;
    private Writer writer;
    /** The file that setWriter(File, Charset) opened; null when the writer was set directly */
    private File file;

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isTimeInFilename() {
        return timeInFilename;
    }

    public void setTimeInFilename(boolean timeInFilename) {
        this.timeInFilename = timeInFilename;
    }

    public FormatDef getFormatDefinition() {
        return formatDefinition;
    }

    public void setFormatDefinition(FormatDef formatDefinition) {
        this.formatDefinition = formatDefinition;
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Opens the file for writing in the given charset, replacing any earlier content, and keeps it
     * for getFile().
     */
    public void setWriter(File file, Charset charset) throws IOException {
        this.writer = IOFactory.createFileWriter(file, charset);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "FileDownloadDef(directory=" + directory + ", prefix=" + prefix + ", suffix=" + suffix
                + ", timeInFilename=" + timeInFilename + ", formatDefinition="
                + (formatDefinition == null ? null : formatDefinition.getId()) + ")";
    }
}
