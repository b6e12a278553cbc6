package org.briravio.mimosa.ops;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.briravio.jtaskmods.logtools.StaErrLogger;
import org.briravio.jtaskmods.webservicetools.WebServiceToolsException;
import org.briravio.jtaskmods.webservicetools.ops.IOpsResponse;
import org.briravio.jtaskmods.webservicetools.ops.OpsClient;
import org.briravio.jtaskmods.webservicetools.ops.OpsException;
import org.briravio.jtaskmods.webservicetools.ops.SEED_DATA_REQUEST;
import org.briravio.jtaskmods.xmltools.XmlParserErrorLogger;
import org.briravio.jtaskmods.xmltools.XmlToolsException;
import org.briravio.jtaskmods.xmltools.XmlTransformer;
import org.briravio.jtaskmods.xmltools.XmlTransformerErrorLogger;

/**
 * This class extracts bibliographic data, family data, and legal status data related 
 * to a given patent (identified by a country, a number and a kind).
 * The results are written into an XML file that needs to be further treated
 * for final output as an HTML file.
 * <p>
 * The first step consists in creating a query object. This object must be filled
 * thanks to the setters of family <i>setXXX</i> of the {@link org.briravio.mimosa.ops.OPSQuery OPSQuery} class.<br>
 * Then, this method runs a query to the OPS web service. This web service (which is
 * synchronous) is accessed through the Internet. The latter must thus be enabled on your machine. 
 * The results are written into an XML file.
 * <p> 
 * The last step is to apply an XSL sheet to the XML data file to obtain a friendly HTML 
 * output.
 */
public class OPS implements OPSInterface
{
  /**
   * These fields are reset on every getXmlData call, so a single instance must not run two queries
   * at once.
   */
  private OpsClient opsClient;
  private IOpsResponse data;
  private FileOutputStream output = null;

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
   * @param pOpsQuery The encapsulation of the query parameters.
   * 
   * @param psXmlDataPathName The name of the file that store the XML data
   * read from the OPS.
   * 
   * @throws OpsException 
   */
  @Override
  public void getXmlData (final OPSQuery pOpsQuery,
                          final String psXmlDataPathName)
    throws OpsException
  {    
    try
    {
      opsClient = new OpsClient ();

      // The target file is created or truncated before the query starts, so a failure leaves a
      // partial file on disk.
      output = new FileOutputStream (new File (psXmlDataPathName));
      
      // the tags to be used (because none is given in responses)
      String strTag = Messages.getString ("OPService.BEGIN_TAG_OPS");       //$NON-NLS-1$
      // Responses carry no root element; this opening tag and the closing one written after the
      // loop wrap every response in one document.
      output.write (strTag.getBytes ());
      
      // the search type
      String strSeedType;
      // A null search type makes this switch throw NullPointerException, not OpsException.
      switch (pOpsQuery.getSearchType ())
      {
        case PUBLICATION_NUMBER : strSeedType = OpsClient.SEED_TYPE_PUBLICATION_NUMBER;break;
        case APPLICATION_NUMBER : strSeedType = OpsClient.SEED_TYPE_APPLICATION_NUMBER;break;
        case PRIORITY_NUMBER : strSeedType = OpsClient.SEED_TYPE_PRIORITY_NUMBER;break;
        default : throw new OpsException (Messages.getString ("OPService.INCOMPATIBLE_SEED_TYPE"));  //$NON-NLS-1$
      }

      // the data requested (as a list of constants, as it is needed by the OPS client)
      final List <SEED_DATA_REQUEST> listSeedDataRequest = new ArrayList <SEED_DATA_REQUEST> ();
      // The order of requests follows the iteration order of the given set; with a HashSet it is
      // not guaranteed to match the declaration order of DataType.
      for (final DataType dataType : pOpsQuery.getDataTypes ())
      {
        switch (dataType)
        {
          case BIBLIOGRAPHIC_DATA : listSeedDataRequest.add (SEED_DATA_REQUEST.BIBLIO);
                                    break;
          case FAMILY_DATA : listSeedDataRequest.add (SEED_DATA_REQUEST.FAMILY);
                             break;
          case LEGAL_STATUS_DATA : listSeedDataRequest.add (SEED_DATA_REQUEST.LEGAL);
                                   break;
          default : throw new OpsException (Messages.getString ("OPService.INCOMPATIBLE_SEED_DATA_REQUEST"));  //$NON-NLS-1$
        }
      }
      
      // these data are in a list and can be treated sequentially
      int iArrayLength = listSeedDataRequest.size ();
      for (int i = 0; i < iArrayLength; i++)
      {
        // Bibliographic data is requested in format "E" and family and legal data in format "D";
        // the format has to be set before each request because the client keeps the last value.
        if (listSeedDataRequest.get (i) == SEED_DATA_REQUEST.BIBLIO)
        {
          opsClient.setSeedFormat (OpsClient.SEED_FORMAT_EPODOC);
        }
        else
        {
          opsClient.setSeedFormat (OpsClient.SEED_FORMAT_DOCDB);
        }
        
        opsClient.setSeedType (strSeedType, listSeedDataRequest.get (i));
        // Every request goes through getBiblioData; what is fetched is chosen by the seed type and
        // data request set just before.
        data = opsClient.getBiblioData (
                 pOpsQuery.getPatentCountry (),
                 pOpsQuery.getPatentNumber (),
                 pOpsQuery.getPatentKind ()
               );
        // Each response is appended to the same stream, one after another, between the wrapping
        // tags.
        data.write (output);
      }
      
      // we close the <OPS> tag (because none is given in responses)
      strTag = Messages.getString ("OPService.END_TAG_OPS");                //$NON-NLS-1$
      output.write (strTag.getBytes ());
      output.close ();
    }
    catch (final WebServiceToolsException wste)
    {
      throw new OpsException (wste);
    }
    catch (final IOException ioe)
    {
      throw new OpsException (ioe);
    }
    finally
    {
      // When an exception is thrown the stream is closed here, so the file is not left open.
      try
      {
        if (output != null)
        {
          output.close ();
        }
      }
      catch (final IOException ioe)
      {
        // the failure that is thrown already tells what went wrong
      }
    }
  }  
  
