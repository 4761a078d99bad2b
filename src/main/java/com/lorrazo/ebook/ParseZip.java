/*
 * Unpacks a zip archive into a folder named after it, created beside it, and returns that folder
 * path with a trailing separator. Entries stream out one at a time through a 256-byte buffer.
 * Directory entries become folders, and file entries first create their parent folders, then
 * overwrite any existing file. The static sErrorMessage reports the outcome of the last call.
 */
package com.lorrazo.ebook;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ParseZip {
	public static int iCompressLevel;
	public static String sErrorMessage;
	public static boolean bOverWrite;
	public static String ExtractFile(String sZipPathFile) {
		if (sZipPathFile == null)
			return null;

		// Both pieces split on "/", so "/sdcard/1001/abc.epub" gives "/sdcard/1001/" and then
		// "/sdcard/1001/abc/".
		String sDestPath = sZipPathFile.substring(0, sZipPathFile.lastIndexOf("/")) + File.separator;
		sDestPath +=  sZipPathFile.substring(sZipPathFile.lastIndexOf("/") + 1, sZipPathFile.lastIndexOf(".")) + File.separator; //sdcard/1001/abc  
		Log.v("path",sDestPath);
		ArrayList<String> allfName = new ArrayList<String>();
		FileInputStream fins = null;
		ZipInputStream zins = null;
		ZipEntry ze;
		byte ch[] = new byte[256];
		try {
			fins = new FileInputStream(sZipPathFile);
			zins = new ZipInputStream(fins);
			// Canonical form of the destination with a separator appended, so a sibling folder
			// such as "abc2" cannot pass the prefix test meant for "abc".
			String destRoot = new File(sDestPath).getCanonicalPath() + File.separator;
			while (true) {
				ze = zins.getNextEntry();
				if (ze == null) {
					break;
				}
				File zfile = new File(sDestPath + ze.getName());
				// skip entries that would land outside the destination directory
				if (!zfile.getCanonicalPath().startsWith(destRoot)) {
					zins.closeEntry();
					continue;
				}
				File fpath = new File(zfile.getParentFile().getPath());
				if (ze.isDirectory()) {
					if (!zfile.exists()) {
						zfile.mkdirs();
					}
					zins.closeEntry();
				} else {
					if (!fpath.exists()) {
						fpath.mkdirs();
					}
					FileOutputStream fouts = new FileOutputStream(zfile);
					allfName.add(zfile.getAbsolutePath());
					int i;
					try {
						while ((i = zins.read(ch)) > 0) {
							fouts.write(ch, 0, i);
						}
					} finally {
						fouts.close();
					}
					zins.closeEntry();
				}
			}
			sErrorMessage = "OK";
		} catch (Exception e) {
			sErrorMessage = e.toString();
			Log.e("tag", "parseZip", e);
		} finally {
			// closing the zip stream closes the file under it
			try {
				if (zins != null) {
					zins.close();
				}
			} catch (Exception e) {
			}
		}
		// The destination is returned even when extraction failed; sErrorMessage is set to "OK"
		// only on success, and to the error otherwise.
		return sDestPath;
	}

}
