/*
 * Checks that remove-format-tags strips the b, i and u tags in place and keeps the windows-1251
 * bytes and CRLF line endings; bytes are compared, so any change of encoding or line endings
 * fails.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RemoveFormatTagsTest extends ExampleBuild {

    @Test
    public void removesTagsAndKeepsWindows1251Text() throws Exception {
        File file = tmp.newFile("update.txt");
        Files.write(file.toPath(), "[b]Новое[/b] в [i]версии[/i] [u]2[/u]\r\nи [b]ещё[/b]\r\n".getBytes("windows-1251"));
        run("remove-format-tags", "file", file.getPath());
        assertArrayEquals("Новое в версии 2\r\nи ещё\r\n".getBytes("windows-1251"), Files.readAllBytes(file.toPath()));
    }
}
