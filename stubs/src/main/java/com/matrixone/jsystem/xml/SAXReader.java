// Stand-in for the MatrixOne jsystem XML reader (com.matrixone.jsystem.xml.SAXReader): wraps the JDK SAX XMLReader, see README
package com.matrixone.jsystem.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXReader
{
	private final XMLReader _reader;

	public SAXReader()
	{
		try
		{
			_reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IllegalStateException("No SAX parser available", e);
		}
	}

	/** Sets a parser feature; features the JDK parser does not know are ignored. */
	public void setFeature(String name, boolean value)
	{
		try
		{
			_reader.setFeature(name, value);
		}
		catch (SAXException e)
		{
			// unknown or unsupported feature: the parser keeps its default
		}
	}

	public void setContentHandler(ContentHandler handler)
	{
		_reader.setContentHandler(handler);
	}

	public void setErrorHandler(ErrorHandler handler)
	{
		_reader.setErrorHandler(handler);
	}

	public void parse(InputSource input) throws IOException, SAXException
	{
		_reader.parse(input);
	}
}
