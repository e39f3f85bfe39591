/*
 * Builds the local path or the remote URL of an ad image from imageId, with mode and the caller's
 * isScrap choosing the variant.
 */
package app.msgdb;

import app.media.Utils;

public class PhotoRef {
	public int imageId = 0;
	public String path = "";
	public int index = 0;
	public int mode = 0;

	public PhotoRef() {
	}

	/**
	 * When mode is 0, isScrap is ignored and -1 is passed instead.
	 */
	public String getPhotoPath(int isScrap) {
		if (mode == 0) {
			return Utils.getAdImagePath(imageId, -1);
		}
		return Utils.getAdImagePath(imageId, isScrap);
	}

	/**
	 * Only mode 0 with isScrap 0 leaves out the suffix; imageId 7 with isScrap 1 gives
	 * <adUrl>/7_1.jpg.
	 */
	public String getPhotoFile(int isScrap) {
		String filename;
		if (mode == 0 && isScrap == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getAdUrl());
			sb.append("/");
			sb.append(imageId);
			sb.append(".jpg");
			filename = sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(Utils.getAdUrl());
			sb.append("/");
			sb.append(imageId);
			sb.append("_");
			sb.append(isScrap);
			sb.append(".jpg");
			filename = sb.toString();
		}
		return filename;
	}
}
