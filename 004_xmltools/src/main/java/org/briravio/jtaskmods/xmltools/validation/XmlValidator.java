package org.briravio.jtaskmods.xmltools.validation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.briravio.jtaskmods.tools.FileUtils;
import org.briravio.jtaskmods.tools.IOUtils;
import org.briravio.jtaskmods.xmltools.XmlSplitter;
import org.briravio.jtaskmods.xmltools.XmlToolsException;
import org.briravio.jtaskmods.xmltools.resolvers.XmlCatalogResolver;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A XML validator based on XML Schemas or DTD definitions. 
 * A XML Catalog can be passed for XML Schemas and/or DTDs referenced using system id
 * (URLs). When schemas are not used, the DTD declaration will determine which DTD to use
 * (declared in the file or URL).
 * <p>
 * The validator can work in Tag to tag mode. The enableTagByTagValidation(String tagName,
 * String docTypeDeclaration, String xmlnsDeclaration) method define the mode to use. When 
 * set, all input will be splitted and validated tag by tag, all other settings being equals 
 * otherwise.
 */
public class XmlValidator{
	private SchemaFactory schemaFactory;
	private Schema schema;
	private Validator schemaValidator;
	private XmlValidatorHandler validatorHandler;
	private XMLReader dtdValidator;
	private String namespaceDeclaration;
	private String doctypeDeclaration;
	private String tagNameToMatch = null;

	/**
	 * Create a new XmlValidator using DTD declaration.
	 * @throws SAXException 
	 */
	public XmlValidator() throws SAXException {
		this(null, null);
	}

	/**
	 * Create a new XmlValidator using a list of W3C Schema to validate
	 * @throws SAXException 
	 */
	public XmlValidator(File[] schemas) throws SAXException {
		this(null, schemas);
	}

	/**
	 * Create a new XmlValidator using a XML Catalog.
	 * @throws SAXException 
	 */
	public XmlValidator(File dtdCatalog) throws SAXException {
		this(dtdCatalog, null);
	}
	
	/**
	 * Create a new XmlValidator using a list of W3C Schema to validate and a XML Catalog to resolve
	 * SystemId (URLs).
	 * @throws SAXException 
	 */
	public XmlValidator(File dtdCatalog, File[] schemas) throws SAXException {
		doctypeDeclaration = null;
		namespaceDeclaration = null;
		validatorHandler = new DefaultXmlValidatorHandler();
		String [] dtdCatalogs = null;
		// File.length() is the file size in bytes, so a missing or empty catalog file gives 0 and
		// no catalog resolver is installed.
		if (dtdCatalog != null && dtdCatalog.length() > 0){
			dtdCatalogs = new String[]{dtdCatalog.getAbsolutePath()};
		}
		// Exactly one of schemaValidator and dtdValidator is set: schemas when the array is
		// non-empty, DTD otherwise. Every other method branches on schemaValidator being non-null.
		if (schemas != null && schemas.length > 0){
			schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			//create the sources for the schemas
			Source [] sources = new Source[schemas.length];
			for(int i = 0; i < sources.length; i++){
				sources[i] = new StreamSource(schemas[i]);
			}
			// All schema files are compiled into one Schema. If any of them cannot be read or
			// parsed, SAXException propagates and construction fails.
			schema = schemaFactory.newSchema(sources);
			schemaValidator = schema.newValidator();
			if (dtdCatalog != null && dtdCatalog.length() > 0){
				schemaValidator.setResourceResolver(new XmlCatalogResolver(dtdCatalogs));
			}
			schemaValidator.setErrorHandler(validatorHandler);
		} else {
			dtdValidator = XMLReaderFactory.createXMLReader();
			// Without this feature the reader only checks well-formedness and never reports DTD
			// validity errors to the handler.
			dtdValidator.setFeature( "http://xml.org/sax/features/validation", true );
			// If the catalog resolver implements EntityResolver2, this lets the reader call its
			// extended resolution methods.
			dtdValidator.setFeature( "http://xml.org/sax/features/use-entity-resolver2", true );
			// External general entities are not fetched, so entity references to outside files are
			// not expanded into the document.
			dtdValidator.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			if (dtdCatalog != null && dtdCatalog.length() > 0){
				dtdValidator.setEntityResolver(new XmlCatalogResolver(dtdCatalogs));
			}
			dtdValidator.setErrorHandler(validatorHandler);
		}
	}
	
