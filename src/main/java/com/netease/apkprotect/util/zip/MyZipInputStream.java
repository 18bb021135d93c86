package com.netease.apkprotect.util.zip;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Reads the entries of a ZIP file by walking its central directory and the
 * matching local file headers with a RandomAccessFile.
 */
public class MyZipInputStream implements MyZipConstants{

    private ZipEntry entry;//存放最近读取的局部文件头
    private ZipEntry Central_directory;//存放最近读取的文件的中央目录中的内容
    private int flag;//存放General Purpose Bit Flag
    private int version_extract;//存放version needed to extract
    private long remaining;
    private byte[] tmpbuf = new byte[512];
    private boolean closed = false;
    private boolean entryEOF = false;

    private String ZipPath;

    /**
     * Read once when the class loads.
     */
    private static final String fileEncoding =
        System.getProperty("sun.zip.encoding");


    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Creates a new MyZipInputStream to read the specified file.
     */
    public MyZipInputStream(String strPath) throws IOException {
        ZipPath = strPath; 
		try {
			// A missing end record raises an unchecked exception, an I/O error is passed on; either
			// way the file is closed first.
			if( !Get_offset_of_first_CEN_header() ) throw new NullPointerException("Can't Get_offset_of_first_CEN_header");
		} catch (IOException | RuntimeException e) {
			if (randomFile != null) randomFile.close();
			throw e;
		}
    }
	
	/**
	 * Reads the next ZIP file entry and positions the stream at the beginning
     * of the entry data. 
     * @return the next ZipEntry, or null if there are no more entries
     * @exception ZipException if a ZIP file error has occurred
     * @exception IOException if an I/O error has occurred
     */
    public ZipEntry getNextEntry() throws IOException {
        ensureOpen();
		// closeEntry only sets a flag; the next entry is located from the central directory, so
		// unread data need not be skipped.
		if (entry != null) {
            closeEntry();
        }
        if(total_number_of_entries > entry_num)
        {
        	
        	// Status 0 or 1 means a bad or cut-short central directory record.
        	if(GetEntryInfo()!=2)//Get the information recorded in the next center directory
        		throw new ZipException("invalid central directory header");
        	entry_num++;
        	if ((entry = readLOC(offset_of_local_header)) == null) 
        		return null;
        	
        	// The size comes from the central directory because local header sizes can be zero
        	// when flag bit 3 is set.
        	remaining=Central_directory.getCompressedSize();
        	entryEOF = false;
            return entry;
        }else
        	return null;
    }

	/**
     * 返回 flag
     * @return int
     */
	public int GetFlag(){
		return flag;
	}
	
	/**
     * 返回 version_extract
     * @return version_extract
     */
	public int GetVersionExtract(){
		return version_extract;
	}
	
	/**
     * 返回 中央目录文件头的 flag
     * @return Flag
     */
	public int Get_Central_Flag(){
		return central_flag;
	}
	
	/**
     * 返回 "Version needed to extract (minimum)"
     * @return int
     */
	public int Get_Central_VersionExtract(){
		return central_version_extract;
	}
	
	/**
     * 返回 "version made by"
     * @return int
     */
	public int Get_Central_Version(){
		return central_version;
	}
	
	/**
     * 返回 external file attributes的值		这里需要返回长整型 ，超出了整数大小
     * @return long
     */
	public long Get_external_attributes(){
		return central_external_attributes;
	}
	
	/**
     * 返回getNextEntry()得到的、最近读取的文件的中央目录中的内容
     * @return ZipEntry
     */
	public ZipEntry Get_Central_directory(){
		return Central_directory;
	}
	
	RandomAccessFile randomFile;
	long commentlength;
	byte[] comment;
	
	long offset_of_central_directory_record = 0;
	long offset_of_first_CEN_header = 0;
	long offset_of_Next_CEN_header = 0;
	long total_number_of_entries = 0;
	long offset_of_local_header=0;
	long entry_num=0;//当前的中央目录文件头

	private int central_flag;
	private int central_version;
	private int central_version_extract;
	private long central_external_attributes;
	
