package com.obtenor.paint.purchase.model;

/**
 * A package offered for sale, as shown in the package lists: id, type (month or time), name,
 * description and price text.
 */
public class PackageItem {
    private int id;
    private String type = "";
    private String name = "";
    private String describe = "";
    private String price = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    /**
     * The description as the adapters show it; the same text as getDescribe.
     */
    public String getDescription() {
        return describe;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
