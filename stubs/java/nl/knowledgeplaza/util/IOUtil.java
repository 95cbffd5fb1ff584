/*
 * Stand-in for nl.knowledgeplaza.util.IOUtil, an outside library that no registry serves.
 * Only the members that ROE calls.
 */
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtil {

	public static void copy(InputStream pIn, OutputStream pOut) throws IOException {
		pIn.transferTo(pOut);
	}

	public static void copy(File pSource, File pTarget) throws IOException {
		Files.copy(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String toString(InputStream pIn) throws IOException {
		return new String(pIn.readAllBytes(), StandardCharsets.UTF_8);
	}
}
