package org.briravio.jtaskmods.xmltools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Configurable rewriter of loosely formed markup or plain text into XML; each prefix group is read
 * once in the constructor, so later changes to the passed Properties have no effect on an
 * instance.
 */
public class XmlFormatter {

	// property for the replace type (XML or TEXT)
	protected static final String TYPE = "replace.type";
	// property for keep CDATA
	protected static final String CDATA = "replace.cdata";

	// prefix for properties starting with replace.tag.
	protected static final String DEFAULT_PREFIX_TAG = "replace.tag.";
	// prefix for global properties starting with replace.entity.
	protected static final String DEFAULT_PREFIX_ENTITY = "replace.entity.";
	// prefix for global properties starting with replace.char.
	protected static final String DEFAULT_PREFIX_CHAR = "replace.char.";
	// prefix for global properties starting with replace.string.
	protected static final String DEFAULT_PREFIX_STRING = "replace.string.";

	// special properties to manage the strange escape behaviors of
	// java.util.Properties
	public static final String ESCAPE_CHAR_TAB = "ESCAPE_CHAR_TAB";
	/**
	 * Keys in the char and string groups that stand for a control character, since such a
	 * character cannot easily be written as a property key.
	 */
	public static final String ESCAPE_CHAR_LINE_FEED = "ESCAPE_CHAR_LINE_FEED";
	public static final String ESCAPE_CHAR_CARRIAGE_RETURN = "ESCAPE_CHAR_CARRIAGE_RETURN";
	public static final String ESCAPE_CHAR_FORM_FEED = "ESCAPE_CHAR_FORM_FEED";
	public static final String ESCAPE_CHAR_BACKSPACE = "ESCAPE_CHAR_BACKSPACE";

	// Pattern of a XML tag
	protected static final String INTERNAL_XML_SGML_TAG_PATTERN = "([a-zA-Z][\\w:-]*(\\s+[\\w-]+\\s*=\\s*(\"([^\"<>=]*)\"|'([^'\"<>=]*)'|([^'\"<>=\\s]*)))*\\s*)";
	// Pattern of a XML Attribute
	protected static final String INTERNAL_SGML_ATTRIBUTE_PATTERN = "([\\w-]+)\\s*=\\s*(\"([^\"<>=]*)\"|'([^'\"<>=]*)'|([^'\"<>=\\s]*))";
	// Pattern of a CDATA section
	protected static final String CDATA_PATTERN = "(<\\!\\[CDATA\\[.*?\\]\\]>)";

	// Properties of replace.tag.
	private Properties tagProperties;
	// Properties of replace.char.
	private Properties charProperties;
	// Properties of replace.string.
	private Properties stringProperties;
	// Properties of replace.entity.
	private Properties entityProperties;
	// Compiled Regex for XML Entities
	private Pattern patternEntityXml;
	// Compiled Regex for Text Entities
	private Pattern patternEntityText;
	// Compiled Regex for XML empty node
	private Pattern patternEmptyTag;
	// Compiled Regex for XML Tag
	private Pattern patternFullTag;
	// Compiled Regex for XML Tag Attribute
	private Pattern patternAttributeTag;
	// Compiled Regex for XML CDATA
	private Pattern patternCDATA;
	// HashMap of the compiled string replacement patterns
	private HashMap<String, Pattern> patternList;
	// Boolean for XML type
	private boolean isXmlType;
	// Boolean for keep CDATA
	private boolean keepCDATA;

