/*
 * Mutable shop record: four lists for adjacent shop phones, titles, and SMS and voice flags, plus
 * a name, two numbers defaulting to "0" and an import flag.
 */
package com.belsatia.animalmanager;

import java.util.ArrayList;
import java.util.List;

class ShopInfo
{
	List<String> adjacency_shop_phone = new ArrayList<String>();
	List<Boolean> sms_check = new ArrayList<Boolean>();
	List<Boolean> voice_check = new ArrayList<Boolean>();
	List<String> adjacency_shop_title = new ArrayList<String>();
	String shop_name = "";
	String sensor_no = "0";
	String router_no = "0";
	int phoneimport_flg = 0;

	public ShopInfo()
	{
	}
}
