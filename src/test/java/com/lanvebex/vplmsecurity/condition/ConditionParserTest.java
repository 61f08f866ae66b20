/*
 * Parses condition strings with ConditionParser and evaluates each against one fixed object. The
 * tests cover ==, !=, IN and NOT IN, AND, OR and NOT with their symbol forms, and parentheses.
 * They also check the set of attributes a condition reads, and that malformed strings throw
 * ParseException already at parse time.
 */
package com.lanvebex.vplmsecurity.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.vplmpolicy.chooser.DefaultConditionedObject;

import java.util.TreeSet;

import org.junit.Test;

/** Conditions of the policy chooser, parsed then evaluated against an object's attributes */
public class ConditionParserTest {

	/** a Part of project Design, maturity IN_WORK */
	private static boolean holds(String condition) throws ParseException {
		final DefaultConditionedObject part = new DefaultConditionedObject("VPMReference");
		part.setAttribute("project", "Design");
		part.setAttribute("V_maturity", "IN_WORK");
		part.setAttribute("V_kind", "Part");
		// Null is passed for evaluate's first two arguments, so these conditions are evaluated
		// from the object's attributes.
		return ConditionParser.parse(condition).evaluate(null, null, part);
	}

	@Test
	public void equalsAndNotEquals() throws Exception {
		assertTrue(holds("project == Design"));
		// Values may be written bare or between double quotes.
		assertFalse(holds("project == \"Standard\""));
		assertTrue(holds("project != Standard"));
		assertFalse(holds("V_kind != Part"));
	}

	@Test
	public void inAndNotIn() throws Exception {
		assertTrue(holds("V_maturity IN [IN_WORK, FROZEN]"));
		assertFalse(holds("V_maturity IN [\"RELEASED\"]"));
		assertTrue(holds("V_maturity NOT IN [RELEASED, OBSOLETE]"));
		// Keywords are accepted in lower case too.
		assertFalse(holds("V_maturity not in [IN_WORK]"));
	}

	@Test
	public void andOrNotAndParentheses() throws Exception {
		assertTrue(holds("project == Design AND V_kind == Part"));
		assertFalse(holds("project == Design AND V_kind == Assembly"));
		assertTrue(holds("project == Standard OR V_kind == Part"));
		// || stands for OR here, as ! stands for NOT below.
		assertFalse(holds("project == Standard || V_kind == Assembly"));
		assertTrue(holds("NOT (project == Standard)"));
		assertFalse(holds("!(V_kind == Part)"));
		// Worked: (false OR true) AND NOT (false) gives true.
		assertTrue(holds("(project == Standard OR V_kind == Part) AND NOT (V_maturity IN [RELEASED])"));
		assertFalse(holds("(project == Standard OR V_kind == Assembly) AND V_maturity == IN_WORK"));
	}

	@Test
	public void requiredAttributesAreTheVariables() throws Exception {
		final TreeSet<String> attributes = new TreeSet<String>();
		ConditionParser.parse("project == Design AND (V_kind IN [Part] OR NOT (V_maturity == FROZEN))").getRequiredAttributes(attributes);
		// Attributes inside IN lists and negations count too. The TreeSet sorts them by code
		// point, so V_kind and V_maturity come before project.
		assertEquals("[V_kind, V_maturity, project]", attributes.toString());
	}

	@Test
	public void malformedConditionsAreRefused() {
		for (String condition : new String[] { "project ==", "project = Design", "== Design", "V_kind IN [Part",
				"project == Design AND", "(project == Design", "NOT project == Design", "\"unterminated == x" }) {
			try {
				ConditionParser.parse(condition);
				throw new AssertionError("accepted: " + condition);
			} catch (ParseException expected) {
			}
		}
	}
}
