package org.briravio.jtaskmods.xmltools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.briravio.jtaskmods.tools.IOUtils;
import org.w3c.dom.Document;

/**
 * This class splits an XML file into sub-XML files according to a separator tag.<br/>
 * From each sub-document you may retrieve :<br/>
 * <ul>
 * <li> The content in a <code>String</code></li>
 * <li> The file in an XML format :<br/>
 * The file may be preceded by an XML header, additional <i>doctype</i> declarations and <i>xmlns</i> declarations to the first tag may be added</li>
 * <li> The file in a Jdom format</li>
 * <li> The file in a DOM format</li>
 * </ul>
 * <br/>
 * To use this class you will have to call at first one of the constructors.<br/>
 * Then with a <code>while(split.next()){...}</code> loop, you will read successively all the sub-files and do whatever you want with them.
 * <br/><br/>
 * You have to provide the name of the XML element on which the split will occur.<br/>
 * <br/>
 * For example, just imagine that you want to split the following file on a 'b' criteria :
 * <blockquote>
 * &lt;a><br/>
 * &lt;b attr1="a" attr1="b"><br/>
 * &lt;b1><br/>
 * &lt;v>&lt;/v><br/>
 * &lt;/b1><br/>
 * &lt;/b><br/>
 * &lt;b attr1="c" attr1="d"><br/>
 * &lt;b1><br/>
 * &lt;v>&lt;/v><br/>
 * &lt;/b1><br/>
 * &lt;/b><br/>
 * &lt;/a><br/>
 * </blockquote>
 * Then, the result will be two distinct XML files :
 * <blockquote>
 * FILE 1<br/>
 * &lt;b attr1="a" attr1="b"><br/>
 * &lt;b1><br/>
 * &lt;v>&lt;/v><br/>
 * &lt;/b1><br/>
 * &lt;/b><br/>
 * <br/>
 * FILE 2<br/>
 * &lt;b attr1="c" attr1="d"><br/>
 * &lt;b1><br/>
 * &lt;v>&lt;/v><br/>
 * &lt;/b1><br/>
 * &lt;/b><br/>
 * </blockquote>
 */
public class XmlSplitter {

	/**
	 * Name compared exactly against each scanned tag name, so a namespace prefix must be included,
	 * for example "ns:b".
	 */
	private String separatorTag;
	/**
	 * Holds the raw text of the current split element from its opening '<' onward; readFile
	 * appends to it only while inDocument is true.
	 */
	private StringBuffer buffer;
	private boolean inDocument = false;

	private int countDoc;
	private BufferedReader reader;

	/**
	 * Byte offset of the current split element, computed as the sum of the byte lengths of earlier
	 * elements, of the tags outside them and of the text before each opening tag and each of these
	 * tags.
	 */
	private long offset;
	private long length;
	/**
	 * Byte length of the text read before the most recent tag; it feeds offset when a new split
	 * element opens or a tag outside the split elements is read.
	 */
	private long otherLettersLength;

	private String currentDocument;
	private String documentContent;
	private String encoding;
	private boolean isCreatedFromFile;

	private boolean xmlDeclaration;
	private String docType;
	private String xmlnsDeclaration;

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * @param xmlData XML data
	 * @param separatorTag Tag that allows file splitting.
	 * @throws XmlToolsException Cannot create Splitter
	 */
	public XmlSplitter(String xmlData, String separatorTag) throws XmlToolsException {
		// The string constructor marks itself as file-backed, so next() closes the StringReader
		// once the input is exhausted.
		this(new StringReader(xmlData), separatorTag);
		this.isCreatedFromFile = true;

	}

	/**
	 * @param inputFile XML file
	 * @param separatorTag Tag that allows file splitting.
	 * @throws XmlToolsException Cannot create Splitter
	 * @throws FileNotFoundException Cannot create Splitter
	 * @throws UnsupportedEncodingException Cannot create Splitter
	 */
	public XmlSplitter(File inputFile, String separatorTag)
			throws XmlToolsException, FileNotFoundException, UnsupportedEncodingException {
		// The encoding name is passed on so that getLength and getOffset count bytes as UTF-8
		// rather than in the platform default.
		this(IOUtils.toReaderUTF8(inputFile), separatorTag, "UTF8");
		this.isCreatedFromFile = true;
	}

