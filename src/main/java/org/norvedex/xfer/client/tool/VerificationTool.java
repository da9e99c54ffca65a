/*
 * Prints, for each line of an exported fixed-width file, every non-whitespace field of a chosen
 * format definition with its length, a short formatter description, its name and the slice of the
 * line it occupies. printResults needs the appContext field set, by Spring injection or as main
 * does, because it looks up the IXferXML bean there to parse the format file. Field offsets come
 * from summing field lengths in definition order, so whitespace fields still consume columns
 * although they are not printed.
 */
package org.norvedex.xfer.client.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.api.transform.BooleanFieldFormatter;
import org.norvedex.xfer.api.transform.DateFieldFormatter;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FieldFormatter;
import org.norvedex.xfer.api.transform.FormatDef;
import org.norvedex.xfer.api.transform.SSNFieldFormatter;
import org.norvedex.xfer.api.xml.IXferXML;
import org.norvedex.xfer.api.xml.XferXMLReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

import util.IOFactory;

/**
 * Simple verification tool that parses an exported data file based on the given format
 * definitions and writes results to the console. Allows admin to verify that the given download file is valid and matches the 
 * downloader format correctly.
 */
@Component
public class VerificationTool {

  
  /**
   * Column widths for the header row; data rows use the same widths except the length column,
   * which is right-aligned in three characters and then padded.
   */
  public static final String FORMAT_HEADER = "%-5s %-15s %-30s  %-50s \n";
  @Autowired
  private ApplicationContext appContext;
 
  
  /**
   * Run the verification against a fixed download file and format file.
   */
  public static void main(String[] args) {
    File formatFile = new File(
        "/home/user1/work/example-client/transfer-client/formats/college.xml");
    File downloadFile = new File(
        "/home/user1/work/example-client/transfer-client/downloads/mycollege-121120-124543.txt");
    String formatDef = "ccMainV1";
    ApplicationContext appContext = new ClassPathXmlApplicationContext("verification-tool.xml");
    VerificationTool tool = appContext.getBean(VerificationTool.class);
    // The context field is assigned from the context just built so that printResults can look up
    // IXferXML through it.
    tool.appContext = appContext;
    tool.printResults(downloadFile, formatFile, formatDef);
  }
  
 /**
  * Missing files or an unknown format name print an error and exit with status 1. Any other
  * exception is printed as a stack trace and the method returns normally after closing both
  * readers.
  */
 public void printResults(File downloadFile, File formatFile, String formatDef) {
    BufferedReader br = null;
    Reader formatReader = null;
    try {
      System.out.println();
      System.out.println("-- Running Download Verification --");
      System.out.println("Download Result File: " + downloadFile.getAbsolutePath());
      System.out.println("Format File:          " + formatFile.getAbsolutePath());
      System.out.println("Format Definition:    " + formatDef);
      System.out.println();

      if (!downloadFile.exists()) {
        System.err.println("Download file does not exist!");
        System.exit(1);
      }

      if (!formatFile.exists()) {
        System.err.println("Format file does not exist!");
        System.exit(1);
      }

      IXferXML xferXML = appContext.getBean(IXferXML.class);
      formatReader = IOFactory.createFileReader(formatFile);
      XferXMLReader reader =
          xferXML.createReader(formatReader);
      Map<String, FormatDef> formats = reader.readFormatDefinitions();
      // The key must match a definition name in the format file exactly; an absent key yields null
      // and ends the run.
      FormatDef def = formats.get(formatDef);
      if (def == null) {
        System.err.println("Format definition was not found in Format file!");
        System.exit(1);
      }

      br = new BufferedReader(IOFactory.createFileReader(downloadFile));
      String line;
      // Record numbers shown to the user start at 1, not 0.
      int lineCount = 1;
      while ((line = br.readLine()) != null) {
        System.out.println();
        System.out.println(
            "Record " + (lineCount++)
                + " -------------------------------------------------------------------------------");
        System.out.format(FORMAT_HEADER, "Len", "Formatter", "Name", "Value");
        int colCnt = 0;
        for (FieldDef fd : def.getFields()) {
          // Whitespace fields are hidden from the output, but the offset below still advances past
          // them.
          if (!fd.isWhitespace()) {
            System.out.format("%3s   %-15s %-30s  %-50s \n", fd.getLength(),
                describeFormatter(fd.getFieldFormatter()), fd.getName(),
                StringUtils.substring(line, colCnt, colCnt + fd.getLength()));
          }
          // With lengths 9, 1 (whitespace) and 8, the first field reads columns 0 to 9, the
          // whitespace field is skipped, and the third reads columns 10 to 18.
          colCnt += fd.getLength();
        }
        System.out.println();
      }
      System.out.println("\n-- END OF VERIFICATION TEST --");

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Either reader may still be null if a failure came early; closeQuietly skips nulls and
      // swallows close errors.
      IOUtils.closeQuietly(br, formatReader);
    }
  }

  /**
   * Matching uses exact class equality, so a subclass of a known formatter falls through to the
   * Class toString form, and null gives an empty column.
   */
  private String describeFormatter(FieldFormatter<?> ff) {
    if (ff == null) {
      return "";
    }
    if (ff.getClass() == SSNFieldFormatter.class) {
      return describeSSNFieldFormatter((SSNFieldFormatter)ff);
    }
    if (ff.getClass() == DateFieldFormatter.class) {
      return describeDateFieldFormatter((DateFieldFormatter)ff);
    }
    if (ff.getClass() == BooleanFieldFormatter.class) {
      return describeBooleanFieldFormatter((BooleanFieldFormatter)ff);
    }
    return ff.getClass().toString();
  }

  private String describeSSNFieldFormatter(SSNFieldFormatter fmt) {
    StringBuilder sb = new StringBuilder("SSN: ");
    if (fmt.isRemoveDashes()) {
      sb.append("nodashes");
    } else {
      sb.append("dashes");
    }
    return sb.toString();
  }

  private String describeDateFieldFormatter(DateFieldFormatter fmt) {
    StringBuilder sb = new StringBuilder("Date: ");
    sb.append(fmt.getPattern());
    return sb.toString();
  }

  private String describeBooleanFieldFormatter(BooleanFieldFormatter fmt) {
    StringBuilder sb = new StringBuilder("Boolean: ");
    // Renders as the true value, a slash, then the false value, such as Boolean: Y/N.
    sb.append(fmt.getTrueValue());
    sb.append("/");
    sb.append(fmt.getFalseValue());
    return sb.toString();
  }


}
