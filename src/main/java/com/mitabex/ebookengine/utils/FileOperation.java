/*
 * Holds one pending file operation on a set of source files and performs it later against a
 * destination, for copy, cut, rename, delete and mkdir. initiate records the sources and the
 * operation, setDestination supplies the target, and execute runs it once through the static
 * execute. The pending operation is reset to NONE afterwards, even when execution throws. The
 * static method polls the given AsyncTask between items and returns early on cancellation;
 * failures surface as IOException with localized messages.
 */
package com.mitabex.ebookengine.utils;

import android.os.AsyncTask;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class FileOperation {
    public static enum FOP { NONE, COPY, CUT, PASTE, RENAME, DELETE, MKDIR }

    private FOP m_pendingFop = FOP.NONE;
    private File[] m_source;
    private File m_dest;

    private FileOperation(File[] source, FOP pendingFop) {
        m_source = source;
        m_pendingFop = pendingFop;
    }

    public static FileOperation initiate(File[] source, FOP pendingFop) {
        return new FileOperation(source, pendingFop);
    }

    public void setDestination(File dest) {
        m_dest = dest;
    }

    public void execute(AsyncTask task) throws IOException {
        if(FOP.NONE == m_pendingFop) return;

        try {
            execute(m_pendingFop, m_source, m_dest, task);
        }
        finally {
            m_pendingFop = FOP.NONE;
        }
    }

    /**
     * Both the setup loop and the operation cases call task.isCancelled(), so a non-null task is
     * required. source must be non-null even for MKDIR, which uses only dest.
     */
    public static void execute(FOP fop, File[] source, File dest, AsyncTask task) throws IOException {
        if(source == null ) throw new IllegalArgumentException();

        File[] src = new File[source.length];
        for (int i=0; i<source.length; i++) {
            src[i]=new File(source[i].getAbsolutePath());
            if(task.isCancelled()) return;
        }

        switch (fop) {
            case NONE:
                break;
            //copy|cut file|files to dest
            case COPY:
            case CUT:
                // Directories are copied as subfolders of dest, so copying /a/pics to /b yields
                // /b/pics. For CUT each source is deleted right after its own copy, so a failure
                // partway leaves the earlier items already moved.
                if(src.length == 0 || dest == null || !dest.isDirectory()) throw new IllegalArgumentException();

                for (File file : src) {
                    if(file.isDirectory()) {
                        FileUtils.copyDirectoryToDirectory(file, dest);
                        if(fop == FOP.CUT) DirectoryCoordinator.deleteDirectoryOrFile(file, task);
                    }
                    else {
                        FileUtils.copyFileToDirectory(file, dest);
                        if(fop == FOP.CUT) {
                            DirectoryCoordinator.deleteDirectoryOrFile(file, task);
                        }
                    }
                    if(task.isCancelled()) return;
                }
                break;
            case MKDIR:
                // Creates only the last path level; it fails if dest already exists or its parent
                // is missing.
                boolean mkdir = dest.mkdir();
                if(!mkdir) throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionMkdir()));
                break;
            case RENAME:
                if(src.length == 0 || dest == null) {
                    throw new IllegalArgumentException();
                }

                File f = src[0];
                if(!f.renameTo(new File(f.getParentFile(), dest.getName()))) {
                    throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionFailedRename()));
                }
                break;

            case DELETE:
                // Removed paths are collected so ReadingHistory can drop their entries; a
                // cancelled run returns before that update happens.
                HashSet<String> removed = new HashSet<>();
                for (File file : src) {
                    // Directory removal does not report failure, while a file that cannot be
                    // deleted aborts the loop with IOException.
                    if(file.isDirectory()) {
                        DirectoryCoordinator.deleteDirectoryOrFile(file, task);
                    }
                    else {
                        if(!file.delete()) {
                            throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionFailedRemove()));
                        }
                    }
                    removed.add(file.getAbsolutePath());
                    if(task.isCancelled()) return;
                }
                new ReadingHistory().deleteFromHistory(removed);
                break;
        }
    }

    public FOP getPendingOperation() {
        return m_pendingFop;
    }
}
