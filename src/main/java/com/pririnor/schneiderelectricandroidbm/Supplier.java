/*
 * Holds a supplier's identifier, name and web site address as plain fields that can be changed
 * after construction.
 */
package com.pririnor.schneiderelectricandroidbm;

public class Supplier {

    private String _ObjectId;
    private String _Name;
    private String _WebSite;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public Supplier() {}

    public Supplier(String pObjectId, String pName, String pWebSite) {

        _ObjectId = pObjectId;
        _Name = pName;
        _WebSite = pWebSite;
    }

	/*
     * $getters and $setters
	 */

    public String getObjectId() {
        return _ObjectId;
    }

    public void setObjectId(String pObjectId) {
        _ObjectId = pObjectId;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String pName) {
        _Name = pName;
    }

    public String getWebSite() {
        return  _WebSite;
    }

    public void setWebSite(String pWebSite) {
        _WebSite = pWebSite;
    }

}
