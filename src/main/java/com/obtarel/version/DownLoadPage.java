package com.obtarel.version;

/**
 * Holds a progress percentage and a file size as floats. This class sets no units and no range for
 * either.
 */
public class DownLoadPage {
	
	private float mPersent;
	private float mFileSize;
	
	public DownLoadPage(float mPersent, float mFileSize) {
		super();
		this.mPersent = mPersent;
		this.mFileSize = mFileSize;
	}
	
	public float getmPersent() {
		return mPersent;
	}
	public void setmPersent(float mPersent) {
		this.mPersent = mPersent;
	}
	public float getmFileSize() {
		return mFileSize;
	}
	public void setmFileSize(float mFileSize) {
		this.mFileSize = mFileSize;
	}

}
