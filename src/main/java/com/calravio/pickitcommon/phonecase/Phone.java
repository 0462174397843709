/*
 * Holds one phone model's name, id, case, total and crop image values and device type.
 */
package com.calravio.pickitcommon.phonecase;

class Phone {
	String name;
	String id;
    String caseImage;
    String totalImage;
    String cropImage;
    String deviceType;
}
