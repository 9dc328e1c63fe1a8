package com.mitabex.ebookengine.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.comparator.CompositeFileComparator;

public class Composite_eFileComparator extends CompositeFileComparator {

	/**
	 * CompositeFileComparator applies comparator1 first and uses comparator2 only to break ties.
	 */
	public Composite_eFileComparator(Comparator<File> comparator1, Comparator<File> comparator2) {
		super(comparator1, comparator2);
	}

	public void sort(ArrayList<eFile> fileList) {
		ArrayList<File> list = new ArrayList<File>();
		for (eFile i : fileList) {
			list.add(i.toFile());
		}
		// The cast selects the commons-io sort(List<File>) overload.
		sort((List<File>) list);
	}
}
