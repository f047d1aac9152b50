// Stand-in for the workflow engine's client API: only what APITester calls.
package org.eclipse.ebpm.workflow.api;

public interface IProcessEngine {
	IControlAPI getControlAPI();

	IQueryAPI getQueryAPI();

	void stop();
}
