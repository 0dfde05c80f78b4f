package com.fendaza.watchassistant;

/**
 * A province read from assets/province_data.xml.
 */
public class ProvinceModel {
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
