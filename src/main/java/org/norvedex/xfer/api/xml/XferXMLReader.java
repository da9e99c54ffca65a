/*
 * Reads XML with a StAX pull cursor and builds transfer requests, app id lists, job definitions,
 * named format definitions and streamed app responses from it. Each public entry point calls
 * nextTag to reach the root start tag, checks its name, then loops over events and hands child
 * start tags to helper readers. Most helpers begin with the cursor on their own start tag and loop
 * until an end tag with their element name, leaving the cursor there so the caller's loop carries
 * on. All methods share the one stream reader, so attributes must be read through attr() before a
 * helper advances past the start tag. Field names are resolved into definitions and typed values
 * through the field info service.
 */
package org.norvedex.xfer.api.xml;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.norvedex.xfer.api.AppDateRangeScope;
import org.norvedex.xfer.api.AppField;
import org.norvedex.xfer.api.AppFieldSelector;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppResponseHandler;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.ApplicationType;
import org.norvedex.xfer.api.FieldInfo;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.TransferScope;
import org.norvedex.xfer.api.service.FormatDefService;
import org.norvedex.xfer.api.service.IFieldInfoService;
import org.norvedex.xfer.api.transform.AppIdFilterDef;
import org.norvedex.xfer.api.transform.BooleanFieldFormatter;
import org.norvedex.xfer.api.transform.ConstantFieldDef;
import org.norvedex.xfer.api.transform.DateFieldFormatter;
import org.norvedex.xfer.api.transform.DelimitedFormatDef;
import org.norvedex.xfer.api.transform.FieldDef;
import org.norvedex.xfer.api.transform.FieldFormatter;
import org.norvedex.xfer.api.transform.FileDownloadDef;
import org.norvedex.xfer.api.transform.FilterDef;
import org.norvedex.xfer.api.transform.FixedWidthFormatDef;
import org.norvedex.xfer.api.transform.FormatDef;
import org.norvedex.xfer.api.transform.JobDef;
import org.norvedex.xfer.api.transform.NewlineFieldDef;
import org.norvedex.xfer.api.transform.NumberFieldFormatter;
import org.norvedex.xfer.api.transform.PhoneFieldFormatter;
import org.norvedex.xfer.api.transform.SSNFieldFormatter;
import org.norvedex.xfer.api.transform.SimpleFieldMapper;
import org.norvedex.xfer.api.transform.StringFieldFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds the reader's position as its only moving state, so its read methods must be
 * called in the order the document presents the elements.
 */
public class XferXMLReader extends XMLOperation {

  /**
   * The two accepted values of the outputFormat attribute, compared case-sensitively in
   * readFormatDef.
   */
  public static final String FORMAT_FIXED = "fixed";
  public static final String FORMAT_DELIMTED = "delimited";
  /**
   * Time zone used when a dateFormatter has no timezone attribute or one that matches no known
   * zone id.
   */
  private static final String DEFAULT_TIMEZONE = "UTC";
  /**
   * Shared cursor; element() and attr() both inspect whatever event it currently sits on.
   */
  private XMLStreamReader xr;
  /**
   * Turns field names into FieldDef instances for format definitions and into FieldInfo for typing
   * response values.
   */
  private IFieldInfoService fieldInfoService;

  private static final Logger logger = LoggerFactory.getLogger(XferXMLReader.class);

  public XferXMLReader(XMLStreamReader xr, IFieldInfoService fieldInfoService) {
    super();
    this.xr = xr;
    this.fieldInfoService = fieldInfoService;
  }

