package com.brirelin.advar.core.api;

/**
 * Declares no methods. Types implement it only to carry the tag.
 */
public interface AdMarker {
    // marker interface
}
