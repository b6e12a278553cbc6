package org.briravio.jtaskmods.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Opens buffered readers and writers on files with an explicit charset.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Opens the file for writing in UTF-8; an existing file is overwritten.
	 */
	public static BufferedWriter toWriterUTF8(File file) throws FileNotFoundException {
		try {
			// FileOutputStream truncates an existing file and creates a missing one, but not its
			// parent folders.
			return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the file for reading in UTF-8.
	 */
	public static BufferedReader toReaderUTF8(File file) throws FileNotFoundException {
		try {
			return toReader(file, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This cannot happen: every Java platform must support UTF-8.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the file for reading in the given charset.
	 */
	public static BufferedReader toReader(File file, String charset)
			throws FileNotFoundException, UnsupportedEncodingException {
		// A charset name the platform does not know throws UnsupportedEncodingException.
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
	}
}
