/*
 * Extracts every entry of a zip archive into a destination directory, creating folders as needed.
 * Each output path first passes through entryFile, which rejects paths whose canonical form lands
 * outside the destination; any exception, that rejection included, is logged and makes unzipFileTo
 * return false.
 */
package com.lorrazo.xlib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XZip {
		/**
		 * 解压zipPath,存在toDir路径下
		 */
		public static boolean unzipFileTo(String zipPath,String toDir) {
			ZipFile zipfile = null;
			File file = new File(zipPath);
			if(file.exists()){				
				try  {
					 zipfile = new ZipFile(file);
					 if (zipfile == null) {
							return false;
						}
					// An archive with no entries counts as failure, not as an empty success.
					if(zipfile.size()<1){
						return false;
					}
					
					File to = new File(toDir);
					if(!to.exists()){
						to.mkdirs();
					}
					String outPath = to.getPath();
					Enumeration<? extends ZipEntry> en = zipfile.entries();
					byte[] buf = new byte[1024*10];
					while(en.hasMoreElements()){
						ZipEntry zipEntry = null;
						zipEntry = en.nextElement();
						if(null == zipEntry)
							 continue;
						
						String zipEntryName = zipEntry.getName();
						
						if (zipEntry.isDirectory()) {
		                    File folder = entryFile(to, outPath + File.separator + zipEntryName);  
		                    folder.mkdirs(); 
		                    continue;
	                    } 
						InputStream  in = null;
				    	FileOutputStream fout = null;
						try{
							// Index stays valid after replace because swapping one char for
							// another keeps the length, e.g. "a/b/c.txt" gives index 3 and parent
							// folder "a/b".
							if (zipEntryName.indexOf('/') > 0){
								int index = zipEntryName.lastIndexOf('/');
			                    zipEntryName = zipEntryName.replace('/', File.separatorChar);  
			                    String dirsName = zipEntryName.substring(0,index);  
			                    File dirFile = entryFile(to, outPath + File.separator +dirsName);  
			                    dirFile.mkdirs();  
			                }  
							File unzipFile = entryFile(to, outPath + File.separator +zipEntryName);
					    	fout = new FileOutputStream(unzipFile);
					    	in = zipfile.getInputStream(zipEntry);   
					    	int len = 0;     
					    	// read returns -1 at end of stream, so len > 0 ends the copy.
					    	while((len = in.read(buf)) > 0){ 
					    		fout.write(buf,0,len);
					    	}
					    	in.close();
							fout.flush();
							fout.close();
							unzipFile.setLastModified(zipEntry.getTime());
						}catch(Exception e1){   
							throw e1;
						}finally{
							try{
								if(in !=null)
									in.close();
								if(fout !=null)
									fout.close();
							}catch(Exception e){
								
							}
						}
					}
					return true;
				} catch (Exception e) {
					// Reached on the first failing entry; files already extracted stay on disk.
					XLog.error("XZip.upzipFileTo:", e);
				} finally {
					try {
						if (zipfile != null)
							zipfile.close();
					} catch (Exception ex) {

					}
				}
			}
			return false;
		}

		/**
		 * Canonical paths resolve ".." segments before the prefix test; the separator-terminated
		 * prefix keeps a sibling such as "/out2" from matching base "/out".
		 */
		private static File entryFile(File baseDir, String path) throws IOException {
			File target = new File(path);
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException("Zip entry is outside the target directory: " + path);
			}
			return target;
		}

}
