/*
 * Serializable value object that carries one download's settings and progress between the caller
 * and DownloadService inside Intent extras. Its defaults matter: isEnd starts true so a new
 * instance can be passed to startDownloadFile, and error starts true until something clears it.
 */
package com.pridefen.multidownload.entitis;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * Service 与调用方之间通信的参数实体类
 */
@Keep
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;// 下载id
	private String url;//下载地址
	private String fileName;//文件名
	private String saveDir;//保存路径
	/**
	 * This is the number of chunks the file is split into when no saved chunks exist;
	 * DownloadService divides the length by it.
	 */
	private int threadCount=1;//下载线程数（默认1个线程）
	private long length;//长度
	private long finished;//已经下载的长度
	/**
	 * This value is in seconds and is multiplied by 1000 for the connect timeout; the read timeout
	 * is fixed separately.
	 */
	private int timeOut=20;//超时时间(秒)
	private boolean error=true; // 是否错误
	/**
	 * DownloadService clears this before retrying, so a failed start is retried at most once.
	 */
	private boolean isAutoRetry=false;//默认不开启错误自动重试
	private boolean isEnd=true;//下载是否结束

	public FileInfo() {
	}

	/**
	 * Leaves length, finished, error and isEnd at their field defaults; length is filled in later
	 * by the service from Content-Length.
	 */
	public FileInfo(int id, String url, String fileName, String saveDir,int threadCount,int timeOut,boolean isAutoRetry) {
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.saveDir = saveDir;
		this.threadCount = threadCount;
		this.timeOut = timeOut;
		this.isAutoRetry = isAutoRetry;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFinished() {
		return finished;
	}

	public int getId() {
		return id;
	}
	
	public long getLength() {
		return length;
	}

	public String getSaveDir() {
		return saveDir;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public int getTimeOut() {
		return timeOut;
	}

	public String getUrl() {
		return url;
	}

	public boolean isAutoRetry() {
		return isAutoRetry;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public boolean isError() {
		return error;
	}

	public void setAutoRetry(boolean isAutoRetry) {
		this.isAutoRetry = isAutoRetry;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFinished(long finished) {
		this.finished = finished;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}
	
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	

	public void setUrl(String url) {
		this.url = url;
	}



}
