/*
 * File manager rows use the base ItemViewFactory behavior unchanged.
 */
package com.mitabex.ebookengine.ui.itemview2;

public class FactoryFileman extends ItemViewFactory {
}
