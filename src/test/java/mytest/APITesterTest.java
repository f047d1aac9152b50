/*
 * Runs APITester's text commands and checks what they print to standard output, which each test
 * captures into a buffer. A fresh tester is built before every test, and the expected strings
 * assume that process and task instance numbers start at 1 in each test. Commands passed to one
 * run call, and successive run calls in a test, share the tester's state in order, including the
 * current actor chosen by actor.set.
 */
package mytest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs commands through APITester against the stand-in engine, its processes.xml and Scrappy/. */
class APITesterTest {
	/**
	 * Kept so tearDown can put the real stream back; otherwise later tests and the runner would
	 * print into this buffer.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private APITester tester;

	@BeforeEach
	void setUp() {
		System.setProperty("scrappy.dir", "Scrappy");
		// Autoflush makes each print reach the buffer at once, and UTF-8 matches the decoding in
		// run, so text such as "è" compares intact.
		System.setOut(new PrintStream(out, true, UTF_8));
		tester = new APITester();
	}

	@AfterEach
	void tearDown() {
		// The scrappy.dir property set in setUp is not cleared here and stays set for later tests.
		System.setOut(stdout);
	}

	/** Executes the commands and returns what they printed. */
	private String run(String... cmds) {
		// Without the reset, output of earlier run calls in the same test would prefix the result.
		out.reset();
		for (String cmd : cmds) {
			// An exception from execute is not caught here and reaches the test, which
			// newStartsAnInstanceAndRefusesAnUnknownName relies on.
			tester.execute(cmd);
		}
		return out.toString(UTF_8);
	}

	@Test
	void helpShowsTheActorCommandsOnlyWithAnActor() {
		String without = run("help");
		assertTrue(without.contains(" actor.set <actorId!>"));
		assertFalse(without.contains("my.tasklist"));
		String with = run("actor.set mrossi", "help");
		assertTrue(with.contains(" my.tasklist") && with.contains(" actor.unset"));
		assertFalse(with.contains("actor.set"));
	}

	@Test
	void defList() {
		assertEquals("""
				-- Process Definitions --
				-- Process ID [richiesta-1] Name [richiesta] Version [1]
				-- Process ID [archivio-1] Name [archivio] Version [1]
				""", run("def.list"));
	}

	@Test
	void defTasksPrintsRolesOnlyForTasksThatHaveThem() {
		assertEquals("""
				 -- Task [compila] [compilaRichiesta]
				 ----> Role ( mrossi )
				 ----> Role ( lbianchi )
				 -- Task [valuta] [valutaRichiesta]
				 ----> Role ( valutatore )
				 -- Task [archivia] [archiviaPratica]
				""", run("def.tasks richiesta", "def.tasks archivio"));
	}

	@Test
	void newStartsAnInstanceAndRefusesAnUnknownName() {
		// Numbering is shared across definitions, so the archivio instance gets 2, not 1.
		assertEquals("1 Created \n2 Created \n", run("new richiesta", "new archivio"));
		assertThrows(IllegalArgumentException.class, () -> run("new nessuno"));
	}

	@Test
	void piListShowsAllInstancesOrThoseOfOneDefinition() {
		run("new richiesta", "new archivio");
		assertEquals("""
				-- Process Instance [1] Name [richiesta] State [RUNNING]
				-- Process Instance [2] Name [archivio] State [RUNNING]
				""", run("pi.list"));
		assertEquals("-- Process Instance [2] Name [archivio] State [RUNNING]\n", run("pi.list archivio"));
	}

	@Test
	void piAbortKillsTheInstanceAndCancelsItsOpenTask() {
		run("new richiesta", "pi.abort 1");
		// The open first task becomes CANCELLED, printed with status code 3, and keeps no owner.
		assertEquals("""
				-- Process Instance [1] Name [richiesta] State [KILLED]
				-- TI [1] - [richiesta.compilaRichiesta] (CANCELLED) ( 3)- OWNER [null]
				""", run("pi.list", "ti 1"));
	}

	@Test
	void piSetThenPiStateAndTheirUsageLines() {
		// department is set twice: the later value replaces the earlier one but stays listed ahead
		// of priority, as the expected output shows.
		run("new richiesta", "pi.set 1 department ricerca", "pi.set 1 priority alta", "pi.set 1 department amministrazione");
		assertEquals("""
				-- Variable  [ department]
				amministrazione
				-- Variable  [ priority]
				alta
				""", run("pi.state 1"));
		// A missing argument prints a usage line instead of throwing.
		assertTrue(run("pi.set 1 department").contains("must be in the form pi.set"));
		assertTrue(run("pi.state").contains("must be in the form pi.state"));
	}

	@Test
	void tiListsTheTaskInstancesOfOneInstance() {
		run("new richiesta", "new archivio");
		// Task instance numbers are shared across instances: instance 1's first task took 1, so
		// instance 2's first task is TI 2.
		assertEquals("-- TI [2] - [archivio.archiviaPratica] (GENERATED) ( 1)- OWNER [null]\n", run("ti 2"));
	}