	private boolean Get_offset_of_first_CEN_header() throws IOException {
		
		randomFile = new RandomAccessFile(ZipPath, "r");

		byte[] comment_length=new byte[2];//获取注释长度
		byte[] bytes = new byte[ENDHDR];
		byte[] ENDHDR_Comment = new byte[ENDHDR+65535];//注释长度太长时
		int byteread = 0;
		
		long fileLength= randomFile.length();
		
		randomFile.seek(fileLength-2);//设置偏移，定位到注释长度部分
		byteread = randomFile.read(comment_length);
		// Both trailing bytes zero means an empty comment, so the end record fills the last 22
		// bytes.
		if((comment_length[0] == 0 & comment_length[1]==0))//注释长度为0，定位被结束标志头处
		{
			randomFile.seek(fileLength-ENDHDR);
			byteread = randomFile.read(bytes);
			if(bytes[0]==80 && bytes[1]==75 && bytes[2]==5 && bytes[3]==6)
				offset_of_central_directory_record = fileLength-ENDHDR;
		}
		else//注释长度不为0，从后向前读取最多65535字节注释加上22个字节的 ENDHDR
		{
			// The end record is 22 bytes plus up to 65535 comment bytes, so the search window
			// starts that far back, clamped to 0 for short files.
			long start = Math.max(0L, fileLength-ENDHDR-65535);
			randomFile.seek(start);
			byteread = randomFile.read(ENDHDR_Comment);
			// The last signature match in the window is taken, since entry data before the end
			// record may hold the same bytes; i+3<byteread keeps the compare inside the bytes read.
			for(int i=byteread-4;i>=0;i--)//查找结束标志头
				if(ENDHDR_Comment[i]==80 && ENDHDR_Comment[i+1]==75 && ENDHDR_Comment[i+2]==5&&ENDHDR_Comment[i+3]==6 )
				{
					offset_of_central_directory_record = start + i;
					break;
				}
		}
		
		// If no signature was found the offset stays 0, and the check below returns false unless
		// the record truly starts the file.
		randomFile.seek(offset_of_central_directory_record);
		randomFile.readFully(bytes, 0, ENDHDR);
		if(  get32(bytes,0) != 0x06054b50L  )//从此处开始，获取中央目录文件头偏移
		{
			 return false;
		}
		// End record fields: total entries at 10, central directory offset at 16, comment length
		// at 20, all little-endian.
		total_number_of_entries = get16(bytes,10);
		offset_of_first_CEN_header = get32(bytes,16);//中央目录文件头偏移
		commentlength = get16(bytes,20);
		if(commentlength > 0){
			comment = new byte[(int)commentlength];
			// The comment follows the 22-byte record directly, where readFully left the pointer.
			randomFile.readFully(comment,0,(int)commentlength);
		}
		
		//第一个中央目录文件头位置偏移
		offset_of_Next_CEN_header = offset_of_first_CEN_header;
		return true;
    }
	
