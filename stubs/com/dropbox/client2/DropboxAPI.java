// Stand-in for Dropbox's old Android SDK (com.dropbox.client2.DropboxAPI), written for this
// project. There is no server: the app folder is a local directory named by the system property
// "dropbox.stub.root" (default: java.io.tmpdir + "/dropbox-stub"), and every call does the real
// file work there. Remote paths are relative to that folder; "/Backups/x" and "Backups/x" are the
// same. Entries report app-relative paths with a leading "/". Every call needs a linked session
// (else DropboxUnlinkedException) and reports any other failure as a DropboxException.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

	/**
	 * The system property that names the local directory playing the app folder.
	 */
	public static final String ROOT_PROPERTY = "dropbox.stub.root";

	/**
	 * Uploads are written to a hidden file with this prefix first and then renamed into place.
	 * Listings leave such files out.
	 */
	private static final String UPLOAD_PREFIX = ".dropbox-stub-upload-";

	/**
	 * Guards choosing a free name and moving an upload into place.
	 */
	private static final Object PUT_LOCK = new Object();

	/**
	 * The user's account, computed from the local app folder.
	 */
	public static class Account {
		/** The name of the local app folder. */
		public final String displayName;
		/** Total space in bytes of the file system that holds the app folder. */
		public final long quota;
		/** Bytes used by the files under the app folder. */
		public final long quotaNormal;

		private Account(String displayName, long quota, long quotaNormal) {
			this.displayName = displayName;
			this.quota = quota;
			this.quotaNormal = quotaNormal;
		}
	}

	/**
	 * A file or folder in the app folder.
	 */
	public static class Entry {
		/** App-relative path with "/" separators and a leading "/"; "/" is the app folder. */
		public String path;
		/** A revision string made from the file's modification time and size. */
		public String rev;
		/**
		 * The immediate children sorted by name when a folder was listed, otherwise empty; never
		 * null.
		 */
		public List<Entry> contents;

		private Entry(String path, String rev, List<Entry> contents) {
			this.path = path;
			this.rev = rev;
			this.contents = contents;
		}
	}

	/**
	 * What getFile() returns: the metadata of the file that was copied.
	 */
	public static class DropboxFileInfo {
		private final Entry mMetadata;

		private DropboxFileInfo(Entry metadata) {
			mMetadata = metadata;
		}

		public Entry getMetadata() {
			return mMetadata;
		}
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		if (session == null) {
			throw new IllegalArgumentException("session must not be null");
		}
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * displayName is the app folder's name, quota the total space of its file system and
	 * quotaNormal the bytes used under it.
	 */
	public Account accountInfo() throws DropboxException {
		assertLinked();
		File root = ensureRoot();
		try {
			return new Account(root.getName(), root.getTotalSpace(), bytesUsed(root));
		} catch (IOException e) {
			throw new DropboxException("could not measure " + root, e);
		}
	}

	/**
	 * Copies the file's bytes to os, then flushes and closes os. The listener, if any, gets
	 * (total, total) at the end. rev must be null or the file's current rev, since no history is
	 * kept.
	 */
	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		assertLinked();
		if (os == null) {
			throw new DropboxException("no output stream given");
		}
		ensureRoot();
		List<String> segments = segments(path);
		File file = localFile(segments);
		if (!file.isFile()) {
			throw new DropboxException("file not found: " + remotePath(segments));
		}
		Entry entry = entry(file, segments, false);
		if (rev != null && !rev.equals(entry.rev)) {
			throw new DropboxException("revision not found: " + rev + " of " + entry.path);
		}

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			copy(in, os, file.length(), listener);
			os.flush();
		} catch (IOException e) {
			throw new DropboxException("could not read " + entry.path, e);
		} finally {
			closeQuietly(in);
			closeQuietly(os);
		}
		return new DropboxFileInfo(entry);
	}

	/**
	 * Creates the folder and any missing parents. A folder that already exists is fine; a file in
	 * the way is not.
	 */
	public Entry createFolder(String path) throws DropboxException {
		assertLinked();
		ensureRoot();
		List<String> segments = segments(path);
		if (segments.isEmpty()) {
			throw new DropboxException("cannot create the app folder itself");
		}
		File dir = localFile(segments);
		if (dir.isFile()) {
			throw new DropboxException("a file already exists at " + remotePath(segments));
		}
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new DropboxException("could not create folder " + remotePath(segments));
		}
		return entry(dir, segments, false);
	}

	/**
	 * The entry at path. With list true and a folder, contents holds its immediate children
	 * sorted by name. fileLimit 0 or less means no limit; a folder with more children than a
	 * positive limit is an error. hash is ignored; rev must be null or the current rev.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		assertLinked();
		ensureRoot();
		List<String> segments = segments(path);
		File file = localFile(segments);
		if (!file.exists()) {
			throw new DropboxException("not found: " + remotePath(segments));
		}
		Entry entry = entry(file, segments, list);
		if (rev != null && !rev.equals(entry.rev)) {
			throw new DropboxException("revision not found: " + rev + " of " + entry.path);
		}
		if (fileLimit > 0 && entry.contents.size() > fileLimit) {
			throw new DropboxException("too many entries in " + entry.path + ": " + entry.contents.size());
		}
		return entry;
	}

	/**
	 * Writes length bytes from is to path, creating parent folders and replacing an existing
	 * file. If a folder is in the way the file gets a new name, as in putFile().
	 */
	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		return put(path, is, length, true, null, listener);
	}

	/**
	 * Writes length bytes from is to path, creating parent folders. An existing file is replaced
	 * only when parentRev is its current rev; otherwise the new file gets a free name such as
	 * "name (1).ext", as the real service does.
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		return put(path, is, length, false, parentRev, listener);
	}

	private Entry put(String path, InputStream is, long length, boolean overwrite, String parentRev,
			ProgressListener listener) throws DropboxException {
		assertLinked();
		if (is == null) {
			throw new DropboxException("no input stream given");
		}
		ensureRoot();
		List<String> segments = segments(path);
		if (segments.isEmpty()) {
			throw new DropboxException("cannot write to the app folder itself");
		}
		File target = localFile(segments);
		File parent = target.getParentFile();
		if (parent.isFile()) {
			throw new DropboxException("a file is in the way of " + remotePath(segments));
		}
		if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new DropboxException("could not create the folders for " + remotePath(segments));
		}

		File tmp = null;
		OutputStream out = null;
		try {
			tmp = File.createTempFile(UPLOAD_PREFIX, ".part", parent);
			out = new FileOutputStream(tmp);
			copy(is, out, length, listener);
			out.close();
			out = null;

			File dest;
			synchronized (PUT_LOCK) {
				if (!target.exists()) {
					dest = target;
				} else if (target.isFile() && (overwrite || (parentRev != null && parentRev.equals(rev(target))))) {
					dest = target;
				} else {
					dest = freeName(target);
				}
				if (!tmp.renameTo(dest) && !(dest.isFile() && dest.delete() && tmp.renameTo(dest))) {
					throw new DropboxException("could not store " + remotePath(segments));
				}
			}
			tmp = null;

			List<String> destSegments = new ArrayList<String>(segments);
			destSegments.set(destSegments.size() - 1, dest.getName());
			return entry(dest, destSegments, false);
		} catch (IOException e) {
			throw new DropboxException("could not upload to " + remotePath(segments), e);
		} finally {
			closeQuietly(out);
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	private void assertLinked() throws DropboxUnlinkedException {
		if (!mSession.isLinked()) {
			throw new DropboxUnlinkedException("the session is not linked");
		}
	}

	private static File root() {
		String def = new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath();
		return new File(System.getProperty(ROOT_PROPERTY, def)).getAbsoluteFile();
	}

	private static File ensureRoot() throws DropboxException {
		File root = root();
		if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
			throw new DropboxException("could not create the app folder " + root);
		}
		return root;
	}

	/**
	 * Splits a remote path into its names. Leading, trailing and doubled "/" are ignored; "." and
	 * ".." are refused so that nothing outside the app folder can be reached.
	 */
	private static List<String> segments(String path) throws DropboxException {
		if (path == null) {
			throw new DropboxException("no path given");
		}
		List<String> segments = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() == 0) {
				continue;
			}
			if (s.equals(".") || s.equals("..") || s.indexOf(File.separatorChar) >= 0) {
				throw new DropboxException("invalid path: " + path);
			}
			segments.add(s);
		}
		return segments;
	}

	private static File localFile(List<String> segments) {
		File f = root();
		for (String s : segments) {
			f = new File(f, s);
		}
		return f;
	}

	private static String remotePath(List<String> segments) {
		StringBuilder sb = new StringBuilder();
		for (String s : segments) {
			sb.append('/').append(s);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String rev(File f) {
		return Long.toHexString(f.lastModified()) + Long.toHexString(f.length());
	}

	private static Entry entry(File f, List<String> segments, boolean list) {
		List<Entry> contents = new ArrayList<Entry>();
		if (list && f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				Arrays.sort(children, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						int c = a.getName().compareToIgnoreCase(b.getName());
						return c != 0 ? c : a.getName().compareTo(b.getName());
					}
				});
				for (File child : children) {
					if (child.getName().startsWith(UPLOAD_PREFIX)) {
						continue;
					}
					List<String> childSegments = new ArrayList<String>(segments);
					childSegments.add(child.getName());
					contents.add(entry(child, childSegments, false));
				}
			}
		}
		return new Entry(remotePath(segments), rev(f), contents);
	}

	/**
	 * "name.ext" becomes the first free "name (n).ext" in the same folder.
	 */
	private static File freeName(File target) {
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1;; i++) {
			File f = new File(target.getParentFile(), base + " (" + i + ")" + ext);
			if (!f.exists()) {
				return f;
			}
		}
	}

	/**
	 * Bytes of all files under dir. Folders whose canonical path differs from their own path
	 * (links) are not followed.
	 */
	private static long bytesUsed(File dir) throws IOException {
		long sum = 0;
		File[] children = dir.listFiles();
		if (children == null) {
			return 0;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (child.getCanonicalFile().equals(new File(dir.getCanonicalFile(), child.getName()))) {
					sum += bytesUsed(child);
				}
			} else {
				sum += child.length();
			}
		}
		return sum;
	}

	/**
	 * Copies exactly length bytes (or everything up to the end when length is negative). The
	 * listener gets a call at most once per its interval while copying and (total, total) at the
	 * end.
	 */
	private static void copy(InputStream in, OutputStream out, long length, ProgressListener listener)
			throws IOException {
		long interval = listener == null ? 0 : listener.progressInterval();
		long last = System.currentTimeMillis();
		byte[] buf = new byte[8192];
		long done = 0;
		while (length < 0 || done < length) {
			int want = length < 0 ? buf.length : (int) Math.min(buf.length, length - done);
			int n = in.read(buf, 0, want);
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			done += n;
			if (listener != null && length >= 0 && done < length) {
				long now = System.currentTimeMillis();
				if (now - last >= interval) {
					listener.onProgress(done, length);
					last = now;
				}
			}
		}
		if (length >= 0 && done < length) {
			throw new EOFException("stream ended after " + done + " of " + length + " bytes");
		}
		if (listener != null) {
			listener.onProgress(done, done);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
