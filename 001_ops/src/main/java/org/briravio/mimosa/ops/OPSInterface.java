/*
 * Declares the two steps a caller performs in order: fetching OPS data for a query into an XML
 * file, then transforming that file to XHTML with an XSL sheet.
 */
package org.briravio.mimosa.ops;

import org.briravio.jtaskmods.webservicetools.ops.OpsException;
import org.briravio.jtaskmods.xmltools.XmlToolsException;

/**
 * The service offered by the OPS web service.
 * 
 */
public interface OPSInterface
{
  public void getXmlData (final OPSQuery pOpsQuery,
                          final String psXmlDataPathName) 
    throws OpsException;
  
  public void xmlToXhtml (final String psXmlFileName,
                          final String psDtdFileName,
                          final String psXslFileName,
                          final String psParameters,
                          final String psXHtmlFileName)
  throws XmlToolsException;
}