	/**
	 * The constructor of XmlFormatter. Extracts the properties needed (prefixed with <code>DEFAULT_PREFIX_TAG</code>, <code>DEFAULT_PREFIX_CHAR</code>, <code>DEFAULT_PREFIX_STRING</code>, <code>DEFAULT_PREFIX_ENTITY</code>) and compiles the regular expressions needed to find XML and Text entities and empty XML tags.
	 * 
	 * @param properties
	 *            containing the configuration in a key=values
	 * 
	 */
	public XmlFormatter(Properties properties) {
		// The properties are split to have properties for each converter
		tagProperties = getReplaceTagProperties(properties);
		// Each group holds keys with the prefix stripped, e.g. "replace.char.x=y" is stored as "x"
		// -> "y".
		charProperties = getReplaceCharProperties(properties);
		stringProperties = getReplaceStringProperties(properties);
		entityProperties = getReplaceEntitiesProperties(properties);
		// The regular expressions used by this class are compiled
		// Regular expression for an XML Entity
		patternEntityXml = Pattern.compile("&#?(\\w|\\d)+;");
		// Regular expression for a Text Entity
		patternEntityText = Pattern.compile("&amp;#(\\w|\\d)+;");
		// Regular expression for an empty XML tag
		patternEmptyTag = Pattern.compile(INTERNAL_XML_SGML_TAG_PATTERN + "/");
		// Regular expression for an XML tag
		patternFullTag = Pattern.compile("</?" + INTERNAL_XML_SGML_TAG_PATTERN + "/?>[\\w\\W\\n\\t\\r]*|$");
		// Regular expression for an XML tag in-line attributes
		patternAttributeTag = Pattern.compile(INTERNAL_SGML_ATTRIBUTE_PATTERN);
		// Regular expression for an XML CDATA section
		patternCDATA = Pattern.compile(CDATA_PATTERN);
		// HashMap of the string replacement patterns
		patternList = new HashMap<String, Pattern>();			
		// Compiles every string key up front, so an invalid regular expression fails
		// construction rather than a later call.
		for (Iterator<Map.Entry<Object, Object>> it = stringProperties.entrySet().iterator(); it.hasNext();) {
			Map.Entry m = it.next();
			// This map is filled here but replaceStrings uses the raw key and value through
			// replaceAll, not these patterns.
			patternList.put(m.getKey().toString(), Pattern.compile(m.getKey().toString()));
		}
		// Get the XML or TEXT replace type
		String type = properties.getProperty(TYPE);
		// A missing type means XML; any value other than "XML" (case ignored) means TEXT.
		if (type!=null)
			isXmlType = properties.getProperty(TYPE).equalsIgnoreCase("XML");
		else 
			isXmlType = true;
		
		// Get the keep CDATA value
		String cdata = properties.getProperty(CDATA);
		// A missing value keeps CDATA; any value other than "KEEP" (case ignored) escapes CDATA
		// sections as text.
		if (cdata!=null)
			keepCDATA = properties.getProperty(CDATA).equalsIgnoreCase("KEEP");
		else
			keepCDATA = true;
	}

