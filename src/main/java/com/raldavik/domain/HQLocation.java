package com.raldavik.domain;

/**
 * A place a search could be tied to; the search pages only declare a field of it.
 */
public class HQLocation {
}
