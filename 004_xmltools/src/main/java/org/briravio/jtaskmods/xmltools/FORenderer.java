package org.briravio.jtaskmods.xmltools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.image.FopImageFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * FORenderer allows to render from XSL-FO using Apache FOP.
 * <p>
 * The object can be instantiated with a valid JTaskMods XML Transformer, and
 * may then be fed with an XML input that is transformed to XSL-FO before
 * rendering. Without a transformer, the input must already be XSL-FO.
 * <p>
 * Available renderer are retrieved from the <code>FORenderer</code>
 * public static final fields description. Default renderer is
 * <code>RENDER_PDF</code>.
 */
public class FORenderer {
  /**
   * Renderer with XML output.
   */
  public static final int RENDER_XML = Driver.RENDER_XML;

  /**
   * Renderer with direct PDF output
   */
  public static final int RENDER_PDF = Driver.RENDER_PDF;

  /**
   * Renderer with direct SVG output
   */
  public static final int RENDER_SVG = Driver.RENDER_SVG;

  /**
   * Renderer with direct ASCII text output.
   */
  public static final int RENDER_TXT = Driver.RENDER_TXT;

  /**
   * Renderer that writes out a Mif file.
   */
  public static final int RENDER_MIF = Driver.RENDER_MIF;

  /**
   * Renderer with direct PCL output
   */
  public static final int RENDER_PCL = Driver.RENDER_PCL;

  /**
   * Renderer that calls system print.
   */
  public static final int RENDER_PRINT = Driver.RENDER_PRINT;

  /**
   * Renderer with direct PostScript output
   */
  public static final int RENDER_PS = Driver.RENDER_PS;

  /**
   * Renderer that outputs a AWT window.
   */
  public static final int RENDER_AWT = Driver.RENDER_AWT;

  /**
   * Internal FOP {@link Driver}.
   */
  private Driver driver;

  /**
   * A null value means the input is taken as XSL-FO without transformation. This class never
   * closes the transformer.
   */
  private XmlTransformer transformer;

  /**
   * Creates a new <code>FORenderer</code>. Transformer embedded in FORenderer
   * is not supplied. Method
   * {@link #render(String, String) render()} may be called afterwards to render
   * XSL-FO input to PDF to provided output.
   * 
   * @throws Exception
   *           generic exception thrown if initialization of this
   *           <code>FORenderer</code> failed. Specific exception is provided
   *           in message.
   */
  public FORenderer() throws Exception {
    // With no transformer, every render expects XSL-FO input.
    this(null);
  }

  /**
   * Creates a new <code>FORenderer</code>. Transformer embedded in FORenderer
   * is provided in the constructor. If <code>transformer</code> is not null,
   * the {@link #render(String, String) render()} method
   * WILL ALWAYS TRANSFORM FROM XML
   * before rendering. The stylesheet embedded in the XML Transformer may be
   * hardcoded in the Transformer or provided through the XML file
   * <code>xml-stylesheet</code> processing instruction. The Transformer <b>
   * WON'T BE CLOSED</b>.
   * 
   * @param foTransformer
   *          a JTaskMods
   *          XmlTransformer that will be used to transform input XML to XSL-FO
   *          input.
   * @throws XmlToolsException
   *           if initialization of this <code>FORenderer</code> failed.
   *           Specific exception is provided in message.
   */
  public FORenderer(XmlTransformer foTransformer) throws XmlToolsException {
    transformer = foTransformer;
    try {
      driver = new Driver();
      // PDF stays the output format until setOutputFormat is called.
      driver.setRenderer(RENDER_PDF);
      // Only errors reach the console unless setLogger replaces this logger.
      driver.setLogger(new ConsoleLogger(ConsoleLogger.LEVEL_ERROR));      
      driver.setErrorDump(false);
    } catch (Exception exception) {
      throw new XmlToolsException(Messages.getString("FORenderer.CANNOT_INITIALIZE_TRANSFORMER_OF_FORENDERER"),
          exception);
    }
  }

  /**
   * Render the XSL-FO (*.fo) file or XML (*.xml) file to the provided output
   * file. Different output formats are available as static finals in
   * <code>FORenderer</code>. The default output format is PDF.
   * <p>
   * If a transformer was provided at construction, an XML transform is
   * performed to convert the input file from XML to XSL-FO format.
   * 
   * @param inputXmlFilename
   *          XSL-FO or XML input to render
   * @param outputFilename
   *          Output filename to render to
   * @throws Exception
   *           in case of exception encountered during render.
   */
  public void render(String inputXmlFilename, String outputFilename) throws Exception {
    File xmlIn = new File(inputXmlFilename);
    File out = new File(outputFilename);
    render(xmlIn, out);
  }

