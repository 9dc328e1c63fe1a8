/*
 * History rows use the base factory unchanged; the class is package-private.
 */
package com.mitabex.ebookengine.ui.itemview2;

class FactoryHistory extends ItemViewFactory {
}
