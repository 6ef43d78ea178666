/*
 * Writes a two-target build file, configures an Ant project from it, and collects the INFO
 * messages that tasks log. While the first target runs, System.out is replaced by a
 * DemuxOutputStream, so lines printed during the jacobe task are logged against that task and
 * reach the listener. The finally block restores the console even if the target throws. The second
 * target checks that a failing run turns into a BuildException rather than passing silently.
 */
package com.daldanex.jacobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs {@link JacobeTask} from a build file, with System.out routed into Ant's log as Ant's own
 * launcher does, against {@code stubs/jacobe}, which echoes its arguments.
 */
public class JacobeTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void attributesReachJacobeInOrderAndItsOutputTheLog() throws IOException {
        File buildFile = folder.newFile("build.xml");
        Writer writer = new FileWriter(buildFile);
        writer.write("<project default='beautify'>"
                + "<taskdef name='jacobe' classname='com.daldanex.jacobe.JacobeTask'/>"
                + "<target name='beautify'><jacobe input='src/**' cfg='cfg.txt' cmpth='3'"
                + " header='h.txt' javadoc='j.xml' noassert='true' noenum='false' nobackup='true'"
                + " overwrite='true' outdir='out' outext='bak' quiet='true'/></target>"
                + "<target name='bad'><jacobe input='-bogus'/></target></project>");
        writer.close();

        Project project = new Project();
        final List<String> log = new ArrayList<String>();
        project.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                // Only messages tied to a task are kept, so the list holds just the lines jacobe
                // printed and not the project's own INFO output.
                if (event.getTask() != null && event.getPriority() == Project.MSG_INFO) {
                    log.add(event.getMessage());
                }
            }
        });
        project.init();
        ProjectHelper.configureProject(project, buildFile);
        PrintStream console = System.out;
        // Autoflush pushes each printed line into the demux stream as it is written, so it is
        // logged while the task is still running.
        System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
        try {
            project.executeTarget("beautify");
        } finally {
            System.setOut(console);
        }
        // Input comes first with no prefix, valued attributes become -name=value, true flags
        // become bare options, and noenum='false' adds nothing.
        assertEquals(Arrays.asList("src/**", "-cfg=cfg.txt", "-cmpth=3", "-header=h.txt",
                "-javadoc=j.xml", "-noassert", "-nobackup", "-overwrite", "-outdir=out",
                "-outext=bak", "-quiet"), log);
        try {
            // The unknown option makes the script exit with status 2, which the task has to report
            // by throwing.
            project.executeTarget("bad");
            fail("a failed jacobe run must fail the build");
        } catch (BuildException expected) {
        }
    }
}