	/**
	 * Replaces the XML tags to a compatible XML documents. Use a stack to modify the XML tags from a given <code>replaceTagProperties</code>.
	 * 
	 * @param xmlData
	 *            an XML string
	 * @param isXmlType
	 *            whether the text between and after the tags is normalized as XML content
	 * @return the data, which contains tags replaced by tags in compatible for XML documents
	 */
	public String replaceTags(String xmlData, boolean isXmlType) {
		String data = xmlData;
		// Stack of string
		Stack<String> stack = new Stack<String>();
		// The pattern ends in "[\w\W\n\t\r]*|$", so matches() on a region starting at i succeeds
		// when a tag starts exactly at i, whatever follows, or when the region is empty.
		Matcher matcherFullTag = patternFullTag.matcher(data);
		// The buffer to return the result
		StringBuffer result = new StringBuffer();
		// Index of the first character not yet copied to the result
		int currentIndex = 0;
		// Find all occurrences of full tags
		for (int i = 0; i < data.length(); i++) {
			// Region i..end is tested at every index, so the scan costs quadratic time on long
			// input.
			matcherFullTag.region(i, data.length());
			if (matcherFullTag.matches()) {
				// The xml tag found
				int end = data.indexOf('>', i) + 1;
				// The tag runs to the first '>' after i; attribute values cannot contain '>' by
				// the tag pattern, so this is the tag's own end.
				String tag = data.substring(i, end);
				String before = data.substring(currentIndex, i);
				// Text between two tags is normalized as XML content, like the text after the last
				// tag; the text before the first tag, such as an XML declaration, is kept as is.
				if (isXmlType && currentIndex > 0)
					before = normalizeTagContent(before);
				// Add the prefix and xml tag found to the result
				result.append(before);
				// After normalization the tag may be longer than the original span, but i and end
				// still refer to the original data.
				String tagName = null;
				// Normalize tag's attributes
				tag = normalizeTagAttributes(tag);
				// A tag starting with "</" is a closing tag
				if (tag.charAt(1) == '/') {
					// Extract the tag name, removing special chars: '<', '/' and
					// '>'
					tagName = tag.substring(2, tag.length() - 1);
					// Verify if there are tag in the stack
					String lastTag = null;
					// The stack holds the original (unreplaced) names of open tags, innermost
					// last.
					if (stack.size() > 0) {
						// Get the last tag
						lastTag = stack.get(stack.size() - 1);
					}
					// Get the configured tag name; the closing tag itself is replaced below, and
					// a configured empty name drops it entirely.
					String newTagName = tagProperties.getProperty(tagName);
					// Close the tags opened after the one being closed
					while (lastTag != null && !lastTag.equals(tagName)
							&& stack.contains(tagName)) {
						// close the tag using the tag replacement
						String newTag = tagProperties.getProperty(lastTag);
						if (newTag != null) {
							// A replacement that is itself an empty tag such as "br/" needs no
							// closing tag.
							if (!patternEmptyTag.matcher(newTag).matches())
								// Half tag found so add manual closing tag using
								// the configured tag name
								result.append("</" + newTag + ">");
						} else {
							// Half tag found so add manual closing tag
							result.append("</" + lastTag + ">");
						}
						// Remove from stack
						stack.remove(stack.size() - 1);
						if (stack.size() > 0) {
							// Get next tag in the stack
							lastTag = stack.get(stack.size() - 1);
						} else {
							lastTag = null;
						}
					}
					// A closing tag whose start tag is not open is dropped
					if (!stack.contains(tagName)) {
						tag = "";
					} else {
						// Pop the top element of the stack
						if (newTagName == null || newTagName.length() > 0)
							stack.remove(stack.size() - 1);
					}
					// The tag found is an empty XML tag, format "<meta/>"
					// The second-to-last char is '/'
				} else if (tag.charAt(tag.length() - 2) == '/') {
					// Extract the tag name, ending at the first ' ' or '/'
					int endTagName = tag.indexOf(' ');
					// Empty tag name ends at the first space, or at the '/' when there are no
					// attributes.
					if (endTagName == -1)
						endTagName = tag.indexOf('/');
					tagName = tag.substring(1, endTagName);
				} else {
					// Extract the tag name, removing special character:'<' and
					// '>'
					int endTagName = tag.indexOf(' ');
					// Name ends at the first space, or at '>' when there are no attributes.
					if (endTagName == -1)
						endTagName = tag.indexOf('>');
					tagName = tag.substring(1, endTagName);
					// Replace tag name by the configured tag name
					String newTagName = tagProperties.getProperty(tagName);
					if (newTagName != null) {
						// Push only the non-empty tag to the stack
						if (newTagName.length() > 0
								&& !newTagName.endsWith("/")) {
							// A replacement that makes the tag self-closing or empty opens
							// nothing, so it is not pushed.
							stack.add(tagName);
						}
					} else {
						stack.add(tagName);
					}
				}
				// Replace tag name by the configured tag name and include in the
				// result
				String newTagName = tagProperties.getProperty(tagName);
				if (newTagName != null) {
					if (newTagName.length() > 0)
						// Replace the name just after '<' or '</' by the configured tag name
						tag = tag.replaceFirst("^(</?)" + Pattern.quote(tagName), "$1" + Matcher.quoteReplacement(newTagName));
					else
						// There is no tag for new tag name
						tag = "";
				}
				// Add the xml tag to the result
				result.append(tag);
				// Continue after the end of the tag
				i = end - 1;
				// Text is escaped when isXmlType is set, between tags as after the last one.
				currentIndex = end;
			}
		}
		// Add the last text found
		String after = data.substring(currentIndex, data.length());
		if (isXmlType)
			after = normalizeTagContent(after);
		result.append(after);
		// If the stack has any tag not closed add it to the result
		while (stack.size() > 0) {
			// element from the end of the stack
			String lastTag = stack.get(stack.size() - 1);
			// Use the configured tag name, if any
			if (tagProperties.getProperty(lastTag) != null) {
				// Tags still open at the end are closed innermost first, using their configured
				// names.
				lastTag = tagProperties.getProperty(lastTag);
			}
			// Half tag found so add manual closing tag
			result.append("</" + lastTag + ">");
			// Remove from stack
			stack.remove(stack.size() - 1);
		}
		// Return the result of replace
		data = result.toString();
		// Return the buffer contents as the result.
		return data;
	}

