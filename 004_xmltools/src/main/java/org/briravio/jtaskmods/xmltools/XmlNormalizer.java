package org.briravio.jtaskmods.xmltools;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttlist;
import com.wutka.dtd.DTDChoice;
import com.wutka.dtd.DTDComment;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEmpty;
import com.wutka.dtd.DTDEntity;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDNotation;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;
import com.wutka.dtd.DTDSequence;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.briravio.jtaskmods.logtools.ILogger;

/** Class <code>XmlNormalizer</code>
 * This class normalizes an XML string according to a set of configuration properties
 * (optionally completed by the rules of a DTD).
 */
public class XmlNormalizer {

	/** DTD_SPLIT_REGEX regex expression used to split string at comma and pipe symbols */
	private final static String DTD_SPLIT_REGEX      = "[|,]";

	/** DTD_PCDATA can be added to an XML element that contains any amount of text */
	private final static String DTD_PCDATA           = "#PCDATA";

	/** EMPTY_STRING the empty String  */
	private final static String EMPTY_STRING         = "";

	/** UNUSED_DTD_CHAR_REGEX the list of characters that are not considered by this class when parsing a DTD  */
	private final static String UNUSED_DTD_CHAR_REGEX   = "[?+*() \\f\\t\\r\\n]";

	/** PCDATA_TAG_CHILD marks the PCDATA type in properties normalize.tag-rule.&lt;tag&gt;=...  */
	private final static String PCDATA_TAG_CHILD = "{PCDATA}";

	/** NORMALIZE_TAG_RULE the prefix of properties that concern a specific rules of tags */
	private final static String NORMALIZE_TAG_RULE = "normalize.tag-rule.";

	/** ESCAPE_CHAR_BACKSPACE_VALUE Property value of normalizer */
	private final static String ESCAPE_CHAR_BACKSPACE_VALUE = "\b";

	/** ESCAPE_CHAR_FORM_FEED_VALUE Property value of normalizer */
	private final static String ESCAPE_CHAR_FORM_FEED_VALUE = "\f";

	/** ESCAPE_CHAR_CARRIAGE_RETURN_VALUE Property value of normalizer */
	private final static String ESCAPE_CHAR_CARRIAGE_RETURN_VALUE = "\r";

	/** ESCAPE_CHAR_TAB_VALUE Property value of normalizer */
	private final static String ESCAPE_CHAR_TAB_VALUE = "\t";

	/** NORMALIZE_UNDEFINED_TAGS_OPTIONS Property Options */
	private final static String NORMALIZE_UNDEFINED_TAGS_OPTIONS = "WARNING|EMPTY_TAG|KEEP|TEXT";

	/** EMPTY_TAG Property Constant */
	private final static String EMPTY_TAG                 = "EMPTY_TAG";

	/** KEEP Property Constant */
	private final static String KEEP                 = "KEEP";

	/** NORMALIZE_UNDEFINED_TAGS Property Name */
	private final static String NORMALIZE_UNDEFINED_TAGS = "normalize.undefined-tags";

	/** NORMALIZE_TAG_RULES  Property Name */
	private final static String NORMALIZE_TAG_RULES  = "normalize.tag-rules";

	/** NORMALIZE_TAGS_OPTIONS Property Options */
	private final static String NORMALIZE_TAGS_OPTIONS      = "XML|TEXT|<string>";

	/** EMPTY_TAG_CHILD Property Constante */
	private final static String EMPTY_TAG_CHILD      = "{EMPTY}";

	/** NORMALIZE_TAG Property Name prefix */
	private final static String NORMALIZE_TAG        = "normalize.tag.";

	/** NORMALIZE_TAGS Property Name  */
	private final static String NORMALIZE_TAGS       = "normalize.tags";

	/** NORMALIZE_CDATA_OPTIONS Property Options */
	private final static String NORMALIZE_CDATA_OPTIONS     = "XML|TEXT";

	/** NORMALIZE_CDATA Property Name */
	private final static String NORMALIZE_CDATA      = "normalize.cdata";

	/** NORMALIZE_ENTITIES_OPTIONS Property Options */
	private final static String NORMALIZE_ENTITIES_OPTIONS  = "XML|TEXT|<a string>";

	/** NORMALIZE_ENTITY Property Name  */
	private final static String NORMALIZE_ENTITY     = "normalize.entity.";

	/** NORMALIZE_ENTITIES Property Name */
	private final static String NORMALIZE_ENTITIES   = "normalize.entities";

	/**XML XML Property Constant */
	private final static String XML                  = "XML";

	/** TEXT Property Constant */
	private final static String TEXT                 = "TEXT";

	/** NORMALIZE_TEXT Property Name */
	private final static String NORMALIZE_TEXT       = "normalize.text";

	/** NORMALIZE_COMMENTS_OPTIONS Property Options */
	private final static String NORMALIZE_COMMENTS_OPTIONS  = "ENABLE|DISABLE";

	/** NORMALIZE_COMMENTS Property Name */
	private final static String NORMALIZE_COMMENTS   = "normalize.comments";

	/** NORMALIZE_DOCTYPE_OPTIONS Property Options */
	private final static String NORMALIZE_DOCTYPE_OPTIONS   = "ENABLE|DISABLE|<?xml verson=\"1.0\" ?>";

	/** NORMALIZE_DOCTYPE Property Name */
	private final static String NORMALIZE_DOCTYPE    = "normalize.doctype";

	/** ENABLE Property Constant */
	private final static String ENABLE               = "ENABLE";

	/** NORMALIZE_PROLOG Property Name */
	private final static String NORMALIZE_PROLOG     = "normalize.prolog";

	/** EQUALS Constant = */
	private final static String EQUALS                  = "=";

	/** ESCAPE_CHAR_LINE_FEED_VALUE Property Value */
	private final static String ESCAPE_CHAR_LINE_FEED_VALUE  = "\n";

	/** NORMALIZE_LOG_OPTIONS Property Options */
	private final static String NORMALIZE_LOG_OPTIONS  = "DISABLE|WARNING|VERBOSE|DEBUG";

	/** DEBUG Property Constant */
	private final static String DEBUG               = "DEBUG";

	/** VERBOSE Property Constant */
	private final static String VERBOSE              = "VERBOSE";

	/** WARNING Property Constant */
	private final static String WARNING              = "WARNING";

	/** DISABLE Property Constant */
	private final static String DISABLE              = "DISABLE";

	/** NORMALIZE_LOG Property Name */
	private final static String NORMALIZE_LOG        = "normalize.log";

	/** NORMALIZE_CHAR Property Name */
	private final static String NORMALIZE_CHAR       = "normalize.char.";

	/** NORMALIZE_STRING Property Name */
	private final static String NORMALIZE_STRING     = "normalize.string.";

	/** ESCAPE_CHAR_BACKSPACE characterList key to escape backspace value */
	public final static String ESCAPE_CHAR_BACKSPACE= "ESCAPE_CHAR_BACKSPACE";

	/** ESCAPE_CHAR_FORM_FEED characterList key to escape form feed value */
	public final static String ESCAPE_CHAR_FORM_FEED= "ESCAPE_CHAR_FORM_FEED";

	/** ESCAPE_CHAR_CARRIAGE_RETURN characterList key to escape carriage return value */
	public final static String ESCAPE_CHAR_CARRIAGE_RETURN = "ESCAPE_CHAR_CARRIAGE_RETURN";

	/** ESCAPE_CHAR_LINE_FEED characterList key to escape line feed value */
	public final static String ESCAPE_CHAR_LINE_FEED = "ESCAPE_CHAR_LINE_FEED";

	/** ESCAPE_CHAR_TAB characterList key to escape tab value */
	public final static String ESCAPE_CHAR_TAB		= "ESCAPE_CHAR_TAB";


	// Building blocks of the regular expression used to split the XML data

	/** ENTITY_REGEX entity regex pattern */
	private final static String ENTITY_REGEX   	     = "&(\\#?\\w+);";

	/** UNTIL_HYPHEN_REGEX ident for XML tags */
	private final static String UNTIL_HYPHEN_REGEX   = "[^-]*-";

	/** UNTIL_2_HYPHENS_REGEX ident for XML tags */
	private final static String UNTIL_2_HYPHENS_REGEX= "[^-]*-([^-][^-]*-)*-";

	/** COMMENT_REGEX ident for XML tags */
	private final static String COMMENT_REGEX        = "[^-]*-([^-][^-]*-)*->?";

	/** UNTIL_RSB_REGEX ident for XML tags */
	private final static String UNTIL_RSB_REGEX      = "[^]]*]([^]]+])*]+";

	/** CDATA_REGEX ident for XML tags */
	private final static String CDATA_REGEX          = "[^]]*]([^]]+])*]+([^]>][^]]*]([^]]+])*]+)*>";

	/** S From the XML Specification: S function */
	private final static String S                    = "[ \\n\\t\\r]+";

	/** NAME_START_REGEX ident for XML tags */
	private final static String NAME_START_REGEX     = "[A-Za-z_:]|[^\\x00-\\x7F]";

	/** NAME_CHARACTER_REGEX ident for XML tags */
	private final static String NAME_CHARACTER_REGEX = "[A-Za-z0-9_:.-]|[^\\x00-\\x7F]";

	/** NAME_REGEX ident for XML tags */
	private final static String NAME_REGEX           = "([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*";

	/** QUOTE_REGEX ident for XML tags */
	private final static String QUOTE_REGEX          = "\"[^\"]*\"|'[^']*'";

	/** DT_IDENT_REGEX ident for XML tags */
	private final static String DT_IDENT_REGEX       = "[ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*|\"[^\"]*\"|'[^']*'))*";

	/** MARKUP_DECL_REGEX ident for XML tags */
	private final static String MARKUP_DECL_REGEX    = "([^]\"'><]+|" + QUOTE_REGEX + ")*" + ">";

	/** S1 From the XML Specification: S1 function */
	private final static String S1                   = "[\\n\\r\\t ]";

	/** UNTIL_QM_REGEX ident for XML tags */
	private final static String UNTIL_QM_REGEX       = "[^?]*\\?+";

	/** PI_TAIL_REGEX ident for XML tags */
	private final static String PI_TAIL_REGEX        = "\\?>|" + S1 + UNTIL_QM_REGEX + "([^>?]" + UNTIL_QM_REGEX + ")*>";

	/** DT_ITEM_REGEX ident for XML tags */
	private final static String DT_ITEM_REGEX        = "<(!(--[^-]*-([^-][^-]*-)*->|[^-]([^]\"'><]+|\"[^\"]*\"|'[^']*')*>)|\\?([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>))|%([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*;|[ \\n\\t\\r]+";

