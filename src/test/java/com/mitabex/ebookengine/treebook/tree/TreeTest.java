/*
 * Writes a content.json into a fresh temporary book folder and reads it through Tree. The JSON
 * uses single quotes, and the reader accepts them. getRoot gives node A, whose children are B, C
 * and D. A has both an answer list and a verdict_file, and the null verdict shows the answers take
 * precedence. '#ffe5e5' maps to PINK and '#e5f0ff' maps to BLUE. Both 'NONE' and a missing color
 * give NONE, drawn as white.
 */
package com.mitabex.ebookengine.treebook.tree;

import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The content.json rules of the book tree, on a small book written here. */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder is new for each test, so creating a folder named "book" once per test never
     * clashes.
     */
    private File book(String json) throws Exception {
        File dir = tmp.newFolder("book");
        Files.write(new File(dir, "content.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void answersWinOverAVerdictAndOnlyExactPinkIsPink() throws Exception {
        File dir = book("{'name':'T','nodes':[{'name':'A','file':'a','color':'#ffe5e5',"
                + "'postText':{'answers':[{'text':'on','file':'b'}],'verdict_file':'v0'},'nodes':["
                + "{'name':'B','file':'b','color':'#e5f0ff'},"
                + "{'name':'C','file':'c','color':'NONE'},{'name':'D','file':'d'}]}]}");
        // A path inside a chapter's zip finds the book's directory.
        TreeNode a = Tree.getInstance(new File(dir, "a.zip/a.fb2")).getRoot();
        assertEquals(1, a.getAnswerCount());
        assertNull(a.getVerdictFile());
        assertEquals(TreeNode.ColorType.PINK, a.getColorType());
        assertEquals(TreeNode.ColorType.BLUE, a.getNode(0).getColorType());
        for (TreeNode none : new TreeNode[] {a.getNode(1), a.getNode(2)}) {
            assertEquals(TreeNode.ColorType.NONE, none.getColorType());
            assertEquals(Color.WHITE, none.getColor());
        }
    }

    @Test
    public void aTreeBookIsADirectoryHoldingContentJsonAlsoSeenFromInsideAZip() throws Exception {
        File dir = book("{'name':'T'}");
        // Neither the zip nor the fb2 exists; the path is resolved upward to the folder holding
        // content.json.
        assertTrue(Tree.isTreeBook(new File(dir, "ch1.zip/ch1.fb2")));
        assertTrue(Tree.isTreeBook(dir));
        assertFalse(Tree.isTreeBook(new File(tmp.getRoot(), "ch1.zip/ch1.fb2")));  // holds only the book
    }
}
