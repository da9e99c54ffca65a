/*
 * Builds StAX readers and writers for transfer XML, each bound to the same field-info service, and
 * uses them for whole jobs. It serializes a transfer request or an app id list to a string, and
 * parses an app response stream into a list. The two factories and the service are injected
 * through setters marked @Required, and they must be set before any create, toXmlString or
 * getAppResponseList call.
 */
package org.norvedex.xfer.api.xml;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;
import org.norvedex.xfer.api.service.IFieldInfoService;
import org.norvedex.xfer.api.transform.AppListResponseHandler;
import org.springframework.beans.factory.annotation.Required;

import util.IOFactory;

public class XferXML implements IXferXML {
    private XMLInputFactory inputFactory;
    private XMLOutputFactory outputFactory;
    private IFieldInfoService fieldInfoService;

    @Required
    public void setInputFactory(XMLInputFactory inFactory) {
        this.inputFactory = inFactory;
        // Turning off external entities and DTD support means parsed response streams cannot pull
        // in external content or expand declared entities.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    }

    @Required
    public void setOutputFactory(XMLOutputFactory outFactory) {
        this.outputFactory = outFactory;
    }

    @Required
    public void setFieldInfoService(IFieldInfoService srv) {
        this.fieldInfoService = srv;
    }

    @Override
    public XferXMLWriter createWriter(Writer responseWriter) throws XMLStreamException {
        XMLStreamWriter xw = outputFactory.createXMLStreamWriter(responseWriter);
        return new XferXMLWriter(xw, fieldInfoService);
    }

    @Override
    public XferXMLReader createReader(Reader responseReader) throws XMLStreamException {
        XMLStreamReader xr = inputFactory.createXMLStreamReader(responseReader);
        return new XferXMLReader(xr, fieldInfoService);
    }

    @Override
    public String toXmlString(AppTransferRequest req) throws XMLStreamException, UnsupportedEncodingException {
        Writer sw = IOFactory.createStringWriter();
        // write(req) flushes and closes the stream writer in its finally block before the string
        // writer's text is read here.
        createWriter(sw).write(req);
        return sw.toString();
    }

    @Override
    public String toXmlString(List<Long> appIdList) throws XMLStreamException, UnsupportedEncodingException {
        Writer sw = IOFactory.createStringWriter();
        createWriter(sw).write(appIdList);
        return sw.toString();
    }

    @Override
    public List<AppResponse> getAppResponseList(Reader responseReader) throws XMLStreamException {
        XferXMLReader reader = createReader(responseReader);
        AppListResponseHandler handler = new AppListResponseHandler();
        // The reader hands each parsed response to the handler, which collects them into the list
        // returned below.
        reader.readAppResponseSequence(handler);
        return handler.getAppResponseList();
    }

}
