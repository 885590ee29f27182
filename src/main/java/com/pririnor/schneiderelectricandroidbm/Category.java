/*
 * Holds a catalog category's identifier, name, color and display order. Image bytes are attached
 * afterwards through setImage, never through a constructor.
 */
package com.pririnor.schneiderelectricandroidbm;

public class Category {
	
	private String _ObjectId;
	private String _Name;
	private String _Color;
	private byte[] _Image;
	private int _Order;

	public Category(String pObjectId, String pName, String pColor, int pOrder) {
		
		_ObjectId = pObjectId;
		_Name = pName;
		_Color = pColor;
		_Order = pOrder;
	}

	/**
	 * This shorter form leaves the color null and the order at 0.
	 */
	public Category(String pObjectId, String pName) {

		_ObjectId = pObjectId;
		_Name = pName;
	}
	
	public String getColor() {
		
		return _Color;
	}
	
	public String getName() {
		
		return _Name;
	}
	
	public String getObjectId() {
		return _ObjectId;
	}

	public byte[] getImage() {
		return _Image;
	}

	public void setImage(byte[] pImage) {

		_Image = pImage;
	}

	public int getOrder() {
		return _Order;
	}

	public void setOrder(int pOrder) {

		_Order = pOrder;
	}
}
