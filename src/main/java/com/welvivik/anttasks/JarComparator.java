/*
 * Ant task that decides whether a module jar differs from a directory and derives the next module
 * version. execute reads the manifest to set module.version, then compares each non-directory jar
 * entry with the file at the same relative path under dir, collecting the matched paths;
 * hasNewFilesInFolder then looks for files that no entry covered. Any difference, or an
 * IOException, sets module.is.updated to "true"; when everything matches, that property stays
 * unset.
 */
package com.welvivik.anttasks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class JarComparator extends Task {

    private String jar = null;

    public void setJar(String jar) {
        this.jar = jar;
    }

    private String dir = null;

    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * Both setters must run first, or a BuildException stops the build before anything is read.
     */
    public void execute() throws BuildException {
        if (jar == null) {
            throw new BuildException("jar parameter not set");
        }
        if (dir == null) {
            throw new BuildException("dir parameter not set");
        }

        String versionVariable = "module.version";
        String resultVariable = "module.is.updated";

        System.out.print("Compare jar=" + jar + " vs dir=" + dir + ": ");
        HashSet<String> fileSet = new HashSet<String>();
        try {
            JarInputStream jarStream = new JarInputStream(new BufferedInputStream(new FileInputStream(jar)));
            Manifest manifest = jarStream.getManifest();
            String jarVersion = (manifest != null) ? manifest.getMainAttributes().getValue("Module-Version") : null;
            try {
                // The next version is the jar's number plus one, e.g. Module-Version 7 gives "8";
                // a missing manifest or attribute, or a non-numeric value, falls back to "1".
                jarVersion = "" + (Integer.parseInt(jarVersion) + 1);
            } catch (NumberFormatException e) {
                jarVersion = "1";
            }
            System.out.print("version=" + jarVersion + ", ");


            // setNewProperty leaves an already defined property untouched, so a value set earlier
            // in the project wins.
            getProject().setNewProperty(versionVariable, jarVersion);

            try {
                for (JarEntry entry = jarStream.getNextJarEntry(); entry != null; entry = jarStream.getNextJarEntry()) {
                    if (!entry.isDirectory()) {
                        File f = new File(dir + File.separatorChar + entry.getName());
                        // Comparing lengths first skips the byte-by-byte read when the sizes
                        // already differ. An entry whose size is stored after its data reports -1
                        // and is compared byte by byte.
                        if (entry.getSize() != -1 && f.length() != entry.getSize()) {
                            System.out.println("NOT equal");
                            getProject().setNewProperty(resultVariable, "true");
                            return;
                        }
                        InputStream fileInput = new BufferedInputStream(new FileInputStream(f));
                        try {
                            // Reads from the JarInputStream return -1 at the end of the current
                            // entry, so this wrapper sees only this entry's bytes.
                            InputStream jarEntryInput = new BufferedInputStream(jarStream);
                            // One read past the file's end checks that the entry ends there too.
                            for (long i = 0; i <= f.length(); i++) {
                                int fileByte = fileInput.read();
                                int jarByte = jarEntryInput.read();
                                if (fileByte != jarByte) {
                                    System.out.println("NOT equal");
                                    getProject().setNewProperty(resultVariable, "true");
                                    return;
                                }
                            }
                        } finally {
                            fileInput.close();
                        }
                        // Only files that matched byte for byte are recorded; the later scan
                        // counts any file outside this set as new.
                        fileSet.add(f.getAbsolutePath());
                    }
                }
            } finally {
                jarStream.close();
            }
            if (hasNewFilesInFolder(new File(dir), fileSet)) {
                System.out.println("NOT equal");
                getProject().setNewProperty(resultVariable, "true");
            } else {
                System.out.println("equal");
            }
        } catch (IOException exception) {
            // Any IOException, whether from a missing jar or an unreadable file under dir, is
            // reported as a fresh module with version 1 that counts as updated.
            System.out.println("version=1, jar not exists");
            getProject().setNewProperty(versionVariable, "1");
            getProject().setNewProperty(resultVariable, "true");
        }
    }

    /**
     * Recurses through f and returns true at the first regular file whose absolute path is not in
     * fileSet; directories are not checked themselves, so an empty directory gives false.
     */
    public static boolean hasNewFilesInFolder(File f, HashSet<String> fileSet) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                if (hasNewFilesInFolder(file, fileSet)) return true;
            }
            return false;
        }
        return !fileSet.contains(f.getAbsolutePath());
    }
}
