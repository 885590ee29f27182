/*
 * Represents a catalog product that can also stand for an entry in a user's quote list. Each
 * constructor fills a different subset of fields, from the identifier, catalog and description up
 * to price, minimum quantity, equipment type and image, and leaves the rest null or 0. Because it
 * is Serializable, the Subcategory it references must be Serializable too, which it is.
 */
package com.pririnor.schneiderelectricandroidbm;

import java.io.Serializable;

public class Product implements Serializable {

	/**
	 * Links this product to its quote-list entry; set only by the constructor that takes a
	 * quantity, or by its setter.
	 */
	private String _ProductPerQuoteListObjectId;
	private String _TypeOfEquipment;
	private String _Description;
	private String _Catalog;
	private String _ObjectId;
	private byte[] _Image;
	/**
	 * Boxed, so it stays null when the constructor used takes no price.
	 */
	private Double _Price;
	/**
	 * Quantity held in a quote list; it stays 0 unless the quantity constructor or setQuantity
	 * sets it.
	 */
	private int _Quantity;
	private int _MinimumQuantity;
	private Subcategory _Subcategory;

	/**
	 * Leaves every field null or 0 until the setters fill them.
	 */
	public Product() {}

	public Product(String pObjectId, String pCatalog, String pDescription){
		_ObjectId = pObjectId;
		_Catalog = pCatalog;
		_Description = pDescription;
	}

	public Product(String pObjectId, String pCatalog, String pProductPerQuoteListObjectId, int pQuantity, Double pPrice, String pDescription){
		_ObjectId = pObjectId;
		_Catalog = pCatalog;
		_Quantity = pQuantity;
		_ProductPerQuoteListObjectId = pProductPerQuoteListObjectId;
		_Price = pPrice;
		_Description = pDescription;
	}

	/**
	 * This form leaves _ObjectId null; the next two add the object id and then the image.
	 */
	public Product(String pTypeOfEquipment, Double pPrice, String pDescription, int pMinimumQuantity,
		String pCatalog){
		_TypeOfEquipment = pTypeOfEquipment;
		_Price = pPrice;
		_Description = pDescription;
		_MinimumQuantity = pMinimumQuantity;
		_Catalog = pCatalog;
	}

	public Product(String pTypeOfEquipment, Double pPrice, String pDescription, int pMinimumQuantity,
			String pCatalog, String pObjetId){
		_TypeOfEquipment = pTypeOfEquipment;
		_Price = pPrice;
		_Description = pDescription;
		_MinimumQuantity = pMinimumQuantity;
		_Catalog = pCatalog;
		_ObjectId = pObjetId;
	}
	
	public Product(String pTypeOfEquipment, Double pPrice, String pDescription,
			int pMinimumQuantity, String pCatalog, String pObjetId,
			byte[] pImage) {
		_TypeOfEquipment = pTypeOfEquipment;
		_Price = pPrice;
		_Description = pDescription;
		_MinimumQuantity = pMinimumQuantity;
		_Catalog = pCatalog;
		_ObjectId = pObjetId;
		_Image = pImage;
	}
	
	public Subcategory getSubcategory() {
		
		return _Subcategory;
	}

	public Double getPrice() {
		
		return _Price;
	}
	
	public String getDescription() {
		
		return _Description;
	}
	
	public int getMinimumQuantity() {
		
		return _MinimumQuantity;	
	}
	
	public String getCatalog() {
		
		return _Catalog;
	}

	public String getTypeOfEquipment() {

		return _TypeOfEquipment;
	}

	public String getObjectId() {
		return _ObjectId;
	}

	public int getQuantity() {
		return _Quantity;
	}

	public String getProductPerQuoteListObjectId() {
		return _ProductPerQuoteListObjectId;
	}

	/**
	 * Returns the stored array itself, so changes to it change this product.
	 */
	public byte[] getImage() {
		return _Image;
	}

	public void setProductPerQuoteListObjectId( String productPerQuoteListObjectId){
		_ProductPerQuoteListObjectId = productPerQuoteListObjectId;
	}
	public void setSubcategory(Subcategory pSubcategory) {

		_Subcategory = pSubcategory;
	}

	public void setPrice(Double pPrice) {
		
		_Price = pPrice;
	}
	
	public void setDescription(String pDescription) {
		
		_Description = pDescription;
	}

	public void setMinimumQuantity(int pMinimumQuantity) {
		
		_MinimumQuantity = pMinimumQuantity;	
	}

	public void setCatalog(String pCatalog) {
		
		_Catalog = pCatalog;
	}

	public void setTypeOfEquipment(String pTypeOfEquipment) {
		
		_TypeOfEquipment = pTypeOfEquipment;
	}

	public void setQuantity(int pQuantity) {
		_Quantity = pQuantity;
	}

	public void setImage(byte[] pImage) {
		_Image = pImage;
	}
}