	/**
	 * Normalizes the CDATA tag, and replace tags '<'and '>' to '&lt;' and '&gt;'.
	 * 
	 * @param text
	 *            a text containing an XML part, which might or might-not contain CDATA
	 * @return the data, corresponding to the text normalized
	 */
	public String normalizeTagContent(String text) {
		// Escapes '<' and '>' outside CDATA; '&' is left for replaceCharEntities.
		StringBuffer sb = new StringBuffer();
		int current = 0;
		Matcher m = patternCDATA.matcher(text);
		// Finds any occurrence beginning at each match
		while (m.find()) {
			// Get the start and end of the CDATA tag
			int startCDATA = m.start();
			int endCDATA = m.end();
			// When startCDATA is 0 there is no text before the first section. For a later section
			// that is adjacent to the previous one, substring(current, startCDATA) is empty.
			if (startCDATA > 0) {
				// Get the text between CDATA tags, and replace '<' and '>'
				// entities to '&lt;' and '&gt;'
				sb.append(text.substring(current, startCDATA)
						.replace(">", "&gt;").replace("<", "&lt;"));
			}
			// When not kept, the whole section, markers included, becomes escaped text, e.g.
			// "<![CDATA[a<b]]>" -> "&lt;![CDATA[a&lt;b]]&gt;".
			if (keepCDATA)
				sb.append(m.group(1));
			else
				sb.append(m.group(1).replace("&", "&amp;").replace(">", "&gt;")
						.replace("<", "&lt;"));
			// Next text starts after this section; CDATA_PATTERN has no DOTALL, so a section
			// spanning a line break is not matched.
			current = endCDATA;
		}
		// Get the last text after the last CDATA tag
		sb.append(text.substring(current).replace(">", "&gt;").replace("<",
				"&lt;"));
		return sb.toString();
	}

	/**
	 * Normalizes the non double quoted attributes of an XML tag, adding double-quotes at the beginning and the end of every attribute value; for example: <br />
	 * input: 'tag atr1="value1" atr2=value2 atr3='3'' <br />
	 * output: 'tag atr1="value1" atr2="value2" atr3="3"'
	 * 
	 * @param xmlTag
	 *            the tag, expected to be an in-line XML tag (open and close in the same line)
	 * @return the tag as xmlTag, containing the tag normalized, adding double-quotes to the non-double-quoted attributes
	 */
	public String normalizeTagAttributes(String xmlTag) {
		// Buffer to return
		StringBuffer output = new StringBuffer(xmlTag);
		// The matcher to find attributes
		Matcher m = patternAttributeTag.matcher(xmlTag);
		// The correction of current replaces
		int newLength = 0;
		// newLength counts characters already inserted so that match offsets in xmlTag map to
		// positions in output.
		while (m.find()) {
			// Group 4 is a single-quoted value; swapping its quotes keeps the length, so no offset
			// change is needed.
			if (m.group(4) != null) {
				// Single-quoted attribute values are replaced by
				// double-quoted ones
				output.replace(m.start(4) - 1 + newLength, m.end(4) + 1
						+ newLength, "\"" + m.group(4) + "\"");
			} else if (m.group(3) == null) {
				// Unquoted attribute values get double quotes
				output.insert(m.start(5) + newLength, '\"');
				// The first insert shifts the end by one, hence the +1; e.g. "a=b" at value 2..3
				// becomes "a=\"b\"".
				output.insert(m.end(5) + 1 + newLength, '\"');
				// Offset change for the two inserted quotes.
				newLength += 2;
			}
		}
		return output.toString();
	}

	/**
	 * Replaces the character entities for a compatible XML output. If the <code>isXmlType</code> is set to TRUE, the ampersands not starting an entity are encoded and the entities are replaced using the properties associated with the prefix "replace.entity.". Otherwise the entities preceded by "&amp;" are replaced using the same properties.
	 * 
	 * @param xmlData
	 *            the transformed data
	 * @param isXmlType
	 *            whether the data is handled as XML or as text
	 * @return the data with the character entities replaced
	 */