	/*
	 * 通过中央目录文件头结构，获取其各部分值，并获取局部文件头偏移值、新的下一个中央目录文件头的偏移值
	 * @return status
     */
	private int GetEntryInfo() throws IOException
	{
		// Status 1 means the fixed 46-byte header would pass the end of file, 0 a bad signature, 2
		// success.
		if ( offset_of_Next_CEN_header+46 > randomFile.length() ) return 1;
		randomFile.seek( offset_of_Next_CEN_header );
		randomFile.readFully(tmpbuf, 0, 46);
		if (get32(tmpbuf,0) != 0x02014b50L)//判断中央目录文件头标记
		{
			return 0;
		}
		central_version = get16(tmpbuf,4);
		central_version_extract = get16(tmpbuf,6);
		central_flag = get16(tmpbuf,8);
		// Read as a 32-bit unsigned long so values with the top bit set stay positive.
		central_external_attributes = get32(tmpbuf,38);
		int filenamelen = get16(tmpbuf,28);
		// The shared name buffer doubles until the name fits, e.g. 256 becomes 512 for a 300-byte
		// name; it never shrinks.
		int blen = b.length;
        if (filenamelen > blen) {
            do {
                blen = blen * 2;
            } while (filenamelen > blen);
            b = new byte[blen];
        }
        randomFile.readFully(b, 0, filenamelen);

		String name = getFileName(b, filenamelen);//取得文件名
        Central_directory = createZipEntry(name);
        
        int temp_flag=get16(tmpbuf, 8);//取得flag的值
        if ((temp_flag & 1) == 1)//后1位不为0时，抛出异常
            throw new ZipException("encrypted ZIP entry not supported");
        Central_directory.setMethod(get16(tmpbuf, 10));//写入压缩方式
        long longtime1 = get32(tmpbuf, 12);
        // A zero DOS time leaves the entry time unset.
        if (longtime1 != 0) {//时间为0时不设置
            long longtime2 = dosToJavaTime(longtime1);
            Central_directory.setTime(longtime2);
        }
        Central_directory.setCrc(get32(tmpbuf, 16));   //写入CRC-32校验
        Central_directory.setCompressedSize(get32(tmpbuf, 20));//写入压缩后大小
        Central_directory.setSize(get32(tmpbuf, 24));//写入未压缩前大小
        offset_of_local_header = get32(tmpbuf, 42);//获取局部文件头偏移
        
        //extra filed length, get the field from extra
        int extralen = get16(tmpbuf,30);
        if (extralen > 0) {
            byte[] bb = new byte[extralen];
            randomFile.readFully(bb, 0, extralen);
            Central_directory.setExtra(bb);
            // 0xFFFFFFFF marks a ZIP64 offset; it is taken only when the first extra block has ID
            // 1 and size 8, and only its low four bytes are read.
            if(offset_of_local_header == 0xFFFFFFFFL)//从ZIP64扩展字段获取局部文件头偏移
            {
            	int headId=get16(bb,0);//head ID
    			int sizeOfExtra=get16(bb,2);//Size of the block
    			long offset=get32(bb,4);//Relative Header Offset
    			if(headId==0x0001 && sizeOfExtra==8)
    				offset_of_local_header=offset;
            }
        }

        //comment length and write it to comment filed
        int commentlen = get16(tmpbuf,32);
        if (commentlen > 0) {
            byte[] bb = new byte[commentlen];
            randomFile.readFully(bb, 0, commentlen);
            // The entry comment is decoded with the platform default charset.
            Central_directory.setComment(new String(bb));//写词条注释内容
        }
		// Next header lies past the fixed part, name, extra and comment; e.g. a 10-byte name with
		// no extra or comment moves it 56 bytes.
		offset_of_Next_CEN_header = offset_of_Next_CEN_header + 46 + filenamelen + extralen + commentlen;//新的中央目录文件头偏移
		return 2;
	}
	
	public byte[] GetComment(){
		return comment;
	}
	
    /**
     * Marks the current ZIP entry as finished.
     * @exception IOException if the stream has been closed
     */
    public void closeEntry() throws IOException {
        ensureOpen();
    	entryEOF = true;
    }