	/**
	 * @param inputFile XML file
	 * @param separatorTag Tag that allows file splitting.
	 * @param inputEncoding encoding of file
	 * @throws XmlToolsException Cannot create Splitter
	 * @throws FileNotFoundException Cannot create Splitter
	 * @throws UnsupportedEncodingException Cannot create Splitter
	 */
	public XmlSplitter(File inputFile, String separatorTag, String inputEncoding)
			throws XmlToolsException, FileNotFoundException, UnsupportedEncodingException {
		this(IOUtils.toReader(inputFile, inputEncoding), separatorTag, inputEncoding);
		this.isCreatedFromFile = true;
	}

	/**
	 * @param inputStream stream that contains the XML data to split
	 * @param separatorTag tag on which the splitting is done
	 * @throws XmlToolsException Cannot create Splitter
	 * @throws UnsupportedEncodingException Cannot create Splitter
	 */
	public XmlSplitter(InputStream inputStream, String separatorTag)
			throws XmlToolsException, UnsupportedEncodingException {
		this(inputStream, separatorTag, "UTF8");
	}

	/**
	 * @param inputStream stream that contains the XML data to split
	 * @param separatorTag tag on which the splitting is done
	 * @param inputEncoding encoding of the input xml
	 * @throws XmlToolsException Cannot create Splitter
	 * @throws UnsupportedEncodingException Cannot create Splitter
	 */
	public XmlSplitter(InputStream inputStream, String separatorTag, String inputEncoding)
			throws XmlToolsException, UnsupportedEncodingException {
		this(new InputStreamReader(inputStream, inputEncoding), separatorTag, inputEncoding);
	}

	/**
	 * @param reader where the input XML is read
	 * @param separatorTag tag on which the splitting is done
	 * @throws XmlToolsException Cannot create Splitter
	 */
	public XmlSplitter(Reader reader, String separatorTag) throws XmlToolsException {
		this(reader, separatorTag, null);
	}

	/**
	 * @param reader where the input XML is read
	 * @param separatorTag tag on which the splitting is done
	 * @param inputEncoding encoding of the input xml
	 * @throws XmlToolsException Cannot create Splitter
	 */
	public XmlSplitter(Reader reader, String separatorTag, String inputEncoding) throws XmlToolsException {

		this.separatorTag = separatorTag;
		this.countDoc = 0;
		this.offset = 0;
		this.length = 0;
		this.currentDocument = null;
		this.encoding = inputEncoding;
		// An existing BufferedReader is reused rather than wrapped a second time, so characters
		// already buffered by the caller are not skipped.
		if (reader instanceof BufferedReader) {
			this.reader = (BufferedReader) reader;
		} else {
			this.reader = new BufferedReader(reader);
		}
		// Runs before the delegating constructors set the flag to true, so only Reader and
		// InputStream callers keep ownership of closing.
		this.isCreatedFromFile = false;
	}

	/**
	 * @param xmlDeclaration specifies whether the generated sub-XML files must have the <code>XML_DECLARATION</code>
	 */
	public void setXmlDeclaration(boolean xmlDeclaration) {
		this.xmlDeclaration = xmlDeclaration;
	}

	/**
	 * Sets the docType inside the generated sub-XML files. If not specified, none will be added. 
	 * 
	 * @param docType docType to insert just after the XML declaration if required. 
	 */
	public void setDocType(String docType) {
		// A newline is appended here, so passing null stores the text "null\n" and later inserts
		// it into every document.
		this.docType = docType + "\n";
	}

	/**
	 * Sets the <i>xmlns</i> declaration inside the generated sub-XML files. If not specified, none will be added. 
	 * 
	 * @param xmlns xmlns to insert in the first element of each generated XML file
	 */
	public void setXmlnsDeclaration(String xmlns) {
		this.xmlnsDeclaration = xmlns;
	}

