package com.daldanex.jacobe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class allows to run Jacobe from applications. Use
 * {@link #runJacobe(java.lang.String[])} to run Jacobe.
 * 
 * Make sure that an executable named {@code jacobe} (UNIX) or
 * {@code jacobe.exe} (Windows) is accessible via the PATH environment variable.
 */
public class Jacobe {

    /** Success */
    public static final int JACOBE_OK = 0;
    /** General error occured */
    public static final int JACOBE_UNDEFINED_ERROR = -1;
    /** Jacobe process could not be created */
    public static final int JACOBE_PROCESS_CREATE_FAILED = -2;

    /**
     * Jacobe.
     * 
     * @param args
     *            Jacobe commandline arguments
     */
    public static void main(String[] args) {
        Jacobe jacobe = new Jacobe();
        // A code other than JACOBE_OK becomes the exit status of the JVM.
        int returnCode = jacobe.runJacobe(args);
        if (returnCode != JACOBE_OK) {
            System.exit(returnCode);
        }
    }

    /**
     * Calls {@link #runJacobe(java.lang.String[], java.io.OutputStream, java.io.OutputStream)}
     * with {@code stdout} as out stream and {@code stderr} as error stream
     * @param args
     *            jacobe commandline arguments (optionally including the jacobe
     *            filename in the first argument)
     * @return {@link #JACOBE_OK} on success, otherwise an error code
     */
    public int runJacobe(String[] args) {
        // System.out and System.err are only flushed by the copy threads, never closed, so they
        // stay usable after the run.
        return runJacobe(args, System.out, System.err);
    }

    /**
     * Runs the Jacobe executable using the passed <code>out</code> and
     * <code>err</code> streams. If <code>args[0]</code> does not denote the
     * jacobe executable, it's name will be inserted at runtime.
     * 
     * @param args
     *            jacobe commandline arguments (optionally including the jacobe
     *            filename in the first argument)
     * @param out
     *            OutputStream to jacobe stdout
     * @param err
     *            OutputStream to jacobe stderr
     * @return {@link #JACOBE_OK} on success, otherwise
     *         {@link #JACOBE_PROCESS_CREATE_FAILED} or
     *         {@link #JACOBE_UNDEFINED_ERROR}
     */
    public int runJacobe(String[] args, OutputStream out, OutputStream err) {
        return execCommand(createCommand(args), out, err);
    }

    /**
     * Runs the Jacobe executable using the passed <code>out</code> and
     * <code>err</code> streams. If <code>args[0]</code> does not denote the
     * jacobe executable, it's name will be inserted at runtime.
     * 
     * @param args
     *            jacobe commandline arguments (optionally including the jacobe
     *            filename in the first argument)
     * @param in
     *            InputStream to jacobe stdin
     * @param out
     *            OutputStream to jacobe stdout
     * @param err
     *            OutputStream to jacobe stderr
     * @return {@link #JACOBE_OK} on success, otherwise
     *         {@link #JACOBE_PROCESS_CREATE_FAILED} or
     *         {@link #JACOBE_UNDEFINED_ERROR}
     */
    public int runJacobe(String[] args, InputStream in, OutputStream out, OutputStream err) {
        return execCommand(createCommand(args), in, out, err);
    }

    /**
     * Prepends the jacobe exe to the provided <code>args</code> if it hasn't
     * been provided.
     * 
     * @param args
     *            jacobe commandline arguments
     * @return the passed <code>args</code>, with inserted jacobe exe if not
     *         provided
     */
    protected String[] createCommand(String[] args) {
        // A null args throws NullPointerException in exeProvided. An empty args becomes just
        // {"jacobe"}, and {"-quiet", "src"} becomes {"jacobe", "-quiet", "src"}.
        if (!exeProvided(args)) {
            String[] finalArgs = new String[args.length + 1];
            finalArgs[0] = JACOBE;
            for (int i = 0; i < args.length; i++) {
                finalArgs[i + 1] = args[i];
            }
            return finalArgs;
        }
        return args;
    }

    /**
     * Executes the provided <code>command</code> using the exe denoted in
     * <code>command[0]</code>. The provided streams will be used for jacobe's
     * out and err streams.
     * 
     * @param command
     *            command to execute
     * @param out
     *            stream for stdout
     * @param err
     *            stream for stderr out
     * @return {@link #JACOBE_OK} on success, otherwise
     *         {@link #JACOBE_PROCESS_CREATE_FAILED} or
     *         {@link #JACOBE_UNDEFINED_ERROR}
     */
    protected int execCommand(String[] command, OutputStream out, OutputStream err) {
        int returnCode = JACOBE_OK;
        try {
            // exec throws IOException when the executable cannot be started, which maps to
            // JACOBE_PROCESS_CREATE_FAILED. A nonzero exit value from waitFor maps to
            // JACOBE_UNDEFINED_ERROR.
            Process process = Runtime.getRuntime().exec(command);
            // stderr and stdout are drained on separate threads so the child cannot stall on a
            // full pipe while the other stream is waiting to be read.
            Thread errThread = createThread(process.getErrorStream(), err, false);
            Thread outThread = createThread(process.getInputStream(), out, false);
            errThread.start();
            outThread.start();
            // Both copy threads are joined before waitFor, so all output has reached out and err
            // by the time this method returns.
            outThread.join();
            errThread.join();
            if (process.waitFor() != 0) {
                returnCode = JACOBE_UNDEFINED_ERROR;
            }
        } catch (IOException e) {
            returnCode = JACOBE_PROCESS_CREATE_FAILED;
            e.printStackTrace();
        } catch (Exception e) {
            if (returnCode == JACOBE_OK) {
                // no other error occured before
                returnCode = JACOBE_UNDEFINED_ERROR;
            }
            e.printStackTrace();
        }
        return returnCode;
    }

    /**
     * Executes the provided <code>command</code> using the exe denoted in
     * <code>command[0]</code>. The provided streams will be used for jacobe's
     * in/out/err streams.
     * 
     * @param command
     *            command to execute
     * @param in
     *            stream for stdin
     * @param out
     *            stream for stdout
     * @param err
     *            stream for stderr
     * @return {@link #JACOBE_OK} on success, otherwise
     *         {@link #JACOBE_PROCESS_CREATE_FAILED} or
     *         {@link #JACOBE_UNDEFINED_ERROR}
     */
    protected int execCommand(String[] command, InputStream in, OutputStream out, OutputStream err) {
        int returnCode = JACOBE_OK;
        try {
            Process process = Runtime.getRuntime().exec(command);
            // close is true only for the child's stdin, so the child sees end of input once in is
            // exhausted. Without that close, a child reading stdin would wait for more input and
            // the joins would never return.
            Thread inThread = createThread(in, new BufferedOutputStream(process.getOutputStream()),
                    true);
            Thread errThread = createThread(process.getErrorStream(), err, false);
            Thread outThread = createThread(process.getInputStream(), out, false);
            errThread.start();
            inThread.start();
            outThread.start();
            // The threads are joined in start order, but every join must finish before waitFor, so
            // the order does not change the result.
            errThread.join();
            inThread.join();
            outThread.join();
            if (process.waitFor() != 0) {
                returnCode = JACOBE_UNDEFINED_ERROR;
            }
        } catch (IOException e) {
            returnCode = JACOBE_PROCESS_CREATE_FAILED;
            e.printStackTrace();
        } catch (Exception e) {
            if (returnCode == JACOBE_OK) {
                // no other error occured before
                returnCode = JACOBE_UNDEFINED_ERROR;
            }
            e.printStackTrace();
        }
        return returnCode;
    }

    /**
     * Creates a new thread that reads the provided <code>input</code> and
     * writes the content directly to the provided <code>out</code> stream.
     * 
     * @param input
     *            InputStream to read
     * @param out
     *            OutputStream to write
     * @param close
     *            whether to close out stream on input end or not
     * @return created thread
     */
    protected Thread createThread(final InputStream input, final OutputStream out,
            final boolean close) {
        // A failure while copying is printed and ends only this thread. It never reaches
        // execCommand, so it does not change the return code.
        return new Thread() {
            @Override
            public void run() {
                try {
                    BufferedInputStream buf = new BufferedInputStream(input);
                    // Bytes are written to out one at a time, so an unbuffered out receives one
                    // write call per byte.
                    for (int c = buf.read(); c != -1; c = buf.read()) {
                        out.write(c);
                    }
                    if (close) {
                        out.close();
                    } else {
                        out.flush();
                    }
                    // This closes the source stream as well, including the caller's in for the
                    // four-argument execCommand.
                    buf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Checks if the jacobe executable has been listed in the <code>args</code>
     * list.
     * 
     * @param args
     *            commandline arguments
     * @return whether the jacobe executable has been listed in the
     *         <code>args</code> list
     */
    protected boolean exeProvided(String[] args) {
        // getName drops any directory part using the platform separator. "jacobe" must match case
        // exactly, while "jacobe.exe" matches in any case, for example "/usr/bin/jacobe" or
        // "Jacobe.EXE".
        if (0 < args.length) {
            String name = new File(args[0]).getName();
            return name.equals(JACOBE) || name.equalsIgnoreCase("jacobe.exe");
        }
        return false;
    }

    /** Jacobe executable */
    private static final String JACOBE = "jacobe";
}
