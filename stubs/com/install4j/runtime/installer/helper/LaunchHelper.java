/*
 * Stand-in for the install4j runtime's LaunchHelper.launchFinishExecutable( File, String[], File ), which
 * returned the started Process and is gone from the served runtime (its successor returns a boolean).
 * It starts the executable with the arguments in the working directory and hands back the Process.
 */
package com.install4j.runtime.installer.helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchHelper {

	public static Process launchFinishExecutable(File executable, String[] arguments, File workingDirectory) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(executable.getAbsolutePath());
		if (arguments != null) {
			command.addAll(Arrays.asList(arguments));
		}
		return new ProcessBuilder(command).directory(workingDirectory).start();
	}
}