	/**
	 * Opens the next XML file to process.
	 * 
	 * @return <code>true</code> if the next file is successfully opened
	 * @throws XmlToolsException Cannot get Next
	 */
	public boolean next() throws XmlToolsException {
		// countDoc is incremented even when no further document is found, so after the loop ends
		// getCounter is one higher than the number of documents.
		boolean anotherSplit = false;
		this.countDoc++;
		if (recoverNextDocument()) {
			anotherSplit = true;
		} else if (this.reader != null && this.isCreatedFromFile) {
			// close reader
			try {
				// Only readers created by this class are closed automatically; readers supplied by
				// the caller stay open for the caller to close.
				this.reader.close();
			} catch (IOException e) {
				throw new XmlToolsException(e);
			}
			this.reader = null;
		}
		return anotherSplit;
	}

	/**
	 * @return the current sub-document in a <code>String</code> format<br>
	 *         You should first check that <code>next()</code> returned true.
	 */
	public String getString() {
		return this.documentContent;
	}

	/**
	 * @return the current sub-document in an XML <code>String</code> format<br>
	 *         optionally preceded by an XML declaration.<br>
	 *         Additional <i>doctype</i> declarations and <i>xmlns</i> declarations to the first tag may be added.
	 */
	public String getXmlString() {
		// Null between the opening split tag and its closing tag, and after next() returns false
		// if no element was completed.
		return this.currentDocument;
	}

	/**
	 * @return the current sub-document in a DOM format<br>
	 *         You should first check that <code>next()</code> returned true.
	 * @throws XmlToolsException Cannot get DOM
	 */
	public Document getDOM() throws XmlToolsException {
		// Parses currentDocument, so any doctype or XML declaration set on the splitter also
		// reaches the parser.
		return DomUtils.string2dom(this.currentDocument);
	}

	/**
	 * @return the current sub-document in a Jdom format<br>
	 *         You should first check that <code>next()</code> returned true.
	 * @throws XmlToolsException Cannot get JDOM
	 */
	public org.jdom.Document getJDOM() throws XmlToolsException {
		return JdomUtils.string2jdom(this.currentDocument);
	}

	/**
	 * @return the current counter of sub-files
	 */
	public int getCounter() {
		return this.countDoc;
	}

	/**
	 * Retrieves the current offset of the open xml file.
	 * 
	 * @return offset
	 */
	public long getOffset() {
		return this.offset;
	}

	/**
	 * Retrieves the length in bytes of the current split element, as read from the input.
	 * 
	 * @return length
	 */
	public long getLength() {
		return this.length;
	}

	/**
	 * closes the reader
	 * 
	 * @throws Exception Cannot close Reader
	 */
	public void close() throws Exception {
		if (this.reader != null) {
			this.reader.close();
		}
	}

