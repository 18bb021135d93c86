/*
 * Converts strings to and from gzip bytes as UTF-8 text and wraps both directions in Base64 for
 * text transport. Failures never throw: decompression yields an empty string, and compression
 * yields null, which compressToBase64 turns into an empty string.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class GzipUtil
{

	public static String decompress(byte[] bytes)
	{
		String res = "";
		try
		{
			GZIPInputStream gis = new GZIPInputStream(
					new ByteArrayInputStream(bytes));
			res = IOUtils.toString(gis, "UTF-8");
			IOUtils.closeQuietly(gis);
		} catch (Exception e)
		{
			Logger.LogError("gzip decomress error!");
		}
		return res;
	}

	public static String decompressBase64(String s)
	{
		String res = "";
		try
		{
			res = decompress(Base64.decodeBase64(s));
		} catch (Exception e)
		{
			Logger.LogError("gzip decomress error!");
		}
		return res;
	}

	public static byte[] compress(String s)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(s.getBytes("UTF-8"));
			// Closing the gzip stream writes its trailer, so bos holds complete gzip data only
			// after this call.
			gos.close();
			return bos.toByteArray();
		} catch (Exception e)
		{
			Logger.LogError("gzip compress error!");
			return null;
		}
	}

	public static String compressToBase64(String s)
	{
		byte[] bs = compress(s);
		if (bs != null)
		{
			return Base64.encodeBase64String(bs);
		} else
		{
			return "";
		}
	}
}