  /**
   * Render the XSL-FO (*.fo) file or XML (*.xml) file to the provided output
   * file. Different output formats are available as static finals in
   * <code>FORenderer</code>. The default output format is PDF.
   * <p>
   * If a transformer was provided at construction, an XML transform is
   * performed to convert the input file from XML to XSL-FO format.
   * 
   * @param inputXmlFile
   *          XSL-FO or XML input to render
   * @param outputFile
   *          Output filename to render to
   * @throws XmlToolsException
   *           in case of exception encountered during render.
   */
  public void render(File inputXmlFile, File outputFile) throws XmlToolsException {
    InputStream xmlIn = null;
    OutputStream out = null;
    try {
      xmlIn = new FileInputStream(inputXmlFile);
      // The output file is created or truncated before rendering starts, so a failed render leaves
      // an empty or partial file behind.
      out = new FileOutputStream(outputFile);
      render(xmlIn, out);
    } catch (IOException e) {
      throw new XmlToolsException(e);
    } finally {
      // The streams opened in this method are closed here, even when rendering fails.
      if (xmlIn != null) {
        try {
          xmlIn.close();
        } catch (IOException e) {
          throw new XmlToolsException(e);
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          throw new XmlToolsException(e);
        }
      }
    }
  }

  /**
   * Render the XSL-FO or XML input stream to the provided output
   * stream. Different output formats are available as static finals in
   * <code>FORenderer</code>. The default output format is PDF.
   * <p>
   * If a transformer was provided at construction, an XML transform is
   * performed to convert the input from XML to XSL-FO format.
   * 
   * @param inputXmlStream
   *          XML or XSL-FO input to render.
   * @param outputStream
   *          Output stream to render to.
   * @throws XmlToolsException
   *           in case of exception encountered during render.
   */
  public void render(InputStream inputXmlStream, OutputStream outputStream)
      throws XmlToolsException {
    try {
      // The driver is reused across calls, so the renderer chosen by setOutputFormat stays in
      // force until changed, while the output stream is replaced on each call.
      driver.setOutputStream(outputStream);

      if (transformer != null) {
        // The transformer's output is fed to FOP as SAX events, so the intermediate XSL-FO is
        // never written out.
        Result result = new SAXResult(driver.getContentHandler());
        transformer.transform(inputXmlStream, result);
      } else {
        // Without a transformer the input must already be XSL-FO. The parser has to be
        // namespace-aware, because FOP recognises FO elements by their namespace.
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // External general and parameter entities are not loaded from the input.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader parser = parserFactory.newSAXParser().getXMLReader();
        driver.render(parser, new InputSource(inputXmlStream));
      }
    } catch (ParserConfigurationException e) {
      throw new XmlToolsException(Messages.getString("FORenderer.CANNOT_CONVERT_XML_TO_PDF"), e);
    } catch (SAXException e) {
      throw new XmlToolsException(Messages.getString("FORenderer.CANNOT_CONVERT_XML_TO_PDF"), e);
    } catch (FOPException e) {
      throw new XmlToolsException(Messages.getString("FORenderer.CANNOT_CONVERT_XML_TO_PDF"), e);
    } finally {
      // This runs after every render, whether it succeeded or failed, so cached images from one
      // render do not carry into the next. The cache is static, so clearing it affects every
      // FORenderer in the JVM.
      FopImageFactory.resetCache();
    }
  }

  /**
   * Sets the output format to the given renderer. Please refer to the static
   * finals for a list of available output formats : <code>RENDER_PDF</code>,
   * <code>RENDER_AWT</code>, <code>RENDER_MIF</code>,
   * <code>RENDER_PRINT</code>, <code>RENDER_PCL</code>,
   * <code>RENDER_PS</code>, <code>RENDER_TXT</code>,
   * <code>RENDER_SVG</code> and <code>RENDER_XML</code>.
   * 
   * @param render
   *          output format to use.
   */
  public void setOutputFormat(int render) {
    // The new format takes effect from the next render on, because the same driver is used.
    driver.setRenderer(render);
  }

  /**
   * Provides access to internal logger.
   * <p>
   * By default the Logger is an instance of ConsoleLogger.
   * 
   * @param logger
   *          the Logger to be used during rendering.
   */
  public void setLogger(Logger logger) {
    driver.setLogger(logger);
  }
}
