/*
 * Drives Jacobe against the echoing stubs/jacobe script. It checks main on the console, runJacobe
 * with caller-supplied output streams and an optional stdin source, and the rule for whether the
 * first argument already names the executable. It also checks that a launch failure is reported as
 * a code. JUnit builds a new instance for each test, so the Jacobe object and both buffers start
 * fresh each time.
 */
package com.daldanex.jacobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs {@link Jacobe} against {@code stubs/jacobe}, which the build puts in front of PATH. The
 * stand-in prints each argument on a line, copies stdin in place of "-", and writes a banner to
 * stderr unless -quiet is given, and exits with status 2 on an option it doesn't know.
 */
public class JacobeTest {

    private final Jacobe jacobe = new Jacobe();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Test
    public void mainRunsJacobeFromPathOnTheConsole() throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Jacobe.main(new String[] {"-quiet", "Foo.java"});
        } finally {
            System.setOut(console);
        }
        // The arguments arrive unchanged and in order, so main only put the executable in front of
        // them.
        assertEquals("-quiet\nFoo.java\n", out.toString());
        // Main runs in a child JVM so its exit status can be read without ending this test run.
        Process failed = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Jacobe.class.getName(), "-bogus").start();
        // The script exits with 2 on -bogus, yet the process ends with 255, so main reports any
        // failed run with its own status.
        assertEquals(255, failed.waitFor());
    }

    @Test
    public void namedExecutableRunsWithoutASecondJacobe() {
        String exe = new File("stubs/jacobe").getAbsolutePath();
        // An absolute path ending in jacobe is used as the command itself, so the echo prints only
        // Foo.java and not the path.
        assertEquals(Jacobe.JACOBE_OK, jacobe.runJacobe(new String[] {exe, "Foo.java"}, out, err));
        assertEquals("Foo.java\n", out.toString());
    }

    @Test
    public void runCopiesStdoutAndStderr() {
        int code = jacobe.runJacobe(new String[] {"-cfg=cfg.txt", "Foo.java"}, out, err);
        assertEquals(Jacobe.JACOBE_OK, code);
        assertEquals("-cfg=cfg.txt\nFoo.java\n", out.toString());
        // Without -quiet the script writes a banner to stderr, which has to come through in err.
        assertTrue(err.size() > 0);
        // The script's status 2 for an unknown option comes back as JACOBE_UNDEFINED_ERROR.
        assertEquals(Jacobe.JACOBE_UNDEFINED_ERROR,
                jacobe.runJacobe(new String[] {"-bogus"}, out, err));
    }

    @Test
    public void runFeedsAndClosesStdin() {
        ByteArrayInputStream in = new ByteArrayInputStream("class Foo {}\n".getBytes());
        // With "-" the script copies stdin until it ends, so runJacobe has to close the child's
        // input or the call would not return.
        int code = jacobe.runJacobe(new String[] {"-quiet", "-"}, in, out, err);
        assertEquals(Jacobe.JACOBE_OK, code);
        assertEquals("-quiet\nclass Foo {}\n", out.toString());
        // -quiet suppresses the banner, so nothing reaches err.
        assertEquals(0, err.size());
        assertEquals(Jacobe.JACOBE_UNDEFINED_ERROR,
                jacobe.runJacobe(new String[] {"-bogus", "-"}, in, out, err));
    }

    @Test
    public void executableNameRule() {
        String[] named = {"jacobe", "Foo.java"};
        // A first argument named jacobe is kept as the command, and nothing is added in front.
        assertArrayEquals(named, jacobe.createCommand(named));
        // Any directory part before the name is ignored.
        assertTrue(jacobe.exeProvided(new String[] {"dir/jacobe"}));
        // An upper-case name with an .EXE suffix also counts as the executable.
        assertTrue(jacobe.exeProvided(new String[] {"JACOBE.EXE"}));
        // A bare "Jacobe" does not count, so it becomes an ordinary argument after the added
        // "jacobe".
        assertArrayEquals(new String[] {"jacobe", "Jacobe"},
                jacobe.createCommand(new String[] {"Jacobe"}));
        // With no arguments the command is just the executable.
        assertArrayEquals(new String[] {"jacobe"}, jacobe.createCommand(new String[0]));
    }

    @Test
    public void missingExecutableFailsToStart() {
        String[] args = {new File("no/such/dir/jacobe").getAbsolutePath(), "Foo.java"};
        // A path that does not exist makes the process fail to start, which comes back as
        // JACOBE_PROCESS_CREATE_FAILED instead of an exception.
        assertEquals(Jacobe.JACOBE_PROCESS_CREATE_FAILED, jacobe.runJacobe(args, out, err));
    }
}
