/*
 * Rewrites a text file in place: it reads the file whole as windows-1251, removes the bracket tags
 * [b], [i], [u] and their closing forms, and writes the result back in the same encoding. It is
 * not an Ant Task subclass, though it reports errors as BuildException.
 */
package com.welvivik.anttasks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;

public class RemoveFormatTags {

    private String file = null;

    public void setFile(String file) {
        this.file = file;
    }

    public void execute() throws BuildException {
        if (file == null) {
            throw new BuildException("file parameter not set");
        }
        File f = new File(file);
        try {
            byte[] buffer = new byte[(int)f.length()];
            InputStream input = new BufferedInputStream(new FileInputStream(f));
            try {
                input.read(buffer);
            } finally {
                input.close();
            }
            String text = new String(buffer, "windows-1251");
            // Only single-letter b, i and u tags match, e.g. "[b]New[/b] [url]" becomes "New
            // [url]".
            text = text.replaceAll("\\[/?[biu]\\]", "");
            // Opening the PrintStream truncates the file, so the text has to be fully read before
            // this point.
            PrintStream out = new PrintStream(f, "windows-1251");
            try {
                out.print(text);
            } finally {
                out.close();
            }

        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    public static void main(String[] args) {
        RemoveFormatTags r = new RemoveFormatTags();
        r.setFile("update.txt");
        r.execute();
    }
}
