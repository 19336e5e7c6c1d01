/*
 * Checks that the embedded web app starts with its servlet context and workflow configuration
 * loaded, that an unknown action path answers 404, and that the workflow reload action stores a
 * definition but fails when the name is empty.
 */
package com.briviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.briviren.context.InitializerServlet;
import com.opensymphony.workflow.config.DefaultConfiguration;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void startKeepsContextAndLoadsWorkflowConfiguration() {
		assertNotNull(InitializerServlet.getContext());
		assertTrue(DefaultConfiguration.INSTANCE.isInitialized());
	}

	@Test
	public void unknownActionAnswersNotFound() throws Exception {
		// Element 0 of the post result is the HTTP status and element 1 is the body.
		assertEquals("404", WebApp.post("no/such/action")[0]);
	}

	@Test
	public void storedWorkflowIsListedAfterTheCall() throws Exception {
		String definition = "<workflow><initial-actions/><steps/></workflow>";
		assertEquals("1", WebApp.post("workflow/reload", "wf_name", "approval", "wf_definition", definition)[1]);
		assertTrue(java.util.Arrays.asList(DefaultConfiguration.INSTANCE.getWorkflowNames()).contains("approval"));
		// The controller passes an empty parameter as null, and it answers 500 when the action
		// throws, so an empty workflow name yields 500.
		assertEquals("500", WebApp.post("workflow/reload", "wf_name", "", "wf_definition", definition)[0]);
	}
}
