/*
 * Subclass of Message that adds no members of its own.
 */
package com.mitabex.ebookengine.treebook;

import com.mitabex.ebookengine.Message;

public class MyMessage extends Message {
}
