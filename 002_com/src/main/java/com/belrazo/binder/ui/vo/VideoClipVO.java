package com.belrazo.binder.ui.vo;

/**
 * A VideoClipVO object represents Video Clip info.
 */
public class VideoClipVO {
	// Path to the video resource
    private String mPath;
    // Path to the background image of this clip
    private String mBackgroundPath;
    // Path to the thumbnail of this vclip
    private String mThumbnailPath;
    // Width of the video
    private int mWidth;
    // Height of the video
    private int mHeight;
    // Start time of this clip
    private long mStartTime;
    // Length of this clip
    private long mLength;
    // Name of the video clip
    private String mName;

	/**
	 * Plain holder with no checks: any value is accepted, and numbers stay 0 and strings null
	 * until their setter runs.
	 */
	public String getPath() {
		return mPath;
	}
	public void setPath(String path) {
		this.mPath = path;
	}

	public String getBackgroundPath() {
		return mBackgroundPath;
	}
	public void setBackgroundPath(String bgPath) {
		this.mBackgroundPath = bgPath;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}
	public void setThumbnailPath(String tnPath) {
		this.mThumbnailPath = tnPath;
	}

	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int w) {
		this.mWidth = w;
	}

	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int h) {
		this.mHeight = h;
	}

    public long getStartTime() {
    	return mStartTime;
    }
    public void setStartTime(long startTime) {
    	this.mStartTime = startTime;
    }

	public long getLength() {
		return mLength;
	}
	public void setLength(long l) {
		this.mLength = l;
	}

    public String getName() {
    	return mName;
    }
    public void setName(String name) {
    	this.mName = name;
    }

    /**
     * This is debug text, not a format to parse. Every field, the last included, is followed by a
     * comma, so the text ends ",]". Unset strings print as "null", e.g.
     * "VideoClipVO[mPath=null,...,mName=null,]".
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append(VideoClipVO.class.getSimpleName())
    	.append("[")
    	.append("mPath=").append(mPath).append(",")
    	.append("mBackgroundPath=").append(mBackgroundPath).append(",")
    	.append("mThumbnailPath=").append(mThumbnailPath).append(",")
    	.append("mWidth=").append(mWidth).append(",")
    	.append("mHeight=").append(mHeight).append(",")
    	.append("mStartTime=").append(mStartTime).append(",")
    	.append("mLength=").append(mLength).append(",")
    	.append("mName=").append(mName).append(",")
    	.append("]");
    	return builder.toString();
    }
}
