package org.briravio.jtaskmods.xmltools.resolvers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 *         Custom Entity resolver, extending EntityResolver class to provide its
 *         own way for resolving Dtd's.
 * 
 */
public class DtdEntityResolver implements EntityResolver {

	private String dtdPath;

	public DtdEntityResolver() {
		this.dtdPath = null;
	}

	public DtdEntityResolver(String dtdPath) {
		this.dtdPath = dtdPath;
	}

	public void setDtdPath(String pathToDtds) {
		this.dtdPath = pathToDtds;
	}

	/**
	 * Only the file name of systemId is kept and joined to dtdPath; publicId is ignored. If
	 * dtdPath was never set, the string "null" becomes the directory part of the path.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {

		if (systemId != null) {
			File dtdFile = new File(systemId);
			//Gets systemId, extracts the file name only, gives the path and resolveIt
			//So, a call like resolveEntity("","c:/folder/folder/abc.dtd") becomes resolveEntity("","dtdPath/abc.dtd")
			//Accepts pathnames with or without the '/' at the end.
			String resolved = new File(dtdPath+"/"+dtdFile.getName()).toURI().toString();
			return new InputSource(resolved);
		} else {
			// No validation - empty source
			ByteArrayInputStream bais = new ByteArrayInputStream(new byte[0]);
			// With a null systemId an empty stream is returned, so the parser reads an empty DTD
			// instead of failing on a missing one.
			return new InputSource(bais);
		}
	}
}
