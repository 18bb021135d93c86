/*
 * Deletes each listed path through FileOperation.deleteFile and reports every path that could not
 * be removed at both error and info level; missing paths count as removed.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;

import java.util.ArrayList;

public class FileUtils
{
	public static void delete(ArrayList<String> fileList)
	{
		
		if(!fileList.isEmpty())
		{
			for(String string:fileList)
			{
				if(!FileOperation.deleteFile(string))
				{
					Logger.LogError("delete temp file:"+string+" failed!please delete the file manually!");
					Logger.LogInfo("delete temp file:"+string+" failed!please delete the file manually!");
				}
					
			}
		}
	}
}
