/*
 * Holds one SKU string, set once by the constructor.
 */
package com.bravaren.template.billing;

/**
 * An owned product.
 */
public class Purchase {
    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
