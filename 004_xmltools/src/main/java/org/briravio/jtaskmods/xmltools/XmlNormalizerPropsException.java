package org.briravio.jtaskmods.xmltools;

/**
 * Exception for a missing or invalid property used by XmlNormalizer.
 * 
 */
public class XmlNormalizerPropsException extends XmlToolsException {
	/**
	 * Fixed serial version, so serialized instances stay compatible when fields change.
	 */
	private static final long serialVersionUID = -5332662807143320747L;

	/**
	 * Kept for getMessage, which replaces the superclass message.
	 */
	private String propertyName;

	/**
	 * Shown in the message as given.
	 */
	private String availableValues;
	/**
	 * When this is null, getMessage reports the property as missing rather than as having a bad
	 * value.
	 */
	private String badValue;

	/**
	 * A constructor to a generic "property not found" problem
	 * 
	 * @param propertyName
	 *            the property name that is missing or invalid
	 * @param availableValues
	 *            the list of available values
	 * @see XmlNormalizer
	 */
	public XmlNormalizerPropsException(String propertyName, String availableValues) {
		// Superclass message is the name only; getMessage below overrides it.
		super(propertyName);
		this.propertyName = propertyName;
		this.availableValues = availableValues;
		this.badValue = null;
	}

	/**
	 * 
	 * A distinct constructor for a bad property value
	 * 
	 * @param propertyName
	 *            the property name that is used
	 * @param badValue
	 *            the bad value of the property
	 * @param availableValues
	 *            the list of available values
	 * @see XmlNormalizer
	 */
	public XmlNormalizerPropsException(String propertyName, String badValue, String availableValues) {
		// Same superclass message as the other constructor.
		super(propertyName);
		this.propertyName = propertyName;
		this.availableValues = availableValues;
		this.badValue = badValue;
	}

	@Override
	public String getMessage() {
		// The text varies by whether a bad value was supplied.
		if (badValue != null) {

			return "Bad value '" + badValue + "' of the property '" + propertyName + "' used by XmlNormalizer.\n"
					+ "Available values are: " + availableValues;
		} else {

			return "The property '" + propertyName + "' is missing or invalid used by XmlNormalizer.\n"
					+ "Available values are: " + availableValues;
		}
	}
}
