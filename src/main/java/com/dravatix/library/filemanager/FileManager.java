package com.dravatix.library.filemanager;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.library.DEFINE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File work under DEFINE's directories: the downloaded issues, their covers and the unsent logs.
 * Paths given as (dir, name) are joined as dir + name, so dir ends with "/".
 */
public class FileManager{
	private static FileManager _instance = new FileManager();
	
	public static FileManager me(){
		return _instance;
	}
	
	private FileManager(){
	}
	
	public boolean isExist(String path){
		return path != null && path.length() > 0 && new File(path).exists();
	}
	
	/**
	 * Deletes the folder (or file) and everything under it.
	 */
	public boolean deleteDirectory(String path){
		if(path == null || path.length() == 0){
			return false;
		}
		return deleteRecursive(new File(path));
	}
	
	private boolean deleteRecursive(File file){
		File[] children = file.listFiles();
		if(children != null){
			for(File child : children){
				deleteRecursive(child);
			}
		}
		return file.delete();
	}
	
	public boolean makeDir(String path){
		if(path == null || path.length() == 0){
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
	
	public boolean makeEmptyFile(String dir, String name){
		try{
			makeDir(dir);
			File file = new File(dir + name);
			return file.exists() || file.createNewFile();
		}catch(Exception e){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "FileManager:makeEmptyFile-"+dir+name);
			}
			return false;
		}
	}
	
	/**
	 * Returns the file's text, or "" when there is none. With delete set the file is removed
	 * once read, so the caller owns what it read (and saves it again if sending fails).
	 */
	public String readLogFile(String dir, String name, boolean delete){
		File file = new File(dir + name);
		if(!file.isFile()){
			return "";
		}
		try{
			String text = new String(readAll(new FileInputStream(file)), "UTF-8");
			if(delete){
				file.delete();
			}
			return text;
		}catch(Exception e){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "FileManager:readLogFile-"+dir+name);
			}
			return "";
		}
	}
	
	/**
	 * Replaces the file with the text.
	 */
	public boolean saveLogFile(String text, String dir, String name){
		OutputStream os = null;
		try{
			makeDir(dir);
			os = new FileOutputStream(new File(dir + name), false);
			os.write((text == null ? "" : text).getBytes("UTF-8"));
			return true;
		}catch(Exception e){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "FileManager:saveLogFile-"+dir+name);
			}
			return false;
		}finally{
			close(os);
		}
	}
	
	/**
	 * Writes the stream to dir + name and closes it. The file appears only when the whole stream
	 * was written, so a broken download leaves no half cover behind.
	 */
	public boolean saveCoverFile(InputStream is, String dir, String name){
		if(is == null || name == null || name.length() == 0){
			close(is);
			return false;
		}
		File tmp = new File(dir + name + ".tmp");
		OutputStream os = null;
		try{
			makeDir(dir);
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while((read = is.read(buffer)) != -1){
				os.write(buffer, 0, read);
			}
			os.close();
			os = null;
			File file = new File(dir + name);
			file.delete();
			return tmp.renameTo(file);
		}catch(Exception e){
			if(DEFINE.DEBUG){
				Log.d(DEFINE.DEF_TAG, "FileManager:saveCoverFile-"+dir+name);
			}
			tmp.delete();
			return false;
		}finally{
			close(os);
			close(is);
		}
	}
	
	/**
	 * Deletes one file. An empty name deletes nothing (never the folder itself).
	 */
	public boolean deleteFile(String dir, String name){
		if(name == null || name.length() == 0){
			return false;
		}
		File file = new File(dir + name);
		return file.isFile() && file.delete();
	}
	
	/**
	 * Bytes under DEFINE.DEF_MAGAZINE_DIRECTORY, the cover folder left out.
	 */
	public long getUsedFileSystemSize(){
		if(DEFINE.DEF_MAGAZINE_DIRECTORY == null){
			return 0;
		}
		File cover = DEFINE.DEF_MAGAZINE_COVER_DIRECTORY == null ? null : new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY);
		return sizeOf(new File(DEFINE.DEF_MAGAZINE_DIRECTORY), cover);
	}
	
	private long sizeOf(File file, File skip){
		if(skip != null && file.equals(skip)){
			return 0;
		}
		File[] children = file.listFiles();
		if(children == null){
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for(File child : children){
			size += sizeOf(child, skip);
		}
		return size;
	}
	
	/**
	 * True when external storage is mounted and has more usable space than
	 * DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY.
	 */
	public boolean isAvailableFileSystem(){
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || DEFINE.DEF_MAGAZINE_DIRECTORY == null){
			return false;
		}
		makeDir(DEFINE.DEF_MAGAZINE_DIRECTORY);
		long usable = new File(DEFINE.DEF_MAGAZINE_DIRECTORY).getUsableSpace();
		if(DEFINE.DEBUG){
			Log.d(DEFINE.DEF_TAG, "FileManager:isAvailableFileSystem-usable=>"+usable);
		}
		return usable > DEFINE.DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY;
	}
	
	/**
	 * A downloaded issue: a path that names an existing folder holding at least one file.
	 */
	public static boolean isValidIssuePath(String contentPath){
		if(TextUtils.isEmpty(contentPath)){
			return false;
		}
		String[] names = new File(contentPath).list();
		return names != null && names.length > 0;
	}
	
	/**
	 * True when the stored cover name is the cover URL's last segment (ignoring case) and that
	 * file is in DEFINE.DEF_MAGAZINE_COVER_DIRECTORY.
	 */
	public static boolean isEqualCoverPath(String coverUrl, String myCoverPath){
		if(TextUtils.isEmpty(coverUrl) || TextUtils.isEmpty(myCoverPath)){
			return false;
		}
		String serverName = coverUrl.substring(coverUrl.lastIndexOf("/") + 1);
		return serverName.equalsIgnoreCase(myCoverPath)
				&& new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + myCoverPath).isFile();
	}
	
	private static byte[] readAll(InputStream is) throws Exception{
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = is.read(buffer)) != -1){
				bos.write(buffer, 0, read);
			}
			return bos.toByteArray();
		}finally{
			close(is);
		}
	}
	
	private static void close(java.io.Closeable c){
		if(c != null){
			try{
				c.close();
			}catch(Exception e){
			}
		}
	}
}
