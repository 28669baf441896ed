/*
 * Manages a per-process scratch directory plus static helpers for deleting, creating, reading,
 * writing, copying and moving files. prepareInstance(Context) picks a cache directory, wipes and
 * recreates a "tmp" folder below it, and stores it as the root of the single shared instance. If
 * the instance was made by getInstance instead, getRoot lazily creates a root in the JVM default
 * temp directory. The createTemp* methods place new entries under that root. cleanup deletes the
 * whole root tree and runs from destroy, finalize and a shutdown hook. All instance and root
 * access is synchronized on the class or the instance.
 */
package de.evlator.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager {

	/**
	 * Single shared instance; it stays null until prepareInstance succeeds or getInstance is
	 * called, and destroy resets it to null.
	 */
	private static FileManager instance;

	/**
	 * Scratch directory owned by this instance; null means none exists yet, or cleanup already
	 * removed it, and getRoot will create a new one on demand.
	 */
	private File root;

	private FileManager() {
		// The shutdown hook deletes the scratch tree when the JVM exits, even if destroy is never
		// called.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				cleanup();
			}
		}));
	}

	/**
	 * std api: prepare the tmp root directory, preferring the external cache directory
	 * and falling back to the internal one
	 */
	public static synchronized void prepareInstance(Context context) {
		if (instance == null) {
			boolean done = false;
			try {
				// External cache is used only when external storage is mounted or is not
				// removable, and the context actually returns a directory; any failure here is
				// logged and falls through to the internal cache.
				if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
						&& context.getExternalCacheDir() != null)
					done = prepareInstance(context.getExternalCacheDir());
			} catch (Throwable t) {
				Log.e(FileManager.class, t);
			}
			if (!done)
				try {
					done = prepareInstance(context.getCacheDir());
				} catch (Throwable t) {
					Log.e(FileManager.class, t);
				}
			// Both cache locations failed, so the app has no usable scratch root and this is
			// treated as fatal.
			if (!done)
				throw new RuntimeException("failed to prepare root tmp directory");
			
			// on Android put a ".nomedia"-file into application cache directory
			// prevents MediaScannerService from scanning the files
			File thumbnails = new File(instance.root.getParentFile(), ".nomedia");
			// root is "<cache>/tmp", so this writes an empty ".nomedia" into the cache directory
			// itself, beside "tmp".
			putContent(thumbnails, "");
		}
	}

	/**
	 * prepare a fresh "tmp" root directory below the given base directory
	 */
	private static synchronized boolean prepareInstance(File base) {
		// If an instance already exists, base is ignored and true is returned, so later calls
		// never replace the root.
		if (instance == null) {
			if (base == null)
				return false;

			File tmp = new File(base, "tmp");
			// A "tmp" left from an earlier run is wiped so each process starts with an empty root;
			// if it cannot be removed, false lets the caller try the next base.
			if (tmp.exists() && !deleteRecursive(tmp)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}

			if (!mkdir(tmp)) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			} else {
				// this is done
				instance = new FileManager();
				instance.root = tmp;
			}
		}

		// all okay
		return true;
	}

	/**
	 * An instance created here has no root yet; the first getRoot call creates one outside the app
	 * cache directories.
	 */
	public static synchronized FileManager getInstance() {
		if (instance == null) {
			instance = new FileManager();
		}

		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.cleanup();
			instance = null;
		}
	}

	/**
	 * A null target returns false and a missing target returns true. Children are deleted
	 * depth-first, and the first one that fails stops the walk and returns false, leaving the rest
	 * in place.
	 */
	public static boolean deleteRecursive(File target) {
		if (target == null)
			return false;
		else if (!target.exists())
			return true;

		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files != null) {
				for (File f : files)
					if (!deleteRecursive(f))
						return false;
			}
		}

		return target.delete();
	}

	public static boolean mkdir(File path) {
		if (path == null)
			return false;
		else if (!path.exists()) {
			// find first non-existing parent directory
			File rollback = path;
			// Walks up to the topmost missing ancestor. Example: for /a/b/c where only /a exists,
			// rollback becomes /a/b, so a failed mkdirs removes any partly built /a/b tree and
			// never touches /a.
			while (rollback.getParentFile() != null && !rollback.getParentFile().exists())
				rollback = rollback.getParentFile();

			if (!path.mkdirs()) {
				// rollback
				if (rollback != null)
					deleteRecursive(rollback);
				return false;
			}
		}

		return true;
	}

	public static File createRandomDirectory(String prefix, String suffix, File rootDirectory) {
		if (mkdir(rootDirectory))
			try {
				// createTempFile only serves to reserve a unique name; the placeholder file is
				// deleted and a directory is created under the same path.
				File file = File.createTempFile(prefix, suffix, rootDirectory);
				File directory = new File(file.getPath());

				file.delete();
				if (directory.mkdir())
					return directory;
			} catch (IOException e) {
				// fainted
			}

		return null;
	}

	public static File createRandomFile(String prefix, String suffix, File rootDirectory) {
		if (mkdir(rootDirectory))
			try {
				File file = File.createTempFile(prefix, suffix, rootDirectory);
				File tmp = new File(file.getPath());

				file.delete();
				// Same trick as createRandomDirectory: the name comes from createTempFile, then an
				// empty file is created again at that path.
				if (tmp.createNewFile())
					return tmp;
			} catch (IOException e) {
				// fainted
			}

		return null;
	}

	@SuppressWarnings("resource")
	public static CharSequence getContent(File file) throws IOException {
		return getContent(file, Charset.defaultCharset());
	}

	@SuppressWarnings("resource")
	public static CharSequence getContent(File file, Charset charset) throws IOException {
		FileInputStream input = new FileInputStream(file);

		try {
			FileChannel fileChannel = input.getChannel();

			try {
				// The channel size is a long. If the cast to int changes the value, for example
				// 3_000_000_000 becoming negative, the file cannot fit in one buffer and is
				// rejected.
				long _size = fileChannel.size();
				int size = (int) _size;
				if (_size != size)
					throw new IOException("file is too large");

				ByteBuffer bb = ByteBuffer.allocateDirect(size);

				int read = size;
				while (read > 0) {
					// The channel may return fewer bytes than requested, so reads repeat until the
					// full size has been consumed.
					read -= fileChannel.read(bb);
				}
				((Buffer) bb).flip();

				// The flip before this line moved the buffer from filling to reading, so decoding
				// covers exactly the bytes read, starting at 0.
				return charset.decode(bb);
			} finally {
				fileChannel.close();
			}
		} finally {
			input.close();
		}
	}

	public static boolean putContent(File file, String content) {
		if (mkdir(file.getParentFile())) {
			// use backup file to store content
			File bak = new File(file.getAbsolutePath() + ".bak");

			try {
				FileOutputStream fos = new FileOutputStream(bak);
				// getBytes() uses the platform default charset, the same default that
				// getContent(File) decodes with.
				fos.write(content.getBytes());
				fos.close();

				if (move(bak, file, true))
					return true;
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}

			bak.delete();
		}

		return false;
	}

	public static boolean putContent(File file, InputStream content) {
		if (file == null)
			return false;
		
		// The parent is created first, so a missing directory path is not an error.
		if (mkdir(file.getParentFile())) {
			try {
				FileOutputStream fos = new FileOutputStream(file);

				try {
					// If pumping fails, the stream is closed and the partial file deleted before
					// the error is rethrown. IOExceptions end in the outer catch and return false;
					// unchecked throwables leave the method.
					StreamUtil.pump(content, fos);
				} catch (Throwable t) {
					try {
						fos.close();
					} catch (IOException e) {
						file.delete();
						
						throw e;
					}

					file.delete();

					throw t;
				}

				try {
					fos.close();

					return true;
				} catch (IOException e) {
					file.delete();

					throw e;
				}
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}
		}

		return false;
	}

	@SuppressWarnings("resource")
	public static boolean copy(File src, File dst) {
		if (!src.exists())
			return false;

		// The parent is created only when dst does not exist yet; an existing dst is truncated and
		// overwritten by the FileOutputStream.
		if (!dst.exists() && !mkdir(dst.getParentFile()))
			return false;

		try {
			FileInputStream fis = new FileInputStream(src);
			FileChannel srcfc = fis.getChannel();

			try {
				FileOutputStream fos = new FileOutputStream(dst);
				FileChannel dstfc = fos.getChannel();

				try {
					// Copies the whole source in one channel transfer from position 0; if it
					// throws, the output is closed and the incomplete dst deleted.
					srcfc.transferTo(0, srcfc.size(), dstfc);
				} catch (IOException e) {
					Log.e(FileManager.class, e);
					
					fos.close();
					fos = null;

					dst.delete();
					
					return false;
				} finally {
					if (fos != null)
						fos.close();
				}
			} catch (IOException e) {
				Log.e(FileManager.class, e);

				return false;
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			Log.e(FileManager.class, e);

			return false;
		}

		return true;
	}

	/**
	 * std api: move src to dst
	 */
	public static boolean move(File src, File dst, boolean overwrite) {
		if (!src.exists()) {
			Log.d("FileManager", ".move(" + src + ", " + dst + ") - source does not exist");
			
			return false;
		}

		if (dst.exists()) {
			if (!overwrite) {
				Log.d("FileManager", ".move(" + src + ", " + dst + ") - target already exists");
				
				return false;
			} else if (!dst.delete()) {
				Log.d("FileManager", ".move(" + src + ", " + dst + ") - couldn't remove old target");
				
				return false;
			}
		}

		if (!mkdir(dst.getParentFile())) {
			Log.d("FileManager", ".move(" + src + ", " + dst + ") - failed to create target parent directory");
			
			return false;
		}

		// renameTo can fail, for example across file systems. The fallback copies and then deletes
		// the source, so the source is removed only when the copy reported success.
		if (!src.renameTo(dst))
			// fallback - use copy and delete
			if (copy(src, dst))
				deleteRecursive(src);
			else {
				Log.d("FileManager", ".move(" + src + ", " + dst + ") - move to copy fallback failed");
				
				return false;
			}

		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		cleanup();

		super.finalize();
	}

	public synchronized void cleanup() {
		// Setting root to null after deletion makes repeated calls no-ops and lets a later getRoot
		// build a fresh directory.
		if (root != null) {
			deleteRecursive(root);
			
			root = null;
		}
	}

	public synchronized File getRoot() {
		if (root == null) {
			try {
				// With no directory argument, createTempFile uses the JVM default temp location.
				// The elapsed-time suffix gives names like "tmp_<random>_123456", and the file is
				// then swapped for a directory of the same name.
				File file = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());

				if (!file.delete() || !file.mkdir())
					throw new IOException("failed to prepare root tmp directory");

				root = file;
			} catch (IOException e) {
				Log.e(this, e);
			}
		}

		return root;
	}

	public File createTempFile() {
		return createTempFile("tmp_", "");
	}

	public File createTempFile(String prefix) {
		return createTempFile(prefix, "");
	}

	public synchronized File createTempFile(String prefix, String suffix) {
		File root = getRoot();

		// mkdir recreates the root if it was deleted from outside since getRoot created it; a null
		// result means no root could be made or the file creation failed.
		if (root != null && mkdir(root))
			try {
				return File.createTempFile(prefix, suffix, root);
			} catch (IOException e) {
				Log.e(this, e);
			}

		return null;
	}

	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}

	public File createTempDirectory(String prefix) {
		return createTempDirectory(prefix, "");
	}

	public synchronized File createTempDirectory(String prefix, String suffix) {
		File root = getRoot();

		if (root != null)
			try {
				File file = File.createTempFile(prefix, suffix, root);

				// Same reserve-name-then-mkdir step as createRandomDirectory; either step failing
				// is reported as an IOException, logged, and null is returned.
				if (!file.delete() || !file.mkdir())
					throw new IOException("failed to prepare root tmp directory");

				return file;
			} catch (IOException e) {
				Log.e(FileManager.class, e);
			}

		return null;
	}

}
