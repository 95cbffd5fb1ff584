/*
 * Stand-in for nl.knowledgeplaza.util.FileUtil, an outside library that no registry serves.
 * Only the members that ROE calls.
 */
package nl.knowledgeplaza.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	/** The name without its last extension: "dir/a.b.json" gives "dir/a.b". */
	public static String stripExtention(String pName) {
		int lDot = pName.lastIndexOf('.');
		int lSlash = Math.max(pName.lastIndexOf('/'), pName.lastIndexOf('\\'));
		return lDot > lSlash ? pName.substring(0, lDot) : pName;
	}

	public static void writeToFile(String pName, boolean pAppend, String pText) throws IOException {
		try (OutputStream lOut = new FileOutputStream(pName, pAppend)) {
			lOut.write(pText.getBytes(StandardCharsets.UTF_8));
		}
	}
}
