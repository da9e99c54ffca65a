package org.norvedex.xfer.api.service;

import java.io.Reader;

import org.norvedex.xfer.api.transform.JobDef;

/**
 * Service for generating job definitions.
 */
public interface JobDefService {
    /**
     * Builds a JobDef from a given reader.
     *
     * @param reader
     * @return JobDef
     * @throws Exception
     */
    JobDef buildJobDef(Reader reader) throws Exception;
}
