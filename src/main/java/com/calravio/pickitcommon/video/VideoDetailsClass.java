package com.calravio.pickitcommon.video;

/**
 * Plain holder for one video's path, seek time, image name and descriptor.
 */
public class VideoDetailsClass {

	/** The video path . */
	public String videoPath;

	/** The seek time. */
	public String seekTime;

	/** The imagename. */
	public String imagename;

	/** The descriptor. */
	public String descriptor;

}
