/*
 * Static helpers that build readers and writers for files, streams and strings. Overloads without
 * a Charset use a class-wide encoding that starts as UTF-8 and can be replaced with setEncoding.
 * Because that field is static, a change applies to every later call in the JVM.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class IOFactory {

  public final static Charset UTF_8_ENCODING = Charset.forName("UTF-8");

  public final static Charset ASCII_ENCODING = Charset.forName("ASCII");

  /**
   * Unicode byte order mark character.
   */
  private static final String BOM_CHAR = "\ufeff";

  /**
   * Read on every call to the overloads that take no Charset, so changing it affects readers and
   * writers created afterwards but not existing ones.
   */
  private static Charset encoding = IOFactory.UTF_8_ENCODING;

  public static Reader createFileReader(final File file, Charset customEncoding)
      throws FileNotFoundException {
    // The file stream opened here is owned by the returned reader; closing the reader closes the
    // file.
    return new InputStreamReader(new FileInputStream(file), customEncoding);
  }

  public static Reader createFileReader(String fileName) throws FileNotFoundException {
    return createFileReader(new File(fileName), encoding);
  }

  public static Reader createFileReader(final File file) throws FileNotFoundException {
    return createFileReader(file, encoding);
  }

  public static Writer createFileWriter(final File file, Charset customEncoding)
      throws IOException {
    // FileOutputStream is opened without append, so an existing file is truncated.
    return new OutputStreamWriter(new FileOutputStream(file), customEncoding);
  }

  public static Writer createFileWriter(String fileName) throws IOException {
    return createFileWriter(new File(fileName), encoding);
  }

  public static Writer createFileWriter(final File file) throws IOException {
    return createFileWriter(file, encoding);
  }

  public static Reader createStreamReader(final InputStream instream, Charset customEncoding) {

    // The caller's stream is wrapped, not copied; closing the returned reader also closes that
    // stream.
    return new InputStreamReader(instream, customEncoding);
  }

  public static Reader createStreamReader(final InputStream instream) {
    return createStreamReader(instream, encoding);
  }

  public static Reader createStringReader(final String s){
    return new StringReader(s);
  }

  public static Writer createStringWriter() {
    return new StringWriter();
  }

  public static Charset getEncoding() {
    return encoding;
  }

  public static void setEncoding(final Charset encoding) {
    IOFactory.encoding = encoding;
  }

}
