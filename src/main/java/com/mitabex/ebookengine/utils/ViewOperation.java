package com.mitabex.ebookengine.utils;

/**
 * Operations on how a list is viewed, as picked on the button panels.
 */
public class ViewOperation {
    public static enum VOP { NONE, SEARCH, SORT, SHOWFILTER }
}
