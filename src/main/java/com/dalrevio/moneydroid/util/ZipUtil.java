/*
 * Packs files into a ZIP archive and unpacks ZIP archives into a folder, all through static
 * methods. The single-file overloads wrap their argument in a one-element list and hand off to the
 * list versions, which copy data through a 1 KB buffer. Stream failures are printed and turned
 * into a null result instead of being thrown. A failure while adding a file to an archive also
 * deletes the partial archive.
 */
package com.dalrevio.moneydroid.util;

import com.dalrevio.moneydroid.db.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * simple ZIP util Class 
 */
public class ZipUtil {

    private static final String tag = ZipUtil.class.getSimpleName(); 
	public  static final String SUFFIX = ".zip";

    /**
     * The check ignores case, so "Backup.ZIP" also counts as a zip file.
     */
    public static boolean isZipFile( File backupFile ) {
        return backupFile.getAbsolutePath().toLowerCase().endsWith(SUFFIX);
    }

    public static boolean isZipFile( String backupFile ) {
        return backupFile.toLowerCase().endsWith(SUFFIX);
    }
	
    /**
     * unzip the source file into the parent folder
     * @param sourceFile the zip file to unpack
     * @return the File where the last data was extracted to
     */
	public static File unzip(File sourceFile) {
		// A null target makes the list overload fall back to the source's parent folder.
		return unzip(null, sourceFile);
	}

	/**
	 * unzip the source file into the destination folder
	 * @param targetDir the extraction folder (must be writable, extract into source's parent folder if not)
	 * @param sourceFile the zip file to unpack
	 * @return the File where the last data was extracted to
	 */
	public static File unzip(File targetDir, File sourceFile) {
		if (sourceFile == null) {
			MDLog.e(tag, "no source file for extraction provided");
			return null;
		}
	
		List<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(sourceFile);
	
		return unzip(targetDir, sourceFiles);
	}

	/**
	 * Extracts every entry of each source in turn into one folder. It returns the last entry file
	 * written there, or null if the list is null or any source fails.
	 */
	public static File unzip(File targetDir, List<File> sourceFiles) {
		File extractedFile = null;
	
		if (sourceFiles == null) {
			MDLog.e(tag, "no source files for extraction provided");
			return null;
		}

	    // A null or unwritable target is replaced by the first source's parent, so the list must
	    // hold at least one file.
	    if ( ! (targetDir != null && targetDir.canWrite()) ) {
	        targetDir = sourceFiles.get(0).getParentFile();
        }
	    
		// A target that names a file rather than a folder is replaced by that file's parent.
		if (! targetDir.isDirectory()) {
			targetDir = targetDir.getParentFile();
		}
		
		byte[] buffer = new byte[1024];
	
		for (File sourceFile : sourceFiles) {
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try {
				zin = new ZipInputStream(new FileInputStream(sourceFile));
	
				ZipEntry zipEntry = null;
				while ( (zipEntry = zin.getNextEntry()) != null) {
	
					if (targetDir != null && targetDir.isDirectory()) {
						File entryFile = new File(targetDir.getAbsolutePath() + File.separator + zipEntry.getName());
						// skip entries that would be written outside the target folder
						if (!entryFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
							MDLog.e(tag, "skipping entry outside target folder: " + zipEntry.getName());
							continue;
						}
						// This is overwritten for each entry, so only the last extracted file is
						// returned.
						extractedFile = entryFile;
						fout = new FileOutputStream(extractedFile);
					}
					else {
						// Without a folder, the entry name is resolved against the process working
						// directory.
						fout = new FileOutputStream(zipEntry.getName());
					}
	
					int c;
	
					// A read of -1 ends the current entry only, not the whole archive.
					while ( (c = zin.read(buffer, 0, buffer.length )) != -1 ){
						fout.write(buffer, 0, c);
					}
	
					fout.close();
				}
	
				zin.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					if (fout != null)
						fout.close();
					if (zin != null)
						zin.close();
				} catch (IOException ignored) {
				}
				// One failing archive ends the loop with null, though files extracted earlier stay
				// on disk.
				return null;
			}
		}
	
		return extractedFile;
	}
	
	/**
	 * The archive is written beside the source under its path plus ".zip", so "a.db" gives
	 * "a.db.zip".
	 */
	public static File zip(File sourceFile) {
		File compressedFile = null;
		
		compressedFile = new File(sourceFile + SUFFIX);

		return zip(compressedFile, sourceFile);
	}

	public static File zip(File targetFile, File sourceFile) {
		if (sourceFile == null) {
			MDLog.e(tag, "no source file for compression provided");
			return null;
		}
	
		List<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(sourceFile);
	
		return zip(targetFile, sourceFiles);
	}

	/**
	 * Each source becomes one entry named by its bare file name. Two sources with the same name
	 * make putNextEntry fail, which deletes the archive and returns null.
	 */
	public static File zip(File targetFile, List<File> sourceFiles) {
		File compressedFile = null;
	
		if (sourceFiles == null) {
			MDLog.e(tag, "no source files for compression provided");
			return null;
		}

	    // With no usable target (neither writable nor new in a writable folder), the name comes
	    // from the sources. One file gives "/x/a.db.zip"; several files in "/x" give "/x.zip".
	    if ( ! (targetFile != null && (targetFile.exists() ? targetFile : targetFile.getAbsoluteFile().getParentFile()).canWrite()) ) {
	        String final_filename_base;
	        if (sourceFiles.size() == 1) {
	            final_filename_base = sourceFiles.get(0).getAbsolutePath();
	        } else {
	            final_filename_base = sourceFiles.get(0).getParent();
	        }
	        compressedFile = new File(final_filename_base + SUFFIX);
	    }
	    else {
	        compressedFile = targetFile;
        }
		
	    byte[] buffer = new byte[1024];

		try {
			FileOutputStream fileStream = new FileOutputStream(compressedFile);
			
			ZipOutputStream zipStream = new ZipOutputStream(fileStream);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			
			FileInputStream fileInputStream = null;

			for (File sourceFile : sourceFiles) {
				try {
					// Each source's size is compared on its own against the free space FileManager
					// reports. A shortfall goes through the same cleanup as a read error.
					if (sourceFile.length() > FileManager.getAvailableSpaceInBytes()) {
						MDLog.e(tag, "not enough free space");
						throw new IOException("not enough free space");
					}
					
					MDLog.i(tag, "zipping: "+sourceFile.getAbsolutePath());
					ZipEntry entry = new ZipEntry(sourceFile.getName());
					fileInputStream = new FileInputStream(sourceFile);
					zipStream.putNextEntry(entry);
					
					int c;
					while ( ((c = fileInputStream.read(buffer, 0, buffer.length)) != -1 )) {
						zipStream.write(buffer, 0, c);
					}
					
					zipStream.closeEntry();
					fileInputStream.close();				
				}
				catch (Exception e) {
					e.printStackTrace();
					if (fileInputStream != null)
						fileInputStream.close();
					fileStream.close();
					compressedFile.delete();
					return null;
				}
			}
			
			// Closing writes the archive's central directory; without it the file cannot be read
			// as a zip.
			zipStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}		
		
		return compressedFile;
	}

	private ZipUtil() {
		throw new AssertionError();
	}
} // endof class
