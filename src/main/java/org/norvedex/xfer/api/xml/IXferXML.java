package org.norvedex.xfer.api.xml;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.norvedex.xfer.api.AppResponse;
import org.norvedex.xfer.api.AppTransferRequest;

/**
 * Xml transfer functions, parsing, etc.
 */
public interface IXferXML {

	/**
	 * The returned writer writes every element in the xfer namespace.
	 */
	public XferXMLWriter createWriter(Writer w) throws XMLStreamException;

	public XferXMLReader createReader(Reader r) throws XMLStreamException;

	/**
	 * @return String representation of XML for AppTransferRequest instance
	 */
	public String toXmlString(AppTransferRequest request) throws XMLStreamException, UnsupportedEncodingException;
        /**
         * Overload for a bare list of application ids instead of a full transfer request.
         */
        public String toXmlString(List<Long> appIdList) throws XMLStreamException, UnsupportedEncodingException;

	/**
	 * @param r
	 *            reader supplying the xml app response stream
	 * 
	 * @return list of AppResponse's
	 */
	public List <AppResponse> getAppResponseList(Reader r) throws XMLStreamException;
}
