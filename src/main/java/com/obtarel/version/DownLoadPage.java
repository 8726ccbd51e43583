/*
 * Plain holder for a download's percentage and file size as floats, set by the constructor or
 * setters and read through the getters.
 */
package com.obtarel.version;

public class DownLoadPage {
	
	private float mPercent;
	private float mFileSize;
	
	public DownLoadPage(float mPercent, float mFileSize) {
		super();
		this.mPercent = mPercent;
		this.mFileSize = mFileSize;
	}
	
	public float getmPercent() {
		return mPercent;
	}
	public void setmPercent(float mPercent) {
		this.mPercent = mPercent;
	}
	public float getmFileSize() {
		return mFileSize;
	}
	public void setmFileSize(float mFileSize) {
		this.mFileSize = mFileSize;
	}

}
