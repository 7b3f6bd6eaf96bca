/*
 * Three sorted sets hold the traversal state: preparedJavaFiles is the queue that execute drains,
 * newJavaFiles gathers candidates while one source is read, and processedJavaFiles records visited
 * sources and later drives the copy. Candidates come from a source's imports, its Class.forName
 * literals and every source in its package, and each survives only if its simple name occurs as a
 * whole word in that source. setSrc, setClasses and setMainClass must be called before execute.
 */
package com.welvivik.anttasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;

/**
 * Starting from mainClass, follows com.welvivik imports and Class.forName names transitively through
 * the sources. It then copies the compiled class and inner-class files of every visited source
 * into out, keeping their relative paths.
 */
public class DependentClassesExtractor {

    /**
     * setPattern trims and turns dots into the platform separator, so "a.b" excludes any absolute
     * path containing a\b on Windows, including ".../a/bc/Y.java".
     */
    public class Excluded {

        String pattern = null;

        public void setPattern(String pattern) {
            this.pattern = pattern.trim().replace('.', File.separatorChar);
        }
    }
    /**
     * Only com.welvivik imports are followed. A wildcard import keeps its ".*" and resolves to a
     * package directory.
     */
    private static final Pattern CLASS_IMPORT_PATTERN = Pattern.compile("import (com.welvivik.*);.*");
    /**
     * Only a string literal argument is recognised; a name built at run time is not followed.
     */
    private static final Pattern CLASS_FOR_NAME_PATTERN = Pattern.compile(".*Class.forName\\(\"(com.welvivik.*)\"\\).*");
    private File src = null;
    /**
     * Cutting this many characters off a source path leaves the source-relative part, with its
     * leading separator.
     */
    private int srcLen = 0;
    private String mainClass = null;
    private File out = null;
    private final List<Excluded> excluded = new LinkedList<Excluded>();
    /**
     * Each child of the classes directory is tried as an output root in listing order, and the
     * first holding the class file wins.
     */
    private File[] classes = null;
    /**
     * TreeSet orders Files by path, so pollFirst takes the smallest path rather than the earliest
     * found, and a file queued twice is held once.
     */
    private final TreeSet<File> preparedJavaFiles = new TreeSet<File>();
    private final TreeSet<File> newJavaFiles = new TreeSet<File>();
    private final TreeSet<File> processedJavaFiles = new TreeSet<File>();

    public void setSrc(String src) {
        this.src = new File(src);
        this.srcLen = this.src.getAbsolutePath().length();
    }

