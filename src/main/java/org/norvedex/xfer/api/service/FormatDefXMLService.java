/*
 * Loads format definitions from every .xml file in a directory into one map shared by all
 * instances, then hands them out by id. getFormatDefs parses the files through the injected XML
 * service on first use only; getFormatDef then rejects unknown ids and any definition holding a
 * field marked invalid. setXferXMLService must run before the first lookup, and setFormatDir
 * matters only until the map has been loaded.
 */
package org.norvedex.xfer.api.service;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FormatDef;
import org.norvedex.xfer.api.xml.IXferXML;
import org.norvedex.xfer.api.xml.XferXMLReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import util.IOFactory;

public class FormatDefXMLService implements FormatDefService {

  private Logger logger = LoggerFactory.getLogger(FormatDefXMLService.class);
  /**
   * Relative path, so java.io.File resolves it against the process working directory.
   */
  private String formatDir = "formats";
  private IXferXML xferXMLService;

  /**
   * Static, so whichever instance loads first fills it for every instance, whatever directory the
   * others are set to.
   */
  private static Map<String, FormatDef> defs = null;


  @Autowired
  public void setXferXMLService(IXferXML xferXMLService) {
    this.xferXMLService = xferXMLService;
  }


  @Override
  public FormatDef getFormatDef(String id) {
    if (logger.isTraceEnabled()) {
      logger.trace("getting def {}", id);
    }
    // May trigger the one-time load; an unknown id then throws instead of returning null.
    FormatDef def =  getFormatDefs().get(id);
    if (def == null) {
      throw new RuntimeException("Unrecognized format ID: " + id);
    }

    // Gathers every invalid field rather than stopping at the first, so one message lists them
    // all, e.g. "[foo, bar]".
    List<String> badFields = new ArrayList<String>();
    for (FieldDef field : def.getFields()) {
      if (field.isInvalid()) {
        badFields.add(field.getName());
      }
    }

    if (!badFields.isEmpty()) {
      throw new RuntimeException("Invalid field(s) for appType \"" + def.getApplicationType() + "\" in formatDefinition \"" + id + "\": [" + StringUtils.join(badFields, ", ") + "]");
    }

    return def;
  }


  private Map<String, FormatDef> getFormatDefs() {
    if (logger.isTraceEnabled()) {
      logger.trace("Getting Format Definitions");
    }
    // Loads only while nothing is cached; later calls return the same map.
    if (defs == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("Format Def hash is null, retrieving format defs from {}", formatDir);
      }

      File dir = new File(formatDir);
      // A missing path and a plain file both fail here, before the map is created.
      if (!dir.exists() || (!dir.isDirectory()) ) {
        throw new RuntimeException("Format directory " + dir.getAbsolutePath() + " is not a directory or does not exist");
      }

      // Assigned before files are read; if one fails the map is dropped, so the next call loads
      // them all again.
      defs = new HashMap<String, FormatDef>();
      if (logger.isTraceEnabled()) {
        logger.trace("Loading Format Definitions from {}", dir.getAbsolutePath());
      }

      // Files come in the order listFiles returns them; when two files define the same id, the
      // file read later replaces the earlier entry.
      for (File file : getValidDefFiles(dir)) {

        if (logger.isTraceEnabled()) {
          logger.trace("Parsing {}", file.getAbsolutePath());
        }
        // try-with-resources closes the reader even when parsing throws.
        try (Reader in = IOFactory.createFileReader(file)) {
          XferXMLReader r = xferXMLService.createReader(in);
          Map<String, FormatDef> m= r.readFormatDefinitions();
          defs.putAll(m);
          if (logger.isTraceEnabled()) {
            debugFormatDefHash();
          }
        } catch (Exception e) {
          // Logs only the message; the full cause travels in the rethrown exception.
          logger.error("Error while reading {}. Cause={}", file.getAbsolutePath(), e.getMessage());
          defs = null;
          throw new RuntimeException(e.getMessage(), e);
        }
      }
    }

    return defs;
  }

  /**
   * Lists every id loaded so far; it runs after each file, so trace output grows with each file.
   */
  private void debugFormatDefHash() {
    StringBuilder sb = new StringBuilder("Contents of static format defs hash..");
    for (String key : defs.keySet()) {
      sb.append("\nid=").append(key);
    }
    logger.trace(sb.toString());
  }


  /**
   * Accepts names ending in lowercase ".xml" only, so a file named "A.XML" is skipped.
   */
  private File[] getValidDefFiles(File dir) {
    File[] files = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String fileName) {
        return fileName.endsWith(".xml");
      }
    });
    return files;
  }


  public String getFormatDir() {
    return formatDir;
  }


  /**
   * Takes effect only before the shared map is first loaded.
   */
  public void setFormatDir(String formatDir) {
    this.formatDir = formatDir;
  }

}