	/**
	 * Create a new SAXResult feeding a schema validator handler when schemas are used,
	 * otherwise the content handler of the DTD validating reader.
	 */
	public SAXResult createSAXResult(){
		if (schema != null){
			// A new ValidatorHandler is built on each call but reports to the current handler. Its
			// problems add to the counters without a reset.
			ValidatorHandler handler = schema.newValidatorHandler();
			handler.setErrorHandler(validatorHandler);
			return new SAXResult(handler);
		}
		ContentHandler handler = dtdValidator.getContentHandler();
		return new SAXResult(handler);
	}
	
	protected void validateTagByTag(XmlSplitter splitter) throws IOException, SAXException, XmlToolsException{
		//set the doctype and/or xmlns manually in the splitter since they are used to set a valid doctype
		// or namespace for each splitted tag...
		if (doctypeDeclaration != null){
			splitter.setDocType(doctypeDeclaration);
		}
		if (namespaceDeclaration != null){
			splitter.setXmlnsDeclaration(namespaceDeclaration);
		}
		while(splitter.next()){
			//get current tag
			String xml = splitter.getXmlString();
			//save counters before validation
			int warningsBefore = validatorHandler.getWarningsCount();
			// Counters are cumulative over the whole input, so per-tag validity is judged by the
			// difference from these snapshots.
			int errorsBefore = validatorHandler.getErrorsCount();
			int fatalsBefore = validatorHandler.getFatalErrorsCount();
			// inform the handler that we are going to validate a new tag, respect this order if
			// you want to get the right tag associated to the exception
			validatorHandler.nextTag(xml);
			try {
				if (schemaValidator != null){
					schemaValidator.validate(new StreamSource(new StringReader(xml)));
				} else {
					dtdValidator.parse(new InputSource(new StringReader(xml)));
				}
			} catch (SAXException e){
				// a malformed tag ends its own parse only; the handler has counted it
			}
			//if count did not change or warnings omitted
			//consider the tag as valid (increment the counter).
			boolean valid = !(
				(validatorHandler.getWarningsCount() != warningsBefore)
				&& !validatorHandler.getOmitWarnings());
			// Each check runs only if the previous one passed. Example: errors 4 before and 5
			// after marks this tag invalid, whatever the other counters did. A new warning counts
			// only when warnings are not omitted.
			if (valid){
				valid = valid && !(validatorHandler.getErrorsCount() != errorsBefore);
			}
			if (valid){
				valid = valid && !(validatorHandler.getFatalErrorsCount() != fatalsBefore);
			}
			if (valid){
				validatorHandler.incrementValidTags();
			}
		}
	}
	
	protected void validateAndCopyTagByTag(XmlSplitter splitter, File output) throws SAXException, IOException, XmlToolsException{
		//set the doctype and/or xmlns manually in the splitter since they are used to set a valid doctype
		// or namespace for each splitted tag...
		if (doctypeDeclaration != null){
			splitter.setDocType(doctypeDeclaration);
		}
		if (namespaceDeclaration != null){
			splitter.setXmlnsDeclaration(namespaceDeclaration);
		}
		Writer bw = null;
		try{
			while(splitter.next()){
				//get current tag
				String xml = splitter.getXmlString();
				//save counters before validation
				int warningsBefore = validatorHandler.getWarningsCount();
				int errorsBefore = validatorHandler.getErrorsCount();
				int fatalsBefore = validatorHandler.getFatalErrorsCount();
				// inform the handler that we are going to validate a new tag, respect this order if
				// you want to get the right tag associated to the exception
				validatorHandler.nextTag(xml);
				try {
					if (schemaValidator != null){
						schemaValidator.validate(new StreamSource(new StringReader(xml)));
					} else {
						dtdValidator.parse(new InputSource(new StringReader(xml)));
					}
				} catch (SAXException e){
					// a malformed tag ends its own parse only; the handler has counted it
				}
				//if count did not change or warnings omitted
				//consider the tag as valid (increment the counter).
				boolean valid = !(
					(validatorHandler.getWarningsCount() != warningsBefore)
					&& !validatorHandler.getOmitWarnings());
				if (valid){
					valid = valid && !(validatorHandler.getErrorsCount() != errorsBefore);
				}
				if (valid){
					valid = valid && !(validatorHandler.getFatalErrorsCount() != fatalsBefore);
				}
				//valid tag, so copy it to the output file.
				if (valid){
					if (bw == null){
						// The output is opened lazily on the first valid tag. If no tag is valid,
						// no output file is created.
						bw = IOUtils.toWriterUTF8(output);
					}
					// Valid tags are written one after another, exactly as the splitter produced
					// them, with nothing added between them.
					bw.write(xml);
					validatorHandler.incrementValidTags();
				}
			}
		} finally {
			if (bw != null){
				// Closing in finally keeps the written tags in the file even when the splitter or
				// a write throws mid-way.
				bw.close();
			}
		}		
	}

