// Stand-in for the workflow engine's client API: only what APITester calls.
package org.eclipse.ebpm.workflow.api;

import java.util.Map;

public interface IControlAPI {
	long startByProcessName(String processName);

	void abort(long processInstanceId);

	void setGlobalVariable(long processInstanceId, String name, Object value);

	Variable[] getGlobalVariables(long processInstanceId);

	Variable getGlobalVariable(long processInstanceId, String name);

	void startTask(long processInstanceId, long taskInstanceId, Map<String, Object> variables);

	void startTaskByActor(String actorId, long processInstanceId, long taskInstanceId, Map<String, Object> variables);

	void executeTask(long processInstanceId, long taskInstanceId, Map<String, Object> variables);

	void executeTaskByActor(String actorId, long processInstanceId, long taskInstanceId, Map<String, Object> variables);

	void rejectTask(long processInstanceId, long taskInstanceId);

	void rejectTaskByActor(String actorId, long processInstanceId, long taskInstanceId);
}
