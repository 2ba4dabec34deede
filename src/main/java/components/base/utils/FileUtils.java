/*
 * Thin wrappers over java.nio.file for checking whether a path exists and for copying a file.
 */
package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static boolean exists(String path) {
		return Files.exists(Paths.get(path));
	}

	/**
	 * Copies a file; without overwrite an existing target is an error.
	 */
	public static void copy(String from, String to, boolean overwrite) throws IOException {
		if (overwrite) {
			// REPLACE_EXISTING overwrites the target; without it Files.copy throws
			// FileAlreadyExistsException when the target exists.
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			Files.copy(Paths.get(from), Paths.get(to));
		}
	}
}
