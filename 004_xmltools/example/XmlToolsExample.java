import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.briravio.jtaskmods.xmltools.XmlSplitter;
import org.briravio.jtaskmods.xmltools.XmlTransformer;
import org.briravio.jtaskmods.xmltools.validation.XmlValidator;

/**
 * Example of the xmltools library: validates books.xml against its DTD, splits it on the book tag
 * and transforms each book through book.xsl.
 */
public class XmlToolsExample {

	public static void main(String[] args) throws Exception {
		// The folder holding books.xml and book.xsl. The default is relative to the repository
		// root.
		File dir = new File(args.length > 0 ? args[0] : "004_xmltools/example");
		File books = new File(dir, "books.xml");

		XmlValidator validator = new XmlValidator();
		System.out.println("valid: " + validator.validate(books));

		XmlTransformer transformer = new XmlTransformer(new File(dir, "book.xsl"));
		// Set once, the parameter applies to every transform below, since one transformer serves
		// all books.
		transformer.setParameter("label", "book ");
		XmlSplitter splitter = new XmlSplitter(books, "book");
		// next() moves to the following book element and returns false when none is left.
		while (splitter.next()) {
			StringWriter out = new StringWriter();
			transformer.transform(new StringReader(splitter.getXmlString()), out);
			System.out.println(out);
		}
	}
}
