package com.daldanex.jacobe;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that runs Jacobe.
 * 
 * Usage: add to ant script:
 * <pre>
 * {@code
 *   <taskdef name="jacobe" classname="com.daldanex.jacobe.JacobeTask" classpath="path/to/jacobeClasspath"/>
 *   
 *   <target name="test">
 *       <!-- instrument all main files -->
 *       <jacobe input="path/to/src/**" cfg="path/to/jacobeCfg.txt"/>
 *       
 *       <!-- do something with the main files -->
 *       ...
 *       
 *       <!-- restore non-instrumented main files -->
 *       <jacobe input="path/to/bak/**" overwrite="true"/> 
 *   </target>
 * }
 * </pre>
 */
public class JacobeTask extends Task {

    /**
     * Method that is executed by ant.
     */
    @Override
    public void execute() throws BuildException {
        // Arguments go to jacobe in the order the setters were called. ARGS is never cleared, so a
        // second execute on the same task repeats them. A return code other than JACOBE_OK fails
        // the build.
        int returnCode = JACOBE.runJacobe((String[]) ARGS.toArray(new String[ARGS.size()]));
        if (returnCode != Jacobe.JACOBE_OK) {
            throw new BuildException("jacobe failed with code " + returnCode, getLocation());
        }
    }

    /**
     * Input passed to jacobe as a plain argument.
     *
     * @param value
     *            String
     */
    public void setInput(String value) {
        // Each call appends another positional argument. Duplicates are kept.
        ARGS.add(value);
    }

    /**
     * For JacobeConfig file (e.g.,
     * <code>C:/path/to/config/JacobeCfg.txt</code>).
     * 
     * @param value
     *            String
     */
    public void setCfg(String value) {
        // The option and its value form one argument, for example "-cfg=cfg.txt". Because the
        // command is passed as an array, a value containing spaces stays a single argument.
        ARGS.add(makeArg("-cfg", value));
    }

    /**
     * Passes the <code>-cmpth</code> option to jacobe.
     * 
     * @param value
     *            String
     */
    public void setCmpTh(String value) {
        ARGS.add(makeArg("-cmpth", value));
    }

    /**
     * Specifies the filename of the header file to be inserted into all
     * instrumented files.
     * 
     * @param value
     *            String
     */
    public void setHeader(String value) {
        ARGS.add(makeArg("-header", value));
    }

    /**
     * Specifies the filename of an xml file that configures Jacobe's
     * instrumentation of Javadoc comments.
     * 
     * @param value
     *            String
     */
    public void setJavadoc(String value) {
        ARGS.add(makeArg("-javadoc", value));
    }

    /**
     * Do not do statement coverage of assertions.
     * 
     * @param value
     *            boolean
     */
    public void setNoassert(boolean value) {
        if (value) {
            // false adds nothing, and a flag that has been added is never removed.
            ARGS.add("-noassert");
        }
    }

    /**
     * Do not do statement coverage of enums.
     * 
     * @param value boolean
     */
    public void setNoenum(boolean value) {
        if (value) {
            ARGS.add("-noenum");
        }
    }

    /**
     * No backup will be made of the original files. Use with care : original
     * state can not be restored after instrumentation!
     * 
     * @param value boolean
     */
    public void setNobackup(boolean value) {
        if (value) {
            ARGS.add("-nobackup");
        }
    }

    /**
     * If a backup file already exists, allow jacobe to overwrite it.
     * 
     * @param value boolean
     */
    public void setOverwrite(boolean value) {
        if (value) {
            ARGS.add("-overwrite");
        }
    }

    /**
     * Specifies the output directory.
     * 
     * @param value String
     */
    public void setOutdir(String value) {
        ARGS.add(makeArg("-outdir", value));
    }

    /**
     * Specifies the output file extension.
     * 
     * @param value String
     */
    public void setOutext(String value) {
        ARGS.add(makeArg("-outext", value));
    }

    /**
     * Suppress banner and statistics.
     * 
     * @param value boolean
     */
    public void setQuiet(boolean value) {
        if (value) {
            ARGS.add("-quiet");
        }
    }

    /**
     * Returns "key=value".
     */
    private String makeArg(String key, String value) {
        // A null value yields "key=null", since string concatenation turns null into "null".
        return key + "=" + value;
    }

    /** Contains the arguments that should be passed to jacobe */
    private final Collection ARGS = new ArrayList();

    /** Runs the Jacobe executable. */
    private final Jacobe JACOBE = new Jacobe();
}
