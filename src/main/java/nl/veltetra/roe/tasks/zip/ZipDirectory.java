/*
 * Packs the plain files lying directly in a source directory into one flat zip archive, optionally
 * only those whose names start with a given prefix. The constructor fixes the source path, archive
 * path and prefix, and init() must run first because it sets the loggers used by execute() and
 * writeToZipArchive(). execute() opens the archive and lists the matching files without descending
 * into subdirectories. writeToZipArchive() then adds each file as an entry named by its file name
 * and stamped with its last-modified time. An IO failure aborts the run with a RuntimeException.
 */
package nl.veltetra.roe.tasks.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;

public class ZipDirectory extends AbstractTask {

	private String iArchivePath;
	private String iSourcePath;
	/**
	 * Null means every file is included; otherwise only files whose names start with this value.
	 */
	private String iFilePrefix;
	
	public ZipDirectory(String pSourcePath, String pArchivePath, String pFilePrefix) {
		iSourcePath = pSourcePath;
		iArchivePath = pArchivePath;
		iFilePrefix = pFilePrefix;
	}

	@Override
	public void init() {
		initLog();
		super.init();
		
		LOGGER = LogManager.getLogger(ZipDirectory.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(ZipDirectory.class);
	}

	public void execute() {
		
		// With prefix "rep", source "src" and archive "out.zip", the message reads "zipping all
		// files matching rep in src to out.zip"; with a null prefix the "matching" part is left
		// out.
		String process = String.format("zipping all files %sin %s to %s", Optional.ofNullable(iFilePrefix).map(fp -> "matching " + fp + " ").orElse(""), iSourcePath, iArchivePath);
		PROCESS_LOGGER.start(process);
	
		File lSource = new File(iSourcePath);
		
		if(lSource.exists() && !lSource.isDirectory()) {
			throw new RuntimeException(String.format("specified destination is not a directory: %s", iSourcePath));
		}
		
		File lArchiveFile = new File(iArchivePath);
		
		// An existing file at the archive path is overwritten.
		try (OutputStream lOutputStream = new FileOutputStream(lArchiveFile)) {
			
			try (ZipOutputStream lZipOutputStream = new ZipOutputStream(lOutputStream)) {
			
				IOFileFilter lFileFilter = iFilePrefix == null ? FileFilterUtils.trueFileFilter() : FileFilterUtils.prefixFileFilter(iFilePrefix);
				// falseFileFilter as the directory filter limits the listing to the source
				// directory's own files, so the contents of subfolders are never added.
				Collection<File> lSourceFiles = FileUtils.listFiles(lSource, lFileFilter, FileFilterUtils.falseFileFilter());	
				
				for(File lSourceFile : lSourceFiles) {
					writeToZipArchive(lZipOutputStream, lSourceFile);
				}

			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}	
		
		PROCESS_LOGGER.complete(process);
	}
	
	
	
	private void writeToZipArchive(ZipOutputStream pZipOutputStream, File pSourceFile){
		
		String process = String.format("adding %s to zip archive", pSourceFile.getName());
		PROCESS_LOGGER.start(process, 1);
	
		// Only the file name is used, so every entry sits at the archive root.
		ZipEntry lEntry = new ZipEntry(pSourceFile.getName());
		lEntry.setTime(pSourceFile.lastModified());
		
		try {
			pZipOutputStream.putNextEntry(lEntry);
			// The whole file is loaded into memory before it is written, so memory use grows with
			// the largest file.
			pZipOutputStream.write(FileUtils.readFileToByteArray(pSourceFile));
			pZipOutputStream.closeEntry();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		PROCESS_LOGGER.complete(process, 1);
	}

	@Override
	public String getTaskDescription() {
		return "Create ZIP archive from directory";
	}

}
