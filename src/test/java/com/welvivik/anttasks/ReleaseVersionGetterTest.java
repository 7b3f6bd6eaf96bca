/*
 * Checks the release-version target, which copies the CURRENT constant of a Release source into
 * release.version. It also checks the two failures: a task with no file set, and a file that does
 * not exist.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.junit.Test;

public class ReleaseVersionGetterTest extends ExampleBuild {

    @Test
    public void readsCurrentConstant() throws Exception {
        File release = write("Release.java", "public class Release {", "    public static final int CURRENT = 42;", "}");
        assertEquals("42", run("release-version", "release.file", release.getPath()).getProperty("release.version"));
    }

    @Test
    public void failsWithoutReleaseFile() {
        // The task is created by name from the example build and run with no attributes, which
        // gives the exact message below.
        Task task = project().createTask("releaseversiongetter");
        BuildException e = assertThrows(BuildException.class, task::perform);
        assertEquals("pathToRelease parameter not set", e.getMessage());
        String missing = new File(tmp.getRoot(), "Missing.java").getPath();
        assertThrows(BuildException.class, () -> run("release-version", "release.file", missing));
    }
}
