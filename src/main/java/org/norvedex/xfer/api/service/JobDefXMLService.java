package org.norvedex.xfer.api.service;

import java.io.Reader;

import org.norvedex.xfer.api.transform.JobDef;
import org.norvedex.xfer.api.xml.IXferXML;
import org.norvedex.xfer.api.xml.XferXMLReader;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job definition generator that parses a given XML document to produce a JobDef
 * object.
 */
public class JobDefXMLService implements JobDefService {
    /**
     * Formatting definitions referenced by this JobDef
     */
    private FormatDefService formatDefService;
    
    private IXferXML xferXmlService;
    
    @Autowired
    public void setXferXmlService(IXferXML xferXmlService) {
    	this.xferXmlService = xferXmlService;
    }

    /**
     * Builds a job definition using the formatting definitions managed
     * by the FormatDefService of this JobDefXMLService.
     * @param rawReader
     * @return JobDef
     * @throws Exception
     */
    @Override
    public JobDef buildJobDef(Reader rawReader) throws Exception {
    	// Each call wraps the reader in a new XferXMLReader. xferXmlService must be injected
    	// before the first call.
    	XferXMLReader r = xferXmlService.createReader(rawReader); 
        // formatDefService is passed on as is; it is not checked for null here.
        return r.readJobDef(formatDefService);
    }

    public FormatDefService getFormatDefService() {
        return formatDefService;
    }

    public void setFormatDefService(FormatDefService formatDefService) {
        this.formatDefService = formatDefService;
    }
}