    /**
     * Returns 0 after EOF has reached for the current entry data,
     * otherwise always return 1.
     * <p>
     * Programs should not count on this method to return the actual number
     * of bytes that could be read without blocking.
     *
     * @return     1 before EOF and 0 after EOF has reached for the current
     *             entry.
     * @exception  IOException  if an I/O error occurs.
     *
     */
    public int available() throws IOException {
        ensureOpen();
        if (entryEOF) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Reads raw (still compressed) data of the current ZIP entry into an array of bytes.
     *
     * @param b the buffer into which the data is read
     * @return the actual number of bytes read, or -1 if the end of the
     *         entry data is reached
     * @exception  ZipException if a ZIP file error has occurred
     * @exception  IOException if an I/O error has occurred
     */
    public int myread(byte[] b) throws IOException
    {
        ensureOpen();
        if (entry == null) {
            return -1;
        }
        // When the entry's bytes are used up the entry is cleared, so later calls return -1 until
        // getNextEntry runs.
        if (remaining <= 0) {
	        entryEOF = true;
	        entry = null;
	        return -1;
        }
        int len = b.length;
        // The cast is within int range because len never exceeds b.length.
        if (len > remaining) {
            len = (int)remaining;
        }
		randomFile.readFully(b, 0, len);
		if (len == -1) {
		    throw new ZipException("unexpected EOF");
		}
		remaining -= len;
		return len;
    }

    public int readEnd(byte[] b) throws IOException
    {
        int len = b.length;
        randomFile.readFully(b, 0, len);
        long sig = get32(b, 0);
        // 0x08074b50 is the data descriptor signature; b must hold at least four bytes.
        if( sig != 0x8074b50 )
            return 0;
        else
        {
            return 1;
        }
    }

    /**
     * Closes the ZIP file.
     * @exception IOException if an I/O error has occurred
     */
    public void close() throws IOException {
        if (!closed) {
	        closed = true;
	        
            randomFile.close();
        }
    }

    private byte[] b = new byte[256];

    /*
     * Reads local file (LOC) header for next entry.
     */
    private ZipEntry readLOC(long offest) throws IOException {
    	// Seeks to offset_of_local_header as set by the latest GetEntryInfo call.
    	randomFile.seek(offset_of_local_header);
    	randomFile.readFully(tmpbuf, 0, 30);
        // get the entry name and create the ZipEntry first
        if (get32(tmpbuf, 0) != 0x04034b50L) {
            return null;
        }
        int len = get16(tmpbuf,26);
        int blen = b.length;
        if (len > blen) {
            do {
                blen = blen * 2;
            } while (len > blen);
            b = new byte[blen];
        }
        // The file pointer is left right after the name and, below, after the extra field, so once
        // this returns it sits at the first byte of entry data, which myread reads from.
        randomFile.readFully(b, 0, len);

        String name = getFileName(b, len);
        ZipEntry e = createZipEntry(name);
		
		
        version_extract = get16(tmpbuf,4);
        flag = get16(tmpbuf,6);
        // Bit 0 if set, indicates that the file is encrypted, but we don't
        // support encrypted files yet, so bail.
        if ((flag & 1) == 1) {
            throw new ZipException("encrypted ZIP entry not supported");
        }
        e.setMethod(get16(tmpbuf, 8));
        long longtime1 = get32(tmpbuf, 10);
        if (longtime1 != 0) {
            long longtime2 = dosToJavaTime(longtime1);
            e.setTime(longtime2);
        }
        e.setCrc(get32(tmpbuf, 14));
        e.setCompressedSize(get32(tmpbuf, 18));
        e.setSize(get32(tmpbuf, 22));

        // extra field length, get the extra field and bytes
        len = get16(tmpbuf, 28);
        if (len > 0) {
            byte[] bb = new byte[len];
            randomFile.readFully(bb, 0, len);
            e.setExtra(bb);
        }

        return e;
    }

	
	/**
	 * 
	 * Attemps to read JAR encoded UTF8
	 */
	private static String getUTF8String(byte[] b, int off, int len) {
		// The first pass validates and counts chars, the second decodes; only one- to three-byte
		// sequences are accepted.
		int count = 0;
		int max = off + len;
		int i = off;
		while (i < max) {
		    int c = b[i++] & 0xff;
		    switch ( c >> 4 )    {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			    // 0xxxxxxx
			    count++;
			    break;
			case 12: case 13:
			    // 110xxxxx  10xxxxxx
			    if ((b[i++] & 0xc0) != 0x80) {
				throw new IllegalArgumentException();
			    }
			    count++;
			    break;
			case 14:
			    // 1110xxxx  10xxxxxx 10xxxxxx
			    if (((b[i++] & 0xc0) != 0x80) ||
				((b[i++] & 0xc0) != 0x80)) {
				throw new IllegalArgumentException();
			    }
			    count++;
			    break;
			default:
			    throw new IllegalArgumentException();
		    }
		}

		// The buffer is larger than len, so a sequence cut short reads past max without failing
		// and is caught here.
		if (i != max) {
		    throw new IllegalArgumentException();
		}

		char[] cs = new char[count];
		i = 0;
		while (off < max) {
		    int c = b[off++] & 0xff;
		    switch ( c >> 4 ) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
			    // 0xxxxxxx
			    cs[i++] = (char)c;
			    break;
			case 12: case 13:
			    // 110xxxxx  10xxxxxx
			    cs[i++] = (char)(((c & 0x1f) << 6) | (b[off++] & 0x3f));
			    break;
			case 14:
			    // 1110xxxx  10xxxxxx 10xxxxxx
				{
			        int t = (b[off++] & 0x3f) << 6;
				    cs[i++] = (char)(((c & 0x0f) << 12) |
						 t |
						 (b[off++] & 0x3f));
				}
			    break;
			default:
			    throw new IllegalArgumentException();
		    }
		}
		return new String(cs, 0, count);
    }

