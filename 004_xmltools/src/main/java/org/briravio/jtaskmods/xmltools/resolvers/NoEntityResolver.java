package org.briravio.jtaskmods.xmltools.resolvers;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 *         Custom entity resolver, extends EntityResolver.
 * 
 *         Provides empty entity resolution so that parsers do not attempt to
 *         resolve the included or imported entity references; validation of
 *         the given xml file is still made.
 * 
 */
public class NoEntityResolver implements EntityResolver {

	/**
	 * Because of 'no-resolving', create static instance once.
	 */
	private static final InputSource EMPTY_INPUT_SOURCE =
			new InputSource(new ByteArrayInputStream(new byte[0]));

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// The same InputSource and stream are handed out on every call, so a second read of it
		// finds the stream already at its end, which still gives an empty entity.
		return EMPTY_INPUT_SOURCE;
	}
}
