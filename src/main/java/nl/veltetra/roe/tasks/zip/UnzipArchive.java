/*
 * Extracts every entry of a zip archive into a destination directory, creating the directory when
 * it is missing. The constructor fixes both paths, and init() must run before execute() because it
 * sets up the loggers that execute() and unzipFileEntry() use. execute() walks the entries in
 * order and hands each one to unzipFileEntry(). unzipFileEntry() rejects entries whose canonical
 * path falls outside the destination, creates folders, and copies file bytes from the shared
 * ZipInputStream. Any IO failure aborts the whole run with a RuntimeException and leaves files
 * already extracted in place.
 */
package nl.veltetra.roe.tasks.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;

import org.apache.logging.log4j.LogManager;

public class UnzipArchive extends AbstractTask {
	
	private String iArchivePath;
	private String iDestinationPath;
	
	public UnzipArchive(String pArchivePath, String pDestinationPath) {
		iArchivePath = pArchivePath;
		iDestinationPath = pDestinationPath;
	}

	@Override
	public void init() {
		initLog();
		super.init();
		
		// Assigned after super.init(), so the loggers this task writes to are the ones named after
		// UnzipArchive.
		LOGGER = LogManager.getLogger(UnzipArchive.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(UnzipArchive.class);
	}

	public void execute() {
		
		String process = String.format("unzipping %s to %s", iArchivePath, iDestinationPath);
		PROCESS_LOGGER.start(process);
	
		File lArchiveFile = new File(iArchivePath);
		File lDestination = new File(iDestinationPath);
		

		// An existing plain file at the destination is refused; a missing destination is created
		// together with any missing parent folders.
		if(lDestination.exists() && !lDestination.isDirectory()) {
			throw new RuntimeException(String.format("specified destination is not a directory: %s", iDestinationPath));
		}
		
		if(!lDestination.exists()) {
			lDestination.mkdirs();
		}
		
		try (InputStream lArchiveStream = new FileInputStream(lArchiveFile)) {
			
			try (ZipInputStream lZipInputStream = new ZipInputStream(lArchiveStream)) {
			
				ZipEntry lEntry = lZipInputStream.getNextEntry();
				
				while(lEntry != null) {
				
					// Each entry's bytes are read from the current position of the same stream, so
					// entries must be handled one at a time in archive order.
					unzipFileEntry(lEntry, lZipInputStream);
					
					lEntry = lZipInputStream.getNextEntry();							
				}
				
				lZipInputStream.closeEntry();
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}	
		
		PROCESS_LOGGER.complete(process);
	}
	
	
	
	private void unzipFileEntry(ZipEntry pEntry, ZipInputStream pZipInputStream){
		
		byte[] lBuffer = new byte[1024];
		
		String lFileName = pEntry.getName();
		File lNewFile = new File(iDestinationPath + File.separator + lFileName);
		
		// refuse entries that would be written outside the destination directory
		try {
			// The trailing separator stops a sibling such as /data/out2 from passing as inside
			// /data/out; an entry name like ../x resolves outside the destination and is refused.
			String lDestinationDir = new File(iDestinationPath).getCanonicalPath() + File.separator;
			if (!lNewFile.getCanonicalPath().startsWith(lDestinationDir)) {
				throw new RuntimeException(String.format("zip entry is outside the destination: %s", lFileName));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// A folder entry only makes its folder; a file entry also makes the folders it lies in.
		if (pEntry.isDirectory()) {
			lNewFile.mkdirs();
			return;
		}
		lNewFile.getParentFile().mkdirs();
		
		String process = String.format("file unzip: %s", lNewFile.getAbsolutePath());
		PROCESS_LOGGER.start(process, 1);
			    
		try (FileOutputStream lOut = new FileOutputStream(lNewFile)){
			
			int lLength;
			
			// read returns only bytes of the current entry and -1 at its end, so this loop copies
			// exactly one entry, 1024 bytes at a time.
			while ((lLength = pZipInputStream.read(lBuffer)) > 0) {
				lOut.write(lBuffer, 0, lLength);
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		PROCESS_LOGGER.complete(process, 1);
	}

	@Override
	public String getTaskDescription() {
		return null;
	}

}
