/*
 * Static file helpers. deleteFile removes a single file, or the files at every depth inside a
 * directory, while leaving the directory and its subdirectories in place. copyFile streams one
 * file into another in 2 KB chunks.
 */
package com.zalnelix.phone.android.coupon.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    
    public static void   deleteFile(File file){
        if(file!=null){
            if(file.isDirectory()){
                deleteDir(file);
            }else{
                deleteSingleFile(file);
            }
        }
    }
    
    private static void deleteDir(File file){
        if(file!=null){
            // listFiles returns null on an I/O error or for a non-directory, and then nothing is
            // deleted.
            File children[]=file.listFiles();
            if(children!=null){
                for(File child : children){
                    deleteFile(child);
                }
            }
        }
    }
    
    private static void deleteSingleFile(File file){
        if(file!=null){
            // The boolean result of delete is ignored, so a failed delete goes unreported.
            file.delete();
        }
    }
    
    public static boolean copyFile(File src, File dst) throws IOException {
        // Compares references, not paths, so two File objects naming the same file still run the
        // copy; only the identical reference skips straight to returning true.
        if (src != dst) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[2048];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                
                // Returns true whenever the method returns. Any open, read or write failure
                // surfaces as an IOException instead, and errors from close are ignored.
                return true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        return true;

    }
    
}