	/**
	 * Try to put the next split document in <code>this.currentDocument</code>
	 * 
	 * @return <code>true</code> if something was find
	 */
	private boolean recoverNextDocument() throws XmlToolsException {
		String stringToTest;

		boolean endDocumentNotFound;
		boolean endOfFile;
		boolean emptyTag;
		int position;
		char currentLetter;
		StringBuffer testOpenTag;

		endDocumentNotFound = true;
		endOfFile = false;
		emptyTag = false;

		try {
			do {
				stringToTest = getNextTag();
				if (!stringToTest.equals("")) {
					position = 1;
					// Tags are at least "<x>"; charAt(1) on a two-character "<>" would be fine,
					// but a tag like "<" followed only by '>' gives the index of the name start.
					if (stringToTest.charAt(1) == '/') {
						position = 2;
					}
					emptyTag = false;
					// A tag such as "<b/>" has '/' just before '>', which marks a self-closing
					// separator element.
					if (stringToTest.charAt(stringToTest.length() - 2) == '/') {
						emptyTag = true;
					}
					testOpenTag = new StringBuffer();
					currentLetter = stringToTest.charAt(position);
					// The name runs until the first character that is not a letter, digit, '-',
					// '_' or ':', so "<b attr>" gives "b" and "<b>" gives "b"; comments and
					// processing instructions give an empty name.
					while (Character.isLetterOrDigit(currentLetter) || currentLetter == '-'
							|| currentLetter == '_' || currentLetter == ':') {
						testOpenTag.append(currentLetter);
						position++;
						currentLetter = stringToTest.charAt(position);
					}

					if (testOpenTag.toString().equals(this.separatorTag)) {
						// a split tag has been found; an end tag has '/' just after '<'
						if (stringToTest.charAt(1) == '/') {
							endDocumentNotFound = false;
							this.inDocument = false;
							// Length is measured in bytes of the element as read, before the xmlns,
							// doctype and declaration are added, so that the next offset is right.
							if (this.encoding != null) {
								this.length = this.buffer.toString().getBytes(this.encoding).length;
							} else {
								this.length = this.buffer.toString().getBytes().length;
							}

							// add xmlns declarations
							if (this.xmlnsDeclaration != null) {
								// Inserts just after the tag name, as the element starts with '<'
								// and the separator tag's name.
								int index = this.separatorTag.length() + 1;
								this.buffer.insert(index, this.xmlnsDeclaration);
								this.buffer.insert(index, ' ');
							}

							// documentContent is captured before the doctype and declaration are
							// prepended, so getString never contains them.
							this.documentContent = this.buffer.toString();

							// add the docType if necessary
							if (this.docType != null) {
								// The doctype is inserted before the XML declaration is, so the
								// final order is declaration, doctype, element.
								this.buffer.insert(0, this.docType);
							}

							// add xmlDeclaration if necessary
							if (this.xmlDeclaration) {
								this.buffer.insert(0, XML_DECLARATION);
							}

							this.currentDocument = this.buffer.toString();

						} else {
							inDocument = true;
							// A fresh buffer starts with the opening tag itself, because readFile
							// did not record it while inDocument was still false.
							this.buffer = new StringBuffer(stringToTest);
							this.currentDocument = null;
							// Example: a first element of 30 bytes followed by 2 bytes of newline
							// text before the next tag gives an offset of 32 for the second
							// element.
							this.offset += this.length + this.otherLettersLength;
							this.length = 0;
							if (emptyTag) {
								endDocumentNotFound = false;
								this.inDocument = false;
								// A self-closing element ends at once; no xmlns, doctype or
								// declaration is added.
								this.currentDocument = this.buffer.toString();
								this.documentContent = this.currentDocument;
								if (this.encoding != null) {
									this.length = this.currentDocument.getBytes(this.encoding).length;
								} else {
									this.length = this.currentDocument.getBytes().length;
								}
							}

						}

					} else if (!this.inDocument) {
						// A tag outside the split elements, such as the root tag, and the text
						// before it come before the next split element.
						if (this.encoding != null) {
							this.offset += this.otherLettersLength + stringToTest.getBytes(this.encoding).length;
						} else {
							this.offset += this.otherLettersLength + stringToTest.getBytes().length;
						}
					}

				} else {
					// fin de fichier atteinte
					endOfFile = true;
				}
			} while (endDocumentNotFound && !endOfFile);
		} catch (UnsupportedEncodingException e) {
			throw new XmlToolsException(e);
		} catch (XmlToolsException e) {
			throw new XmlToolsException(e);
		}
		return !endDocumentNotFound;
	}

	/**
	 * Retrieve the string corresponding to the next tag.
	 * 
	 * @return the tag.
	 * @throws XmlToolsException Cannot get NextTag
	 */
	private String getNextTag() throws XmlToolsException {
		int currentChar;
		StringBuffer tag;

		try {
			StringBuffer otherLetters = new StringBuffer(4000);
			currentChar = readFile();
			while (currentChar != '<' && currentChar != -1) {
				otherLetters.append((char) currentChar);
				currentChar = readFile();
			}
			if (this.encoding != null) {
				this.otherLettersLength = otherLetters.toString().getBytes(this.encoding).length;
			} else {
				this.otherLettersLength = otherLetters.toString().getBytes().length;
			}
			if (currentChar == '<') {
				tag = new StringBuffer();
				// A tag cut off by the end of the input ends there.
				while (currentChar != '>' && currentChar != -1) {
					tag.append((char) currentChar);
					currentChar = readFile();
				}
				tag.append((char) currentChar);
				return tag.toString();
			} else {
				// realize that we got to the end of the file
				return "";
			}
		} catch (UnsupportedEncodingException e) {
			throw new XmlToolsException(e);
		} catch (IOException e) {
			throw new XmlToolsException(e);
		}
	}

	/**
	 * Retrieve next character that is read in the file
	 * 
	 * @return the character
	 */
	private int readFile() throws IOException {
		int currentChar = reader.read();
		if (this.inDocument)
			this.buffer.append((char) currentChar);
		return currentChar;
	}
}
