// Stand-in for the workflow engine's client API: a process instance variable.
package org.eclipse.ebpm.workflow.api;

public class Variable {
	private final String name;
	private final Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
