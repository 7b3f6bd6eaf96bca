/*
 * Checks svn-version-universal against a real Subversion working copy. It runs the svnadmin and
 * svn commands, so those must be on the path. The test creates a file repository, checks it out,
 * commits a file, updates, and then reads the revision and commit date through the target.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.Test;

public class SvnVersionTaskUniversalTest extends ExampleBuild {

    private void exec(File dir, String... command) throws Exception {
        // inheritIO shows the command's output in the test log, and a nonzero exit code fails the
        // test.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    @Test
    public void readsSvnInfoOfWorkingCopy() throws Exception {
        File root = tmp.getRoot();
        File wc = new File(root, "wc");
        exec(root, "svnadmin", "create", "repo");
        exec(root, "svn", "checkout", "-q", "file://" + root.getAbsolutePath() + "/repo", "wc");
        write("wc/readme.txt", "first");
        exec(wc, "svn", "add", "-q", "readme.txt");
        exec(wc, "svn", "commit", "-q", "-m", "first");
        // After a commit, the working copy folder still reports the older revision until it is
        // updated, so this step is needed to get revision 1.
        exec(wc, "svn", "update", "-q");
        Project project = run("svn-version-universal", "dirs", wc.getPath());
        assertEquals("1", project.getProperty("svn.version"));
        // The commit time depends on when the test runs, so only its presence is checked.
        assertNotNull(project.getProperty("svn.commitdate"));
    }
}
