/*
 * Static helpers that extract one entry from a zip, or write files and directory trees into a zip.
 * extractEntry finds the first entry whose name contains a keyword and copies it into a
 * destination directory. zipFiles opens the output stream and passes each source to
 * zipFileRecursive, which walks directories and writes one entry per file with a path built from
 * basedir. Both directions re-decode names from ISO-8859-1 bytes as GB2312.
 */
package com.garverix.export;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtils 
{
	/**
	 * The same 1 MiB value is used as the copy chunk and as the buffered stream size, so each copy
	 * allocates buffers of that size.
	 */
	private static final int MAX_BUFFER_SIZE = 1024 * 1024; // 1MB

	/**
	 * 解压文件
	 * 
	 * @param zipFile
	 *            源zip文件
	 * @param destPath
	 *            目标路径
	 * @param keyWord
	 *            关键词
	 * @param fileName
	 *            文件名
	 * @return
	 * @throws IOException
	 */
	public static File extractEntry(ZipFile zipFile, String destPath,
			String keyWord, String fileName) throws IOException {
		// A null zip, like a keyword that matches no entry, returns null instead of throwing.
		if (zipFile == null)
			return null;

		File destDir = new File(destPath);
		if (!destDir.exists()) {
			// mkdir() creates only the last directory level; parents of the output file are
			// created further down.
			destDir.mkdir();
		}

		// 查找zip内部文件的entry
		ZipEntry zipEntry = null;

		// Matching is by substring and the first hit in the zip's entry order wins; for example,
		// keyword "db" matches both "a/db.sqlite" and "old_db".
		Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
		while (zipEnum.hasMoreElements()) {
			ZipEntry entry = zipEnum.nextElement();
			if (entry.getName().contains(keyWord)) {
				zipEntry = entry;
				break;
			}
		}

		if (zipEntry == null)
			return null;

		// 解压文件
		BufferedInputStream entryIn = new BufferedInputStream(
				zipFile.getInputStream(zipEntry));

		String fname;
		// A caller-given fileName is used as it is; otherwise the entry name is placed under
		// destPath and its bytes are re-read as GB2312.
		if (fileName != null)
			fname = destPath + File.separator + fileName;
		else {
			fname = destPath + File.separator + zipEntry.getName();
			fname = new String(fname.getBytes("8859_1"), "GB2312");
		}

		File file = new File(fname);
		// The containment check applies only when the name comes from the entry; the stream is
		// closed before throwing so it does not stay open.
		if (fileName == null && !isInsideDirectory(destDir, file)) {
			entryIn.close();
			throw new IOException("Zip entry outside destination: "
					+ zipEntry.getName());
		}
		// An existing file is deleted and recreated empty; for a new file, missing parent
		// directories are created first.
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
		} else {
			file.delete();
		}
		file.createNewFile();

		BufferedOutputStream fileOut = new BufferedOutputStream(
				new FileOutputStream(file));

		int len;
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		try {
			// read() returns -1 at the end of the entry, which stops the loop.
			while ((len = entryIn.read(buffer)) > 0) {
				fileOut.write(buffer, 0, len);
			}
		} finally {
			// The finally block closes both streams even when a read or write throws.
			entryIn.close();
			fileOut.close();
		}

		return file;
	}

	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		// Canonical paths resolve ".." and links: with dir "/x/out", an entry "../a" resolves to
		// "/x/a", which lacks the prefix "/x/out/" and is rejected. The trailing separator added
		// below stops "/x/outside" from counting as inside "/x/out".
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return filePath.startsWith(dirPath);
	}

	/**
	 * 压缩文件
	 * 
	 * @param srcFile
	 *            源文件
	 * @param dstName
	 *            目标名
	 * @param zout
	 *            压缩输出流
	 * @param basedir
	 *            基础目录
	 * @throws IOException
	 */
	public static void zipFileNamed(File srcFile, String dstName,
			ZipOutputStream zout, String basedir) throws IOException {

		String tmp;
		// The entry name is dstName under basedir, or dstName alone when basedir is blank; for
		// example, basedir "trk" and dstName "a.db" give "trk/a.db".
		tmp = basedir
				+ (basedir.trim().length() == 0 ? "" : File.separator) + dstName;
		tmp = new String(tmp.getBytes("8859_1"), "GB2312");

		// For a directory, the children go through zipFileRecursive under tmp with their own
		// names, so dstName renames only the top level.
		if (srcFile.isDirectory()) {
			File[] fs = srcFile.listFiles();
			for (File f : fs)
				zipFileRecursive(f, zout, tmp);

		} else {
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			BufferedInputStream input = new BufferedInputStream(
					new FileInputStream(srcFile), MAX_BUFFER_SIZE);

			try {
				// The file contents are copied into the entry opened here, and closeEntry finishes
				// it before the next entry starts.
				zout.putNextEntry(new ZipEntry(tmp));

				int len = -1;
				while ((len = input.read(buffer)) != -1) {
					zout.write(buffer, 0, len);
				}

				zout.closeEntry();
			} finally {
				input.close();
			}
		}
	}

	/**
	 * 递归压缩文件
	 * 
	 * @param srcFile
	 *            源文件
	 * @param zout
	 *            压缩输出流
	 * @param basedir
	 *            基础路径
	 * @throws IOException
	 */
	public static void zipFileRecursive(File srcFile, ZipOutputStream zout,
			String basedir) throws IOException {

		String tmp;
		// Each level adds its own name; for example, zipping directory "photos" with basedir ""
		// gives entries such as "photos/1.jpg".
		tmp = basedir
				+ (basedir.trim().length() == 0 ? "" : File.separator) + srcFile
						.getName();
		tmp = new String(tmp.getBytes("8859_1"), "GB2312");

		if (srcFile.isDirectory()) {
			File[] fs = srcFile.listFiles();
			for (File f : fs)
				zipFileRecursive(f, zout, tmp);

		} else {
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			BufferedInputStream input = new BufferedInputStream(
					new FileInputStream(srcFile), MAX_BUFFER_SIZE);

			try {
				zout.putNextEntry(new ZipEntry(tmp));

				int len = -1;
				while ((len = input.read(buffer)) != -1) {
					zout.write(buffer, 0, len);
				}

				zout.closeEntry();
			} finally {
				input.close();
			}
		}
	}

	/**
	 * 压缩文件
	 * 
	 * @param srcFiles
	 *            源文件列表
	 * @param destFile
	 *            目标文件名
	 * @throws IOException
	 */
	public static void zipFiles(Collection srcFiles, File destFile)
			throws IOException {

		// Every source writes into this one stream. A FileNotFoundException for one source is
		// logged and that source is skipped. Any other IOException closes the stream and is
		// rethrown, which leaves a partly written file. The catch order matters because
		// FileNotFoundException is a subclass of IOException.
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(destFile), MAX_BUFFER_SIZE));

		for (Iterator iterator = srcFiles.iterator(); iterator.hasNext();) {
			File src = (File) iterator.next();
			try {
				zipFileRecursive(src, zout, "");
			} catch (FileNotFoundException e) {
				Log.e("zipUtils", src.getName() + " not exist!");
			} catch (IOException e) {
				zout.close();
				throw e;
			}
		}

		// Closing the ZipOutputStream writes the zip's central directory; without this close the
		// output is not a readable zip.
		zout.close();
	}
}
