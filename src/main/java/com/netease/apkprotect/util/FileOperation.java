/*
 * Static helpers for files and zip archives: checking, copying, deleting and counting files and
 * directories, and building, trimming, merging, comparing and extracting zip archives. Writing to
 * an archive and looking up entries go through zip4j. Full extraction falls back from zip4j to
 * Apache Commons Compress streaming and then to java.util.zip; the last two share checkEntryInDir
 * to keep every extracted path inside the target directory. The only shared state is two buffer
 * sizes. Many zip helpers report failure by logging through Logger and returning false or a
 * partial list, while the copy methods, RemoveDirectoryFromZip, unZip and extractZip throw.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public class FileOperation {
	
	/**
	 * Read buffer size used by unZip when it copies each entry to disk.
	 */
	private static final int BUFFER_SIZE = 2048;
    /**
     * Read buffer size used by copyFileUsingStream.
     */
    private static final int BUFFER = 8192;

	/**
	 * False for a null path; otherwise whether anything exists there, file or directory.
	 */
	public static final boolean fileExists(String filePath)
    {
        if(filePath == null)
        {
            return false;
        }

    	File file = new File(filePath);
    	if(file.exists())
    		return true;	
    	else
        return false;
    }

    /**
     * Returns true when there is nothing to delete (a null or missing path), and otherwise the
     * result of File.delete, which is false for a directory that still has entries;
     * FileUtils.delete uses this result to decide what to report.
     */
    public static final boolean deleteFile(String filePath)
    {
    	if(filePath == null)
        {
            return true;
        }

    	File file = new File(filePath);
    	if(file.exists())
    		return file.delete();
    	else
        return true;
    }
    /**
     * Counts the regular files in a tree: each directory is first counted once through
     * flist.length, then replaced by its own recursive count (add it, then subtract one). Example:
     * a root holding a.txt, b.txt and a sub/ with two files gives 3 + 2 - 1 = 4, and an empty sub/
     * adds 0 - 1, which cancels its own entry. A missing path gives 0 and a plain file gives 1.
     */
    public static long getlist(File f) {
    	if (null == f || !f.exists()) {
			return 0;
		}
    	  if (!f.isDirectory())
    	  {
    		  return 1;
    	  } 
    	  else 
    	  {
	    	  long size = 0;
	    	  File flist[] = f.listFiles();
	    	  size = flist.length;
	    	  for (int i = 0; i < flist.length; i++) 
	    	  {
		    	  if (flist[i].isDirectory()) 
		    	  {
		    		  size = size + getlist(flist[i]);
		    		  size--;
		    	  }
	    	  }
	    	  return size;
    	  }
    }

    
    
    /**
     * Length in bytes of a regular file; 0 for a directory or a missing path.
     */
    public static long getFileSizes(File f) {
          long size = 0;
          if(f.exists() && f.isFile()){
                 size = f.length();
          }
          return size;
    }

    
    /**
     * Lists only the immediate children, with no recursion, in whatever order listFiles returns
     * them; a missing path or a plain file gives an empty list.
     */
    public static ArrayList<String> getAllFiles(String dir) {
          ArrayList<String> file_path = new ArrayList<String>();
          File file = new File(dir);
          if (file.exists() && file.isDirectory()) {
                 File[] fillArr = file.listFiles();
                 for (File file2 : fillArr) {
                       file_path.add(file2.getPath());
                 }
          }
          return file_path;
    }

    /**
     * Deletes depth-first so that each directory is empty before its own delete. The results of
     * the individual deletes are ignored, so true only means the path existed when the method was
     * called.
     */
    public static final boolean deleteDir(File file)
    {
        if(file == null || !file.exists())
            return false;
        if(file.isFile())
            file.delete();
        else if(file.isDirectory()){
            File files[] = file.listFiles();
            for(int i = 0; i < files.length; i++) {
                deleteDir(files[i]);
            }
        }

        file.delete();
        return true;
    }

    /**
     * Creates any missing parent directories and truncates dest. Copy errors are logged and
     * thrown on to the caller.
     */
    public static void copyFileUsingStream(File source, File dest)
            throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
        	File parent = dest.getParentFile();
        	if (parent!=null && !parent.exists()) {
        		parent.mkdirs();
			}
            
            is = new FileInputStream(source);
            os = new FileOutputStream(dest, false);
			byte[] buffer = new byte[BUFFER];
			int length;
			// The loop ends when read returns -1 at end of file.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} catch (Exception e) {
			Logger.LogError(e.toString());
			// Rethrowing keeps the original exception type; the catch only adds logging.
			throw e;
		} finally {
			if(null != is)
				is.close();
			if(null != os)
				os.close();
		}
	}
    
    /**
     * Mirrors source into dest recursively and creates dest even when source is missing. Each
     * subdirectory is created on the way, and files with the same name are overwritten through
     * copyFileUsingStream. An IOException on any file stops the walk and propagates, and the files
     * already copied stay in place.
     */
    public static void copyFilelist(File source, File dest)throws IOException
    {
		File[] files=null;
    	if(source.exists())
    	{
    		files=source.listFiles();
    	}

		if (!dest.exists())
		{
			dest.mkdirs();
		}
    	if(files !=null)
    	{
    		for(int i=0;i<files.length;i++)
    		{
    			File temp = new File(dest,files[i].getName());
    			if(files[i].isFile())
    			{
    				copyFileUsingStream(files[i], temp);
    			}
    			else
    			{
    				copyFilelist(files[i],temp);
    			}
    		}
    	}
    }
    /**
     * False both for a missing path and for a regular file.
     */
    public static boolean CheckDirectory(String DirectoryPath)
    {
    	File file = new File(DirectoryPath);
    	if(file.isDirectory())
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Replaces any existing regular file at dir with a new empty one. A createNewFile failure is
     * only logged, so callers get the File object either way and must check exists if it matters
     * to them.
     */
    public static File checkFile(String dir)
    {
		FileOperation.deleteFile(dir);
		File file = new File(dir);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Logger.LogError(e.toString());
		}
		return file;
    }
    
    /**
     * Copies through channel transfer; dest is opened without append, so it is truncated first.
     */
    public static void fileChannelCopy(File source,File dest)throws IOException
    {
    	FileInputStream fi = null;
    	FileOutputStream fo = null;
    	FileChannel in = null;
    	FileChannel out = null;
    	try {
    		fi = new FileInputStream(source);
    		fo = new FileOutputStream(dest);
    		in = fi.getChannel();//得到对应的文件通道
    		out = fo.getChannel();//得到对应的文件通道
    		long size = in.size();
    		long position=0;
    		// transferTo may move fewer bytes than requested, so position advances by each
    		// returned count until the whole source size has been written.
    		while(position<size)
    		{
    			position += in.transferTo(position, in.size(), out);//连接两个通道，并且从in通道读取，然后写入out通道
    		}
    		fo.flush();
    	} finally {
		if(null!=fi) fi.close();
		if(null!=in) in.close();

		if(null!=fo) fo.close();
		if(null!=out) out.close();
    	}
    }
    /*
     * 从zip中移除文件
     */
    public static boolean RemoveFileFromZip(String ZipSrc,ArrayList<String> filename_list)
    {
    	// Entries are removed one at a time in list order. The first ZipException stops the loop,
    	// and removals already made stay in the archive. An empty list returns true.
    	boolean bRet=true;
    	ZipFile zipFile=new ZipFile(ZipSrc);
    	for(String list: filename_list)
    	{
    		try
    		{
    			zipFile.removeFile(list);
    		}
    		catch (ZipException e)
    		{
				Logger.LogError(e.toString());
				bRet=false;
				break;
			}
    	}
    	return bRet;
    }
    
    
    /*
     * 将一个ZIP的文件移动到另外一个ZIP中
     */
    public static boolean AddFileFromZipToZip(String SrcApk,String SrcDst,ArrayList<String> filename_list)
    {
    	// SrcApk is only read. Each named entry is streamed out decompressed and written to SrcDst
    	// under the same name and compression method, with the other parameters at zip4j defaults.
    	// The first missing entry or error ends the loop with false, and entries already added
    	// stay in SrcDst.
    	boolean bRet=true;
    	ZipFile Dst_zip = new ZipFile(SrcDst);
        
        ZipFile Src_zip = new ZipFile(SrcApk);

		for (String filename : filename_list) {
			FileHeader fileheader = null;
			try {
				fileheader = Src_zip.getFileHeader(filename);
			} catch (ZipException e1) {
				Logger.LogError("get " + filename + "FileHeader from" + SrcApk + " failed!");
				bRet = false;
				break;
			}
			// zip4j returns null for a name that is not in the archive, so a missing entry is
			// handled the same way as a failed lookup.
			if (fileheader == null) {
				Logger.LogError("get " + filename + "FileHeader from" + SrcApk + " failed!");
				bRet = false;
				break;
			}
			CompressionMethod compressiommethod = fileheader
					.getCompressionMethod();
			// 得到特定文件的输入流
			ZipInputStream inputstream = null;
			try {
				inputstream = Src_zip.getInputStream(fileheader);
			} catch (ZipException e) {
				Logger.LogError(e.toString());
				bRet = false;
				break;
			} catch (IOException e) {
				Logger.LogError(e.toString());
				bRet = false;
				break;
			}

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(compressiommethod); // 设置压缩方式
			parameters.setFileNameInZip(filename); // 文件在zip中的名称

			try
			{
				Dst_zip.addStream(inputstream, parameters);
			} catch (ZipException e)
			{
				Logger.LogError(e.toString());
				bRet = false;
				break;
			} finally {
				// The entry stream is closed whether or not addStream succeeded.
				try {
					inputstream.close();
				} catch (IOException e) {
					Logger.LogError(e.toString());
				}
			}

		}
		return bRet;    
    }
    /**
     * 将多个文件或目录压缩到新的zip中，已存在的zip会先被删除。
     * @param NewApk
     * @param filename_list
     * @return
     */
    public static boolean AddFileToNewZip(String NewApk,ArrayList<String> filename_list)
    {
        Logger.LogInfo("AddFileToNewZip start...");
    	// Stays false until every path has been added, so any early return reports failure and
    	// leaves a partially written zip on disk.
    	boolean bRet=false;
        ZipFile new_apk = null;
        try {
            // A failed delete is only logged, and processing continues.
            File newApkZip = new File(NewApk);
            if(newApkZip.exists()){
                boolean deleteZip = newApkZip.delete();
                Logger.LogInfo("delete zip cache " + deleteZip);
            }
        } catch (Exception e) {
            Logger.LogInfo("AddFileToNewZip delete zip cache " + e.getMessage());
        }

        new_apk = new ZipFile(NewApk);


        for (String filename : filename_list){
            //被加入zip资源文件不存在，直接退出
            if(!fileExists(filename)) {
                Logger.LogError("[AddFileToNewZip]file doesn't exists!please check");
                return bRet;
            }

            File sourceFile=new File(filename);
            ZipParameters parameters = new ZipParameters();

            if(sourceFile.isFile())
            {
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                // 压缩级别
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
                // Only the bare file name becomes the entry name, so /tmp/out/classes.dex ends up
                // at the archive root as classes.dex.
                parameters.setFileNameInZip(sourceFile.getName());

                //将源文件增加到新创建的zip文件中

                try {
                    new_apk.addFile(sourceFile, parameters);
                } catch (ZipException e)
                {
                    Logger.LogError(e.toString());
                    return bRet;
                }
            }

            // Directories go through addFolder with the same deflate settings. A path that exists
            // but is neither a file nor a directory matches neither branch and is skipped.
            if(sourceFile.isDirectory())
            {
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                // 压缩级别
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
                try {
                    new_apk.addFolder(sourceFile,parameters);
                } catch (ZipException e)
                {
                    Logger.LogError(e.toString());
                    return bRet;
                }

            }

        }
        bRet=true;
        Logger.LogInfo("AddFileToNewZip finish...");
        return bRet;
    } 

    public static boolean ExtractFileFromZip(String SrcApk,String fileName,String destPath,String newFileName)
    {
    	// Extracts the single entry fileName into destPath under the name newFileName; the result
    	// is false only on a ZipException.
    	boolean bRet=false;
    	ZipFile zipFile=new ZipFile(SrcApk);
    	try
    	{
    		zipFile.extractFile(fileName, destPath,newFileName);
    		bRet=true;
		} catch (ZipException e)
		{
			Logger.LogError(e.toString()); 
		}
    	return bRet;
    }

	/**
	 * 解压一个压缩文档 到指定位置
	 *
	 * @param srcFile
	 * @param destDirPath
	 * @throws RuntimeException 解压失败会抛出运行时异常
	 */
	public static void unZip(File srcFile, String destDirPath) throws RuntimeException {
		// 记录解压开始的时间
		long start = System.currentTimeMillis();
		// 判断源文件是否存在
		if (!srcFile.exists()) {
			throw new RuntimeException(srcFile.getPath() + "所指文件不存在");
		}
		java.util.zip.ZipFile zipFile = null;
		try {
			zipFile = new java.util.zip.ZipFile(srcFile);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				//如果是文件夹，就创建个文件夹
				if (entry.isDirectory()) {
					// Every entry path, whether a directory or a file, passes through
					// checkEntryInDir before anything is created. A name such as ../x therefore
					// aborts the whole extraction with an IOException, which is rewrapped below.
					String dirPath = destDirPath + "/" + entry.getName();
					File dir = checkEntryInDir(new File(destDirPath + "/"), new File(dirPath));
					dir.mkdirs();
				} else {
					//如果是文件，就先创建一个文件，然后用io流把内容copy过去
					File targetFile = checkEntryInDir(new File(destDirPath + "/"), new File(destDirPath + "/" + entry.getName()));
					//保证这个文件的父文件夹必须要存在
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					targetFile.createNewFile();
					//将压缩文件内容写入到这个文件中
					//关流顺序，先打开的后关闭
					try (InputStream is = zipFile.getInputStream(entry);
							FileOutputStream fos = new FileOutputStream(targetFile)) {
						byte[] buf = new byte[BUFFER_SIZE];
						int len;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					}
				}
			}
			long end = System.currentTimeMillis();
			// The elapsed time is reported through LogError, not LogInfo.
			Logger.LogError("unzip use " + (end - start) + " ms");
		} catch (Exception e) {
			Logger.LogError(e.toString());
			// Any failure, including an entry that resolves outside destDirPath, surfaces as a
			// RuntimeException, and files already written stay on disk.
			throw new RuntimeException("unzip error from ZipUtils", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


    /**
	 * 解压apache zip
     *
     * @param zipFilePath
     * @param extractDirectory
     */
    public static void extractZip(String zipFilePath, String extractDirectory) {

        // Reads the entries one after another from the raw file stream with Commons Compress.
        // Every target path is checked by checkEntryInDir, and failures become a RuntimeException,
        // as in unZip.
        InputStream inputStream = null;
        try {
            Path filePath = Paths.get(zipFilePath);
            inputStream = Files.newInputStream(filePath);
            ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();
            ArchiveInputStream archiveInputStream = archiveStreamFactory.createArchiveInputStream("zip", inputStream);

            ArchiveEntry archiveEntry = null;
            while ((archiveEntry = archiveInputStream.getNextEntry()) != null) {

                Path path = Paths.get(extractDirectory, archiveEntry.getName());
                File file = checkEntryInDir(Paths.get(extractDirectory).toFile(), path.toFile());
                if (archiveEntry.isDirectory()) {
                    if (!file.isDirectory()) {
                        file.mkdirs();
                    }
                } else {
                    File parent = file.getParentFile();
                    if (!parent.isDirectory()) {
                        parent.mkdirs();
                    }

                    // Files.newOutputStream creates or truncates the target, and IOUtils.copy
                    // reads only the current entry's data from archiveInputStream.
                    try (OutputStream outputStream = Files.newOutputStream(path)) {
                        IOUtils.copy(archiveInputStream, outputStream);
                    }
                }
            }
        }catch (Exception e) {
            Logger.LogError(e.toString());
            throw new RuntimeException("unzip error from ZipUtils", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    
    /**
     * Compares canonical paths, which resolves .. and symbolic links, and accepts the target only
     * when it equals the base or sits below it. The trailing separator in prefix matters: with
     * base /data/out, /data/out2/a does not start with /data/out/ and is rejected, while
     * /data/out/a passes.
     */
    private static File checkEntryInDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + target.getPath());
        }
        return target;
    }

    /**
     * Tries three extractors in turn: zip4j, then Commons Compress through extractZip, then
     * java.util.zip through unZip. Only a ZipException from zip4j starts the fallback chain, and a
     * later extractor writes over whatever an earlier failed attempt left in destPath. Returns
     * false only after all three have failed.
     */
    public static boolean ExtractAllFiles(String SrcApk,String destPath)
    {
    	try {

			ZipFile zipFile = new ZipFile(SrcApk);
			zipFile.extractAll(destPath);

		} catch (ZipException e) {
			Logger.LogError(e.toString());
			Logger.LogError("try ExtractAll again apache compress");
			try {
				extractZip(SrcApk, destPath);
			} catch (Exception zipException) {
			    Logger.LogError(zipException.toString());
				Logger.LogError("try ExtractAll again java zip");
				File srcapk = new File(SrcApk);
				try {
					unZip(srcapk, destPath);
				} catch (Exception unzip_e) {
                    Logger.LogError(unzip_e.toString());
					return false;
				}
			}
		}
    	return true;
    }

    /*
     *添加一个目录到zip
     */
    public static boolean AddDirectoryToNewZip(String NewApk,String DirectoryPath)
    {

    	// Unlike AddFileToNewZip, this method does not delete an existing file at NewApk first, so
    	// zip4j adds the folder to any archive already there.
    	boolean bRet=false;
    	ZipFile new_apk = new ZipFile(NewApk);
    	ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		// 压缩级别
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
    	try {
    		new_apk.addFolder(new File(DirectoryPath),parameters);
		} catch (ZipException e)
		{
			Logger.LogError(e.toString());
			return bRet;
		}
    	bRet=true;
	    	return bRet;
    }
    /*
     * 从路径中获取文件名
     */
    public static String GetFileNameFromPath(String path)
    {
    	File file=new File(path);
    	return file.getName();
    }
    public static String GetFilePathwithoutsuffix(String path)
    {
		// Cuts at the last dot: /a/app.apk gives /a/app. With no dot, a warning is logged and the
		// path is returned unchanged.
		int endIndex=path.lastIndexOf(".");
		if(endIndex==-1){
			Logger.LogWarn("Apk file not end with .apk");
			return path;
		}
    	return path.substring(0, path.lastIndexOf("."));
    }
    
    /*
     * 从文件全路径中获取文件的上层目录
     */
    public static String GetFilePath(String path)
    {
    	// Keeps everything up to and including the last File.separator: /a/b/c.apk gives /a/b/.
    	// With no separator, lastIndexOf gives -1 and the result is an empty string.
    	return path.substring(0, path.lastIndexOf(File.separator)+1);
    }
    /*
     * 根据路径获取文件
     */
    public static File GetFile(String filePath)
    {
    	// Returns null for a null or missing path, so a caller tests existence and gets the File
    	// in one call.
    	if(filePath==null)
    		return null;
    	
    	File file=new File(filePath);
        if(file.exists())
    	{
    	   return file;
    	}
        return null;
    }
    
    
    /*
     * 返回文件后缀
     */
    public static String GetFileSuffix(String fileName)
    {
    	// Returns the text after the last dot: app.apk gives apk. With no dot, lastIndexOf is -1,
    	// so the whole name comes back.
    	return fileName.substring(fileName.lastIndexOf(".")+1);
    }
    
    /*
     * 创建文件夹
     */
    public static boolean createDir(String destDirName)
    {
    	File dir=new File(destDirName);
    	// mkdirs also returns false when the directory already exists, so false does not always
    	// mean failure.
    	if(dir.mkdirs())
    		return true;
    	else
    	    return false;
    }
    /*
     * 将指定的单个文件添加到指定的zip file entry(zip中的相对路径)
     */
    public static boolean AddFileToZip(String zip_path,String file_in_zip_path,String file_path)
    {
        // The entry name inside the zip is given explicitly, so the directory layout of file_path
        // does not matter. zip4j's ZipException is an IOException, so it is caught here too and
        // reported as false.
        try{
        	ZipParameters parameters = new ZipParameters();
        	parameters.setFileNameInZip(file_in_zip_path);
        	new ZipFile(zip_path).addFile(file_path, parameters);
 
    		System.out.println("Done");
    		return true;
           }catch(IOException ex){
           ex.printStackTrace();
           }
        return false;
    }
    
    
    public static void RemoveDirectoryFromZip(String strEncodeApk,String removeDir) throws IOException {
    	try {
        	ZipFile zipFile = new ZipFile(strEncodeApk);
            List<FileHeader> headersList = zipFile.getFileHeaders();
            ArrayList<String> removeHeaderNames=new ArrayList<String>();
            for (FileHeader subHeader : headersList)
            {
           		String subHeaderName = subHeader.getFileName();
           		// Matches entry names by prefix: with removeDir lib/, lib/a.so and lib/x86/b.so
           		// are removed, but the lib/ entry itself is kept.
           		if(subHeaderName.startsWith(removeDir)&&!subHeaderName.equals(removeDir))
           		{
           			removeHeaderNames.add(subHeaderName);
           			
           			Logger.LogError("remove file subHeaderName :" +subHeaderName); 	          
           		}
            }
            
            // Removal runs in a second pass over the collected names, so the header list is not
            // being iterated while removals rewrite the archive.
            for (String headerNameString:removeHeaderNames) 
            {
            	Logger.LogError("remove file :" +headerNameString); 	          
            	zipFile.removeFile(headerNameString);
			}
		} catch (Exception e) {
			Logger.LogError("Exception is:" + e.getMessage());
			throw e;
		}
    }
    
    /**
     * Lists the files of strMiniPackedApk that are new or changed compared with strMiniApk: a name
     * that is absent from strMiniApk, or present there with a different CRC, is added. Example: if
     * strMiniApk holds a.dex with CRC 1 and strMiniPackedApk holds a.dex with CRC 2 plus b.so,
     * both names are returned. Directory entries are ignored, and each lookup scans the whole
     * header list.
     */
    public static ArrayList<String> GetChangedFileBetweenZip(String strMiniApk,String strMiniPackedApk) {
    	ArrayList<String> AddFileList=new ArrayList<String>();
    	try {
    	try {
        	ZipFile miniFile = new ZipFile(strMiniApk);
        	ZipFile miniPackedFile = new ZipFile(strMiniPackedApk);
        	List<FileHeader> miniPackedheadersList = miniPackedFile.getFileHeaders();
        	List<FileHeader> miniheadersList = miniFile.getFileHeaders();

        	for(FileHeader packedHeader:miniPackedheadersList) {
				if(packedHeader.isDirectory())
					continue;
				boolean notFound=true;
				String subPackedHeaderName = packedHeader.getFileName();
				for (FileHeader subHeader:miniheadersList)
				{
					if (subHeader.isDirectory())
						continue;
					String subHeaderName = subHeader.getFileName();

					if(subPackedHeaderName.equals(subHeaderName))
					{
						if(packedHeader.getCrc()!=subHeader.getCrc())
						{
							notFound=false;
							AddFileList.add(subPackedHeaderName);
						}
						else
						{
							notFound=false;
						}
						break;
					}
				}
				if(notFound)
				{
					AddFileList.add(subPackedHeaderName);
				}
			}
		} catch (Exception e) {
        	Logger.LogError("Exception is:" + e.getMessage().toString());
		}
    	} catch (Throwable e) {
    		// 出错时（包括记录日志失败）返回已收集的结果
    	}

    	return AddFileList;
	}
    
    /**
     * The reverse check of GetChangedFileBetweenZip: returns the names of files in strMiniApk that
     * have no file of the same name in strMiniPackedApk. CRCs are not compared.
     */
    public static ArrayList<String> GetDeletedFileBetweenZip(String strMiniApk,String strMiniPackedApk) {
    	ArrayList<String> DelFileList=new ArrayList<String>();
    	try {
    	try {
        	ZipFile miniFile = new ZipFile(strMiniApk);
        	ZipFile miniPackedFile = new ZipFile(strMiniPackedApk);
        	List<FileHeader> miniPackedheadersList = miniPackedFile.getFileHeaders();
        	List<FileHeader> miniheadersList = miniFile.getFileHeaders();

        	for(FileHeader subHeader:miniheadersList) {
				if(subHeader.isDirectory())
					continue;
				boolean notFound=true;
				String subHeaderName = subHeader.getFileName();
				for (FileHeader packedHeader:miniPackedheadersList)
				{
					if (packedHeader.isDirectory())
						continue;
					String subPackedHeaderName = packedHeader.getFileName();

					if(subHeaderName.equals(subPackedHeaderName))
					{
						notFound=false;
						break;
					}
				}
				if(notFound)
					DelFileList.add(subHeaderName);
			}
		} catch (Exception e) {
        	Logger.LogError("Exception is:" + e.getMessage().toString());
		}
    	} catch (Throwable e) {
    		// 出错时（包括记录日志失败）返回已收集的结果
    	}
    	return DelFileList;
	}
    /**
     * Collects the ABI folder names found in entries under base/lib, each name at most once, in
     * the order first seen and with its trailing slash. The slash in each pattern keeps matches
     * exact: base/lib/armeabi-v7a/libx.so contains armeabi-v7a/ but not armeabi/.
     */
    public static ArrayList<String> GetAabArch(String strMiniApk) {
		String[] strCpu ={"armeabi/","armeabi-v7a/","arm64-v8a/","x86/","x86_64/","mips/","mips64/"};
    	ArrayList<String> AabArch=new ArrayList<String>();
    	try {
    	try {
        	ZipFile miniFile = new ZipFile(strMiniApk);
        	List<FileHeader> miniheadersList = miniFile.getFileHeaders();

        	for(FileHeader subHeader:miniheadersList) {
				if(!subHeader.getFileName().startsWith("base/lib"))
					continue;
				for(String arch:strCpu) {
					if (subHeader.getFileName().indexOf(arch) != -1) {
						if (!AabArch.contains(arch)) {
							AabArch.add(arch);
						}
					}
				}
			}
		} catch (Exception e) {
        	Logger.LogError("Exception is:" + e.getMessage().toString());
		}
    	} catch (Throwable e) {
    		// 出错时（包括记录日志失败）返回已收集的结果
    	}
    	return AabArch;
	}

	/**
	 * Runs ExtractAllFiles. If that fails on a Linux host, it retries with the unzip command (-o
	 * overwrites without prompting) and logs each line that Util.RunCommand returns.
	 */
	public static void main(String[]args)
	{
		String strEncodeZip="";
		String destString="";
		if(FileOperation.ExtractAllFiles(strEncodeZip,destString))
		{
			Logger.LogInfo("Success! The new directory path is: " + destString); 
			 System.out.println("Success! The new directory path is: " + destString); 
		}
		else
		{
			Logger.LogError("[ast protect] ExtractAll failed ! zip path is "+strEncodeZip); 
			if(Util.GetOSName().indexOf("linux") >=0 )
			{
				ArrayList<String> cmdLine = new ArrayList<String>();
				cmdLine.add("unzip");
				cmdLine.add("-o");
				cmdLine.add("-d");	
				cmdLine.add(destString);
				cmdLine.add(strEncodeZip);
				
				ArrayList<String> output =Util.RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
				for(String string:output)
				{
					Logger.LogError(string);
				}
			}
		}
	}
}
