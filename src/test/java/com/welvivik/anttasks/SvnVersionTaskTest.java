/*
 * Checks svn-version on fake .svn/entries files in two semicolon-separated folders. One of them
 * lies a level deeper under b, and both are still read. The expected revision comes from one
 * folder and the date from the other.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.Project;
import org.junit.Test;

public class SvnVersionTaskTest extends ExampleBuild {

    @Test
    public void takesHighestRevisionAndLatestDate() throws Exception {
        // This folder has the higher revision, 12 against 9, but the earlier commit time.
        write("a/.svn/entries", "10", "", "dir", "12", "2011-01-02T03:04:05.000000Z", "12", "user");
        write("b/sub/.svn/entries", "10", "", "dir", "9", "2011-03-04T05:06:07.000000Z", "9", "user");
        String root = tmp.getRoot().getPath();
        Project project = run("svn-version", "dirs", root + "/a;" + root + "/b");
        assertEquals("12", project.getProperty("svn.version"));
        // The commit time, given in UTC, is shown in the local time zone.
        Date date = new Date(1299215167000L); // 2011-03-04T05:06:07Z
        // Both commit dates use the local zone: the first with seconds, the second as hours and
        // minutes run together.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), project.getProperty("svn.commitdate1"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HHmm").format(date), project.getProperty("svn.commitdate2"));
    }
}