	public String replaceCharEntities(String xmlData, boolean isXmlType) {
		// Both branches escape every '&' not part of a recognised entity, then expand configured
		// entities.
		String data = xmlData;
		// This is a string substitutor which replaces anything inside this
		// matcher
		StrSubstitutor substitutor;
		// The replaced object to be returned
		StringBuffer result;
		if (isXmlType) {
			// Regular expression to find the valid character entities inside
			// this data
			Matcher matcherEntity = patternEntityXml.matcher(data);
			// The buffer to return the result
			result = new StringBuffer();
			// Index of the first character not yet copied to the result
			int currentIndex = 0;
			// Find all occurrences of a valid XML/SGML entity
			while (matcherEntity.find()) {
				// The full XML character entity found
				String group = matcherEntity.group();
				// The start and end position of the XML/SGML character entity
				int start = matcherEntity.start();
				// Entity names are \w characters, such as "&nbsp;" or "&#160;".
				int end = matcherEntity.end();
				// Add the text before and the character entity to the result
				result.append(data.substring(currentIndex, start).replace("&",
						"&amp;"));
				// Entity copied as is; the text before it was escaped above.
				result.append(group);
				// Find the next entity
				currentIndex = end;
			}
			result.append(data.substring(currentIndex, data.length()).replace(
					"&", "&amp;"));
			// Keys of entityProperties are names without '&' and ';', e.g.
			// "replace.entity.nbsp=&#160;" turns "&nbsp;" into "&#160;".
			data = result.toString();
			// This is a string substitutor which replaces the entities
			// configured in the properties
			substitutor = new StrSubstitutor(entityProperties, "&", ";");
			// Replace the entities in the data string
			data = substitutor.replace(data);
		} else {
			// In TEXT mode, convertTextToXml has already turned entities into "&amp;#..;" form,
			// which is what this pattern finds.
			Matcher matcherEntity = patternEntityText.matcher(data);
			// The buffer to return the result
			result = new StringBuffer();
			// Index of the first character not yet copied to the result
			int currentIndex = 0;
			// Find all occurrences of a valid TEXT entity
			while (matcherEntity.find()) {
				// The full TEXT character entity found
				String group = matcherEntity.group();
				// The start and end position of the TEXT character entity
				int start = matcherEntity.start();
				// Group is kept; surrounding '&' get escaped.
				int end = matcherEntity.end();
				// Add the text before and the character entity to the result
				result.append(data.substring(currentIndex, start).replace("&",
						"&amp;"));
				// Entity kept as is; only the text around it is escaped.
				result.append(group);
				// Find the next entity
				currentIndex = end;
			}
			result.append(data.substring(currentIndex, data.length()).replace(
					"&", "&amp;"));
			// Escaping then undoing "&amp;" leaves one level of escaping, e.g. an input "&"
			// escaped earlier to "&amp;" becomes "&amp;amp;" and then "&amp;" again.
			data = result.toString();
			// Replace any text entity to XML entity
			data = data.replace("&amp;", "&");
			// This is a string substitutor which replaces the entities
			// configured in the properties
			substitutor = new StrSubstitutor(entityProperties, "&amp;", ";");
			// Replace the entities in the data string
			data = substitutor.replace(data);
		}
		// Return the replaced content
		return data;
	}

