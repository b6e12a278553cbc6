/*
 * Copies text files line by line into one UTF-8 output file without parsing any XML. Each path in
 * the list is read whole into a buffer, and that buffer is then written out. When header is false,
 * lines holding "<?" or "<!" are skipped. The second variant wraps everything in one outer tag.
 */
package org.briravio.jtaskmods.xmltools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.briravio.jtaskmods.tools.IOUtils;

/*
 * Method usefull to concat XML file without using a DOM parser.
 * This methods can concat a list of xml file passed in argument into a single file
 * the result would not be validated.
 */
public final class XmlConcat
{

	private XmlConcat()
	{
	}
	
	/**
	 * Each element of listFile is cast to String and used as a file path. An empty list gives an
	 * empty output file.
	 */
	public static void concat(List listFile, String fileOut, boolean header) throws XmlToolsException
	{
		String lf = System.getProperty("line.separator");
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try{
			writer = IOUtils.toWriterUTF8(new File(fileOut));			
			Iterator iter = listFile.iterator();
			
			while(iter.hasNext())
			{
				StringBuffer res = new StringBuffer();
				reader =  IOUtils.toReaderUTF8(new File((String) iter.next()));
				String line;
				while((line = reader.readLine()) != null)
				{
					if(!header)
					{
						// The test drops the whole line, not just the declaration. A line such as
						// "<?xml version='1.0'?><a>" is dropped entirely, and so is any line
						// holding a comment or a CDATA start.
						if(line.lastIndexOf("<?") == -1 && line.lastIndexOf("<!") == -1)
						{
							res.append(line);
							res.append(lf);
						}
					}
					else
					{
						res.append(line);
						res.append(lf);
					}
				}
				reader.close();
				writer.write(res.toString());
			}			
		}catch(IOException e)
		{
			throw new XmlToolsException(e);
		}
		finally
		{
			// The reader is closed too when a read or write fails; after a failure its own close
			// failure is of no interest.
			if(reader != null)
			{
				try{
					reader.close();
				}
				catch(IOException e)
				{
				}
			}
			if(writer != null)
			{
				try{
					writer.close();
					writer =null;
				}
				catch(IOException e)
				{
					throw new XmlToolsException(e);
				}
			}
		}
	}
	
	public static void concat(List listFile, String fileOut, boolean header, String superTag) throws XmlToolsException
	{
		String lf = System.getProperty("line.separator");
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try{
			writer = IOUtils.toWriterUTF8(new File(fileOut));
			// The tag name is written exactly as given: "root" gives "<root>" followed by a line
			// separator. The closing tag comes after the last file with no line break after it.
			writer.write("<" + superTag + ">");
			writer.write(lf);
			Iterator iter = listFile.iterator();
			
			while(iter.hasNext())
			{
				StringBuffer res = new StringBuffer();
				reader =  IOUtils.toReaderUTF8(new File((String) iter.next()));
				String line;
				while((line = reader.readLine()) != null)
				{
					if(!header)
					{
						if(line.lastIndexOf("<?") == -1 && line.lastIndexOf("<!") == -1)
						{
							res.append(line);
							res.append(lf);
						}
					}
					else
					{
						res.append(line);
						res.append(lf);
					}
				}
				// The buffer is written before the reader is closed, which is the reverse of the
				// first variant; the output is the same.
				writer.write(res.toString());
				reader.close();
			}
			writer.write("</" + superTag + ">");
		}catch(IOException e)
		{
			throw new XmlToolsException(e);
		}
		finally
		{
			if(reader != null)
			{
				try{
					reader.close();
				}
				catch(IOException e)
				{
				}
			}
			if(writer != null)
			{
				try{
					writer.close();
					writer = null;
				}
				catch(IOException e)
				{
					throw new XmlToolsException(e);
				}
			}
		}
	}
}
