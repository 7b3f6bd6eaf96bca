/*
 * Checks the extract-classes target, which copies from compiled output only the classes a main
 * class needs. The test writes eight sources and compiles them with the system Java compiler into
 * a module subfolder of the classes folder. It then runs the target with the source folder, that
 * classes folder, the main class name, an excluded class and an output folder, and compares the
 * set of copied class files.
 */
package com.welvivik.anttasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class DependentClassesExtractorTest extends ExampleBuild {

    @Test
    public void copiesClassesThatMainClassNeeds() throws Exception {
        String app = "src/com/welvivik/app/";
        // Main reaches Lib only through a wildcard import and Plugin only through a class-name
        // string, while Unused and Other are never referenced and Skipped is named as excluded.
        File[] sources = {
            write(app + "Main.java", "package com.welvivik.app;", "import com.welvivik.util.Helper;", "import com.welvivik.lib.*;",
                    "public class Main {", "    Helper helper; Lib lib; Local local; Skipped skipped;",
                    "    static Object plugin() throws Exception { return Class.forName(\"com.welvivik.plug.Plugin\"); }", "}"),
            write(app + "Local.java", "package com.welvivik.app;", "class Local { class Inner {} }"),
            write(app + "Unused.java", "package com.welvivik.app;", "class Unused {}"),
            write(app + "Skipped.java", "package com.welvivik.app;", "class Skipped {}"),
            write("src/com/welvivik/util/Helper.java", "package com.welvivik.util;", "public class Helper {}"),
            write("src/com/welvivik/lib/Lib.java", "package com.welvivik.lib;", "public class Lib {}"),
            write("src/com/welvivik/lib/Other.java", "package com.welvivik.lib;", "public class Other {}"),
            write("src/com/welvivik/plug/Plugin.java", "package com.welvivik.plug;", "public class Plugin {}")};
        File classes = tmp.newFolder("classes");
        File module = new File(classes, "module");
        Stream<String> args = Stream.concat(Stream.of("-d", module.getPath()), Arrays.stream(sources).map(File::getPath));
        // Null streams make the compiler use the standard ones, and zero is its success code, so
        // any compile error fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));

        File out = new File(tmp.getRoot(), "out");
        // The expected paths start at the package folders, without the module folder that the
        // classes were compiled into.
        run("extract-classes", "src", new File(tmp.getRoot(), "src").getPath(), "classes", classes.getPath(),
                "main.class", "com.welvivik.app.Main", "out", out.getPath(), "excluded", "com.welvivik.app.Skipped");

        // Files.walk keeps directories open until the stream is closed, hence the
        // try-with-resources block.
        try (Stream<Path> files = Files.walk(out.toPath())) {
            // Both sides are TreeSets, so the walk order does not matter; the nested Local$Inner
            // is expected along with Local.
            assertEquals(new TreeSet<>(Arrays.asList("com/welvivik/app/Local$Inner.class", "com/welvivik/app/Local.class",
                    "com/welvivik/app/Main.class", "com/welvivik/lib/Lib.class", "com/welvivik/plug/Plugin.class",
                    "com/welvivik/util/Helper.class")),
                    files.filter(Files::isRegularFile).map(f -> out.toPath().relativize(f).toString())
                            .collect(Collectors.toCollection(TreeSet::new)));
        }
    }
}