	/**
	 * Replaces the strings matching the regular expressions configured with the "replace.string." prefix. The <code>ESCAPE_CHAR_*</code> keys stand for the corresponding control characters.
	 * 
	 * @param xmlData
	 *            the transformed data
	 * @return the data with the configured strings replaced
	 */
	public String replaceStrings(String xmlData) {
		// Entries run in Hashtable order, which is not the file order; overlapping patterns can
		// give different results on different runs.
		String data = xmlData;
		for (Iterator<Map.Entry<Object, Object>> it = stringProperties
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> m = it.next();
			// For the escape keys only the value is a replacement; it is also passed to
			// replaceAll, so '$' and '\' in it are treated specially.
			if (m.getKey().equals(ESCAPE_CHAR_TAB)) {
				data = data.replaceAll("\t", (String) m.getValue());
			} else if (m.getKey().equals(ESCAPE_CHAR_LINE_FEED)) {
				data = data.replaceAll("\n", (String) m.getValue());
			} else if (m.getKey().equals(ESCAPE_CHAR_CARRIAGE_RETURN)) {
				data = data.replaceAll("\r", (String) m.getValue());
			} else if (m.getKey().equals(ESCAPE_CHAR_FORM_FEED)) {
				data = data.replaceAll("\f", (String) m.getValue());
			} else if (m.getKey().equals(ESCAPE_CHAR_BACKSPACE)) {
				data = data.replaceAll("\b", (String) m.getValue());
			} else {
				// Other keys are regular expressions and values are replacements with group
				// references.
				data = data.replaceAll((String) m.getKey(), (String) m
						.getValue());
			}
		}
		return data;
	}

	/**
	 * Replaces the characters configured with the "replace.char." prefix by the first character of their value. The <code>ESCAPE_CHAR_*</code> keys stand for the corresponding control characters.
	 * 
	 * @param xmlData
	 *            the transformed data
	 * @return the data with the configured characters replaced
	 */
	public String replaceChars(String xmlData) {
		// Entries run in Hashtable order, so replacement chains such as a->b and b->c depend on
		// that order.
		String data = xmlData;
		for (Iterator<Map.Entry<Object, Object>> it = charProperties
				.entrySet().iterator(); it.hasNext();) {
			// An empty value throws StringIndexOutOfBoundsException on charAt(0).
			Map.Entry m = it.next();
			if (m.getKey().toString().equals(ESCAPE_CHAR_TAB)) {
				data = data.replace('\t', m.getValue().toString().charAt(0));
			} else if (m.getKey().toString().equals(ESCAPE_CHAR_LINE_FEED)) {
				data = data.replace('\n', m.getValue().toString().charAt(0));
			} else if (m.getKey().toString()
					.equals(ESCAPE_CHAR_CARRIAGE_RETURN)) {
				data = data.replace('\r', m.getValue().toString().charAt(0));
			} else if (m.getKey().toString().equals(ESCAPE_CHAR_FORM_FEED)) {
				data = data.replace('\f', m.getValue().toString().charAt(0));
			} else if (m.getKey().toString().equals(ESCAPE_CHAR_BACKSPACE)) {
				data = data.replace('\b', m.getValue().toString().charAt(0));
			} else {
				// Only the first character of key and value is used; the rest is ignored.
				data = data
						.replace(m.getKey().toString().charAt(0), m.getValue()
								.toString().charAt(0));
			}
		}
		return data;
	}

	/**
	 * Returns the properties, whose key starts with the advised key.
	 * 
	 * @param completeProperties
	 *            all properties of the configuration.
	 * @return the properties containing the properties, whose key starts with <code>DEFAULT_PREFIX_ENTITY</code>
	 */

	public static Properties getReplaceEntitiesProperties(
			Properties completeProperties) {
		// Keys returned without the prefix.
		return getPropertiesWithPrefix(completeProperties,
				DEFAULT_PREFIX_ENTITY);
	}

	/**
	 * Returns the properties, whose key starts with the advised key.
	 * 
	 * @param completeProperties
	 *            all properties of the configuration.
	 * @return the properties containing the properties, whose key starts with <code>DEFAULT_PREFIX_TAG</code>
	 */

	public static Properties getReplaceTagProperties(Properties completeProperties) {
		// Keys returned without the prefix.
		return getPropertiesWithPrefix(completeProperties, DEFAULT_PREFIX_TAG);
	}

	/**
	 * Returns the properties, whose key starts with the advised key.
	 * 
	 * @param completeProperties
	 *            all properties of the configuration.
	 * @return the properties containing the properties, whose key starts with <code>DEFAULT_PREFIX_STRING</code>
	 */
	public static Properties getReplaceStringProperties(
			Properties completeProperties) {
		// Keys returned without the prefix.
		return getPropertiesWithPrefix(completeProperties,
				DEFAULT_PREFIX_STRING);
	}

