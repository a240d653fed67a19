/*
 * Holds one album's name, its images and an image count as plain public fields.
 */
package com.talnelin.camel.util;

import java.util.List;

/**
 * 类描述：一个相册下面的图片集
 */
public class ImageBucket {
	public int count = 0; //该相册下面图片的数量
	public String bucketName; //相册名称
	public List<ImageItem> imageList; //该相册下面图片集
}
