/*
 * Creates folder chains and deletes single files or whole folder trees with java.nio.file.
 */
package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtils {

	public static void createDirectory(String path) throws IOException {
		// Missing parent folders are created too, and an existing folder is not an error.
		Files.createDirectories(Paths.get(path));
	}

	public static void delete(String path, boolean recursive) throws IOException {
		Path p = Paths.get(path);
		// A path that does not exist is ignored.
		if (!Files.exists(p)) return;
		if (recursive && Files.isDirectory(p)) {
			try (Stream<Path> walk = Files.walk(p)) {
				// Reverse order puts every entry before its parent folder, so each folder is
				// already empty when it is deleted.
				for (Path f : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
		else {
			Files.delete(p);
		}
	}
}