	/**
	 * Returns the properties, whose key starts with the advised key.
	 * 
	 * @param completeProperties
	 *            all properties of the configuration.
	 * @return the properties containing the properties, whose key starts with <code>DEFAULT_PREFIX_CHAR</code>
	 */
	public static Properties getReplaceCharProperties(
			Properties completeProperties) {
		// Keys returned without the prefix.
		return getPropertiesWithPrefix(completeProperties, DEFAULT_PREFIX_CHAR);
	}

	/**
	 * Returns a copy of the properties whose key starts with the given prefix, with the prefix removed from the keys.
	 * 
	 * @param completeProperties
	 *            the original properties
	 * @param prefix
	 *            the prefix which is removed from the keys
	 * @return the properties with the removed prefix
	 */
	public static Properties getPropertiesWithPrefix(
			Properties completeProperties, String prefix) {
		// Properties to be return
		Properties props = new Properties();
		// Set of entries of all properties
		Set keys = completeProperties.entrySet();
		// Only entries held directly are read; defaults of the Properties are not included.
		Iterator it = keys.iterator();
		// Add any property to the return
		while (it.hasNext()) {
			// Get the entry from the iterator
			Map.Entry entry = (Map.Entry) it.next();
			// Get the name of the property
			String key = entry.getKey().toString();
			// Check if the property starts with the prefix
			if (key.startsWith(prefix)) {
				// Change the name of the property
				key = key.substring(prefix.length());
				// Add the property with new name without prefix
				props.put(key, entry.getValue().toString());
			}
		}
		// Returns a new object; the input is not changed.
		return props;
	}

	/**
	 * Convert a TEXT form to a valid XML form.
	 * 
	 * @param data
	 *            a transformed content that might contain text data non-XML valid
	 * @return the data as a valid XML content; e.g. "<" is converted to "&lt;"
	 */

	public static String convertTextToXml(String data) {
		// '&' goes first so that the entities made below are not escaped again.
		String xmlData = data;
		xmlData = xmlData.replaceAll("&", "&amp;");
		xmlData = xmlData.replaceAll("<", "&lt;");
		xmlData = xmlData.replaceAll(">", "&gt;");
		return xmlData;
	}

	/**
	 * Convert a valid XML form to a text form.
	 * 
	 * @param xmlData
	 *            a transformed content that might contain text data
	 * @return the data as a valid text content; e.g. "&lt;" is replace with "<"
	 */

	public static String convertXmlToText(String xmlData) {

		// "&amp;" goes last, so "&amp;lt;" becomes "&lt;" rather than "<".
		String data = xmlData;
		data = data.replaceAll("&lt;", "<");
		data = data.replaceAll("&gt;", ">");
		data = data.replaceAll("&amp;", "&");
		return data;
	}

	/**
	 * Formats the given data into a compatible xml file.
	 * 
	 * <ul>
	 * <li>Calls the <code>replaceChars</code></li>
	 * <li>Calls the <code>replaceStrings</code></li>
	 * <li>Calls the <code>replaceTags</code></li>
	 * <li>Calls the <code>replaceCharEntities</code></li>
	 * </ul>
	 * 
	 * @param xmlData
	 *            the string data, usually an xml file.
	 * @return the data, which contains tags and entities replaced by XML compatible
	 */
	public String formatToValidXml(String xmlData) {
		// Order matters: chars and strings act on raw or text-escaped data before tags are parsed,
		// and entity handling comes last so the '&' in inserted entities is seen.
		String data = xmlData;
		// If the file is in text format, that is, not XML, we need to replace
		// characters such as <,>,& to avoid errors in the text by
		// mapping them to XML entities.
		if (!isXmlType) {
			// In TEXT mode all '<' are escaped, so replaceTags finds no tags and only appends the
			// data unchanged.
			data = convertTextToXml(data);
		}
		// Replace defined character for entities
		data = replaceChars(data);
		// There are strings that must be replaces by entities
		data = replaceStrings(data);
		// Replace tags that are defined in the properties
		data = replaceTags(data, isXmlType);
		// Replace character entities that are defined in the properties
		data = replaceCharEntities(data, isXmlType);
		// Return data converted to an XML valid format
		return data;
	}

}
