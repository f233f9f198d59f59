package com.ibm.director.base.ipreconfig;

/**
 * The result of a finished process: its exit code and what it printed.
 */
public class ProcessResult {

	private final int exitCode;
	private final String stdout;

	/**
	 * @param exitCode exit code of the process
	 * @param stdout what the process printed on its standard output
	 * @param stderr what the process printed on its standard error (nothing reads it, so it is not kept)
	 */
	public ProcessResult(int exitCode, String stdout, String stderr) {
		this.exitCode = exitCode;
		this.stdout = stdout;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getStdout() {
		return stdout;
	}

	/**
	 * @return true when the process exited with 0
	 */
	public boolean succeeded() {
		// Any non-zero code, negative ones included, counts as failure; the printed output plays
		// no part in it.
		return exitCode == 0;
	}
}
