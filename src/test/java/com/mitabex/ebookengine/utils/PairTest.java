/*
 * Checks that equals and hashCode compare both members by value, with null matching only null.
 * (null, 42) equals another (null, 42) but not ("", 42) or (null, 43). A pair written with
 * ObjectOutputStream and read back equals a new pair of the same values.
 */
package com.mitabex.ebookengine.utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Audio bookmarks are found by an equal pair and stored by Java serialization. */
public class PairTest {
    @Test
    public void equalValuesMakeEqualPairsThatSurviveSerialization() throws Exception {
        Pair<String, Long> bookmark = new Pair<>(null, 42L);
        assertEquals(bookmark, new Pair<String, Long>(null, 42L));
        assertEquals(bookmark.hashCode(), new Pair<String, Long>(null, 42L).hashCode());
        assertNotEquals(bookmark, new Pair<String, Long>("", 42L));
        assertNotEquals(bookmark, new Pair<String, Long>(null, 43L));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Pair<>("name", 42L));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(new Pair<>("name", 42L), in.readObject());
        }
    }
}
