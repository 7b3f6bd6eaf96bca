package com.welvivik.anttasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs targets of example/build.xml through Ant, on files that each test writes in a temporary
 * folder.
 */
public abstract class ExampleBuild {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The example build file, read with name/value pairs given as -D properties. */
    protected static Project project(String... properties) {
        Project project = new Project();
        project.init();
        for (int i = 0; i < properties.length; i += 2) {
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        return project;
    }

    protected static Project run(String target, String... properties) {
        Project project = project(properties);
        project.executeTarget(target);
        return project;
    }

    /** Writes the lines to a file under the temporary folder, creating its parents. */
    protected File write(String path, String... lines) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }
}
