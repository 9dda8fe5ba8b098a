/*
 * Stand-in for the billing SDK's request types (the billing service is not rebuilt here): the
 * requests that the stand-in NIAPActivity answers.
 */
package com.nhn.android.appstore.iap.code;

public enum NIAPRequestType {
	PRODUCT_INFOS("product information"),
	PRODUCT_LICENSES("product licences");

	private final String desc;

	NIAPRequestType(String desc) {
		this.desc = desc;
	}

	/** The code is the constant's name. */
	public String getCode() {
		return name();
	}

	public String getDesc() {
		return desc;
	}

	/** The type with that code, or null for an unknown code. */
	public static NIAPRequestType getObjFromCode(String code) {
		for (NIAPRequestType type : values()) {
			if (type.name().equals(code)) {
				return type;
			}
		}
		return null;
	}
}