  /**
   * Scope elements may repeat; each one calls setScope again, so the last replaces earlier ones,
   * and the same holds for fields. Unknown children are not skipped as a subtree, so their nested
   * elements still pass through this loop.
   */
  public AppTransferRequest readRequest() throws XMLStreamException {
    AppTransferRequest req = new AppTransferRequest();

    // Per StAX, nextTag skips whitespace, comments and processing instructions, and throws if it
    // meets other text before a tag.
    xr.nextTag();
    require(START_ELEMENT, Element.transfer);

    while (true) {
      int event = xr.next();

      if (event == START_ELEMENT) {
        Element ele = element();
        switch (ele) {
          case fields:
            // The cursor is still on the fields start tag; readFieldSelector starts reading from
            // the next event.
            req.setFieldSelector(readFieldSelector());
            break;

          case appIdScope:
          case newScope:
          case dateRangeScope:
            // readScope reads the misCode attribute first, which works only because the cursor has
            // not yet left this start tag.
            req.setScope(readScope(ele));
            break;

          default:
            // Ignore unknown element (forward compatability)
        }
      } else if (event == END_ELEMENT) {
        if (element() == Element.transfer) {
          return req;
        }
      }

    } // while()
  }

  /**
   * Values are added in document order and duplicates are kept. Blank appid text is skipped, but
   * text with surrounding spaces such as " 42" passes the blank check and then makes parseLong
   * throw an unchecked NumberFormatException.
   */
  public List<Long> readAppIdList() throws XMLStreamException {
    List<Long> appIds = new ArrayList<>();

    xr.nextTag();
    require(START_ELEMENT, Element.appIdList);

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT && element() == Element.appIdList) {
        return appIds;
      }

