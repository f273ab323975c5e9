/*
 * Gives every part kind that carries a package id one common getter.
 */
package com.brirelin.common.ads.storage.data;

public interface IPackgeable {
    public String getPackageId();
}
