/*
 * Plain holder whose public fields are set directly; AlbumHelper fills only imagePath, and the
 * grid adapter flips isSelected.
 */
package com.zalrofen.accidentreatment;

import java.io.Serializable;

/**
 * 相册里的一张照片：缩略图路径、原图路径和是否已选中。整个列表作为 Intent 的附加数据
 * 交给 ImageGridActivity，所以可序列化。
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
