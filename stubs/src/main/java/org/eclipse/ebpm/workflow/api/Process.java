// Stand-in for the workflow engine's client API: a process definition.
package org.eclipse.ebpm.workflow.api;

public class Process {
	private final String processId;
	private final String name;
	private final String version;

	public Process(String processId, String name, String version) {
		this.processId = processId;
		this.name = name;
		this.version = version;
	}

	public String getProcessId() {
		return processId;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
