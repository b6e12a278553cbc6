/*
 * Runs the whole chain once for a fixed WO publication number: asks OPS for bibliographic, family
 * and legal status data, writes the response to an XML file, then turns that file into HTML with
 * an XSL sheet, printing progress or the error message.
 */
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.briravio.jtaskmods.webservicetools.ops.OpsException;
import org.briravio.jtaskmods.xmltools.XmlToolsException;
import org.briravio.mimosa.ops.DataType;
import org.briravio.mimosa.ops.OPS;
import org.briravio.mimosa.ops.OPSQuery;
import org.briravio.mimosa.ops.SearchType;

public class Test
{
  public Test ()
  {
    final PrintWriter out = new PrintWriter (System.out, true);

    final OPSQuery opsQuery = new OPSQuery ();
    final OPS ops = new OPS ();

    opsQuery.setPatentCountry ("WO");
    opsQuery.setPatentKind ("A2");
    opsQuery.setPatentNumber ("2007000001");

    final Set <DataType> dataTypes = new HashSet <DataType> ();
    dataTypes.add (DataType.BIBLIOGRAPHIC_DATA);
    dataTypes.add (DataType.FAMILY_DATA);
    dataTypes.add (DataType.LEGAL_STATUS_DATA);
    opsQuery.setDataTypes (dataTypes);
    opsQuery.setSearchType (SearchType.PUBLICATION_NUMBER);

    try
    {
      // The XML file written here is the input of the transformation below, so an exception at
      // this step skips the HTML step.
      ops.getXmlData (opsQuery, "E:/opsdata.xml");
      out.println ("DownOK");
      ops.xmlToXhtml ("E:/opsdata.xml", "E:/", "E:/ops.xsl", "cssfile=file:/E:/esp.css", "E:/opsdata.html");
      out.println ("xsltOK");
    }
    catch (final XmlToolsException xte)
    {
      out.println (xte.getMessage ());
    }
    catch (final OpsException ope)
    {
      out.println (ope.getMessage ());
    }
  }

  public static void main (final String args [])
  {
    new Test ();
  }
}
