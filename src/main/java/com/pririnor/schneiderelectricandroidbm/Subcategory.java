/*
 * Holds a subcategory's identifier and name, with no setters; it is Serializable so that a Product
 * referring to it can be serialized.
 */
package com.pririnor.schneiderelectricandroidbm;

import java.io.Serializable;

public class Subcategory implements Serializable {

	private String _ObjectId;
	private String _Name;
	
	public Subcategory(String pObjectId, String pName) {
		_ObjectId = pObjectId;
		_Name = pName;
	}
	
	/*
	 * $getters and $setters
	 */
	
	public String getName() {
		return _Name;
	}
	
	public String getObjectId() {
		return _ObjectId;
	}

}
