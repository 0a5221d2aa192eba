/*
 * Plain holder for four public string fields, with no behaviour.
 */
package com.belsatia.animalmanager;

class SenData
{
	public String mField1;
	public String mField2;
	public String mField3;
	public String mField4;
}