	/** DOCTYPE_REGEX ident for XML tags */
	private final static String DOCTYPE_REGEX        = "[ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*|\"[^\"]*\"|'[^']*'))*([ \\n\\t\\r]+)?(\\[(<(!(--[^-]*-([^-][^-]*-)*->|[^-]([^]\"'><]+|\"[^\"]*\"|'[^']*')*>)|\\?([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>))|%([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*;|[ \\n\\t\\r]+)*]([ \\n\\t\\r]+)?)?>?";

	/** DECLARATION_REGEX ident for XML tags */
	private final static String DECLARATION_REGEX    = "--([^-]*-([^-][^-]*-)*->?)?|\\[CDATA\\[([^]]*]([^]]+])*]+([^]>][^]]*]([^]]+])*]+)*>)?|DOCTYPE([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*|\"[^\"]*\"|'[^']*'))*([ \\n\\t\\r]+)?(\\[(<(!(--[^-]*-([^-][^-]*-)*->|[^-]([^]\"'><]+|\"[^\"]*\"|'[^']*')*>)|\\?([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>))|%([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*;|[ \\n\\t\\r]+)*]([ \\n\\t\\r]+)?)?>?)?";

	/** PI_REGEX ident for XML tags */
	private final static String PI_REGEX             = "([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>)?";

	/** END_TAG_REGEX ident for XML tags */
	private final static String END_TAG_REGEX        = "(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)([ \\n\\t\\r]+)?>?";

	/** ATTRIBUTE_VALUE_REGEX ident for XML tags */
	private final static String ATTRIBUTE_VALUE_REGEX= "\"[^<\"]*\"|'[^<']*'|[^<'\"\\s]*";

	/** ELEMENT_TAG_REGEX ident for XML tags */
	private final static String ELEMENT_TAG_REGEX    = "(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)(([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+)?=([ \\n\\t\\r]+)?(\"[^<\"]*\"|'[^<']*'|[^<'\"\\s]*))*)([ \\n\\t\\r]+)?/?>?";

	/** MARKUP_REGEX ident for XML tags */
	private final static String MARKUP_REGEX         = "<(!(--([^-]*-([^-][^-]*-)*->?)?|\\[CDATA\\[([^]]*]([^]]+])*]+([^]>][^]]*]([^]]+])*]+)*>)?|DOCTYPE([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*|\"[^\"]*\"|'[^']*'))*([ \\n\\t\\r]+)?(\\[(<(!(--[^-]*-([^-][^-]*-)*->|[^-]([^]\"'><]+|\"[^\"]*\"|'[^']*')*>)|\\?([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>))|%([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*;|[ \\n\\t\\r]+)*]([ \\n\\t\\r]+)?)?>?)?)?|\\?(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>)?)?|/((([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)([ \\n\\t\\r]+)?>?)?|((([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)(([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+)?=([ \\n\\t\\r]+)?(\"[^<\"]*\"|'[^<']*'|[^<'\"\\s]*))*)([ \\n\\t\\r]+)?/?>?)?)";

	/** Other XML/SGML tags (entity, CDATA, declaration tags, PI, end tags, start/empty tags) */
	private final static String XML_SGML_REGEX       = "&(\\#?\\w+);|<(!(--([^-]*-([^-][^-]*-)*->?)?|\\[CDATA\\[([^]]*]([^]]+])*]+([^]>][^]]*]([^]]+])*]+)*>)?|DOCTYPE([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*|\"[^\"]*\"|'[^']*'))*([ \\n\\t\\r]+)?(\\[(<(!(--[^-]*-([^-][^-]*-)*->|[^-]([^]\"'><]+|\"[^\"]*\"|'[^']*')*>)|\\?([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>))|%([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*;|[ \\n\\t\\r]+)*]([ \\n\\t\\r]+)?)?>?)?)?|\\?(([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*(\\?>|[\\n\\r\\t ][^?]*\\?+([^>?][^?]*\\?+)*>)?)?|/((([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)([ \\n\\t\\r]+)?>?)?|((([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*)(([ \\n\\t\\r]+([A-Za-z_:]|[^\\x00-\\x7F])([A-Za-z0-9_:.-]|[^\\x00-\\x7F])*([ \\n\\t\\r]+)?=([ \\n\\t\\r]+)?(\"[^<\"]*\"|'[^<']*'|[^<>'\"\\s]*))*)([ \\n\\t\\r]+)?/?>?)?)";

	// Pattern for parsing the tag attributes
	/** INTERNAL_SGML_ATTRIBUTE_PATTERN ident for XML tags */
	protected final static String INTERNAL_SGML_ATTRIBUTE_PATTERN =
			"([\\w-]+)\\s*=\\s*(\"([^\"<>=]*)\"|'([^'\"<>=]*)'|([^'\"<>=\\s]*))";

	/** charProperties the Constants of Characters  */
	private Properties charProperties;
	/** stringProperties the Constants of Strings */
	private Properties stringProperties;
	/** cfgProperties the Java Properties */
	private Properties cfgProperties;

	/** patternAttributes the Pattern of Attributes */
	private static Pattern patternAttributes;
	/** patternTag the Pattern of Tags */
	private static Pattern patternTag;
	/** patternList the Map of Patterns */
	private HashMap<String,Pattern> patternList;

	// Constants used to check the type of node (also the regex group numbers)

	/** START_TAG_TYPE Integer */
	private final static Integer START_TAG_TYPE = 42;

	/** START_TAG_ATTRIBUTES_TYPE Integer */
	private final static Integer START_TAG_ATTRIBUTES_TYPE = 45;

	/** END_TAG_TYPE Integer */
	private final static Integer END_TAG_TYPE = 37;

	/** CDATA_TYPE Integer */
	private final static Integer CDATA_TYPE   = 6;

	/** PROLOG_TYPE Integer */
	private final static Integer PROLOG_TYPE  = 31;

	/** DOCTYPE_TYPE Integer */
	private final static Integer DOCTYPE_TYPE = 10;

	/** COMMENT_TYPE Integer  */
	private final static Integer COMMENT_TYPE = 4;

	/** MARKUP_TYPE Integer  */
	private final static Integer MARKUP_TYPE  = 2;

	/** ENTITY_TYPE Integer  */
	private final static Integer ENTITY_TYPE  = 1;

	/** EMPTY_TAG_TYPE Integer  */
	private final static Integer EMPTY_TAG_TYPE  = -1;

	/** TEXT_TYPE Integer */
	private final static Integer TEXT_TYPE    = -2;

	/** OTHER_TYPE Integer */
	private final static Integer OTHER_TYPE = -3;

	/** logger the ILogger class  */
	private ILogger logger;

	/** writeDebug true to write the log file in debug mode */
	private boolean writeDebug;

	/** writeVerbose true to write the log file in verbose mode */
	private boolean writeVerbose;

	/** writeWarning true to write the log file in warning mode */
	private boolean writeWarning;

	/** data the String data */
	private String data;

	/** stackType the Stack of Type of Nodes */
	private List<Integer> stackType;

	/** stackTag the Stack of Type of Tags */
	private List<String>  stackTag;

	/** stackString the Stack of Strings of Tags */
	private List<String>  stackString;

	/** cdataWarnings the CDATA warnings  */
	private int cdataWarnings;

	/** textWarnings the Text warnings */
	private int textWarnings;

	/** tagNotChildWarnings the Tag warnings */
	private int tagNotChildWarnings;

	/** missingEndTagWarnings the End tag warnings */
	private int missingEndTagWarnings;

	/** textInsteadOfStartTagWarnings the Text instead of Tags warnings */
	private int textInsteadOfStartTagWarnings;

	/** unclosedTagWarnings the Tag bad closed warnings */
	private int unclosedTagWarnings;

	/** statTags the Statistics of Tags */
	private HashMap<String,IntValue> statTags;

	/** statEntities the Statistics of Entities */
	private HashMap<String,IntValue> statEntities;

	/** childrenMap the Map of Children */
	private HashMap<String,String[]> childrenMap;

	/** Inner class to have a counter */
	public class IntValue
	{
		/**
		 * The counter is mutable so that a statistics entry can be incremented in place without
		 * putting it back in the map.
		 */
		private int value;
		public IntValue(int value) { this.value = value;}
		public void set(int value) { this.value = value;}
		public int get() { return value;}
	}

	/** XmlNormalizer
	 * Create an XmlNormalizer used to normalize XML Strings
	 * @param cfgProperties Java properties used to normalize properties : the .ini XML Configuration File
	 * @throws XmlToolsException open exception
	 */
	public XmlNormalizer(Properties cfgProperties) throws XmlToolsException
	{
		this(cfgProperties, null, null);
	}

	/** XmlNormalizer
	 * Create an XmlNormalizer used to normalize XML Strings
	 * @param cfgProperties Java properties used to normalize properties : the .ini XML Configuration File
	 * @param dtdFile Dtd File
	 * @throws XmlToolsException open exception
	 */
	public XmlNormalizer(Properties cfgProperties,File dtdFile) throws XmlToolsException
	{
		this(cfgProperties, dtdFile,null);
	}

	/** XmlNormalizer
	 * Create an XmlNormalizer used to normalize XML Strings
	 * @param cfgProperties Java properties used to normalize properties : the .ini XML Configuration File
	 * @param logger class used to write in the log file
	 * @throws XmlToolsException open exception
	 */
	public XmlNormalizer(Properties cfgProperties, ILogger logger) throws XmlToolsException
	{
		this(cfgProperties, null, logger);
	}

