package com.calravio.pickitcommon.phonecase;

/**
 * One case design from ImageInCategoryList; image is the value stored in casePath when chosen.
 */
class PhonecaseImage {
	String id;
    String image;
    String previewImage;
}
