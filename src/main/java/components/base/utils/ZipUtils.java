package components.base.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the content of a folder, entries named relative to it.
	 */
	public static void zipDir(String zipFile, String dir) throws IOException {
		zipDir(zipFile, dir, ".", new String[0]);
	}

	/**
	 * Zips the folder basePath/path, entries named relative to basePath.
	 */
	public static void zipDir(String zipFile, String basePath, String path) throws IOException {
		zipDir(zipFile, basePath, path, new String[0]);
	}

	/**
	 * Zips the folder basePath/path, entries named relative to basePath; a file or folder whose name
	 * or relative path is one of the excludes is left out.
	 */
	public static void zipDir(String zipFile, String basePath, String path, String[] excludes) throws IOException {
		Path base = Paths.get(basePath).toAbsolutePath().normalize();
		Path dir = base.resolve(path).normalize();
		List<String> excluded = Arrays.asList(excludes == null ? new String[0] : excludes);
		try (OutputStream out = Files.newOutputStream(Paths.get(zipFile)); ZipOutputStream zip = new ZipOutputStream(out);
				Stream<Path> walk = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) walk::iterator) {
				if (!Files.isRegularFile(f) || f.toAbsolutePath().equals(Paths.get(zipFile).toAbsolutePath())) continue;
				Path rel = base.relativize(f);
				boolean skip = false;
				for (Path part = rel; part != null; part = part.getParent()) {
					if (excluded.contains(part.toString().replace('\\', '/')) || excluded.contains(part.getFileName().toString())) skip = true;
				}
				if (skip) continue;
				zip.putNextEntry(new ZipEntry(rel.toString().replace('\\', '/')));
				Files.copy(f, zip);
				zip.closeEntry();
			}
		}
	}
}