	/** XmlNormalizer
	 * Create an XmlNormalizer used to normalize XML Strings
	 * @param cfgProperties Java properties used to normalize properties : the .ini XML Configuration File
	 * @param dtdFile Dtd File
	 * @param logger class used to write in the log file
	 * @throws XmlToolsException open exception
	 */
	public XmlNormalizer(Properties cfgProperties, File dtdFile, ILogger logger) throws XmlToolsException
	{
		this.cfgProperties = cfgProperties;
		this.logger = logger;

		String logProperty = cfgProperties.getProperty(NORMALIZE_LOG);
		// normalize.log is mandatory. Any value other than DISABLE needs a non-null logger, and
		// the levels are cumulative: WARNING < VERBOSE < DEBUG.
		if (logProperty != null)
		{
			if (logProperty.equals(DISABLE))
			{
				writeWarning = false;
				writeVerbose = false;
				writeDebug = false;
			}
			else if (logger == null)
			{
				// Every log call in this class dereferences logger without a null check once a
				// write flag is set. DISABLE is the only level allowed without a logger.
				throw new XmlToolsException("Logger is null whereas property 'normalizer.log' is different of 'DISABLE'");
			}
			else if (logProperty.equals(WARNING))
			{
				writeWarning = true;
				writeVerbose = false;
				writeDebug = false;
			}
			else if (logProperty.equals(VERBOSE))
			{
				writeWarning = true;
				writeVerbose = true;
				writeDebug = false;
			}
			else if (logProperty.equals(DEBUG))
			{
				writeWarning = true;
				writeVerbose = true;
				writeDebug = true;
			}
			else
			{
				throw new XmlNormalizerPropsException(NORMALIZE_LOG, NORMALIZE_LOG_OPTIONS);
			}

			// Merge DTD and Properties
			if (dtdFile != null)
			{
				Properties dtdProperties = new Properties();
				loadPropertiesFromDTD(dtdFile, dtdProperties);
				// The configuration properties are copied over the DTD-derived ones. An explicit
				// normalize.tag-rule.* or normalize.entity.* entry therefore overrides the value
				// derived from the DTD.
				mergeProperties(dtdProperties, this.cfgProperties);
				// Use the merged properties
				this.cfgProperties = dtdProperties;

				if (writeDebug)
				{
					StringBuffer sb = new StringBuffer("Merged properties list (Properties file + DTD)");
					Iterator<Map.Entry<Object,Object>> itProps = this.cfgProperties.entrySet().iterator();
					while (itProps.hasNext())
					{
						Map.Entry<Object,Object> entry = itProps.next();
						sb.append("\n");
						sb.append(entry.getKey().toString());
						sb.append(EQUALS);
						sb.append(entry.getValue().toString());
					}
					logger.info(sb.toString());
				}
			}

			// Get and analyze node relationships to be able to check the hierarchical structure
			loadTagChildrenMap();

			// These two calls read the caller's original properties, not the merged set, so
			// normalize.char.* and normalize.string.* come only from the configuration file. A DTD
			// does not produce them anyway.
			charProperties = getReplaceCharProperties(cfgProperties);
			stringProperties = getReplaceStringProperties(cfgProperties);

			// Creation of the pattern used to split the XML data
			patternTag = Pattern.compile(XML_SGML_REGEX);
			// Creation of the pattern used to find tag attributes
			patternAttributes = Pattern.compile(INTERNAL_SGML_ATTRIBUTE_PATTERN);

			// Creation of the pattern list
			patternList = new HashMap<>();
			Iterator<Map.Entry<Object,Object>> it = stringProperties.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Object,Object> entry = it.next();
				// Each key of normalize.string.* is compiled as a regular expression. A key that
				// is not valid regex syntax makes the constructor throw PatternSyntaxException.
				patternList.put(entry.getKey().toString(),Pattern.compile(entry.getKey().toString()));
			}

			// Create hashmap to count occurences of every tag and every entity
			statTags = new HashMap<>();
			statEntities = new HashMap<>();
		}
		else
		{
			// Raised when normalize.log is missing entirely.
			throw new XmlNormalizerPropsException(NORMALIZE_LOG, NORMALIZE_LOG_OPTIONS);
		}
	}

	/** clearStatistics
	 * Reset the tag and entity statistics and all the warning counters
	 */
	public void clearStatistics()
	{
			statTags = new HashMap<>();
			statEntities = new HashMap<>();
			cdataWarnings = 0;
			textWarnings = 0;
			missingEndTagWarnings = 0;
			tagNotChildWarnings = 0;
			textInsteadOfStartTagWarnings = 0;
			unclosedTagWarnings = 0;
	}

	/** getTagStatistics
	 * Returns the number of occurences of every tag
	 * @return statTags Statistics of Tags
	 */
	public HashMap<String,IntValue> getTagStatistics()
	{
		// This returns the live map, which later normalize calls keep updating.
		return statTags;
	}


	/** getEntityStatistics
	 * Returns the number of occurences of every entity
	 * @return statEntities Statistics of Entities
	 */
	public HashMap<String,IntValue> getEntityStatistics()
	{
		return statEntities;
	}


	/** getCdataWarnings
	 * Returns the number of CDATA sections kept in XML mode
	 * @return cdataWarnings CDATA warnings
	 */
	public int getCdataWarnings()
	{
		return cdataWarnings;
	}

	/** getTextWarnings
	 * Returns the number of text parts containing a forbidden character in XML mode
	 * @return textWarnings Text warnings
	 */
	public int getTextWarnings()
	{
		return textWarnings;
	}

	/** getEndTagWarnings
	 * Returns the number of end tags that are not preceded by the right start tag.
	 * @return missingEndTagWarnings  End Tag Warnings
	 */
	public int getEndTagWarnings()
	{
		return missingEndTagWarnings;
	}

	/** getBadChildWarnings
	 * Returns the number of tags that are children of a non agreed parent tag.
	 * @return tagNotChildWarnings Child Tags Warnings
	 */
	public int getBadChildWarnings()
	{
		return tagNotChildWarnings;
	}

	/** getUnclosedTagWarnings
	 * Returns the number of tags that are not closed.
	 * @return unclosedTagWarnings Unclosed Tag Warnings
	 */
	public int getUnclosedTagWarnings()
	{
		return unclosedTagWarnings;
	}

	/** normalize
	 * @param xmlData the xml String data to be normalized
	 * @return data normalized data
	 * @throws XmlToolsException open exception
	 */
	public String normalize(String xmlData) throws XmlToolsException
	{
		// STEP-1
		if (writeDebug)
		{
			logger.info("STEP-1: Original string\n" + xmlData);
		}

		data = xmlData;

		// STEP-2
		data = replaceChars(data);
		if (writeDebug)
		{
			logger.info("STEP-2: After replaceChars()\n" + data);
		}

		// STEP-3
		data = replaceStrings(data);
		if (writeDebug)
		{
			logger.info("STEP-3: After replaceString()\n" + data);
		}

		// STEP-4

		stackString = new LinkedList<>();
		stackTag = new LinkedList<>();
		stackType = new LinkedList<>();
		// These steps run in a fixed order. Prolog and DOCTYPE handling rely on the original node
		// types. Text must be escaped before entities and CDATA are turned into TEXT_TYPE, so that
		// those are not escaped a second time. Tag rules see the tags only after treatTags has
		// rewritten them.
		buildStacks();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-4: After buildStacks()\n" + result.toString());
		}

		// STEP-5
		treatProlog();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-5: After treatProlog()\n" + result.toString());
		}

		// STEP-6
		treatDoctype();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-6: After treatDoctype()\n" + result.toString());
		}

		// STEP-7
		treatComments();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-7: After treatComments()\n" + result.toString());
		}

		// STEP-8
		treatText();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-8: After treatText()\n" + result.toString());
		}

		// STEP-9
		treatEntities();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-9: After treatEntities()\n" + result.toString());
		}

		// STEP-10
		treatCDATA();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-10: After treatCDATA()\n" + result.toString());
		}

		// STEP-11
		treatTags();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-11: After treatTags()\n" + result.toString());
		}

		// STEP-12
		treatTagRules();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			for (int i=0; i<stackString.size(); i++)
			{
				result.append(stackString.get(i));
			}
			logger.info("STEP-12: After treatMissingTags()\n" + result.toString());
		}


		// STEP-13
		if (writeDebug)
		{
			logger.info("STEP-13: Detection of invalid XML (bad tree node)...\n");
		}
		detectInvalidXml();

		// The statistics add to counts kept from earlier calls. Only clearStatistics resets them.
		treatTagStatistics();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			Iterator<Map.Entry<String,IntValue>> it = statTags.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String,IntValue> entry = it.next();
				result.append(entry.getKey() + EQUALS + entry.getValue().get() + "\n");
			}
			logger.info("STEP-13: Tag statistics (count of occurences by tag)\n" + result.toString());
		}

		treatEntityStatistics();
		if (writeDebug)
		{
			StringBuffer result = new StringBuffer();
			Iterator<Map.Entry<String,IntValue>> it = statEntities.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String,IntValue> entry = it.next();
				result.append(entry.getKey() + EQUALS + entry.getValue().get() + "\n");
			}
			logger.info("STEP-14: Entity statistics (count of occurences by character entity)\n" + result.toString());
		}

		// Build the result from the stacks
		StringBuffer result = new StringBuffer();
		// The output is the concatenation of all node strings in order. Text between matches was
		// kept as nodes, so input that is not changed is reproduced exactly.
		for (int i=0; i<stackString.size(); i++)
		{
			result.append(stackString.get(i));
		}
		data = result.toString();
		if (writeDebug)
		{
			logger.info("STEP-15: Final result\n" + data);
		}

		// Return the result
		return data;
	}

	/** treatProlog
	 * Treat the xml prolog
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatProlog() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("PROLOG Normalization - " + NORMALIZE_PROLOG + EQUALS + cfgProperties.getProperty(NORMALIZE_PROLOG));
		}

		// Normalize the prolog if necessary
		String prologProperty = cfgProperties.getProperty(NORMALIZE_PROLOG);
		// normalize.prolog is mandatory. ENABLE keeps an existing prolog, DISABLE removes it, and
		// any other value replaces it or is inserted as the prolog.
		if (prologProperty != null)
		{
			// Check whether there is a prolog in the document
			boolean hasProlog = false;
			for (int i=0; i<stackType.size(); i++)
			{
				// The node types are compared with ==. This works only because every type constant
				// lies in the range -128..127, where Integer autoboxing returns cached instances.
				// A new type constant outside that range would make these comparisons fail.
				if (stackType.get(i) == PROLOG_TYPE)
				{
					hasProlog = true;
					if (prologProperty.equals(DISABLE))
					{
						if (writeVerbose)
						{
							logger.info("PROLOG Normalization (DISABLE mode):\n" +
									"-> The following prolog is removed: " + stackString.get(i));
						}
						// Remove the prolog of XML output file
						stackString.remove(i);
						stackType.remove(i);
						stackTag.remove(i);
						i--; // compensate for the removed element
					}
					else if (!prologProperty.equals(ENABLE))
					{
						if (writeVerbose)
						{
							logger.info("PROLOG Normalization (replacing mode):\n" +
									"-> BEFORE: " + stackString.get(i) + "\n-> AFTER: " + prologProperty);
						}
						stackString.set(i, prologProperty);
					}
				}
			}
			// Insert prolog
			if (!hasProlog)
			{
				if (!prologProperty.equals(DISABLE) && !prologProperty.equals(ENABLE))
				{
					// A prolog is never inserted into an empty document.
					if (stackString.size() > 0)
					{
						if (writeVerbose)
						{
							logger.info("PROLOG Normalization (insertion mode):\n" +
									"-> BEFORE: nothing\n-> AFTER: " + prologProperty);
						}
						stackString.add(0,prologProperty);
						stackType.add(0,PROLOG_TYPE);
						stackTag.add(0,null);
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_PROLOG,"ENABLE|DISABLE|<?xml version=\"1.0\" ?>");
		}
	}

	/** treatDoctype
	 * Treat the XML DOCTYPE
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatDoctype() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("DOCTYPE Normalization - " + NORMALIZE_DOCTYPE + EQUALS + cfgProperties.getProperty(NORMALIZE_DOCTYPE));
		}

		// Normalize the DOCTYPE if necessary
		String doctypeProperty = cfgProperties.getProperty(NORMALIZE_DOCTYPE);
		if (doctypeProperty != null)
		{
			// Check whether there is a DOCTYPE in the document
			boolean hasDoctype = false;
			for (int i=0; i<stackType.size(); i++)
			{
				if (stackType.get(i) == DOCTYPE_TYPE)
				{
					hasDoctype = true;
					if (doctypeProperty.equals(DISABLE))
					{
						if (writeVerbose)
						{
							logger.info("DOCTYPE Normalization (DISABLE mode):\n" +
									"-> The following doctype is removed: " + stackString.get(i));
						}
						// Remove the doctype
						stackString.remove(i);
						stackType.remove(i);
						stackTag.remove(i);
						i--;
					}
					else if (!doctypeProperty.equals(ENABLE))
					{
						if (writeVerbose)
						{
							logger.info("DOCTYPE Normalization (REPLACING mode):\n" +
									"-> BEFORE: " + stackString.get(i) + "\n-> AFTER: " + doctypeProperty);
						}
						stackString.set(i,doctypeProperty);
					}
				}
			}
			// Insert doctype
			if (!hasDoctype)
			{
				if (!doctypeProperty.equals(DISABLE) && !doctypeProperty.equals(ENABLE))
				{
					if (stackString.size() > 0)
					{
						// The new DOCTYPE goes after a leading prolog. When the prolog is the only
						// node, nothing is inserted.
						if (stackType.get(0) == PROLOG_TYPE)
						{
							if (stackString.size() > 1)
							{
								stackString.add(1,doctypeProperty);
								stackType.add(1,DOCTYPE_TYPE);
								stackTag.add(1,null);
								if (writeVerbose)
								{
									logger.info("DOCTYPE Normalization (INSERTION mode):\n" +
											"-> New doctype (after the prolog): " + doctypeProperty);
								}
							}
						}
						else
						{
							stackString.add(0,doctypeProperty);
							stackType.add(0,DOCTYPE_TYPE);
							stackTag.add(0,null);
							if (writeVerbose)
							{
								logger.info("DOCTYPE Normalization (INSERTION mode):\n" +
										"-> New doctype : " + doctypeProperty);
							}
						}
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_DOCTYPE,NORMALIZE_DOCTYPE_OPTIONS);
		}
	}

	/** treatComments
	 * Treat the XML Comments
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatComments() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("COMMENTS Normalization - " + NORMALIZE_COMMENTS + EQUALS + cfgProperties.getProperty(NORMALIZE_COMMENTS));
		}

		// Normalize comments if necessary
		String commentsProperty = cfgProperties.getProperty(NORMALIZE_COMMENTS);
		if (commentsProperty != null)
		{
			for (int i=0; i<stackType.size(); i++)
			{
				if (stackType.get(i) == COMMENT_TYPE)
				{
					if (commentsProperty.equals(DISABLE))
					{
						if (writeVerbose)
						{
							logger.info("COMMENTS Normalization (DISABLE mode):\n" +
									"->  The following comments is removed: " + stackString.get(i));
						}
						stackString.remove(i);
						stackType.remove(i);
						stackTag.remove(i);
						i--;
					}
					else if (!commentsProperty.equals(ENABLE))
					{
						// Any value other than ENABLE or DISABLE fails only when a comment is
						// actually present.
						throw new XmlNormalizerPropsException(NORMALIZE_COMMENTS, commentsProperty, NORMALIZE_COMMENTS_OPTIONS);
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_COMMENTS,NORMALIZE_COMMENTS_OPTIONS);
		}
	}

	/** treatText
	 * Treat the XML Text Parts
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatText() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("TEXT Normalization - " + NORMALIZE_TEXT + EQUALS + cfgProperties.getProperty(NORMALIZE_TEXT));
		}

		String textProperty = cfgProperties.getProperty(NORMALIZE_TEXT);
		if (textProperty != null)
		{
			for (int i=0; i<stackType.size(); i++)
			{
				if (stackType.get(i) == TEXT_TYPE)
				{
					if (textProperty.equals(TEXT))
					{
						// Escape "&", "<" and ">"
						String originalString = stackString.get(i);
						// The '&' is escaped first so that the "&lt;" and "&gt;" produced here are
						// not escaped twice.
						stackString.set(i, originalString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
						if (writeVerbose)
						{
							logger.info("TEXT Normalization (TEXT mode):\n-> BEFORE: " + originalString + 
									"\n-> AFTER: " + stackString.get(i));
						}
					}
					else if (textProperty.equals(XML))
					{
						String originalString = stackString.get(i);
						// In XML mode the text is never modified. Forbidden characters are only
						// counted in textWarnings.
						if (originalString.indexOf('&') >= 0 || originalString.indexOf('<') >= 0 || originalString.indexOf('>') >= 0)
						{
							if (writeWarning)
							{
								logger.warning("TEXT Normalization (XML mode):\n" + 
										"-> The following text contains a forbidden character '&', '<' or '>' !\n-> " +
										originalString);
							}
							textWarnings ++;
						}
					}
					else
					{
						throw new XmlNormalizerPropsException(NORMALIZE_TEXT, textProperty, "XML|TEXT");
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_TEXT,"XML|TEXT");
		}
	}

	/** treatEntities
	 * Treat the XML Entities
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatEntities() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("ENTITY Normalization - " + NORMALIZE_ENTITIES + EQUALS + cfgProperties.getProperty(NORMALIZE_ENTITIES));
		}

		String entitiesProperty = cfgProperties.getProperty(NORMALIZE_ENTITIES);
		if (entitiesProperty != null)
		{
			for (int i=0; i<stackType.size(); i++)
			{
				// The five predefined XML entities are always kept as they are. Only other
				// entities follow normalize.entity.<name> or the default normalize.entities.
				String entity = stackString.get(i);
				if (stackType.get(i) == ENTITY_TYPE &&
						!entity.equals("&amp;") &&
						!entity.equals("&lt;") &&
						!entity.equals("&gt;") &&
						!entity.equals("&quot;") &&
						!entity.equals("&apos;"))
				{
					// The name excludes the '&' and ';'. For example "&eacute;" gives "eacute",
					// and "&#233;" gives "#233".
					String entityName = entity.substring(1, entity.length()-1);
					String entityProperty = cfgProperties.getProperty(NORMALIZE_ENTITY + entityName);

					if (entityProperty == null)
					{
						entityProperty = entitiesProperty;
					}

					if (entityProperty.equals(TEXT))
					{
						// Replace all occurences of "&" with "&amp;"
						String originalString = stackString.get(i);
						stackString.set(i, originalString.replace("&", "&amp;"));
						// An entity converted to text becomes TEXT_TYPE, so it is left out of the
						// entity statistics computed later.
						stackType.set(i, TEXT_TYPE);
						if (writeVerbose)
						{
							logger.info("ENTITY Normalization (TEXT mode):\n-> BEFORE: " + originalString +
									"\n-> AFTER: " + stackString.get(i));
						}
					}
					else if (!entityProperty.equals(XML))
					{
						// Replace this entity string with entityProperty string
						stackString.set(i,entityProperty);
						stackType.set(i,TEXT_TYPE);
						if (writeVerbose)
						{
							logger.info("ENTITY Normalization (REPLACING mode):\n-> BEFORE: " + entity +
									"\n-> AFTER: " + entityProperty);
						}
					}
					else if (writeDebug)
					{
						logger.info("ENTITY Normalization (XML mode):\n-> The entity '" + entity + "' is kept.");
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_ENTITIES,NORMALIZE_ENTITIES_OPTIONS);
		}
	}

	/** treatCDATA
	 * Treat the XML CDATA
	 * @throws XmlNormalizerPropsException open exception
	 */
	private void treatCDATA() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info(NORMALIZE_CDATA + EQUALS + cfgProperties.getProperty(NORMALIZE_CDATA));
		}
		// Normalize the CDATA if necessary
		String cdataProperty = cfgProperties.getProperty(NORMALIZE_CDATA);
		if (cdataProperty != null)
		{
			for (int i=0; i<stackType.size(); i++)
			{
				if (stackType.get(i)== CDATA_TYPE)
				{
					if (cdataProperty.equals(TEXT))
					{
						// Escape "&", "<" and ">"
						String originalString = stackString.get(i);
						stackString.set(i, originalString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
						if (writeVerbose)
						{
							logger.info("CDATA Normalization (TEXT mode):\n-> BEFORE: " + originalString + 
									"\n-> AFTER: " + stackString.get(i));
						}
						// A CDATA section converted to text is no longer recognised as CDATA by
						// later steps.
						stackType.set(i, TEXT_TYPE);
					}
					else if (cdataProperty.equals(XML))
					{
						String originalString = stackString.get(i);
						if (writeWarning &&
								(originalString.indexOf('&') >= 0 ||
										originalString.indexOf('<') >= 0 ||
										originalString.indexOf('>') >= 0))
						{
							logger.warning("CDATA Normalization (XML mode):\n" +
									"-> The following text contains a forbidden character '&', '<' or '>' !\n-> " +
									originalString);
						}
						// cdataWarnings counts every CDATA section kept in XML mode, whether or
						// not it contains a forbidden character.
						cdataWarnings ++;
					}
					else
					{
						throw new XmlNormalizerPropsException(NORMALIZE_CDATA, cdataProperty, NORMALIZE_CDATA_OPTIONS);
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_CDATA,NORMALIZE_CDATA_OPTIONS);

		}
	}

	/** treatTags
	 * Treat the XML Tag (except attributes)
	 */
	private void treatTags() throws XmlNormalizerPropsException
	{
		if (writeDebug)
		{
			logger.info("TAG Normalization - " + NORMALIZE_TAGS + EQUALS + cfgProperties.getProperty(NORMALIZE_TAGS));
		}

		// Normalize the start, empty, and end tags if necessary
		String tagsProperty = cfgProperties.getProperty(NORMALIZE_TAGS);
		if (tagsProperty != null)
		{
			for (int i=0; i<stackType.size(); i++)
			{
				if (stackType.get(i) == EMPTY_TAG_TYPE || stackType.get(i) == START_TAG_TYPE || stackType.get(i) == END_TAG_TYPE)
				{
					String tagName = stackTag.get(i);
					String tagProperty = cfgProperties.getProperty(NORMALIZE_TAG + tagName);
					if (tagProperty == null)
					{
						tagProperty = tagsProperty;
					}

					if (tagProperty.equals(TEXT))
					{
						// Replace all occurences of "<" with "&lt;" and ">" with "&gt;"
						String originalString = stackString.get(i);
						stackString.set(i, originalString.replace("<", "&lt;").replace(">", "&gt;"));
						stackType.set(i, TEXT_TYPE);
						if (writeVerbose)
						{
							logger.info("TAG Normalization (TEXT mode):\n-> BEFORE: " + originalString + 
									"\n-> AFTER: " + stackString.get(i));
						}
					}
					else if (!tagProperty.equals(XML))
					{
						if (writeVerbose)
						{
							logger.info("TAG Normalization (REPLACING mode):\n-> BEFORE: " + stackString.get(i) +
									"\n-> AFTER: " + tagProperty);
						}
						// Delete the tag
						stackString.remove(i);
						stackType.remove(i);
						stackTag.remove(i);

						// Build a sub-stack from the string
						List<String> listString = new LinkedList<>();
						List<Integer> listType = new LinkedList<>();
						List<String> listTag = new LinkedList<>();

						buildStacks(tagProperty, listString, listType, listTag);

						if (writeVerbose)
						{
							logger.info("TAG Normalization (REPLACING mode):\n-> Build a sub-stack of the new string...");
						}

						// Merge listString with stackString,listType and listTag
						for (int j=0;j<listString.size(); j++)
						{
							// The sub-stack entries keep their order.
							stackString.add(i+j,listString.get(j));
							stackType.add(i+j,listType.get(j));
							stackTag.add(i+j,listTag.get(j));
						}
						// Continue with the entry that follows the inserted ones
						i += listString.size() - 1;
					}
					else
					{
						// Check if the tag has defined children at the same time
						String tagChildren = cfgProperties.getProperty(NORMALIZE_TAG_RULE + stackTag.get(i));
						if (tagChildren != null)
						{
							if (tagChildren.equals(EMPTY_TAG_CHILD))
							{
								if (stackType.get(i) == START_TAG_TYPE)
								{
									if (writeVerbose)
									{
										logger.info("TAG Normalization (XML mode):\n-> Convert " + stackString.get(i) + " to an empty tag.");
									}
									// Every '>' in the tag text is turned into "/>", including any
									// '>' that appears inside attribute values.
									stackString.set(i, stackString.get(i).replace(">", "/>"));
									stackType.set(i, EMPTY_TAG_TYPE);
								}
								else if (stackType.get(i) == END_TAG_TYPE)
								{
									// An empty tag has no end tag, so the end tag is deleted
									stackString.remove(i);
									stackType.remove(i);
									stackTag.remove(i);
									i--;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_TAGS,NORMALIZE_TAGS_OPTIONS);
		}
	}

	/** hasChild
	 * Check if the tag has a child
	 * @param tagName Tag Name
	 * @param childTagName Child Tag Name
	 * @return true if the tag has a child
	 */
	private boolean hasChild(String tagName, String childTagName)
	{
		// A tag with no rule allows no children, so any start tag directly inside it fails this
		// check.
		String[] children = childrenMap.get(tagName);
		if (children != null)
		{
			int index = -1;
			for (int j=0; j<children.length; j++)
			{
				if (children[j].equals(childTagName))
				{
					index = j;
					break;
				}
			}
			if (index >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/** treatTagRules
	 * Check the tag rules
	 * @throws XmlToolsException open exception
	 */
	private void treatTagRules() throws XmlToolsException
	{
		if (writeDebug)
		{
			logger.info("TAG RULES Normalization - " + NORMALIZE_TAG_RULES + EQUALS + cfgProperties.getProperty(NORMALIZE_TAG_RULES));
		}

		String detectMissingTagsProperty = cfgProperties.getProperty(NORMALIZE_TAG_RULES);
		if (detectMissingTagsProperty != null)
		{
			// DISABLE skips all structural repair. Any value other than ENABLE or DISABLE throws.
			if (detectMissingTagsProperty.equals(ENABLE))
			{
				if (writeDebug)
				{
					StringBuffer sb = new StringBuffer("TAG RULES Normalization - Original tag list");
					for (int i=0; i<stackType.size(); i++)
					{
						if (stackType.get(i) == START_TAG_TYPE)
						{
							sb.append("\n-> START_TAG=" + stackString.get(i));
						}
						else if (stackType.get(i) == EMPTY_TAG_TYPE)
						{
							sb.append("\n-> EMPTY_TAG=" + stackString.get(i));
						}
						else if (stackType.get(i) == END_TAG_TYPE)
						{
							sb.append("\n-> END_TAG=" + stackString.get(i));
						}
					}
					logger.info(sb.toString());
				}

				List<String> list = new LinkedList<>();

				for (int i=0; i<stackType.size(); i++)
				{
					String currentTag = stackTag.get(i);
					// Treat start tag
					if (stackType.get(i) == START_TAG_TYPE)
					{
						if (list.size() > 0)
						{
							boolean ok = hasChild(list.get(list.size() - 1), currentTag);
							if (!ok)
							{
								// Check if there a parent tag regarding the previous children
								int index = -1;
								// The open-tag list is searched from the innermost tag outwards
								// for the nearest ancestor whose tag rule allows currentTag. Every
								// tag above that ancestor is then closed implicitly.
								for (int j=list.size() - 1; j>=0; j--)
								{
									if (hasChild(list.get(j), currentTag))
									{
										index = j;
										break;
									}
								}

								if (index >= 0)
								{
									// Insert n missing end tags
									for (int j=list.size() - 1; j>index; j--)
									{
										if (writeVerbose)
										{
											logger.info("TAG RULES Normalization:\n-> Insert missing end tag '" + list.get(j) + "' before the start tag '" + stackString.get(i) + "'.");
										}
										// Each missing end tag goes in just before the current
										// start tag. The index is advanced first so that i keeps
										// pointing at that start tag. Example: with the open tags
										// [a, b, c] and a new start tag that only a may contain,
										// "</c>" and then "</b>" are inserted, and i moves forward
										// by 2.
										i++;
										// a end tag is inserted before the current start tag
										stackString.add(i-1, "</" + list.get(j) + ">");
										stackTag.add(i-1, list.get(j));
										stackType.add(i-1, END_TAG_TYPE);
										list.remove(j);
									}
								}
								else
								{
									// No possible parent tag, so the tag is not a child of the previous one
									String notRecognizedProperty = cfgProperties.getProperty(NORMALIZE_UNDEFINED_TAGS);
									if (notRecognizedProperty != null)
									{
										if (notRecognizedProperty.equals(WARNING))
										{
											if (writeWarning)
											{
												logger.warning("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + WARNING + "):\n-> The tag " +
														stackString.get(i) + " is not the child of" +
														" <" + list.get(list.size() - 1) + "> " +
														"regarding the property '" + NORMALIZE_TAG_RULE + list.get(list.size() - 1) + "'.\n" +
														"It must be defined.");
											}
											else
											{
												// In WARNING mode with warning logging disabled, an
												// unexpected child is fatal rather than silently
												// counted.
												throw new XmlToolsException("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + WARNING + "):\n-> The tag " +
														stackString.get(i) + " is not the child of" +
														" <" + list.get(list.size() - 1) + "> " +
														"regarding the property '" + NORMALIZE_TAG_RULE + list.get(list.size() - 1) + "'.\n" +
														"It must be defined.");
											}
											tagNotChildWarnings++;
										}
										else if (notRecognizedProperty.equals(EMPTY_TAG))
										{
											if (writeVerbose)
											{
												logger.info ("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + EMPTY_TAG + "):\n->  Convert <" + 
														stackTag.get(i) + "> " + "to the empty tag" + " <" +
														stackTag.get(i) + "/>.");
											}
											// The start tag becomes an empty tag in place.
											stackString.set(i, stackString.get(i).replace(">", "/>"));
											stackType.set(i, EMPTY_TAG_TYPE);
										}
										else if (notRecognizedProperty.equals(TEXT))
										{
											if (writeVerbose)
											{
												logger.info("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + TEXT + "):\n->  Convert <" + stackTag.get(i) + "> to the empty tag &lt;" + stackTag.get(i).replace("&", "&amp;") + "/&gt;.");
											}
											// The tag text is escaped and its tag name cleared, so
											// later steps treat it as text.
											stackString.set(i, stackString.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
											stackType.set(i, TEXT_TYPE);
											stackTag.set(i, null);
										}
										else if (notRecognizedProperty.equals(KEEP))
										{
											if (writeDebug)
											{
												logger.info("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + KEEP + "):\n->The tag <" + stackTag.get(i) + "> is kept.");
											}
										}
										else
										{
											throw new XmlNormalizerPropsException(NORMALIZE_UNDEFINED_TAGS, notRecognizedProperty, NORMALIZE_UNDEFINED_TAGS_OPTIONS);
										}
									}
									else
									{
										throw new XmlNormalizerPropsException(NORMALIZE_UNDEFINED_TAGS, NORMALIZE_UNDEFINED_TAGS_OPTIONS);
									}
								}

								// The tag is pushed only while it is still a start tag (reported
								// or kept), not once it was turned into an empty tag or text.
								if (stackType.get(i) == START_TAG_TYPE)
								{
									list.add(stackTag.get(i));
								}
							}
							else
							{
								list.add(stackTag.get(i));
							}
						}
						else
						{
							list.add(stackTag.get(i));
						}
					}
					// Treat end tag
					else if (stackType.get(i) == END_TAG_TYPE)
					{
						if (list.size() > 0)
						{
							if (!stackTag.get(i).equals(list.get(list.size() - 1)))
							{
								int index = -1;
								for (int j=list.size() - 1; j>=0; j--)
								{
									if (list.get(j).equals(currentTag))
									{
										index = j;
										break;
									}
								}

								if (index >= 0)
								{
									// Insert n missing end tags
									for (int j=list.size() - 1; j>index; j--)
									{
										if (writeVerbose)
										{
											logger.info("TAG RULES Normalization:\n-> Insert missing end tag '" + list.get(j) + "' before the end tag '" + stackString.get(i) + "'.");
										}
										i++;
										// a end tag is inserted before the current end tag
										stackString.add(i-1, "</" + list.get(j) + ">");
										stackTag.add(i-1, list.get(j));
										stackType.add(i-1, END_TAG_TYPE);
										list.remove(j);
									}

									// After the missing inner end tags are inserted, the matching
									// open tag is now last in the list and is closed by the
									// current end tag.
									list.remove(list.size() - 1);
								}
								else
								{
									String notRecognizedProperty = cfgProperties.getProperty(NORMALIZE_UNDEFINED_TAGS);
									if (notRecognizedProperty != null)
									{
										if (notRecognizedProperty.equals(WARNING))
										{
											if (writeWarning)
											{
												logger.warning("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + WARNING + "):\n-> The end tag " + 
														stackString.get(i) + " is not preceded by its start tag <" + stackTag.get(i) + ">.");
												// The count goes up only when warnings are logged,
												// since with logging off this case throws instead.
												missingEndTagWarnings ++;
											}
											else
											{
												throw new XmlToolsException("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + WARNING + "):\n-> The current end tag " + stackString.get(i) + " is not preceded by its start tag <" + stackTag.get(i) + ">.");
											}
										}
										else if (notRecognizedProperty.equals(EMPTY_TAG))
										{
											if (writeVerbose)
											{
												logger.info("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + EMPTY_TAG + "):\n-> Convert <" + stackTag.get(i) + "> to the empty tag <" + stackTag.get(i) + "/>."); //$NON-NLS-1$
											}
											stackString.set(i, "<" + stackTag.get(i) + "/>");
											stackType.set(i, EMPTY_TAG_TYPE);
										}
										else if (notRecognizedProperty.equals(TEXT))
										{
											if (writeVerbose)
											{
												logger.info("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + TEXT + "):\n-> Convert <" + stackTag.get(i) + "> to the empty tag &lt;" + stackTag.get(i).replace("&", "&amp;") + "/&gt;."); //$NON-NLS-1$
											}
											stackString.set(i, stackString.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
											stackType.set(i, TEXT_TYPE);
											stackTag.set(i, null);
										}
										else if (notRecognizedProperty.equals(KEEP))
										{
											if (writeDebug)
											{
												logger.info("TAG RULES Normalization (" + NORMALIZE_UNDEFINED_TAGS + EQUALS + KEEP + "):\n->The tag <" + stackTag.get(i) + "> is kept.");
											}
										}
										else
										{
											throw new XmlNormalizerPropsException(NORMALIZE_UNDEFINED_TAGS, notRecognizedProperty, NORMALIZE_UNDEFINED_TAGS_OPTIONS);
										}
									}
									else
									{
										throw new XmlNormalizerPropsException(NORMALIZE_UNDEFINED_TAGS, NORMALIZE_UNDEFINED_TAGS_OPTIONS);
									}
								}
							}
							else
							{
								list.remove(list.size() - 1);
							}
						}
						else // XML document starts with an end tag
						{
							// An end tag seen while no tag is open is counted when warnings are
							// logged, and is an exception otherwise.
							if (writeWarning)
							{
								logger.warning("TAG RULES Normalization:\n-> XML data starts with an end tag " + stackString.get(i) + " instead of a start tag.");
								textInsteadOfStartTagWarnings ++;
							}
							else
							{
								throw new XmlToolsException("TAG RULES Normalization:\n-> XML data starts with an end tag " + stackString.get(i) + " instead of a start tag.");
							}
						}
					}
				}
				if (writeDebug)
				{
					StringBuffer sb = new StringBuffer("MISSING TAG Normalization - Result tag list");
					for (int i=0; i<stackType.size(); i++)
					{
						if (stackType.get(i) == START_TAG_TYPE)
						{
							sb.append("\n-> START_TAG=" + stackString.get(i));
						}
						else if (stackType.get(i) == EMPTY_TAG_TYPE)
						{
							sb.append("\n-> EMPTY_TAG=" + stackString.get(i));
						}
						else if (stackType.get(i) == END_TAG_TYPE)
						{
							sb.append("\n-> END_TAG=" + stackString.get(i));
						}
					}
					logger.info(sb.toString());
				}
			}
			else if (!detectMissingTagsProperty.equals(DISABLE))
			{
				throw new XmlNormalizerPropsException(NORMALIZE_TAG_RULES, "ENABLE|DISABLE");
			}
		}
		else
		{
			throw new XmlNormalizerPropsException(NORMALIZE_TAG_RULES, "ENABLE|DISABLE");
		}
	}

	/** buildStacks
	 * Build the stacks from the current data
	 */
	private void buildStacks()
	{
		buildStacks(data, stackString, stackType, stackTag);
	}


	/** buildStacks
	 * Build the sub-stacks with attributes
	 * @param data the String data
	 * @param stackString the Stack of Strings of Tags
	 * @param stackType the Stack of Nodes
	 * @param stackTag the Stack of Tags
	 */
	private void buildStacks(String data, List<String> stackString, List<Integer> stackType, List<String> stackTag)
	{
		// Build the array of stacks
		if (writeDebug)
		{
			logger.info("Split the input data in several XML elements...\n");
		}

		int end = 0;

		// Find prolog, comments, cdata, doctype, entities, tags
		Matcher matcher = patternTag.matcher(data);
		while (matcher.find())
		{
			String dataMatched = matcher.group(0);

			// Add text between the current match and the previous one
			if (matcher.start() > end)
			{
				stackType.add(TEXT_TYPE);
				stackTag.add(null);
				stackString.add(data.substring(end, matcher.start()));
				if (writeDebug)
				{
					logger.info("TEXT=" + data.substring(end, matcher.start()));
				}
			}

			// Entity
			if (matcher.group(ENTITY_TYPE) != null)
			{
				stackType.add(ENTITY_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("ENTITY=" + dataMatched);
				}
			}
			// Tag
			else if (matcher.group(START_TAG_TYPE) != null)
			{
				String tagName = matcher.group(START_TAG_TYPE);
				// Start tag or empty tag
				if (matcher.group(0).charAt(matcher.group(0).length() - 2) != '/')
				{
					stackType.add(START_TAG_TYPE);
					if (writeDebug)
					{
						logger.info("START_TAG=" + dataMatched);
					}
				}
				// Empty tag
				else
				{
					stackType.add(EMPTY_TAG_TYPE);
					if (writeDebug)
					{
						logger.info("EMPTY_TAG=" + dataMatched);
					}
				}

				// The attributes group is not blank when the tag has attributes
				if (matcher.group(START_TAG_ATTRIBUTES_TYPE) != null && matcher.group(START_TAG_ATTRIBUTES_TYPE).trim().length() > 0)
				{
					// Only tags with a non-blank attribute group are rewritten. A tag without
					// attributes keeps its exact original text.
					dataMatched = treatTagAttributes(matcher.group());
					if (writeDebug)
					{
						logger.info("NORMALIZED_TAG_ATTRIBUTES=" + dataMatched);
					}
				}

				stackTag.add(tagName);
				stackString.add(dataMatched);
			}
			// End tag
			else if (matcher.group(END_TAG_TYPE) != null)
			{
				String tagName = matcher.group(END_TAG_TYPE);

				stackType.add(END_TAG_TYPE);
				stackTag.add(tagName);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("END_TAG=" + dataMatched);
				}
			}
			// CDATA
			else if (matcher.group(CDATA_TYPE) != null)
			{
				stackType.add(CDATA_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("CDATA=" + dataMatched);
				}
			}
			// Prolog
			else if (matcher.group(PROLOG_TYPE) != null)
			{
				stackType.add(PROLOG_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("PROLOG=" + dataMatched);
				}
			}
			// Doctype
			else if (matcher.group(DOCTYPE_TYPE) != null)
			{
				stackType.add(DOCTYPE_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("DOCTYPE=" + dataMatched);
				}
			}
			// Comment
			else if (matcher.group(COMMENT_TYPE) != null)
			{
				stackType.add(COMMENT_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("COMMENT=" + dataMatched);
				}
			}
			// Other declaration starting with "<!"
			else if (matcher.group(MARKUP_TYPE) != null)
			{
				stackType.add(TEXT_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeDebug)
				{
					logger.info("TEXT=" + dataMatched);
				}
			}
			else
			{
				// The other type is managed as a text.
				stackType.add(OTHER_TYPE);
				stackTag.add(null);
				stackString.add(dataMatched);
				if (writeVerbose)
				{
					logger.info("CONSIDERED_AS_TEXT=" + dataMatched);
				}
			}

			// Remember where this match ended
			end = matcher.end();
		}

		// Add final text (if any)
		if (end < data.length())
		{
			stackType.add(TEXT_TYPE);
			stackTag.add(null);
			stackString.add(data.substring(end));
			if (writeDebug)
			{
				logger.info("TEXT=" + data.substring(end));
			}
		}
	}

	/** treatTagAttributes
	 * Parse and normalize the attributes of a tag.
	 * @param xmlTag a XML/SGML tag
	 * @return the XML/SGML tag whose attributes were normalized
	 */
	private String treatTagAttributes(String xmlTag)
	{
		StringBuffer output = new StringBuffer(xmlTag);
		Matcher m = patternAttributes.matcher(xmlTag);
		// This is the number of characters added to output so far. It is used to map matcher
		// offsets in xmlTag to offsets in output.
		int newLength = 0;
		while (m.find())
		{
			// The attribute value is between ''
			if (m.group(4) != null)
			{
				// Replace the current attribute value with one between "" 
				output.replace(m.start(4)-1+newLength, m.end(4)+1+newLength, "\""+m.group(4)+"\"");
				if (writeVerbose)
				{
					logger.info("TAG Normalization of the attribute '"+m.group(1)+"'\n-> Result: " + output.toString());
				}
			}
			// Unquoted attribute values
			else if (m.group(3) == null)
			{
				// Insert "" at the right place
				output.insert(m.start(5)+newLength, '\"');
				// The +1 accounts for the opening quote that was just inserted before the value.
				output.insert(m.end(5)+1+newLength, '\"');
				// Update the size since 2 characters were added
				newLength += 2;

				if (writeVerbose)
				{
					logger.info("TAG Normalization of the attribute '"+m.group(1)+"'\n-> Result: " + output.toString());
				}
			}
		}
		
		return output.toString();
	}

	/** replaceStrings
	 * For each property "normalize.string.&lt;regex&gt;=&lt;string&gt;" of the properties file,
	 * replace all matches of &lt;regex&gt; in the XML text with the string &lt;string&gt; defined
	 * in the corresponding property.<p>
	 *
	 * <B>Example:</B><ul>
	 * <li>normalize.string.ABC=X</li>
	 * </ul>
	 * The keys ESCAPE_CHAR_TAB, ESCAPE_CHAR_LINE_FEED, ESCAPE_CHAR_CARRIAGE_RETURN, ESCAPE_CHAR_FORM_FEED
	 * and ESCAPE_CHAR_BACKSPACE replace the corresponding control character.
	 * @param xmlData the xml String data to be modified
	 * @return the modified String
	 */
	public String replaceStrings(String xmlData)
	{
		String data = xmlData;

		// patternList is a HashMap, so rules are applied in an unspecified order. Overlapping
		// regex rules may interact differently from run to run.
		Iterator<Map.Entry<String,Pattern>> it = patternList.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String,Pattern> entry = it.next();

			// Escape the escape character tab value
			if (entry.getKey().equals(ESCAPE_CHAR_TAB))
			{
				if (data.contains(ESCAPE_CHAR_TAB_VALUE))
				{
					// replaceAll treats the property value as a regex replacement string, so '$'
					// and '\' in it have special meaning.
					data = data.replaceAll(ESCAPE_CHAR_TAB_VALUE, stringProperties.getProperty(entry.getKey()));
				}
			}
			// Escape the escape character line feed value
			else if (entry.getKey().equals(ESCAPE_CHAR_LINE_FEED))
			{
				if (data.contains(ESCAPE_CHAR_LINE_FEED_VALUE))
				{
					data = data.replaceAll(ESCAPE_CHAR_LINE_FEED_VALUE, stringProperties.getProperty(entry.getKey())); //$NON-NLS-1$
				}
			}
			// Escape the escape character carriage return value
			else if (entry.getKey().equals(ESCAPE_CHAR_CARRIAGE_RETURN))
			{
				if (data.contains(ESCAPE_CHAR_CARRIAGE_RETURN_VALUE))
				{
					data = data.replaceAll(ESCAPE_CHAR_CARRIAGE_RETURN_VALUE, stringProperties.getProperty(entry.getKey())); //$NON-NLS-1$
				}
			}
			// Escape the escape character form feed value
			else if (entry.getKey().equals(ESCAPE_CHAR_FORM_FEED))
			{
				if (data.contains(ESCAPE_CHAR_FORM_FEED_VALUE))
				{
					data = data.replaceAll(ESCAPE_CHAR_FORM_FEED_VALUE, stringProperties.getProperty(entry.getKey())); //$NON-NLS-1$
				}
			}
			// Escape the escape character backspace
			else if (entry.getKey().equals(ESCAPE_CHAR_BACKSPACE))
			{
				if (data.contains(ESCAPE_CHAR_BACKSPACE_VALUE))
				{
					data = data.replaceAll(ESCAPE_CHAR_BACKSPACE_VALUE, stringProperties.getProperty(entry.getKey())); //$NON-NLS-1$
				}
			}
			else
			{
				Matcher matcher = entry.getValue().matcher(data);

				// The first replaceAll already replaces every match, so the loop normally runs
				// once more and finds nothing. A replacement that itself matches the pattern keeps
				// the loop going until no match remains.
				while (matcher.find())
				{
					data = matcher.replaceAll(stringProperties.getProperty(entry.getKey()));
				}
			}
		}
		return data;
	}

	/** replaceChars
	 * For each property "normalize.char.&lt;character&gt;=&lt;character&gt;" of the properties file,
	 * replace all occurences of the first character in the XML text with the first character
	 * of the value defined in the corresponding property.<p>
	 *
	 * <B>Example:</B><ul>
	 * <li>normalize.char.A=X</li>
	 * <li>normalize.char.'=e</li>
	 * </ul>
	 *
	 * The output XML text, every character 'A' and ''' will be replaced with 'X' and 'e'.
	 * @param xmlData the xml String data to be modified
	 * @return the modified String
	 */
	public String replaceChars(String xmlData)
	{
		String data = xmlData;
		Iterator<Map.Entry<Object,Object>> it = charProperties.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = it.next();

			// Escape tab character
			if (entry.getKey().toString().equals(ESCAPE_CHAR_TAB))
			{
				if (data.indexOf('\t') >= 0)
				{
					// Only the first character of the property value is used. An empty value makes
					// charAt(0) throw StringIndexOutOfBoundsException.
					data = data.replace('\t', charProperties.getProperty(((String)entry.getKey())).charAt(0));
				}
			}
			else if (entry.getKey().toString().equals(ESCAPE_CHAR_LINE_FEED))
			{
				if (data.indexOf('\n') >= 0)
				{
					data = data.replace('\n', charProperties.getProperty(((String)entry.getKey())).charAt(0));
				}
			}
			else if (entry.getKey().toString().equals(ESCAPE_CHAR_CARRIAGE_RETURN))
			{
				if (data.indexOf('\r') >= 0)
				{
					data = data.replace('\r', charProperties.getProperty(((String)entry.getKey())).charAt(0));
				}
			}
			else if (entry.getKey().toString().equals(ESCAPE_CHAR_FORM_FEED))
			{
				if (data.indexOf('\f') >= 0)
				{
					data = data.replace('\f', charProperties.getProperty(((String)entry.getKey())).charAt(0));
				}
			}
			else if (entry.getKey().toString().equals(ESCAPE_CHAR_BACKSPACE))
			{
				if (data.indexOf('\b') >= 0)
				{
					data = data.replace('\b', charProperties.getProperty(((String)entry.getKey())).charAt(0));
				}
			}
			else if (data.indexOf(entry.getKey().toString().charAt(0)) >= 0)
			{
				// Only the first character of the key and of the value are used. For example,
				// normalize.char.AB=XY replaces every 'A' with 'X'. Properties iteration order is
				// unspecified, so chained rules such as A=B and B=C can give different results.
				data = data.replace(entry.getKey().toString().charAt(0), charProperties.getProperty((String)entry.getKey()).charAt(0));
			}
		}
		return data;
	}

	/** getReplaceStringProperties
	 * Extract the character string properties ("normalize.string.&lt;string&gt;=..."). These properties are
	 * used in the method replaceStrings() to replace a string by another one.
	 * @param properties Java Properties
	 * @return the extracted properties
	 */
	private static Properties getReplaceStringProperties(Properties properties)
	{
		return getPropertiesWithPrefix(properties, NORMALIZE_STRING);
	}

	/** getReplaceCharProperties
	 * Extract the character properties ("normalize.char.&lt;character&gt;=..."). These properties are
	 * used in the method replaceChars() to replace a character by another one.
	 * @param properties Java Properties
	 * @return the extracted properties
	 */
	private static Properties getReplaceCharProperties(Properties properties)
	{
		return getPropertiesWithPrefix(properties, NORMALIZE_CHAR);
	}

	/** getPropertiesWithPrefix
	 * Extract the properties with a prefix.
	 * TIP: The prefix is deleted from the property name.
	 * @param properties Java Properties
	 * @param prefix the properties' prefix to be extracted
	 * @return the extracted properties
	 */
		private static Properties getPropertiesWithPrefix(Properties properties, String prefix)
	{
		Properties props = new Properties();
		Set keys = properties.entrySet();
		Iterator it = keys.iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = entry.getKey().toString();
			if (key.startsWith(prefix))
			{
				// The prefix is stripped from the key. For example "normalize.char.A" becomes "A"
				// and "normalize.string.ESCAPE_CHAR_TAB" becomes "ESCAPE_CHAR_TAB".
				key = key.substring(prefix.length());
				props.put(key, entry.getValue().toString());
			}
		}
		return props;
	}

	/** convertTextToXml
	 * Convert the text data to XML Data
	 * @param data the text data
	 * @return xmlData the XML data
	 */
	public static String convertTextToXml(String data)
	{
		String xmlData = data;
		// The '&' has to be escaped before the other characters. Otherwise the '&' of "&lt;" would
		// become "&amp;lt;".
		xmlData = xmlData.replaceAll("&", "&amp;"); // Must be replaced FIRST
		xmlData = xmlData.replaceAll("<", "&lt;");
		xmlData = xmlData.replaceAll(">", "&gt;");
		return xmlData;
	}

	/** convertXmlToText
	 * Convert the XML Data to text data
	 * @param xmlData the XML data
	 * @return data the text data
	 */
	public static String convertXmlToText(String xmlData)
	{
		String data = xmlData;

		// "&amp;" is decoded last, so "&amp;lt;" ends up as "&lt;", not "<".
		data = data.replaceAll("&lt;", "<");
		data = data.replaceAll("&gt;", ">");
		data = data.replaceAll("&amp;", "&");
		return data;
	}

	/** loadTagChildrenMap
	 * Initialize the Map of Tags
	 *
	 */
	private void loadTagChildrenMap()
	{
		childrenMap = new HashMap<>();
		Iterator it = cfgProperties.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			if (key.startsWith(NORMALIZE_TAG_RULE))
			{
				// The value is split on ',' only, without trimming. "a, b" therefore yields " b",
				// which never equals a tag name in hasChild.
				String[] values = ((String)entry.getValue()).split(",");
				// The key is the tag name after "normalize.tag-rule.". The case is kept, so
				// lookups by tag name are case-sensitive.
				childrenMap.put(key.substring(NORMALIZE_TAG_RULE.length()), values);
			}
		}
	}

	/** loadPropertiesFromDTD
	 * Extract XML structure from a DTD (only relationship between tags) and store data in Java properties
	 * @param file Dtd File
	 * @param props Java Properties
	 * @throws XmlToolsException open exception
	 */
	@SuppressWarnings("unchecked")
	private void loadPropertiesFromDTD(File file, Properties props) throws XmlToolsException
	{
		DTDParser parser = null;
		DTD dtd = null;
		try
		{
			parser = new DTDParser(file);
			// IOException from the DTD parser is wrapped in XmlToolsException. Other parser
			// exceptions propagate unchanged.
			dtd = parser.parse();
		}
		catch (IOException e)
		{
			throw new XmlToolsException(e);
		}

		if (dtd != null)
		{
			HashMap<String,List<String>> mapElements = new HashMap<>();
			HashMap<String,List<String>> mapEntities = new HashMap<>();
			Iterator it = dtd.items.iterator();

			while (it.hasNext())
			{
				Object o = it.next();
				List<String> list = new LinkedList<>();

				if (o instanceof DTDElement)
				{
					DTDElement dtdElement = (DTDElement)o;
					if (dtdElement.content instanceof DTDSequence ||
							dtdElement.content instanceof DTDChoice ||
							dtdElement.content instanceof DTDMixed)
					{
						treatDTDContainer((DTDContainer)dtdElement.content, list);
					}
					else if (dtdElement.content instanceof DTDEmpty)
					{
						list.add(EMPTY_TAG_CHILD);
					}
					else if (dtdElement.content instanceof DTDPCData)
					{
						list.add(PCDATA_TAG_CHILD);
					}
					// Elements with other content kinds (e.g. ANY) produce an empty list and get
					// no tag rule.
					if (list.size() > 0)
					{
						if (writeDebug)
						{
							logger.info("DTD - TAG_NAME=" + dtdElement.name + " - CHILDREN=" + list.toString());
						}
						mapElements.put(dtdElement.getName(), list);
					}
				}
				else if (o instanceof DTDEntity)
				{
					DTDEntity dtdEntity = (DTDEntity)o;

					if (dtdEntity.value != null)
					{
						// Quantifiers, parentheses and whitespace are stripped, and #PCDATA
						// becomes {PCDATA}, before the value is split on '|' and ','. Example:
						// "(#PCDATA|b|c)*" gives [{PCDATA}, b, c].
						String value = dtdEntity.value.replaceAll(UNUSED_DTD_CHAR_REGEX, EMPTY_STRING).replace(DTD_PCDATA, PCDATA_TAG_CHILD);
						final String[] values = value.split(DTD_SPLIT_REGEX);
						for (String string : values)
						{
							list.add(string);
						}
					}

					if (writeDebug)
					{
						logger.info("DTD - ENTITY_NAME=" + dtdEntity.name + " - CHILDREN=" + list.toString());
					}
					mapEntities.put(dtdEntity.name, list);
				}
				// Ignore comments, attributes, etc.
				else if (!(o instanceof DTDEntity) &&
						!(o instanceof DTDComment) &&
						!(o instanceof DTDAttlist) &&
						!(o instanceof DTDNotation))
				{
					if (writeDebug)
					{
						logger.info("DTD - UNKNOWN_TYPE=" + o);
					}
				}
			}

			Iterator<Map.Entry<String,List<String>>> itElements = mapElements.entrySet().iterator();
			while (itElements.hasNext())
			{
				StringBuffer sb = new StringBuffer();
				Map.Entry<String,List<String>> entry = itElements.next();
				// The element's children are flattened into a comma-separated rule. Parameter
				// entities are resolved recursively, and every child must be a defined element,
				// entity, {PCDATA} or {EMPTY}. Anything else throws.
				retrieveElementsFromChild(entry.getKey(), mapElements, mapEntities, sb);
				if (writeDebug)
				{
					logger.info("SETTINGS: " + NORMALIZE_TAG_RULE + entry.getKey() + EQUALS + sb.toString());
				}
				props.setProperty(NORMALIZE_TAG_RULE + entry.getKey(), sb.toString());
			}

			Iterator<Map.Entry<String,List<String>>> itEntities = mapEntities.entrySet().iterator();
			while (itEntities.hasNext())
			{
				Map.Entry<String,List<String>> entry = itEntities.next();
				// Only an entity whose value reduces to a single item becomes a
				// normalize.entity.<name> replacement. Multi-item entities are used only for
				// expanding tag rules.
				if (entry.getValue().size() == 1)
				{
					if (writeDebug)
					{
						logger.info("SETTINGS: " + NORMALIZE_ENTITY + entry.getKey() + EQUALS + entry.getValue().get(0));
					}
					props.setProperty(NORMALIZE_ENTITY + entry.getKey(), entry.getValue().get(0));
				}
			}
		}
	}

	/** mergeProperties
	 * Merge 2 lists of properties
	 * @param mainProperties Main Properties
	 * @param additionalProperties Additionnal Properties
	 */
	private void mergeProperties(Properties mainProperties, Properties additionalProperties)
	{
		Iterator<Map.Entry<Object,Object>> it = additionalProperties.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Object,Object> entry = it.next();
			mainProperties.setProperty(entry.getKey().toString(), entry.getValue().toString());
		}
	}

	/** retrieveElementsFromChild
	 * Resolve entities found in a DTD
	 * @param child child Tag
	 * @param mapElements Map of Elements
	 * @param mapEntities Map of Entities
	 * @param buffer the StringBuffer
	 * @return true if no child was appended to the buffer
	 * @throws XmlToolsException open exception
	 */
	private boolean retrieveElementsFromChild(String child, HashMap<String,List<String>> mapElements, HashMap<String,List<String>> mapEntities,StringBuffer buffer) throws XmlToolsException
	{
		return retrieveElementsFromChild(child, mapElements, mapEntities, buffer, true, new HashSet<String>());
	}

	/** retrieveElementsFromChild
	 * @param child child Tag
	 * @param mapElements Map of Elements
	 * @param mapEntities Map of Entities
	 * @param buffer the StringBuffer
	 * @param firstChild true if the tag is the first Child
	 * @param travelledEntities the Set of Travelled Entities
	 * @return the boolean knowing if the child is the first one
	 * @throws XmlToolsException open exception
	 */
	private boolean retrieveElementsFromChild(String child, HashMap<String,List<String>> mapElements, HashMap<String,List<String>> mapEntities, StringBuffer buffer, boolean firstChild, Set<String> travelledEntities) throws XmlToolsException
	{
		// isFirstChild is threaded through the recursive calls so that a comma goes before every
		// item except the first one appended to the shared buffer.
		boolean isFirstChild = firstChild;
		List<String> subChildren = null;
		String formattedChild = null;

		// A "%name;" reference that names a known entity returns right away without appending its
		// members, and only records the name in upper case in travelledEntities.
		if (child.startsWith("%") && child.endsWith(";"))
		{
			formattedChild = child.substring(1,child.length()-1);
			subChildren = mapEntities.get(formattedChild);
			if (subChildren != null)
			{
				travelledEntities.add(formattedChild.toUpperCase(Locale.getDefault()));
				return isFirstChild;
			}
		}
		else
		{
			subChildren = mapElements.get(child);

			if (subChildren == null)
			{
				subChildren = mapElements.get(child.toUpperCase(Locale.getDefault()));
			}
			if (subChildren == null)
			{
				subChildren = mapElements.get(child.toLowerCase(Locale.getDefault()));
			}


			if (subChildren == null)
			{
				subChildren = mapEntities.get(child);
				if (subChildren != null)
				{
					travelledEntities.add(child.toUpperCase(Locale.getDefault()));
					return isFirstChild;
				}
			}
		}

		if (subChildren != null)
		{
			for (String subChild : subChildren)
			{
				if (subChild.startsWith("%") && subChild.endsWith(";"))
				{
					isFirstChild = retrieveElementsFromChild(subChild, mapElements, mapEntities, buffer, isFirstChild, travelledEntities);
				}
				else if (mapElements.get(subChild) != null)
				{
					if (isFirstChild)
					{
						isFirstChild = false;
					}
					else
					{
						buffer.append(",");
					}
					buffer.append(subChild);
				}
				else if (mapEntities.get(subChild) != null)
				{
					isFirstChild = retrieveElementsFromChild(subChild, mapElements, mapEntities, buffer, isFirstChild, travelledEntities);
				}
				else if (mapElements.get(subChild.toUpperCase(Locale.getDefault())) != null)
				{
					if (isFirstChild)
					{
						isFirstChild = false;
					}
					else
					{
						buffer.append(",");
					}
					buffer.append(subChild.toUpperCase());
				}
				else if (mapElements.get(subChild.toLowerCase(Locale.getDefault())) != null)
				{
					if (isFirstChild)
					{
						isFirstChild = false;
					}
					else
					{
						buffer.append(",");
					}
					buffer.append(subChild.toLowerCase());
				}
				else if (subChild.equals(PCDATA_TAG_CHILD) || subChild.equals(EMPTY_TAG_CHILD))
				{
					// The {PCDATA} and {EMPTY} markers are kept in the rule
					if (isFirstChild)
					{
						isFirstChild = false;
					}
					else
					{
						buffer.append(",");
					}
					buffer.append(subChild);
				}
				else
				{
					throw new XmlToolsException("The element or entity '" +
							subChild + "' is used by the entity '" +
							child + "' but not defined in the DTD.");
				}
			}
		}
		else
		{
			// Reached when child is neither an element nor an entity under any of the tried
			// casings.
			throw new XmlToolsException("The entity '" + child +
					"' is used but not defined in the DTD.");
		}
		return isFirstChild;
	}

	/** treatDTDContainer
	 * Treats the DTD Container
	 * @param dtdContainer DTD Container
	 * @param list List of Tags
	 */
	private void treatDTDContainer(DTDContainer dtdContainer,List<String> list)
	{
		DTDItem[] dtdItems = dtdContainer.getItems();
		for (DTDItem dtdItem : dtdItems)
		{
			// Nested sequences, choices and mixed groups are flattened into one list. Order and
			// cardinality are not kept, only which names may appear.
			if (dtdItem instanceof DTDName)
			{
				list.add(((DTDName)dtdItem).value);
			}
			else if (dtdItem instanceof DTDSequence ||
					dtdItem instanceof DTDChoice ||
					dtdItem instanceof DTDMixed)
			{
				treatDTDContainer((DTDContainer)dtdItem, list);
			}
			else if (dtdItem instanceof DTDEmpty)
			{
				list.add(EMPTY_TAG_CHILD);
			}
			else if (dtdItem instanceof DTDPCData)
			{
				list.add(PCDATA_TAG_CHILD);
			}
		}
	}

	/** treatTagStatistics
	 * Treat the tag statistics
	 *
	 */
	private void treatTagStatistics()
	{
		for (int i=0; i<stackType.size(); i++)
		{
			// Start and empty tags
			if (stackType.get(i) == START_TAG_TYPE || stackType.get(i) == EMPTY_TAG_TYPE)
			{
				// Start and empty tags are counted under the tag name, and end tags are not
				// counted.
				IntValue value = statTags.get(stackTag.get(i));
				if (value == null)
				{
					statTags.put(stackTag.get(i), new IntValue(1));
				}
				else
				{
					value.set(value.get()+1);
				}
			}
		}
	}

	/** treatEntityStatistics
	 * Treat the entity statistics
	 *
	 */
	private void treatEntityStatistics()
	{
		for (int i=0; i<stackType.size(); i++)
		{
			// Entities
			if (stackType.get(i) == ENTITY_TYPE)
			{
				// Entities are counted under their full text, such as "&amp;". Entities already
				// converted to text are not counted.
				IntValue value = statEntities.get(stackString.get(i));
				if (value == null)
				{
					statEntities.put(stackString.get(i), new IntValue(1));
				}
				else
				{
					value.set(value.get()+1);
				}
			}
		}
	}

	/** detectInvalidXml
	 * Detection of invalid xml (missing end tag)
	 * @throws XmlToolsException open exception
	 */
	private void detectInvalidXml() throws XmlToolsException
	{
		List<String> stack = new LinkedList<>();

		for (int i=0; i<stackType.size(); i++)
		{
			// Only start and end tags affect the balance. Empty tags and nodes converted to text
			// are ignored.
			if (stackType.get(i) == START_TAG_TYPE)
			{
				stack.add(stackTag.get(i));
			}
			else if (stackType.get(i) == END_TAG_TYPE)
			{
				// A mismatch is reported but the stack is not popped, so one early mismatch can
				// cause further reports. An end tag with no open tag is a mismatch too.
				if (stack.size() > 0 && stack.get(stack.size()-1).equals(stackTag.get(i)))
				{
					stack.remove(stack.size()-1);
				}
				else
				{
					String attempted = stack.size() > 0 ? "</" + stack.get(stack.size()-1) + ">" : "none";
					if (writeWarning)
					{
						logger.warning("DETECTION OF INVALID XML:\n" +
								"The attempted end tag is " + attempted + " whereas the current end tag is " + stackString.get(i) + ".");
						missingEndTagWarnings++;
					}
					else
					{
						throw new XmlToolsException("DETECTION OF INVALID XML:\n" +
								"The attempted end tag is " + attempted + " whereas the current end tag is " + stackString.get(i) + ".");
					}
				}
			}
		}

		// The unclosed tags are listed innermost first. For example, the open tags [a, b] give
		// "</b></a>".
		if (stack.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i=stack.size()-1; i>=0; i--)
			{
				sb.append("</");
				sb.append(stack.get(i));
				sb.append(">");
			}
			if (writeWarning)
			{
				logger.warning("DETECTION OF INVALID XML\n" +
						"One or several tags are not closed.\n" +
						"Here is the expected end tag(s): " + sb.toString());
				// This is counted once per document, however many tags remain open.
				unclosedTagWarnings++;
			}
			else
			{
				throw new XmlToolsException("DETECTION OF INVALID XML\n" +
						"One or several tags are not closed.\n" +
						"Here is the expected end tag(s): " + sb.toString());
			}
		}
	}
}
