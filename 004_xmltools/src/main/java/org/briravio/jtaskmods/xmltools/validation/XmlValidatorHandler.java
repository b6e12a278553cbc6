package org.briravio.jtaskmods.xmltools.validation;

import org.xml.sax.ErrorHandler;

/**
 * Handler interface for the XmlValidator class. A handler should implement
 * all the methods defined in this interface.
 */
public interface XmlValidatorHandler extends ErrorHandler{	
	/**
	 * Get the number of warnings encountered during validation.
	 */
	public int getWarningsCount();
	
	/**
	 * Get the number of errors encountered during validation.
	 */
	public int getErrorsCount();
	
	/**
	 * Get the number of fatal errors encountered during validation.
	 */
	public int getFatalErrorsCount();

	/**
	 * Get the number of tags matched and visited by the XmlSplitter in
	 * tag by tag mode.
	 */
	public int getMatchedTagsCount();

	/**
	 * Get the number of valid tags found in tag by tag mode.
	 */
	public int getValidTagsCount();
	
	/**
	 * Increment the number of valid tags during the validation of tag by tag mode.
	 */
	public void incrementValidTags();
	
	/**
	 * Specify if warnings should be ignored. If they are not ignored and there is at least one
	 * warning, the instance will report an invalid document.
	 */
	public void setOmitWarnings(boolean omit);

	/**
	 * Return true if warnings are ignored when deciding whether the XML document is valid.
	 */
	public boolean getOmitWarnings();
	
	/**
	 * Return true if the document is valid (no errors nor fatal errors, and no warnings unless omitted).
	 */
	public boolean isValid();
	
	/**
	 * Reset the handler.
	 */
	public void reset();

	/**
	 * Method called when a new tag will be validated by the XmlValidator in tag by tag mode.
	 */
	public void nextTag(String xml);
	
	/**
	 * Pass the source of the data being processed by the handler for error display.
	 */
	public void setSource(String source);
}