	@Test
	void tiCommandsWithoutAnActorRunTheInstanceToItsEnd() {
		// With no actor, accept and reject leave task 1 GENERATED and unowned; complete moves it
		// to COMPLETED (2) and creates the next task as TI 2.
		run("new richiesta", "ti.accept 1 1", "ti.reject 1 1", "ti.complete 1 1");
		assertEquals("""
				-- TI [1] - [richiesta.compilaRichiesta] (COMPLETED) ( 2)- OWNER [null]
				-- TI [2] - [richiesta.valutaRichiesta] (GENERATED) ( 1)- OWNER [null]
				""", run("ti 1"));
		// Completing the last task of the definition turns the instance to EXECUTED.
		assertEquals("-- Process Instance [1] Name [richiesta] State [EXECUTED]\n", run("ti.complete 1 2", "pi.list"));
	}

	@Test
	void tiCommandsWithAnActorTakeAndReleaseTheTask() {
		run("new richiesta", "actor.set mrossi", "ti.accept 1 1");
		assertTrue(run("ti 1").contains("OWNER [mrossi]"));
		assertTrue(run("ti.reject 1 1", "ti 1").contains("OWNER [null]"));
		assertEquals("""
				-- TI [1] - [richiesta.compilaRichiesta] (COMPLETED) ( 2)- OWNER [mrossi]
				-- TI [2] - [richiesta.valutaRichiesta] (GENERATED) ( 1)- OWNER [null]
				""", run("ti.complete 1 1", "ti 1"));
	}

	@Test
	void myListsAndTasksByProcessSplitAcceptedFromAcceptable() {
		// The three instances create TI 1, 2 and 3; the actor owns TI 1, and TI 3 is absent from
		// the lists below because the archivio task has no roles.
		run("new richiesta", "new richiesta", "new archivio", "actor.set mrossi", "ti.accept 1 1");
		assertEquals("""
				-- TI [1] - [richiesta.compilaRichiesta] (GENERATED) ( 1)- OWNER [mrossi]
				-- TI [2] - [richiesta.compilaRichiesta] (GENERATED) ( 1)- OWNER [null]
				""", run("my.tasklist"));
		// my.accepted and my.acceptable print no status code in parentheses, unlike my.tasklist.
		assertEquals("-- TI [1] - [richiesta.compilaRichiesta] (GENERATED) - OWNER [mrossi]\n", run("my.accepted"));
		assertEquals("-- TI [2] - [richiesta.compilaRichiesta] (GENERATED) - OWNER [null]\n", run("my.acceptable"));
		assertEquals("-- TI [2] - [richiesta.compilaRichiesta] (GENERATED) ( 1)- OWNER [null]\n", run("tasks.byprocess 2"));
	}

	@Test
	void actorSetAndUnsetChooseWhoseTasksAreListed() {
		run("new richiesta", "actor.set lbianchi");
		assertTrue(run("my.acceptable").contains("TI [1]"));
		// With no actor set, my.acceptable prints nothing.
		assertEquals("", run("actor.unset", "my.acceptable"));
	}

	@Test
	void unknownCommand() {
		assertEquals("Comando non riconosciuto\n", run("pi.foo"));
	}

	@Test
	void openRunsTypedCommandsPastErrorsUntilExit() throws Exception {
		InputStream stdin = System.in;
		// The first line lacks its arguments; its error must not end the loop, and EXIT must stop
		// it before pi.list is read.
		System.setIn(new ByteArrayInputStream("ti.accept\nnew richiesta\nEXIT\npi.list\n".getBytes(UTF_8)));
		try {
			// System.in is restored in finally so a failure here cannot leave later tests reading
			// this input.
			tester.open();
		} finally {
			System.setIn(stdin);
		}
		// One prompt appears for each line read up to EXIT: ti.accept prints nothing, new prints
		// its line, and pi.list never runs.
		assertEquals(" ->  -> 1 Created \n -> ", out.toString(UTF_8));
	}

	@Test
	void myDepartmentKeepsTheTasksOfTheActorsDepartment() {
		// Only instance 2 has the department that the expected line gives for the actor, so only
		// its task is listed.
		run("new richiesta", "new richiesta", "pi.set 1 department amministrazione", "pi.set 2 department ricerca", "actor.set lbianchi");
		assertEquals("""
				Utente :Luca Bianchi dipartimento ricerca
				-- TI [2] - [richiesta.compilaRichiesta] (GENERATED) ( 1)- OWNER [null]
				""", run("my.department"));
	}

	@Test
	void myValutatoreListsTheValutatoreTasksOfTheEvaluatedInstances() {
		// Completing each instance's first task creates the valuta tasks as TI 4, 5 and 6 for
		// instances 1, 2 and 3; the expected output names only instances 1 and 2.
		run("new richiesta", "new richiesta", "new richiesta", "ti.complete 1 1", "ti.complete 2 2", "ti.complete 3 3", "actor.set lbianchi");
		assertEquals("""
				Utente :Luca Bianchi processo in cui è valutatore 1
				Utente :Luca Bianchi processo in cui è valutatore 2
				-- TI [4] - [richiesta.valutaRichiesta] (GENERATED) ( 1)- OWNER [null]
				-- TI [5] - [richiesta.valutaRichiesta] (GENERATED) ( 1)- OWNER [null]
				""", run("my.valutatore"));
		// Another actor gets empty output.
		assertEquals("", run("actor.set mrossi", "my.valutatore"));
	}
}