    public void setClasses(String classes) {
        this.classes = new File(classes).listFiles();
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public void setOut(String out) {
        this.out = new File(out);
    }

    public Excluded createExcluded() {
        final Excluded e = new Excluded();
        excluded.add(e);
        return e;
    }

    /**
     * It allows to specify several exclusions at a time, comma or
     * semi-colon or whitespace are used as separators.
     */
    public void setExcluded(String excluded) {
        if (!"".equals(excluded)) {
            // For example, "a.b, c;d" yields a\b, c and d on Windows.
            for (String e : excluded.trim().replace('.', File.separatorChar).split("[\\s,;]+")) {
                createExcluded().setPattern(e);
            }
        }
    }

    public void execute() throws BuildException {
        preparedJavaFiles.add(getFileForClassOrPackage(mainClass));
        try {
            while (!preparedJavaFiles.isEmpty()) {
                process(preparedJavaFiles.pollFirst());
            }
            for (File javaFile : processedJavaFiles) {
                final String path = javaFile.getAbsolutePath();
                // src "S:\p\src" (8 characters) and "S:\p\src\com\A.java" give "\com\A" after the
                // five characters of ".java" are dropped.
                final String relativePath = path.substring(srcLen, path.length() - 5);
                final String relativeClassPath = relativePath + ".class";
                File classesRoot = null;
                File classFile = null;
                for (File c : classes) {
                    final File file = new File(c, relativeClassPath);
                    if (file.exists()) {
                        classesRoot = c;
                        classFile = file;
                        break;
                    }
                }
                if (classesRoot != null) {
                    final int classesRootLen = classesRoot.getAbsolutePath().length();
                    final String javaFileName = javaFile.getName();
                    final String className = javaFileName.substring(0, javaFileName.length() - 5);
                    final String classFileName = className + ".class";
                    final String innerClassFilePrefix = className + '$';
                    // For Foo, this copies Foo.class, Foo$1.class and Foo$Bar.class but not
                    // FooBar.class.
                    for (File file : classFile.getParentFile().listFiles()) {
                        final String fileName = file.getName();
                        if (fileName.equals(classFileName)
                                || (fileName.endsWith(".class") && fileName.startsWith(innerClassFilePrefix))) {
                            // Root "C:\cls" and file "C:\cls\com\A.class" copy to out\com\A.class.
                            final File toFile = new File(out, file.getAbsolutePath().substring(classesRootLen));
                            copyFile(file, toFile);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    private void process(File javaFile) throws IOException {
        if (isExcluded(javaFile)) {
            return;
        }
        System.out.println("PROCESS " + javaFile.getAbsolutePath());
        // This runs before the package listing because that listing includes the file itself, and
        // appendFile drops anything already processed.
        processedJavaFiles.add(javaFile);
        appendPackage(javaFile.getParentFile());
        final BufferedReader br = new BufferedReader(new FileReader(javaFile));
        try {
            // The limit covers the whole file, so reset can rewind to the start after a full read,
            // once per candidate below.
            br.mark((int) javaFile.length() + 10);
            Matcher m;
            String line;
            while ((line = br.readLine()) != null) {
                m = CLASS_IMPORT_PATTERN.matcher(line);
                if (m.matches()) {
                    append(getFileForClassOrPackage(m.group(1)));
                    continue;
                }
                m = CLASS_FOR_NAME_PATTERN.matcher(line);
                if (m.matches()) {
                    append(getFileForClassOrPackage(m.group(1)));
                }
            }
            // Bar.java survives the scan of Foo.java only if some line matches \bBar\b; the empty
            // loop stops at the first such line or at end of file.
            for (Iterator<File> i = newJavaFiles.iterator(); i.hasNext();) {
                final String name = i.next().getName();
                final Pattern pattern = Pattern.compile("\\b" + name.substring(0, name.length() - 5) + "\\b");
                br.reset();
                while ((line = br.readLine()) != null && !pattern.matcher(line).find()) {
                }
                if (line == null) {
                    i.remove();
                }
            }
            preparedJavaFiles.addAll(newJavaFiles);
            for (File f : newJavaFiles) {
                System.out.println(" -> " + f.getAbsolutePath());
            }
            // Cleared so the next process call starts with no leftover candidates.
            newJavaFiles.clear();
        } finally {
            br.close();
        }
    }

    /**
     * Not recursive: subdirectories fail appendFile's isFile test, so sub-packages are not added.
     */
    private void appendPackage(File dir) {
        for (File file : dir.listFiles()) {
            appendFile(file);
        }
    }

    private void appendFile(File javaFile) {
        if (javaFile.isFile() && javaFile.getName().endsWith(".java")
                && !isExcluded(javaFile) && !processedJavaFiles.contains(javaFile)) {
            newJavaFiles.add(javaFile);
        }
    }

    /**
     * A path that is neither a file nor a directory fails isFile and is dropped.
     */
    private void append(File file) {
        if (file.isDirectory()) {
            appendPackage(file);
        } else {
            appendFile(file);
        }
    }

    private boolean isExcluded(File javaFile) {
        if (excluded.size() == 0) {
            return false;
        }
        final String javaFileName = javaFile.getAbsolutePath();
        for (Excluded ex : excluded) {
            if (javaFileName.contains(ex.pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Channels close in the inner finally and streams in the outer ones, so each is closed even
     * when transferTo throws; any existing target is overwritten.
     */
    private void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        final FileInputStream inputStream = new FileInputStream(from);
        try {
            final FileOutputStream outputStream = new FileOutputStream(to);
            try {
                final FileChannel input = inputStream.getChannel();
                final FileChannel output = outputStream.getChannel();
                try {
                    input.transferTo(0, input.size(), output);
                } finally {
                    input.close();
                    output.close();
                }
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    private File getFileForClassOrPackage(String name) {
        // "com.welvivik.a.*" becomes "com/welvivik/a". If no .java file exists, the package directory
        // is returned. A path that exists as neither is later ignored by appendFile.
        final String fileName = name.replace(".*", "").replace('.', '/');
        // An import of a nested class such as com.welvivik.a.Outer.Inner looks for a/Outer/Inner,
        // finds neither a file nor a directory, and is dropped.
        final File file = new File(src, fileName + ".java");
        if (file.exists()) {
            return file;
        }
        return new File(src, fileName);
    }

    /**
     * Runs the extractor outside a build with fixed Windows paths and several excluded path
     * fragments.
     */
    public static void main(String[] args) {
        DependentClassesExtractor extractor = new DependentClassesExtractor();
        
        extractor.setClasses("S:\\Projects\\IGAS\\classes\\production");
        extractor.setSrc("S:\\Projects\\IGAS\\src");
        extractor.createExcluded().setPattern("PlayHoldemStarter");
        /* Exclude Bots */
        extractor.createExcluded().setPattern("play.limitbots.z.bot");
        extractor.createExcluded().setPattern("play.limitbots.z.kernel");
        extractor.createExcluded().setPattern("play.limitbots.x.bot");
        extractor.createExcluded().setPattern("play.nolimitbots.x.bot");
        extractor.createExcluded().setPattern("play.nolimitbots.x.kernel");
        extractor.createExcluded().setPattern("play.nolimitbots.p");
        
        extractor.setOut("S:/DependentClassesExtractor");
        extractor.setMainClass("com.welvivik.applications.analysis.games.holdem.limitbots.z.zad.ZAdOppProfilesAnalysisRunner");
        extractor.execute();
    }
}
