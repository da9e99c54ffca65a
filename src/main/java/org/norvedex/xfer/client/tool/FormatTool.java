/*
 * Converts a comma-separated field list into a format definition XML file, reading the input named
 * by args[0] line by line and writing the output named by args[1]. The first line is skipped as a
 * header. Every other line must split into six columns and becomes one empty field or whitespace
 * element inside formatDefinitions/formatDefinition/fieldList. doMain opens the reader and writer
 * and closes both, closing the XML writer before its underlying file writer.
 */
package org.norvedex.xfer.client.tool;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import util.IOFactory;

public class FormatTool {
	private static final String XMLNS = "http://xmlns.norvedex.org/xfer";
	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();

	private BufferedReader reader;
	private XMLStreamWriter writer;

	public static void main(String[] args) throws Exception {
		new FormatTool().doMain(args);
	}

	private void doMain(String[] args) throws Exception {
		reader = new BufferedReader(IOFactory.createFileReader(args[0]));
		try {
			Writer out = IOFactory.createFileWriter(args[1]);
			writer = outputFactory.createXMLStreamWriter(out);
			writer.setDefaultNamespace(XMLNS);

			try {
				process();
				writer.flush();
			} finally {
				writer.close();
				out.close();
			}

		} finally {
			reader.close();
		}
	}

	private void process() throws Exception {
		writer.writeStartDocument();

		writer.writeStartElement(XMLNS, "formatDefinitions");
		// Declares the default namespace on the root element so that children written with the
		// same URI need no prefix.
		writer.writeDefaultNamespace(XMLNS);
		writer.writeStartElement(XMLNS, "formatDefinition");
		writer.writeStartElement(XMLNS, "fieldList");

		// Counts lines from 1, for the header check and for the error message.
		int count = 1;
		while (true) {

			String line = reader.readLine();
			if (line == null)
				break;

			// the first line is a header row
			if (count != 1) {
				List<String> parts = parseLine(line);
				if (parts.size() != 6)
					throw new IllegalArgumentException("Line: " + count + "; wrong # of cols");

				String col = parts.get(0);
				// Column index 1 is never read.
				String fieldName = parts.get(2);
				String length = parts.get(3);
				String format = parts.get(4);
				String notes = parts.get(5);

				if (col.length() == 0) {
					writer.writeEmptyElement(XMLNS, "whitespace");
				} else {
					// Only the first space-separated word becomes the name: "AppId Application ID"
					// gives "AppId".
					String[] nameParts = col.split(" ");

					writer.writeEmptyElement(XMLNS, "field");
					writer.writeAttribute("name", nameParts[0]);
				}
				// Attributes must be written straight after writeEmptyElement, so both branches
				// end just before these shared attributes.
				writer.writeAttribute("comment", fieldName + ":" + format + ":" + notes);
				writer.writeAttribute("len", length);
			}

			++count;
		}

		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	/**
	 * Quote characters toggle quoting and are dropped, and commas inside quotes stay in the value:
	 * a,"b,c", d gives [a, b,c, d]. A trailing comma yields an empty last part.
	 */
	private List<String> parseLine(String line) {
		List<String> parts = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < line.length(); ++i) {
			char c = line.charAt(i);
			if (c == '"')
				inQuote = !inQuote;
			else if (!inQuote && c == ',') {
				parts.add(b.toString().trim());
				b.setLength(0);
			} else
				b.append(c);
		}
		parts.add(b.toString().trim());
		return parts;
	}

}