	/**
	 * Validate the content of the XML data stored in a String object. 
	 */
	public boolean validate(String xmlData) throws SAXException, XmlToolsException{
		// Counters are reset on every call so the result reflects this input only. No source is
		// set here, so messages show an empty source.
		validatorHandler.reset();
		try {
			if (tagNameToMatch != null){
				validateTagByTag(new XmlSplitter(xmlData, tagNameToMatch));
			} else if (schemaValidator != null){
				schemaValidator.validate(new StreamSource(new StringReader(xmlData)));
			} else {
				dtdValidator.parse(new InputSource(new StringReader(xmlData)));
			}
		} catch(Exception e){
			// SAXException is swallowed because the handler already counted the problem, and the
			// result comes from its counters. Other failures, such as I/O, are wrapped.
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	
	/**
	 * Validate a XML File using the UTF-8 charset.
	 */
	public boolean validate(File xmlFile) throws SAXException, XmlToolsException{
		return validate(xmlFile, "UTF-8");
	}

	/**
	 * Validate a XML File with a given charset.
	 */
	public boolean validate(File xmlFile, String charset) throws SAXException, XmlToolsException{
		validatorHandler.reset();
		validatorHandler.setSource(xmlFile.getAbsolutePath());
		try {
			if (tagNameToMatch != null){
				validateTagByTag(new XmlSplitter(xmlFile, tagNameToMatch, charset));
			} else if (schemaValidator != null){
				schemaValidator.validate(new StreamSource(xmlFile));
			} else {
				InputSource inputSource = new InputSource(IOUtils.toReader(xmlFile, charset));
				// The system id gives the parser a base URI, so relative DTD references in the
				// file resolve against the file's own location.
				inputSource.setSystemId(xmlFile.toURI().toString());
				dtdValidator.parse(inputSource);
			}
		} catch (Exception e){
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	
	/**
	 * Validate a XML Reader.
	 */
	public boolean validate(Reader reader) throws SAXException, XmlToolsException{
		validatorHandler.reset();
		// toString() of the reader only labels messages. It does not describe the content.
		validatorHandler.setSource(reader.toString());
		try {			
			if (tagNameToMatch != null){
				validateTagByTag(new XmlSplitter(reader, tagNameToMatch));
			} else if (schemaValidator != null){
				schemaValidator.validate(new StreamSource(reader));
			} else {
				dtdValidator.parse(new InputSource(reader));
			}
		} catch (Exception e){
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	
	/**
	 * Validate an InputStream. To work with a custom encoding, the method validate(Reader) can be
	 * used with an InputStreamReader embedding the desired charset specification.
	 */
	public boolean validate(InputStream inputStream) throws SAXException, XmlToolsException{
		validatorHandler.reset();
		validatorHandler.setSource(inputStream.toString());
		InputSource inputSource;
		try {
			if (tagNameToMatch != null){
				validateTagByTag(new XmlSplitter(inputStream, tagNameToMatch));
			} else if (schemaValidator != null){
				schemaValidator.validate(new StreamSource(inputStream));
			} else {
				inputSource = new InputSource(inputStream);
				dtdValidator.parse(inputSource);
			}
		} catch (Exception e){
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	/**
	 * Validate a SAX Input Source. When using schema for validation, the SAXSource is simply validated, 
	 * otherwise the InputSource from the SAXSource is parsed by the DTD validating reader.
	 */
	public boolean validate(SAXSource saxSource) throws SAXException, XmlToolsException{
		try {
			validatorHandler.reset();
			validatorHandler.setSource(saxSource.toString());
			// Tag-by-tag mode is not applied here; the source is always validated as one document.
			if (schemaValidator != null){
				schemaValidator.validate(saxSource);
			} else {
				dtdValidator.parse(saxSource.getInputSource());
			}
		} catch (Exception e){
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	
	
	/**
	 * Disable the tag by tag validation mode. After deactivation, all input are validated as a
	 * single file.
	 */
	public void disableTagByTagValidation(){
		// The doctype and xmlns declarations are cleared too. Re-enabling must pass them again.
		this.tagNameToMatch = null;
		this.doctypeDeclaration = null;
		this.namespaceDeclaration = null;
	}
	
	/**
	 * Enable the tag by tag validation mode. Change the doctype or xmlns declaration without 
	 * disabling the tag by tag validation must be done by passing the desired declaration 
	 * in the enableTagByTagValidation method. 
	 */
	public void enableTagByTagValidation(String tagNameToMatch, String docTypeDeclaration, String xmlnsDeclaration){
		this.tagNameToMatch = tagNameToMatch;
		this.doctypeDeclaration = docTypeDeclaration;
		this.namespaceDeclaration = xmlnsDeclaration;
	}
	
	/**
	 * Return true if tag by tag validation mode is enabled.
	 */
	public boolean isTagByTagValidationEnabled(){
		if (tagNameToMatch != null){
			return true;
		}
		return false;
	}

	/**
	 * Validate a File and copy it to outputXmlFile if valid.
	 */
	public boolean validateAndCopy(File inputXmlFile, File outputXmlFile) throws SAXException, XmlToolsException {
		// An existing output is deleted before validation, so an invalid or failed run never
		// leaves earlier content behind. Parent directories are created only when the file did not
		// exist.
		if (outputXmlFile.exists()){
			outputXmlFile.delete();
		} else {
			File parentDir = outputXmlFile.getAbsoluteFile().getParentFile();
			if (parentDir != null){
				parentDir.mkdirs();
			}
		}
		validatorHandler.reset();
		validatorHandler.setSource(inputXmlFile.getAbsolutePath());
		try {
			if (tagNameToMatch != null){
				validateAndCopyTagByTag(new XmlSplitter(inputXmlFile, tagNameToMatch), outputXmlFile);
			} else {
				if (schemaValidator != null){
					schemaValidator.validate(new StreamSource(inputXmlFile));
				} else {
					// Here the parser opens the input through its canonical path given as system
					// id, which is also the base for relative DTD references.
					dtdValidator.parse(new InputSource(inputXmlFile.getCanonicalPath()));
				}
				// In whole-file mode the input is copied unchanged only after it validates.
				// Otherwise any partial output is removed.
				if (validatorHandler.isValid()){
					FileUtils.copyFile(inputXmlFile, outputXmlFile);
				} else {
					outputXmlFile.delete();
				}
			}
		} catch (Exception e){
			if (!(e instanceof SAXException)){
				throw new XmlToolsException(e);
			}
		}
		return validatorHandler.isValid();
	}
	
	/**
	 * Change current XmlValidatorHandler
	 * @throws XmlToolsException when param is null 
	 */
	public void setHandler(XmlValidatorHandler handler) throws XmlToolsException {
		if (handler == null){
			throw new XmlToolsException("Cannot pass null.");
		}
		// The new handler is not reset. ValidatorHandlers already returned by createSAXResult keep
		// reporting to the previous handler.
		this.validatorHandler = handler;
		if (this.schemaValidator != null){
			this.schemaValidator.setErrorHandler(handler);
		} else {
			this.dtdValidator.setErrorHandler(handler);
		}
	}
	
	public XmlValidatorHandler getHandler(){
		return this.validatorHandler;
	}
	
	/**
	 * Set a Feature for the wrapped XMLReader or the wrapped Validator (if using schemas for validation).
	 */
	public void setFeature(String name, boolean value) throws SAXNotSupportedException, SAXNotRecognizedException{
		// The feature goes only to the validator that was built, so a schema-only feature fails in
		// DTD mode and vice versa.
		if (schemaValidator != null){
			schemaValidator.setFeature(name, value);
		} else {
			dtdValidator.setFeature(name, value);
		}
	}
	
	/**
	 * Set a Property for the wrapped XMLReader or the wrapped Validator (if using schemas for validation).
	 */
	public void setProperty(String name, String value) throws SAXNotSupportedException, SAXNotRecognizedException{
		if (schemaValidator != null){
			schemaValidator.setProperty(name, value);
		} else {
			dtdValidator.setProperty(name, value);
		}
	}
}
