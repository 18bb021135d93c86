/*
 * Runs Main.py with Python from the jar's directory, or from its parent when local protection is
 * enabled, to turn an input APK into an output path, blocking until the script exits. The result
 * is the output path on exit code zero, and null on a nonzero code, a failure to start the process
 * or an interruption while waiting.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.main.ConstInit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServerUtils
{


    public static String localserver(String inputapk, String outputapk, String strWrapArg)
    {
        String work_path = Util.GetJarPath();
        // The null check covers command-line state that has not been set, and only an explicit
        // localProtect flag switches to the parent directory.
        if (ConstInit.GLOBAL_CMDLINE != null && ConstInit.GLOBAL_CMDLINE.localProtect)
        {
            // use the parent directory of the jar location
            work_path = work_path + File.separator + "..";
        }

        // This joined string is only printed; the process runs from the list built below, so both
        // must be changed together to stay in step.
        String runPython = "python " + work_path + File.separator + "Main.py"
                + " -file " +inputapk
                + " -outfile " + outputapk
                + " " + strWrapArg
                + " -log " + work_path + File.separator + "log.log"
                + " -userlog " + work_path + File.separator + "user.userlog";

        System.out.println(runPython);

        List<String> command = new ArrayList<>();
        command.add("python");
        command.add(work_path + File.separator + "Main.py");
        command.add("-file");
        command.add(inputapk);
        command.add("-outfile");
        command.add(outputapk);
        if (strWrapArg != null)
        {
            // StringTokenizer splits on whitespace only, so quote characters are kept as is; e.g.
            // "-a 'x y'" becomes three tokens: -a, 'x and y'.
            StringTokenizer wrapArgs = new StringTokenizer(strWrapArg);
            while (wrapArgs.hasMoreTokens())
            {
                command.add(wrapArgs.nextToken());
            }
        }
        command.add("-log");
        command.add(work_path + File.separator + "log.log");
        command.add("-userlog");
        command.add(work_path + File.separator + "user.userlog");

        try
        {
            // Merged output is discarded rather than read, which also keeps the child from
            // blocking on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.waitFor();
            System.out.println(process.exitValue());
            if (process.exitValue() != 0)
            {
                return null;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
            return null;
        }

        return outputapk;
    }
}
