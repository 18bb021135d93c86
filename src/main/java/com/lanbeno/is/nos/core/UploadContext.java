/*
 * Holds the state of one chunked upload: file size, chunk size, a reusable one-chunk buffer, byte
 * position, chunk count, completion flag, a request context string and a URL template. updateChunk
 * moves this state forward after each chunk, and formatUploadUrl builds the next request URL from
 * it.
 */
package com.lanbeno.is.nos.core;

import java.nio.ByteBuffer;

public class UploadContext {
	private String profile;
	private long fileSize = 0;
	/**
	 * The default is 4 MiB (4194304 bytes), but the only constructor always replaces it.
	 */
	private int chunkSize = 1024 * 1024 * 4;
	private long position = 0;
	private int chunkIndex = 0;
	private boolean isCompleted = false;
	private ByteBuffer bb = null;
	private String nosReqContext = "";
	private String uploadUrl = null;
	private String uploadToken;
	
	public UploadContext(String profile,long fileSize, int chunkSize, String uploadToken,String uploadUrl){
		this.profile = profile;
		this.fileSize=fileSize;
		this.chunkSize=chunkSize;
		this.uploadToken = uploadToken;
		this.uploadUrl = uploadUrl;
		// The buffer is allocated once at chunkSize bytes and then reused; bbClear and bbFlip
		// switch it between filling and reading.
		bb = ByteBuffer.allocate(chunkSize);
	}
	
	

	public int getChunkSize() {
		return chunkSize;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean completed) {
		isCompleted = completed;
	}
	
	
	/**
	 * Returns the whole backing array of chunkSize bytes, so for a short last chunk callers must
	 * use the buffer's limit rather than the array length.
	 */
	public byte[] toArray(){
		return bb.array();
	}
	
	public void bbFlip(){
		bb.flip();
	}
	
	public void bbClear(){
		bb.clear();
	}
	
	
	public ByteBuffer byteBuffer(){
		return bb;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	

	public String getNosReqContext() {
		return nosReqContext;
	}

	public void setNosReqContext(String nosReqContext) {
		this.nosReqContext = nosReqContext;
	}
	
	
	/**
	 * uploadUrl must be a String.format template that takes position, the finished flag and the
	 * context, in that order.
	 */
	public String formatUploadUrl(boolean isFinished){
		return String.format(this.uploadUrl, this.position,isFinished,this.nosReqContext);
	}
	


	public String getProfile() {
		return profile;
	}



	public String getUploadToken() {
		return uploadToken;
	}
	
	
	/**
	 * Call once per chunk sent, with position as the new absolute offset; chunkIndex rises by one
	 * each time. For example, after the first 4194304-byte chunk, updateChunk(4194304, false, ctx)
	 * leaves chunkIndex at 1.
	 */
	public void updateChunk(long position,boolean isCompleted,String nosReqContext){
		this.position=position;
		this.chunkIndex++;
		this.isCompleted=isCompleted;
		this.setNosReqContext(nosReqContext);
	}
	
	
	
	
}