  /**
   * Logged variant of xmlToXhtml: errors are written to "<prefix>.sta" and "<prefix>.err" and are
   * never rethrown, and no stylesheet parameters are passed.
   */
  public void xmlToXhtmlLog (final String psXmlFileName,
                             final String psDtdFileName,
                             final String psXslFileName,
                             final String psXHtmlFileName,
                             final String psStatErrFileNamePrefix)
  {
    StaErrLogger logger = null;      
    try
    {
      final String statFilename = psStatErrFileNamePrefix  + ".sta"; 
      final String errorFilename = psStatErrFileNamePrefix + ".err"; 
      logger = new StaErrLogger (statFilename, errorFilename, "MIMOSA");
      logger.addParam ("INPUT_XML_FILE", psXmlFileName);                      //$NON-NLS-1$
      logger.addParam ("OUTPUT_XML_FILE", psXHtmlFileName);                   //$NON-NLS-1$
      logger.addParam ("XSL_FILENAME", psXslFileName);                        //$NON-NLS-1$
      logger.addParam ("DTD_DECLARATION", psDtdFileName);                     //$NON-NLS-1$ 
      logger.log ("TRANSFORMATION_OF_XML_FILES");                             //$NON-NLS-1$
      
      // The error listener is set through a static call, so it applies to every XmlTransformer,
      // not only this one.
      XmlTransformer.setErrorListener (new XmlTransformerErrorLogger (logger));
      final XmlTransformer transformer 
        = new XmlTransformer (psXslFileName,
                              psDtdFileName,
                              false);
      transformer.setErrorHandler (new XmlParserErrorLogger (logger));
      transformer.setEncoding ("UTF8");
      transformer.setOmitXmlDeclaration (false);
      
      try
      {
        final File xmlFile = new File (psXmlFileName);
        final File htmlFile = new File (psXHtmlFileName);
        transformer.transform (xmlFile, htmlFile);
      }
      catch (final XmlToolsException xte)
      {
        logger.error ("CANNOT_TREAT_FOLLOWING_FILE" + psXmlFileName);         //$NON-NLS-1$
        // The error is rethrown so the outer catch also logs PROCESS_ABORTED before the statistics
        // are finished.
        throw xte;
      }   
    }
    catch (final Throwable t)
    {
      if (logger != null)
      {
        logger.error ("PROCESS_ABORTED", t);                                    //$NON-NLS-1$
      }
      else
      {
        // The logger could not be created, so the stack trace is the only report left.
        t.printStackTrace ();
      }
    }
    finally // we finish the statistics
    {
      if (logger != null)
      {
        logger.finish ();
      }
    } 
  }

  /**
   * Any failure propagates to the caller as XmlToolsException, with no logging.
   */
  public void xmlToXhtml (final String psXmlFileName,
                          final String psDtdFileName,
                          final String psXslFileName,
                          final String psParameters,
                          final String psXHtmlFileName)
    throws XmlToolsException
  {
    final XmlTransformer transformer 
      = new XmlTransformer (psXslFileName,
                            psDtdFileName,
                            false);
    transformer.setEncoding ("UTF8");
    transformer.setOmitXmlDeclaration (false);
    // A null or empty parameter string skips setParameters; otherwise the "+" sign separates the
    // entries, for example "a=1+b=2".
    if ((psParameters != null) && (psParameters.length () > 0))
    {
      transformer.setParameters (psParameters, "+");
    }
     
    final File xmlFile = new File (psXmlFileName);   
    final File htmlFile = new File (psXHtmlFileName);
      
    transformer.transform (xmlFile, htmlFile); 
  }
}
