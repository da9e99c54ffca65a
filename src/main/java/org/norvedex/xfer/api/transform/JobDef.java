package org.norvedex.xfer.api.transform;

import java.util.ArrayList;
import java.util.List;

/**
 * The Java object representation of the data found in a given JobDef XML file.
 * It contains the following information:
 *
 * The URL of this JobDef instance.
 * The MIS code.
 * One or many FileDownloadDef objects that represent the different output formats
 * to use when converting application records to files. FileDownloadDef contain
 * formatting information, and many of them may be defined in a single JobDef to generate
 * different formats.
 */
public class JobDef {
    /**
     * URL of the server to contact.
     */
    private String url;

    /**
     * The MIS code
     */
    private String misCode;

    /**
     * The filter to apply to the query of application records that are selected for
     * download.
     */
    private FilterDef filter;

    /**
     * All the FileDownloadDef definitions used to apply application
     * records to an output format.
     */
    private List<FileDownloadDef> downloadDefs = new ArrayList<>();

    /**
     * Adds a FileDownloadDef object to the list of FileDownloadDef objects
     * that will be used when processing application records.
     *
     * @param def FileDownloadDef to add
     */
    public void addFileDownloadDef(FileDownloadDef def) {
        // Adds to the current list, which may be one passed to setDownloadDefs; that list must be
        // modifiable.
        downloadDefs.add(def);
    }

    public String getUrl() {
        return url;
    }

    public String getMisCode() {
        return misCode;
    }

    public FilterDef getFilter() {
        return filter;
    }

    public List<FileDownloadDef> getDownloadDefs() {
        return downloadDefs;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setMisCode(final String misCode) {
        this.misCode = misCode;
    }

    public void setFilter(final FilterDef filter) {
        this.filter = filter;
    }

    public void setDownloadDefs(final List<FileDownloadDef> downloadDefs) {
        this.downloadDefs = downloadDefs;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JobDef)) return false;
        final JobDef other = (JobDef) o;
        // A subclass overriding canEqual can refuse a plain JobDef, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$url = this.getUrl();
        final Object other$url = other.getUrl();
        if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
        final Object this$misCode = this.getMisCode();
        final Object other$misCode = other.getMisCode();
        if (this$misCode == null ? other$misCode != null : !this$misCode.equals(other$misCode)) return false;
        final Object this$filter = this.getFilter();
        final Object other$filter = other.getFilter();
        if (this$filter == null ? other$filter != null : !this$filter.equals(other$filter)) return false;
        // List.equals compares element by element, so FileDownloadDef equality decides this.
        final Object this$downloadDefs = this.getDownloadDefs();
        final Object other$downloadDefs = other.getDownloadDefs();
        if (this$downloadDefs == null ? other$downloadDefs != null : !this$downloadDefs.equals(other$downloadDefs))
            return false;
        return true;
    }

    /**
     * A subclass that adds state should override this together with equals and hashCode.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof JobDef;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal JobDefs hash equal, with 43 for a null
        // field. With three null fields and an empty list: 1, 102, 6061, 357642, then 357642*59+1
        // = 21100879. All fields are mutable, so a change after use as a map key alters the hash.
        final int PRIME = 59;
        int result = 1;
        final Object $url = this.getUrl();
        result = result * PRIME + ($url == null ? 43 : $url.hashCode());
        final Object $misCode = this.getMisCode();
        result = result * PRIME + ($misCode == null ? 43 : $misCode.hashCode());
        final Object $filter = this.getFilter();
        result = result * PRIME + ($filter == null ? 43 : $filter.hashCode());
        final Object $downloadDefs = this.getDownloadDefs();
        result = result * PRIME + ($downloadDefs == null ? 43 : $downloadDefs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "JobDef(url=" + this.getUrl() + ", misCode=" + this.getMisCode() + ", filter=" + this.getFilter() + ", downloadDefs=" + this.getDownloadDefs() + ")";
    }
}
