package org.briravio.mimosa.ops;

import java.util.HashSet;
import java.util.Set;

import org.briravio.jtaskmods.webservicetools.Proxy;
import org.briravio.jtaskmods.webservicetools.WebServiceToolsException;
import org.briravio.jtaskmods.webservicetools.ops.OpsException;
import org.briravio.jtaskmods.xmltools.XmlToolsException;

/**
 * The aim of this class is to give access, through direct call to 
 * methods it offers, to Java EPO libraries to programs developed in 
 * other languages.
 * <p>
 * The methods of this class wrap the Java methods of the 
 * {@link org.briravio.mimosa.ops.OPS} class. They should be used by other 
 * than Java programs that must create patent queries and treat results. 
 */
public class MimosaSimpleBridge
{

  /**
   * Sets the Internet proxy settings at the level of the
   * {@link Proxy} class. It enables the Internet proxy usage when a 
   * host is given and disables it otherwise. 
   * The user name and the password are not used.
   * 
   * @param psProxyHost The name of the host.
   * @param piProxyPort The port to use.
   * @param psUserName The user name (login).
   * @param psPassWord The password of the user.
   * 
   * @throws OpsException if an error occurs.
   */
  public static void setProxySettings (final String psProxyHost, 
                                       final int piProxyPort, 
                                       final String psUserName, 
                                       final String psPassWord)
    throws OpsException  
  {
    // A null or empty host only disables the proxy; the host and port already stored in Proxy stay
    // as they are.
    try
    {
      boolean bProxyEnabled = false;
      if ((psProxyHost != null) && (psProxyHost.length () > 0))
      {
        bProxyEnabled = true;
        Proxy.set (psProxyHost, piProxyPort);
      }
      
      // Enabling happens after Proxy.set, so the proxy is never switched on before a host has been
      // stored.
      Proxy.setEnabled (bProxyEnabled);
    }
    catch (final WebServiceToolsException wste)
    {
      // A proxy failure is wrapped so callers only have to handle OpsException.
      throw new OpsException (wste);
    }
  }
  
  /**
   * Takes the query parameters and launches it on OPS.
   * <p>
   * The query returns the following data :
   * <ul>
   * <li>bibliographic data
   * (export format of <i>biblio</i> OPS service)</li>
   * <li>family patent (dekl format)</li>
   * <li>legal status data (INPADOC database)</li>
   * </ul>
   * The results are written into a file that will be further treated
   * for final output as an HTML file.
   *
   * @param piSearchTypeAsInt The type of search.
   * @param psCountry :        The two letter code which represents the patent office that issued a patent document.
   *                          Cannot be blank.
   * @param psNumber :         The number that is used to identify an application, priority, application or
   *                          a publication. Cannot be blank.
   * @param psKind :           The code that indicates the document type. Can be blank.
   * @param pbBibliographicData A value indicating if we ask for bibliographic data.
   * @param pbFamilyData A value indicating if we ask for family data.
   * @param pbLegalStatusData A value indicating if we ask for legal status data.
   * @param psXmlDataPathName The path name of the XML file where the response of the OPS will be written.
   * 
   * @throws OpsException 
   */
  public static void getXmlData (final int piSearchTypeAsInt,
                                 final String psCountry,
                                 final String psNumber,
                                 final String psKind,
                                 final boolean pbBibliographicData,
                                 final boolean pbFamilyData,
                                 final boolean pbLegalStatusData,
                                 final String psXmlDataPathName)
    throws OpsException
  {
    // The int is an ordinal of SearchType: 0 is PUBLICATION_NUMBER, 1 is APPLICATION_NUMBER and 2
    // is PRIORITY_NUMBER. A value outside 0..2 throws ArrayIndexOutOfBoundsException, not
    // OpsException, so reordering the enum changes what callers get.
    final SearchType searchType 
      = SearchType.values () [piSearchTypeAsInt];
    
    // If all three flags are false the set stays empty, and the output file then holds only the
    // opening and closing tags.
    final Set <DataType> dataTypes 
      = new HashSet <DataType> ();
    if (pbBibliographicData)
    {
      dataTypes.add (DataType.BIBLIOGRAPHIC_DATA);
    }
    if (pbFamilyData)
    {
      dataTypes.add (DataType.FAMILY_DATA);
    }
    if (pbLegalStatusData)
    {
      dataTypes.add (DataType.LEGAL_STATUS_DATA);
    }
    
    final OPSQuery opsQuery = new OPSQuery ();
    opsQuery.setPatentCountry (psCountry);
    opsQuery.setPatentNumber (psNumber);
    opsQuery.setPatentKind (psKind);

    opsQuery.setSearchType (searchType);
    opsQuery.setDataTypes (dataTypes);
    
    // A fresh OPS is built per call, so no client or stream state is shared between bridge calls.
    final OPS ops = new OPS ();
    ops.getXmlData (opsQuery, psXmlDataPathName);
  }

  /**
   * Converts the XML data read from the OPS into an XHTML page, thanks
   * to an XSL file.
   * 
   * @param psXmlFileName The path name of the XML file containing the (brute) data from the OPS.
   * @param psDtdFileName The path name of the DTD declaring the XML format of the XML file.
   * @param psXslFileName The XSL file that is used to convert the XML file to an XHTML file.
   * @param psParameters The parameters for the style sheets.
   * @param psXHtmlFileName The path name of the XHTML file we build.
   * 
   * @throws XmlToolsException 
   *
   */
  public static void xmlToXhtml (final String psXmlFileName,
                                 final String psDtdFileName,
                                 final String psXslFileName,
                                 final String psParameters,
                                 final String psXHtmlFileName)
    throws XmlToolsException
  {
    final OPS ops = new OPS ();
    ops.xmlToXhtml (psXmlFileName, psDtdFileName, psXslFileName, psParameters, psXHtmlFileName);
  }
}
