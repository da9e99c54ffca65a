/*
 * Base for this package's XML operations, such as XferXMLWriter. It holds the namespace URI, the
 * element and attribute names, and a factory for the date-time format.
 */
package org.norvedex.xfer.api.xml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

abstract class XMLOperation {

	protected static final String XMLNS = "http://xmlns.norvedex.org/xfer";
	protected static final String DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";

	protected enum Element {
		/**
		 * Each constant's name is used verbatim as the XML local name, so renaming a constant
		 * changes the document format.
		 */
		app, appIdScope, appResponse, appid, appIdConfirm, booleanFormatter, byAppId, dateFormatter, dateRangeScope, field, fields, file, filter, formatDefinition, formatDefinitions, job, newScope, numberFormatter, ssnFormatter, transfer, whitespace, newline, constant, UNKNOWN, simpleMapper,
		map, unmatched, from, to, phoneFormatter, stringFormatter, appIdList;
	};

	protected enum Attribute {
		applicationType, fileEncoding, charset, comment, delimiter, directory, falseValue, format, formatId, from, id, ignoreFieldLength, len, misCode, name, isNull, nullValue, outputFormat, os, pattern, prefix, removeDashes, suffix, to, trueValue, stripDiacritics, stripSMPCharacters, url, timezone, time, caseConversion;
	};

	protected XMLOperation() {
	}

	/**
	 * Returns a new SimpleDateFormat on each call, so callers never share one; that class is not
	 * thread-safe.
	 */
	protected static DateFormat createDateTimeFormat() {
		return new SimpleDateFormat(DATETIME_FMT);
	}
}
