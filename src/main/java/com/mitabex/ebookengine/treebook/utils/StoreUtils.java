/*
 * Resolves and creates the app's storage directories, preferring the app-specific external files
 * dir while external storage is mounted and falling back to the internal files dir otherwise. Each
 * public getDir call runs mkdirs on its result, so callers get a directory that exists when
 * creation succeeds. It also deletes directory trees and copies streams into files.
 */
package com.mitabex.ebookengine.treebook.utils;

import android.content.Context;
import android.os.Environment;

import com.mitabex.ebookengine.TheApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StoreUtils
{
	private final static String LOG_TAG = "StoreUtils";
	private static final boolean isExternal = true;

	private StoreUtils() {
		
	}
	
	/**
	 * Checks if external storage is available for read and write
	 * */
	private static boolean isExternalStorageWritable() {
	    // Only MEDIA_MOUNTED counts; a read-only mount reports false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * @return sub directory of the external files dir, or null if external storage is not writable
	 */
	private static File getExternalDir(Context context, String subDirName) {
		if(isExternalStorageWritable()) {
			File file = new File(context.getExternalFilesDir(null), subDirName);
			file.mkdirs();
			return file;
		}
		return null;
	}
	
	private static File getExternalCacheDir(Context context, String subDirName) {
		if(isExternalStorageWritable()){
			File file = new File(context.getExternalCacheDir(), subDirName);
			file.mkdirs();
			return file;
		}
		return null;
	}
	
	/**
	 * Nests childDirName under the parent that the external or internal lookup returns; mkdirs
	 * creates both levels at once.
	 */
	public static File getDir(Context context, String parentDirName, String childDirName) {
		File file;
		if(isExternalStorageWritable()){
			file = new File(getExternalDir(context, parentDirName), childDirName);
		}else{
			file = new File(getDir(context, parentDirName), childDirName);
		}
		file.mkdirs();
		return file;
	}
	
	/**
	 * Prefers external storage, falls back to the internal files dir
	 */
	public static File getDir(Context context, String dirName) {
		
		File file;
		if (isExternalStorageWritable()) {
			file = getExternalDir(context, dirName);
		} else {
            //Looks up or creates a directory under the application's internal data area.
			file = new File(context.getFilesDir(), dirName);
		}
		file.mkdirs();
		return file;
	}

	
    /**
     * @return {@link SubDirs} path
     */
	public static File getTreeImagesDir() {
        // Resolves to a tree_images folder under external files when mounted, else under internal
        // files.
        File file = getDir(TheApp.getStaticApplicationContext(),  SubDirs.tree_images.name());
        return file;
	}
	
	public enum SubDirs{
		tree_images;
	}
	
	/**
	 * Children go first because File.delete cannot remove a non-empty directory; delete failures
	 * are ignored.
	 */
	public static void DeleteRecursively(File file){
		if(file.isDirectory()) {
			for(String path:file.list()) {
				File f = new File(file,path);
				if(f.isDirectory()) {
					DeleteRecursively(f);
				}else {
					f.delete();
				}
			}
			file.delete();
		}else {
			file.delete();
		}
	}
	
	/**
	 * Copies in 4 KB chunks until read returns -1 and always closes input, even when the file
	 * cannot be opened. Errors are printed, not thrown, so callers cannot tell a partial copy from
	 * a full one.
	 */
	public static void InputStreamToFile(InputStream input, File file){
		try {
	        OutputStream output = new FileOutputStream(file);
	        // a close failure is reported instead of the copy failure
	        Exception failure = null;
	        try {
		        byte[] buffer = new byte[4 * 1024];
		        int read;

		        while ((read = input.read(buffer)) != -1) {
		            output.write(buffer, 0, read);
		        }
		
		        output.flush();
	        } catch (Exception e) {
	        	failure = e;
	        } finally {
	        	try{
	        		output.close();
	        	}
	        	catch (Exception e) {
	        		failure = e;
	        	}
	        }
	        if (failure != null) {
	        	failure.printStackTrace();
	        }
	    } catch(FileNotFoundException ex) {
	        ex.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
}
