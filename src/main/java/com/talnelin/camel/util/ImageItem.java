package com.talnelin.camel.util;

/**
 * 相册中的一张图片（ImageBucket、Bimp 中的元素）
 */
public class ImageItem {
}
