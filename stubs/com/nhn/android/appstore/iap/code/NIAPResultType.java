/*
 * Stand-in for the billing SDK's result types (the billing service is not rebuilt here): the one
 * answer the stand-in NIAPActivity gives, that the store's user is not logged in.
 */
package com.nhn.android.appstore.iap.code;

public enum NIAPResultType {
	NOT_LOGGED_IN("not logged in to the app store");

	private final String desc;

	NIAPResultType(String desc) {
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
	public static NIAPResultType getObjFromCode(String code) {
		for (NIAPResultType type : values()) {
			if (type.name().equals(code)) {
				return type;
			}
		}
		return null;
	}
}
