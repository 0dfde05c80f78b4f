package com.fendaza.watchassistant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SAX handler for assets/province_data.xml:
 * {@code <root><province name="..."><city name="..."/>...</province>...</root>}.
 * Collects the provinces in file order and the city names of each province.
 */
public class XmlParserHandler extends DefaultHandler {
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
	private HashMap<String, List<String>> cityMap = new HashMap<String, List<String>>();
	private List<String> currentCities;

	public List<ProvinceModel> getDataList() {
		return provinceList;
	}

	/**
	 * The cities of the named province, in file order; empty for an unknown name.
	 */
	public List<String> getCityList(String provinceName) {
		List<String> cities = cityMap.get(provinceName);
		return cities != null ? cities : new ArrayList<String>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (qName.equals("province")) {
			ProvinceModel province = new ProvinceModel();
			province.setName(attributes.getValue("name"));
			provinceList.add(province);
			currentCities = new ArrayList<String>();
			cityMap.put(province.getName(), currentCities);
		} else if (qName.equals("city") && currentCities != null) {
			currentCities.add(attributes.getValue("name"));
		}
	}

}