	/*
     * Creates a new ZIP entry for the given name.
     */
    protected ZipEntry createZipEntry(String name) {
        return new ZipEntry(name);
    }

	/*
     * Fetches unsigned 16-bit value from byte array at specified offset.
     * The bytes are assumed to be in Intel (little-endian) byte order.
     */
    private static final int get16(byte b[], int off) {
		// Masking with 0xff undoes Java's signed byte.
		return (b[off] & 0xff) | ((b[off+1] & 0xff) << 8);
    }

    /*
     * Fetches unsigned 32-bit value from byte array at specified offset.
     * The bytes are assumed to be in Intel (little-endian) byte order.
     */
    private static final long get32(byte b[], int off) {
		// The cast to long keeps the top bit from sign-extending: bytes FF FF FF FF give
		// 4294967295, not -1.
		return get16(b, off) | ((long)get16(b, off+2) << 16);
    }

    /*
     * Converts DOS time to Java time (number of milliseconds since epoch).
     */
    private static long dosToJavaTime(long dtime) {
        // DOS packs year-1980, month 1-12 and day in the high half, hour, minute and seconds/2 in
        // the low half; Date wants year-1900 and a 0-based month, in local time.
        Date d = new Date((int)(((dtime >> 25) & 0x7f) + 80),
                          (int)(((dtime >> 21) & 0x0f) - 1),
                          (int)((dtime >> 16) & 0x1f),
                          (int)((dtime >> 11) & 0x1f),
                          (int)((dtime >> 5) & 0x3f),
                          (int)((dtime << 1) & 0x3e));
        return d.getTime();
    }


    private String getFileName(byte[] b, int len) throws IOException {
        String name;
        try {
            // With sun.zip.encoding set, "default" means the platform charset, any other value a
            // named charset.
            if (fileEncoding != null && !fileEncoding.equals(""))
            {
		        if (fileEncoding.equalsIgnoreCase("default")) {
		        	name=new String(b, 0, len);
                }
                else {
			        try {
			          	name = new String(b, 0, len, fileEncoding);
			        } catch(UnsupportedEncodingException UEE) {
					throw new ZipException("Unable to encode entry name " +
					        "(sun.zip.encoding is " +
					        fileEncoding + ")");
                    }
                }
            }
            else {
		    name=getUTF8String(b, 0, len);
            }
        } catch(IllegalArgumentException e) {
			// Invalid UTF-8 falls back to sun.zip.altEncoding; if that is unset the original
			// exception is rethrown.
			String altEncoding =
			System.getProperty("sun.zip.altEncoding");
                       if(altEncoding == null || altEncoding.equals("")) throw e;
                       if (altEncoding.equalsIgnoreCase("default")) {
			       	   name=new String(b, 0, len);
			       }
			       else {
				try {
                       	name = new String(b, 0, len, altEncoding);
                        } catch(UnsupportedEncodingException UEE) {
			    throw new ZipException("Unable to encode entry name " +
		                    "(sun.zip.altEncoding is " +
				    altEncoding + ")");
                     }
                }
        }
		return name;
    }


}
