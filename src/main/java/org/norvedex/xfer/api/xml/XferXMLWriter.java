/*
 * Serializes transfer objects into namespaced XML through a StAX stream writer: a whole transfer
 * request, single app responses with their typed field values, and an app id list. Each field
 * value becomes text by looking its name up in the field-info service and using that field's type
 * info. write(AppTransferRequest) emits a complete element and then closes the writer. A response
 * document is instead built by the caller with startDocument, writeAppResponseStart, one
 * write(AppResponse) per app, writeAppResponseEnd, endDocument, then flush and close, in that
 * order so the elements nest.
 */
package org.norvedex.xfer.api.xml;

import java.text.DateFormat;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.norvedex.xfer.api.AppDateRangeScope;
import org.norvedex.xfer.api.AppField;
import org.norvedex.xfer.api.AppFieldSelector;
import org.norvedex.xfer.api.AppIdScope;
import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.FieldInfo;
import org.norvedex.xfer.api.NewScope;
import org.norvedex.xfer.api.TransferScope;
import org.norvedex.xfer.api.service.IFieldInfoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XferXMLWriter extends XMLOperation {
	private XMLStreamWriter xw;
	private IFieldInfoService fieldInfoService;
	private static final Logger logger = LoggerFactory.getLogger(XferXMLWriter.class);

	XferXMLWriter(XMLStreamWriter xw, IFieldInfoService fieldInfoService)
			throws XMLStreamException {
		this.xw = xw;
		this.fieldInfoService = fieldInfoService;
		// Setting the default namespace lets writeStart emit elements in XMLNS without a prefix;
		// each root element still writes the xmlns declaration itself.
		xw.setDefaultNamespace(XMLNS);
	}

	/**
	 * Writes an application data transfer (export) request.
	 */
	public void write(AppTransferRequest request) throws XMLStreamException {
		try {
			writeStart(Element.transfer);
			// Writing a start element with a namespace does not declare that namespace, so the
			// root element carries the xmlns declaration explicitly.
			xw.writeDefaultNamespace(XMLNS);
			stream(request.getFieldSelector());
			stream(request.getScope());
			streamAppIdConfirm(request.getConfirmAppId());
			xw.writeEndElement();
			xw.flush();
		} finally {
			// Closing in finally ends the writer even when streaming fails, so a writer can serve
			// only one request.
			xw.close();
		}
	}

	private void writeAppField(String fieldName, Object fieldValue) throws XMLStreamException {
		FieldInfo fieldInfo = fieldInfoService.find(fieldName);
		// A field unknown to the service is logged and skipped, so no field element is written for
		// it.
		if( fieldInfo == null) {
			logger.error("No fieldInfo found for {}", fieldName);
			return;
		}
		try {
			writeStart(Element.field);
			writeAttr(Attribute.name, fieldName);
			String str = fieldInfo.getTypeInfo().serializeValue(fieldValue);
                        // A null serialized value is marked isNull="true" with no text, which
                        // tells it apart from an empty string written as empty content.
                        if (str == null) {
                            writeAttr(Attribute.isNull, "true");
                        }

                        if (str != null) {
                            xw.writeCharacters(str);
                        }
			xw.writeEndElement();
		} catch (XMLStreamException e) {
			logger.error("Caught XMLStreamException for name={} value={}. ", fieldName, fieldValue);
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Writes an application response.
	 */
	public void write(AppResponse appResponse) throws XMLStreamException {
		writeStart(Element.app);
		writeAttr(Attribute.id, Long.toString(appResponse.getAppId()));
		logger.trace("Writing response for app id {}", appResponse.getAppId());
		// A null field list yields an app element that carries only its id attribute.
		if (appResponse.getFields() != null) {
			for (AppField field : appResponse.getFields()) {
				writeAppField(field.getName(), field.getValue());
			}
		}
		logger.trace("Done with response for app id {}", appResponse.getAppId());
		xw.writeEndElement();
	}
        
        public void write(List<Long> appIdList) throws XMLStreamException {
            writeStart(Element.appIdList);
            xw.writeDefaultNamespace(XMLNS);
            for( Long appId : appIdList) {
                writeStart(Element.appid);
                String appIdStr = String.valueOf(appId);
                xw.writeCharacters(appIdStr.toCharArray(), 0, appIdStr.length());
                xw.writeEndElement();
            }
            xw.writeEndElement();
        }

	public void startDocument() throws XMLStreamException {
		xw.writeStartDocument("1.0");
	}

	public void endDocument() throws XMLStreamException {
		xw.writeEndDocument();
	}

	public void flush() throws XMLStreamException {
		xw.flush();
	}

	public void close() throws XMLStreamException {
		xw.close();
	}

	public void writeAppResponseStart() throws XMLStreamException {
		writeStart(Element.appResponse);
		xw.writeDefaultNamespace(XMLNS);
	}

	public void writeAppResponseEnd() throws XMLStreamException {
		xw.writeEndElement();
	}

	private void stream(AppFieldSelector fs) throws XMLStreamException {
		if (fs != null) {
			writeStart(Element.fields);
			if (fs.getFieldList() != null) {
				for (String s : fs.getFieldList()) {
					if (s != null) {
						writeStart(Element.field);
						xw.writeCharacters(s);
						xw.writeEndElement();
					}
				}
			}
			xw.writeEndElement();
		}
	}

	/**
	 * Chooses the element from the concrete scope class; any other TransferScope subtype throws
	 * IllegalArgumentException before anything is written.
	 */
	private void stream(TransferScope scope) throws XMLStreamException {
		if (scope != null) {
			Element ele;
			if (scope instanceof AppIdScope) {
				ele = Element.appIdScope;
			} else if (scope instanceof AppDateRangeScope) {
				ele = Element.dateRangeScope;
			} else if (scope instanceof NewScope) {
				ele = Element.newScope;
			} else {
				throw new IllegalArgumentException("Unhandled scope: " + scope);
			}
			writeStart(ele);
			writeAttr(Attribute.misCode, scope.getMisCode());
			switch (ele) {
			case appIdScope:
				streamScope((AppIdScope) scope);
				break;
			case dateRangeScope:
				streamScope((AppDateRangeScope) scope);
				break;
			case newScope:
				// n/a for new scope
				break;
			default:
				throw new IllegalArgumentException("Unhandled scope element: "
						+ ele);
			}
			xw.writeEndElement();
		}
	}

	private void streamScope(AppIdScope scope) throws XMLStreamException {
		if (scope.getAppIdList() != null) {
			for (Long id : scope.getAppIdList()) {
				if (id != null) {
					writeStart(Element.appid);
					xw.writeCharacters(String.valueOf(id));
					xw.writeEndElement();
				}
			}
		}
	}

	/**
	 * Writes the element only when a confirmation id is set; null produces nothing.
	 */
	private void streamAppIdConfirm(Long appId) throws XMLStreamException {
		if (appId != null) {
			writeStart(Element.appIdConfirm);
			xw.writeCharacters(appId.toString());
			xw.writeEndElement();
		}
	}

	/**
	 * from and to become attributes on the dateRangeScope element just started, so this must run
	 * before any child content is written to it.
	 */
	private void streamScope(AppDateRangeScope scope) throws XMLStreamException {
		// Formats dates as yyyy-MM-dd'T'HH:mm:ss in the default time zone, with no zone offset in
		// the text.
		DateFormat df = createDateTimeFormat();
		if (scope.getFrom() != null) {
			writeAttr(Attribute.from, df.format(scope.getFrom()));
		}
		if (scope.getTo() != null) {
			writeAttr(Attribute.to, df.format(scope.getTo()));
		}
	}

	private void writeStart(Element ele) throws XMLStreamException {
		xw.writeStartElement(XMLNS, ele.name());
	}

	private void writeAttr(Attribute attr, String value)
			throws XMLStreamException {
		// Null values are skipped, so optional attributes such as misCode are simply left out.
		if (value != null) {
			xw.writeAttribute(attr.name(), value);
		}
	}
}