      if (event == START_ELEMENT) {
        Element ele = element();
        if (ele == Element.appid) {
          // getElementText leaves the cursor on the appid end tag, which the loop then passes over
          // because it is not appIdList.
          String appId = xr.getElementText();
          if (StringUtils.isNotBlank(appId)) {
            long id = Long.parseLong(appId, 10);
            appIds.add(id);
          }
        }
      }
    }
  }

  /**
   * url and misCode must be read here, while the cursor is on the job start tag. File entries are
   * appended in order, a later filter replaces an earlier one, and other children are ignored.
   * formatDefs must already hold every formatId the file elements name.
   */
  public JobDef readJobDef(FormatDefService formatDefs) throws XMLStreamException {
    JobDef job = new JobDef();

    xr.nextTag();
    require(START_ELEMENT, Element.job);

    job.setUrl(attr(Attribute.url).required().toString());
    job.setMisCode(attr(Attribute.misCode).required().toString());

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT && element() == Element.job) {
        return job;
      }

      if (event == START_ELEMENT) {
        Element ele = element();
        switch (ele) {
          case file:
            job.addFileDownloadDef(readFileDownloadDef(formatDefs));
            break;
          case filter:
            job.setFilter(readFilterDef());
            break;
        }
      }
    }
  }

  /**
   * Returns null when the filter holds no byAppId child; with several, the last one wins.
   */
  private FilterDef readFilterDef() throws XMLStreamException {
    require(START_ELEMENT, Element.filter);
    FilterDef filter = null;

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {
        Element ele = element();
        switch (ele) {
          case byAppId:
            filter = readAppIdFilter();
            break;
        }
      } else if (event == END_ELEMENT && element() == Element.filter) {
        return filter;
      }
    } // while()
  }

  /**
   * The id attribute is required and must parse as a long; anything inside the element is read
   * past and ignored.
   */
  private AppIdFilterDef readAppIdFilter() throws XMLStreamException {
    require(START_ELEMENT, Element.byAppId);
    AppIdFilterDef filter = new AppIdFilterDef();
    filter.setAppId(attr(Attribute.id).required().toLong());

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT && element() == Element.byAppId) {
        return filter;
      }
    } // while()

  }

  /**
   * Responses are handed to the handler one by one as each app element closes, so nothing
   * accumulates here. end() runs only once the closing appResponse tag is reached; if an exception
   * escapes first, begin() will have run without a matching end().
   */
  public void readAppResponseSequence(AppResponseHandler handler) throws XMLStreamException {

    xr.nextTag();
    require(START_ELEMENT, Element.appResponse);

    handler.begin();

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {
        if (element() == Element.app) {
          AppResponse app = readAppResponse();
          handler.handleResponse(app);
        }
      } else if (event == END_ELEMENT) {
        if (element() == Element.appResponse) {
          handler.end();
          return;
        }
      }
    }
  }

  /**
   * Definitions are keyed by their id attribute; a later definition with the same id replaces the
   * earlier one in the map.
   */
  public Map<String, FormatDef> readFormatDefinitions() throws XMLStreamException {
    xr.nextTag();
    require(START_ELEMENT, Element.formatDefinitions);

    Map<String, FormatDef> m = new HashMap<>();

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {
        if (element() == Element.formatDefinition) {
          FormatDef def = readFormatDef();
          m.put(def.getId(), def);
        }
      } else if (event == END_ELEMENT) {
        if (element() == Element.formatDefinitions) {
          return m;
        }
      }
    }

  }

  /**
   * directory and formatId are required; prefix and suffix stay null when absent. time defaults to
   * true and only the text "false" (any case) turns it off. The format is looked up before the
   * body is read, so an unknown id fails at this element's location.
   */
  public FileDownloadDef readFileDownloadDef(FormatDefService formatDefs)
      throws XMLStreamException {
    require(START_ELEMENT, Element.file);
    FileDownloadDef def = new FileDownloadDef();

    def.setDirectory(attr(Attribute.directory).required().toString());
    def.setPrefix(attr(Attribute.prefix).toString());
    def.setSuffix(attr(Attribute.suffix).toString());
    def.setTimeInFilename(attr(Attribute.time).toBoolean(true));
    String formatId = attr(Attribute.formatId).required().toString();

    FormatDef formatDef = formatDefs.getFormatDef(formatId);
    if (formatDef == null) {
      throw new XMLStreamException("No format definition for: " + formatId, xr.getLocation());
    }
    def.setFormatDefinition(formatDef);

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT && (element() == Element.file)) {
        return def;
      }
    }
  }

  /**
   * outputFormat is required. A missing applicationType leaves Unspecified. The builders keep
   * reading attributes from this same start tag, so dispatch must happen before the cursor moves.
   */
  public FormatDef readFormatDef() throws XMLStreamException {
    require(START_ELEMENT, Element.formatDefinition);
    String outputFormat = attr(Attribute.outputFormat).required().toString();

    ApplicationType appType = ApplicationType.Unspecified;
    String appTypeKey = attr(Attribute.applicationType).toString();
    if (appTypeKey != null) {
      appType = ApplicationType.find(appTypeKey);
    }

    if (outputFormat.equals(FORMAT_FIXED)) {
      return buildFixedFormatDef(appType);
    } else if (outputFormat.equals(FORMAT_DELIMTED)) {
      return buildDelimitedFormatDef(appType);
    }

    throw new XMLStreamException("Unsupported output format: " + outputFormat, xr.getLocation());
  }

  /**
   * stripDiacritics is true only for the text "true" in any case, while stripSMPCharacters
   * defaults to true. os and charset are applied only when not blank. Children are added to the
   * field list in document order, and that order is the field order in the format.
   */
  private FormatDef buildFixedFormatDef(ApplicationType appType) throws XMLStreamException {
    String os = attr(Attribute.os).toString();
    boolean stripDiacritics = attr(Attribute.stripDiacritics).toBoolean();
    boolean stripSMPChars = attr(Attribute.stripSMPCharacters).toBoolean(true);
    String charset = attr(Attribute.charset).toString();

    FixedWidthFormatDef def = new FixedWidthFormatDef();
    def.setId(attr(Attribute.id).required().toString());
    def.setApplicationType(appType);
    if (StringUtils.isNotBlank(os)) def.setOs(os);
    // The setter runs only for true, so false or absent leaves whatever default the definition
    // already has.
    if (stripDiacritics) def.setStripDiacritics(stripDiacritics);
    if (StringUtils.isNotBlank(charset)) def.setCharsetFromFormatFile(charset);
    def.setStripSMPCharacters(stripSMPChars);

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {

        Element ele = element();
        switch (ele) {
          case field:
          case whitespace:
            def.getFields().add(readFieldDef(appType, ele));
            break;
          case newline:
            def.getFields().add(new NewlineFieldDef());
            break;
          case constant:
            def.getFields().add(readConstantDef(ele));
            break;
        }

      } else if (event == END_ELEMENT) {
        if (element() == Element.formatDefinition) {
          return def;
        }
      }
    }
  }

  /**
   * Same field handling as the fixed builder, but the delimiter attribute goes to the constructor
   * and may be null, ignoreFieldLength defaults to false, and no stripSMPCharacters attribute is
   * read.
   */
  private FormatDef buildDelimitedFormatDef(ApplicationType appType) throws XMLStreamException {
    String os = attr(Attribute.os).toString();
    boolean stripDiacritics = attr(Attribute.stripDiacritics).toBoolean();
    String charset = attr(Attribute.charset).toString();

    DelimitedFormatDef def = new DelimitedFormatDef(attr(Attribute.delimiter).toString());
    def.setId(attr(Attribute.id).required().toString());
    def.setIgnoreFieldLength(attr(Attribute.ignoreFieldLength).toBoolean(false));
    def.setApplicationType(appType);
    if (StringUtils.isNotBlank(os)) def.setOs(os);
    if (stripDiacritics) def.setStripDiacritics(stripDiacritics);
    if (StringUtils.isNotBlank(charset)) def.setCharsetFromFormatFile(charset);

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {

        Element ele = element();
        switch (ele) {
          case field:
          case whitespace:
            def.getFields().add(readFieldDef(appType, ele));
            break;
          case newline:
            def.getFields().add(new NewlineFieldDef());
            break;
          case constant:
            def.getFields().add(readConstantDef(ele));
            break;
        }

      } else if (event == END_ELEMENT) {
        if (element() == Element.formatDefinition) {
          return def;
        }
      }
    }
  }

  /**
   * len and comment are read first because readAppFieldDef moves the cursor through the field's
   * children, after which this start tag's attributes are gone. A whitespace element asks the
   * service for a definition with a null name and the given length.
   */
  private FieldDef readFieldDef(ApplicationType appType, Element ele) throws XMLStreamException {
    Integer len = attr(Attribute.len).toInteger();
    String comment = attr(Attribute.comment).toString();
    FieldDef def = null;

    switch (ele) {
      case field:
        def = readAppFieldDef(appType);
        break;
      case whitespace:
        def = fieldInfoService.getFieldDef(appType, null, len);
        break;
      default:
        throw new XMLStreamException("Unhandled field def: " + ele, xr.getLocation());
    }

    // These overwrite what the service returned, so an absent len sets the length to null. A
    // non-integer len has already failed in toInteger.
    def.setLength(len);
    def.setComment(comment);

    return def;
  }

  /**
   * Attributes must be read before getElementText, since it moves the cursor to the end tag, where
   * getAttributeValue throws IllegalStateException. getElementText also throws if the constant
   * contains child elements.
   */
  private ConstantFieldDef readConstantDef(Element ele) throws XMLStreamException {
    ConstantFieldDef def = new ConstantFieldDef(null);
    def.setLength(attr(Attribute.len).toInteger());
    def.setComment(attr(Attribute.comment).toString());
    def.setValue(xr.getElementText());

    return def;
  }

  /**
   * name is required and resolved through the service for the given application type. Each
   * formatter child replaces the previous one, so only the last formatter in the field applies.
   */
  public FieldDef readAppFieldDef(ApplicationType appType) throws XMLStreamException {

    require(START_ELEMENT, Element.field);
    String name = attr(Attribute.name).required().toString();

    FieldDef def = fieldInfoService.getFieldDef(appType, name);

    while (true) {
      int event = xr.next();
      if (event == START_ELEMENT) {

        Element ele = element();
        switch (ele) {
          case stringFormatter:
          case dateFormatter:
          case numberFormatter:
          case booleanFormatter:
          case ssnFormatter:
          case simpleMapper:
          case phoneFormatter:
            def.setFieldFormatter(readFieldFormatter(ele));
            break;
        }

      } else if (event == END_ELEMENT) {
        if (element() == Element.field) {
          return def;
        }
      }
    }
  }

  // Create the correct field formatter instance for the element and read
  // formatter configuration from the tag attributes.
  public FieldFormatter<?> readFieldFormatter(Element ele) throws XMLStreamException {
    // nullValue is taken from the formatter's start tag before dispatch, since each specific
    // reader moves the cursor on to the end tag. It is applied only when present, leaving the
    // formatter's own default otherwise.
    String nullValue = attr(Attribute.nullValue).toString();

    FieldFormatter<?> f;
    switch (ele) {
      case booleanFormatter:
        f = readBooleanFieldFormatter();
        break;
      case dateFormatter:
        f = readDateFieldFormatter();
        break;
      case numberFormatter:
        f = readNumberFieldFormatter();
        break;
      case ssnFormatter:
        f = readSSNFieldFormatter();
        break;
      case simpleMapper:
        f = readSimpleFieldMapper();
        break;
      case phoneFormatter:
        f = readPhoneFieldFormatter();
        break;
      case stringFormatter:
        f = readStringFieldFormatter();
        break;
      default:
        throw new XMLStreamException("Unhandled field formatter element: " + ele, xr.getLocation());
    }

    if (nullValue != null) f.setNullValue(nullValue);
    return f;
  }

  /**
   * Missing falseValue and trueValue attributes default to the texts "false" and "true".
   */
  public BooleanFieldFormatter readBooleanFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.booleanFormatter);

    BooleanFieldFormatter f = new BooleanFieldFormatter();
    f.setFalseValue(attr(Attribute.falseValue).toString("false"));
    f.setTrueValue(attr(Attribute.trueValue).toString("true"));

    while (true) {
      int event = xr.next();

      if (event == END_ELEMENT) {
        if (element() == Element.booleanFormatter) {
          return f;
        }
      }
    }
  }

  public SSNFieldFormatter readSSNFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.ssnFormatter);

    SSNFieldFormatter f = new SSNFieldFormatter();
    // An absent attribute gives true; any present text other than "true" in any case, for example
    // "yes", gives false through parseBoolean.
    f.setRemoveDashes(Boolean.parseBoolean(attr(Attribute.removeDashes).toString("true")));

    while (true) {
      int event = xr.next();

      if (event == END_ELEMENT) {
        if (element() == Element.ssnFormatter) {
          return f;
        }
      }
    }
  }

  /**
   * pattern defaults to yyyy-MM-dd. The timezone text is matched case-insensitively, so
   * "america/new_york" resolves to America/New_York, and unknown ids fall back to UTC with a
   * warning.
   */
  public DateFieldFormatter readDateFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.dateFormatter);

    DateFieldFormatter f = new DateFieldFormatter();
    f.setPattern(attr(Attribute.pattern).toString("yyyy-MM-dd"));

    String tzStr = attr(Attribute.timezone).toString(DEFAULT_TIMEZONE);
    TimeZone tz = getTimeZone(tzStr);
    f.setTimeZone(tz);

    while (true) {
      int event = xr.next();

      if (event == END_ELEMENT) {
        if (element() == Element.dateFormatter) {
          return f;
        }
      }
    }
  }

  /**
   * pattern is required; there is no default as with the date formatter.
   */
  public PhoneFieldFormatter readPhoneFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.phoneFormatter);

    PhoneFieldFormatter f = new PhoneFieldFormatter();
    f.setPattern(attr(Attribute.pattern).required().toString());

    while (true) {
      int event = xr.next();

      if (event == END_ELEMENT) {
        if (element() == Element.phoneFormatter) {
          return f;
        }
      }
    }
  }

  public StringFieldFormatter readStringFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.stringFormatter);

    // This field formatter is configured only through its attributes.
    StringFieldFormatter f = new StringFieldFormatter();

    // caseConversion attribute is matched case-insensitively
    String caseConversion = attr(Attribute.caseConversion).toString();
    // A missing attribute or a value naming no constant matches nothing, so setCaseTransform is
    // never called and the formatter keeps its default.
    for (StringFieldFormatter.CaseTransform ct : StringFieldFormatter.CaseTransform.values()) {
      if (StringUtils.equalsIgnoreCase(ct.name(), caseConversion)) {
        f.setCaseTransform(ct);
        break;
      }
    }

    skipToEndTag(Element.stringFormatter);

    return f;
  }

  /**
   * Stops at the first end tag whose local name equals the given element, regardless of namespace,
   * and leaves the cursor on it.
   */
  private void skipToEndTag(Element element) throws XMLStreamException {
    while (true) {
      int event = xr.next();

      if (event == END_ELEMENT) {
        if (element() == element) {
          return;
        }
      }
    }
  }

  /**
   * format is passed as read and is null when the attribute is absent.
   */
  public NumberFieldFormatter readNumberFieldFormatter() throws XMLStreamException {
    require(START_ELEMENT, Element.numberFormatter);

    NumberFieldFormatter f = new NumberFieldFormatter();
    f.setFormat(attr(Attribute.format).toString());

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT) {
        if (element() == Element.numberFormatter) {
          return f;
        }
      }
    } // while(true)
  }

  /**
   * Each map child adds one entry, and a repeated from value replaces the earlier to. An empty map
   * is not set, keeping the mapper's default. The unmatched text is set each time one appears, so
   * the last wins.
   */
  public SimpleFieldMapper readSimpleFieldMapper() throws XMLStreamException {
    require(START_ELEMENT, Element.simpleMapper);
    SimpleFieldMapper f = new SimpleFieldMapper();
    Map<String, String> valueMap = new HashMap<>();

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT) {

        if (element() == Element.simpleMapper) {
          if (!valueMap.isEmpty()) f.setValueMap(valueMap);
          return f;
        }

      } else if (event == START_ELEMENT) {
        if (element() == Element.map) {
          // readMapTag consumes the whole map element, so the cursor is on its end tag when this
          // loop resumes.
          Map.Entry<String, String> fromTo = readMapTag();
          valueMap.put(fromTo.getKey(), fromTo.getValue());

        } else if (element() == Element.unmatched) {
          f.setUnmatchedValue(xr.getElementText());
        }
      }
    }
  }

  /**
   * from and to are trimmed, so "<from> A </from><to>B</to>" gives the entry A to B. A missing
   * child leaves its side null, and a repeated one keeps the last text.
   */
  public Map.Entry<String, String> readMapTag() throws XMLStreamException {
    require(START_ELEMENT, Element.map);
    String from = null;
    String to = null;

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT) {
        if (element() == Element.map) {
          return new AbstractMap.SimpleEntry<String, String>(from, to);
        }

      } else if (event == START_ELEMENT) {
        if (element() == Element.from) {
          from = xr.getElementText().trim();

        } else if (element() == Element.to) {
          to = xr.getElementText().trim();
        }
      }
    }
  }


  /**
   * id is required and must parse as a long. Each field child is typed through its FieldInfo, and
   * field names the service does not know are dropped without error.
   */
  @SuppressWarnings("unchecked")
  public AppResponse readAppResponse() throws XMLStreamException {
    AppResponse app = new AppResponse();
    require(START_ELEMENT, Element.app);
    app.setAppId(attr(Attribute.id).required().toLong());

    while (true) {
      int event = xr.next();

      if (event == START_ELEMENT) {
        Element ele = element();
        switch (ele) {
          case field:
            // Attributes are read before getElementText moves the cursor to the field's end tag.
            String field = attr(Attribute.name).required().toString();
            // isNull defaults to false; "yes" or other text also counts as false.
            boolean isNull = attr(Attribute.isNull).toBoolean(false);
            FieldInfo fieldInfo = fieldInfoService.find(field);

            if (fieldInfo != null) {
              String value = null;
              // For a null field the text is not read, so null goes to deserializeValue and the
              // loop walks past the element's remaining events.
              if (!isNull) {
                value = xr.getElementText();
              }

              // Any Throwable from deserialization is logged with the field name and raw value,
              // then rethrown as an XMLStreamException that keeps it as the cause.
              try {
                app.addField(new AppField(field, fieldInfo.getTypeInfo().deserializeValue(value)));

              } catch (Throwable t) {
                StringBuilder sb = new StringBuilder("Caught Exception ");
                sb.append(t.getClass().getName());
                sb.append(" while deserializing field: ");
                sb.append(field);
                sb.append(" value: ");
                sb.append(value);
                sb.append(" error message: ");
                sb.append(t.getMessage());
                logger.error(sb.toString());
                throw new XMLStreamException(sb.toString(), t);
              }
            }
            break;
          default:
            break;
        }
      } else if (event == END_ELEMENT) {

        if (element() == Element.app) {
          return app;
        }
      }
    } // while (true)
  }

  /**
   * Matches local names directly instead of through element(), with the same case-sensitive
   * result. Each field's text is trimmed, so whitespace-only text adds an empty name.
   */
  private AppFieldSelector readFieldSelector() throws XMLStreamException {
    AppFieldSelector fs = new AppFieldSelector();

    while (true) {
      int event = xr.next();

      if (event == START_ELEMENT) {
        if (Element.field.name().equals(xr.getLocalName())) {
          String field = xr.getElementText().trim();
          fs.addField(field);
          // Confirms getElementText left the cursor on the field's end tag before the loop moves
          // on.
          require(END_ELEMENT, Element.field);
        }

      } else if (event == END_ELEMENT) {
        if (Element.fields.name().equals(xr.getLocalName())) {
          return fs;
        }
      }
    } // while (true)
  }

  /**
   * misCode is optional and is read while the cursor is still on the scope start tag, before the
   * specific reader moves on. A newScope has no reader, so its end tag reaches the readRequest
   * loop and is ignored there.
   */
  private TransferScope readScope(Element ele) throws XMLStreamException {
    String misCode = attr(Attribute.misCode).toString();
    TransferScope scope;

    switch (ele) {
      case appIdScope:
        scope = readAppIdScope();
        break;
      case newScope:
        scope = new NewScope();
        break;
      case dateRangeScope:
        scope = readDateRangeScope();
        break;
      default:
        throw new XMLStreamException("Unhandled scope element: " + ele, xr.getLocation());
    }

    scope.setMisCode(misCode);
    return scope;
  }

  /**
   * from and to are optional and stay null when absent. DateFormat.parse may stop before the end
   * of the text, so trailing characters after a valid date do not raise an error.
   */
  private AppDateRangeScope readDateRangeScope() throws XMLStreamException {
    AppDateRangeScope scope = new AppDateRangeScope();
    require(START_ELEMENT, Element.dateRangeScope);

    DateFormat df = createDateTimeFormat();
    scope.setFrom(attr(Attribute.from).toDate(df));
    scope.setTo(attr(Attribute.to).toDate(df));

    while (true) {
      int event = xr.next();
      if (event == END_ELEMENT && element() == Element.dateRangeScope) {
        return scope;
      }
    }
  }

  /**
   * Reached with the cursor on the appIdScope start tag. Unlike readAppIdList, blank or padded
   * text such as "12 " fails parseLong and becomes an XMLStreamException with the location and
   * cause.
   */
  private AppIdScope readAppIdScope() throws XMLStreamException {
    AppIdScope scope = new AppIdScope();

    while (true) {
      int event = xr.next();

      if (event == START_ELEMENT) {
        switch (element()) {
          case appid:
            String text = xr.getElementText();
            try {
              long appId = Long.parseLong(text);
              scope.addAppId(appId);
            } catch (NumberFormatException nfe) {
              throw new XMLStreamException("Invalid appId format: " + text, xr.getLocation(), nfe);
            }
            break;
        }

      } else if (event == END_ELEMENT && element() == Element.appIdScope) {
        return scope;
      }
    }
  }


  /**
   * Maps the local name to an Element constant by exact, case-sensitive name, ignoring namespace.
   * Names with no constant become UNKNOWN, which the switches then ignore. Callers check the event
   * type first, so the IllegalStateException signals a misuse.
   */
  private Element element() throws XMLStreamException {
    if (xr.getEventType() != START_ELEMENT && xr.getEventType() != END_ELEMENT)
      throw new IllegalStateException("Not in a start/end");
    String name = xr.getLocalName();
    try {
      return Enum.valueOf(Element.class, name);
    } catch (IllegalArgumentException iae) {
      return Element.UNKNOWN;
    }
  }

  /**
   * XMLStreamReader.require throws XMLStreamException unless the current event, namespace and
   * local name all match.
   */
  private void require(int type, Element ele) throws XMLStreamException {
    xr.require(type, XMLNS, ele.name());
  }


  /**
   * Per StAX, a null namespace matches the attribute by local name alone, and getAttributeValue
   * throws IllegalStateException unless the cursor is on a start tag. The returned value is null
   * when the attribute is absent.
   */
  private AttrBuilder attr(Attribute attr) throws XMLStreamException {
    String value = xr.getAttributeValue(null, attr.name());
    return new AttrBuilder(attr, value);
  }

  /**
   * An inner class so that conversion errors can report the reader's current location. A null
   * value means the attribute is absent, and each conversion maps that to null or a default.
   */
  private class AttrBuilder {
    private Attribute attr;
    private String value;

    AttrBuilder(Attribute attr, String value) {
      this.attr = attr;
      this.value = value;
    }

    /**
     * Checks presence only; a present but empty value passes.
     */
    public AttrBuilder required() throws XMLStreamException {
      if (value == null) {
        throw new XMLStreamException("Attribute is required: " + attr, xr.getLocation());
      }
      return this;
    }

    /**
     * Absent gives null; text such as "10 " with a trailing space fails parseInt and becomes an
     * XMLStreamException without the cause.
     */
    public Integer toInteger() throws XMLStreamException {
      if (value == null) {
        return null;
      }
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
        throw new XMLStreamException(
            "Attribute '" + attr + "' is not a valid integer: " + value, xr.getLocation());
      }
    }

    public Long toLong() throws XMLStreamException {
      if (value == null) {
        return null;
      }
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException nfe) {
        throw new XMLStreamException(
            "Attribute '" + attr + "' is not a valid long integer: " + value, xr.getLocation());
      }
    }

    /**
     * Uses the caller's DateFormat, so the accepted layout depends entirely on it.
     */
    public Date toDate(DateFormat df) throws XMLStreamException {
      if (value == null) {
        return null;
      }
      try {
        return df.parse(value);
      } catch (ParseException pe) {
        throw new XMLStreamException(
            "Attribute '" + attr + "' is not a valid date: " + value, xr.getLocation());
      }
    }

    /**
     * Overrides Object.toString to return the raw value, which can be null, so callers must handle
     * absence themselves.
     */
    public String toString() {
      return value;
    }

    public String toString(String defaultValue) {
      return (value != null) ? value : defaultValue;
    }

    /**
     * Absent or any text other than "true" in any case gives false.
     */
    public boolean toBoolean() {
      return "true".equalsIgnoreCase(value);
    }

    /**
     * Only "true" or "false" in any case override the default; time="yes" under a default of true
     * still gives true.
     */
    public boolean toBoolean(boolean def) {
      if (value == null) {
        return def;
      } else {
        if ("true".equalsIgnoreCase(value)) {
          return true;
        } else if ("false".equalsIgnoreCase(value)) {
          return false;
        } else {
          return def;
        }
      }
    }
  }
  // end AttrBuilder

  private TimeZone getTimeZone(String id) {
    // TimeZone.getTimeZone returns GMT for ids it cannot resolve, so the input is first matched
    // case-insensitively against the available ids, e.g. "utc" finds "UTC". Blank or unmatched ids
    // log a warning and fall back to UTC.
    if (!StringUtils.isBlank(id)) {

      String[] tzIds = TimeZone.getAvailableIDs();
      for (String validId : tzIds) {
        if (id.equalsIgnoreCase(validId)) return TimeZone.getTimeZone(validId);
      }
    }

    logger.warn("Invalid timezone '{}', using default of '{}'", id, DEFAULT_TIMEZONE);
    return TimeZone.getTimeZone(DEFAULT_TIMEZONE);
  }

}
