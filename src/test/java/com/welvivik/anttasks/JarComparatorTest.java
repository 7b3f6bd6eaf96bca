/*
 * Checks the compare-jar target, which sets module.version and module.is.updated by comparing a
 * jar with a folder. The cases are a jar that does not exist, a jar built with Ant's Jar task and
 * a Module-Version manifest attribute, and a bare jar written with JarOutputStream. After a
 * matching run, each test edits the folder and expects the jar to be reported as updated.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.junit.Test;

public class JarComparatorTest extends ExampleBuild {

    @Test
    public void missingJarIsFirstVersion() {
        // With no jar at all, the version starts at 1 and the module counts as updated.
        Project project = run("compare-jar", "jar", new File(tmp.getRoot(), "none.jar").getPath(), "dir", tmp.getRoot().getPath());
        assertEquals("1", project.getProperty("module.version"));
        assertEquals("true", project.getProperty("module.is.updated"));
    }

    @Test
    public void comparesJarWithFolder() throws Exception {
        File dir = new File(tmp.getRoot(), "module");
        write("module/a.txt", "alpha");
        write("module/sub/b.txt", "beta");
        File jarFile = new File(tmp.getRoot(), "module.jar");
        Jar jar = new Jar();
        // A plain project from the example build gives the Jar task a project to run in.
        jar.setProject(project());
        jar.setDestFile(jarFile);
        jar.setBasedir(dir);
        Manifest manifest = new Manifest();
        manifest.addConfiguredAttribute(new Manifest.Attribute("Module-Version", "7"));
        jar.addConfiguredManifest(manifest);
        jar.execute();

        String[] properties = {"jar", jarFile.getPath(), "dir", dir.getPath()};
        Project project = run("compare-jar", properties);
        // The manifest holds 7 and the expected version is 8, the next number; a folder equal to
        // the jar leaves module.is.updated unset, not false.
        assertEquals("8", project.getProperty("module.version"));
        assertNull(project.getProperty("module.is.updated"));

        // The new text has the same length as the old one, so the change can only be found by
        // comparing content, not sizes.
        write("module/sub/b.txt", "bet@");
        assertEquals("true", run("compare-jar", properties).getProperty("module.is.updated"));

        write("module/sub/b.txt", "beta");
        // An extra file in the folder also counts as an update.
        write("module/c.txt", "gamma");
        assertEquals("true", run("compare-jar", properties).getProperty("module.is.updated"));
    }

    @Test
    public void comparesJarWithoutManifestOrStoredSizes() throws Exception {
        File dir = new File(tmp.getRoot(), "module");
        File file = write("module/a.txt", "alpha");
        File jarFile = new File(tmp.getRoot(), "module.jar");
        // JarOutputStream writes the sizes of a deflated entry after its data.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
            out.putNextEntry(new JarEntry("a.txt"));
            out.write(Files.readAllBytes(file.toPath()));
        }

        String[] properties = {"jar", jarFile.getPath(), "dir", dir.getPath()};
        Project project = run("compare-jar", properties);
        // Without a manifest the version is 1, as for a missing jar, yet the module is not
        // updated.
        assertEquals("1", project.getProperty("module.version"));
        assertNull(project.getProperty("module.is.updated"));

        // Writing no lines empties the file, so its content no longer matches the jar entry.
        write("module/a.txt");
        assertEquals("true", run("compare-jar", properties).getProperty("module.is.updated"));
    }
}
