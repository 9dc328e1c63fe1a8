/*
 * Sorts lists of eFile with commons-io's composite comparator, which applies the first File
 * comparator and uses the second only to break ties.
 */
package com.mitabex.ebookengine.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.comparator.CompositeFileComparator;

public class Composite_eFileComparator extends CompositeFileComparator {

	public Composite_eFileComparator(Comparator<File> comparator1, Comparator<File> comparator2) {
		super(comparator1, comparator2);
	}

	public void sort(ArrayList<eFile> fileList) {
		// Orders the caller's list by comparing the File of each entry.
		Collections.sort(fileList, new Comparator<eFile>() {
			@Override
			public int compare(eFile a, eFile b) {
				// Entries are compared through their toFile() results, so the order depends only
				// on each entry's File view.
				return Composite_eFileComparator.this.compare(a.toFile(), b.toFile());
			}
		});
	}
}
