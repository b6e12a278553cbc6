package org.briravio.jtaskmods.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies the source file to the target file, replacing the target if it exists.
	 */
	public static void copyFile(File source, File target) throws IOException {
		// Files.copy creates no folders, so the parent of the target must already exist.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
