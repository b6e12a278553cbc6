package org.briravio.jtaskmods.xmltools.resolvers;

import org.apache.xerces.util.URI;

import java.io.File;
import java.io.PrintWriter;

import org.apache.xerces.util.XMLCatalogResolver;
import org.w3c.dom.ls.LSInput;

//Catalog based resolution of XML resources. A "file://" system id pointing to
//a file that does not exist is reduced to its bare file name before lookup.

public class XmlCatalogResolver extends XMLCatalogResolver {

	public XmlCatalogResolver(String[] strings) {
		super(strings);
	}

	@Override
	public LSInput resolveResource(String type, String namespaceURI,
			String publicId, String systemId, String baseURI) {
		//When only a "file://" system id is given and that file does not exist,
		//the absolute path is dropped and only the file name is passed on,
		//so that the catalog file can resolve it.
		String URIFile = systemId;
		if (type == null && namespaceURI == null && publicId == null && systemId != null
				&& baseURI == null && systemId.startsWith("file://")) {
			URI uri = null;
			try {
				uri = new URI(systemId);
				File uriFile = new File(uri.getPath());
				// An existing file keeps its full system id, so local files are still read
				// directly.
				if (!uriFile.exists()) {
					URIFile = uriFile.getName();
				}
			} catch (URI.MalformedURIException e) {
				// A malformed URI is reported on standard output and the original system id is
				// passed on unchanged.
				PrintWriter pw = new PrintWriter(System.out);
				pw.write(e.getLocalizedMessage());
				pw.flush();
			}
		}
		return super.resolveResource(type, namespaceURI, publicId, URIFile, baseURI);
	}
}
