/*
 * Builds metadata for an online-journal file without reading its content: the author comes from a
 * string resource and the title is the file name without path or extension, so issue12.html gets
 * the title "issue12".
 */
package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import org.apache.commons.io.FilenameUtils;

public class MetaExtractorOnLineJournal extends MetaExtractorBase {

    protected MetaExtractorOnLineJournal(eFile file) {
        super(file);
    }

    @Override
    public ItemData extract() {
        ItemData result = new ItemData();
        result.put(
                "book_author1",
                TheApp.getContext().getResources().getString(TheApp.RM().get_string_txt_aol_author())
        );
        result.put(
                "book_title",
                FilenameUtils.getBaseName(this.getFile().getName())
        );

        return result;
    }
}
