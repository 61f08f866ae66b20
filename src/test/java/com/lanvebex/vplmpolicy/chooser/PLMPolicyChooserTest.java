/*
 * Checks the policy chooser's answers for new objects: policy, version format, store, vault, query
 * vaults and the attributes its conditions need. The input is either a type read from the core
 * dictionary or a DefaultConditionedObject that carries a project attribute. Two sessions of
 * alice, opened once for the class, differ only in the project of their security context. For a
 * bare type, the session's project decides the policy. For an object, its own project attribute
 * decides, whatever the session.
 */
package com.lanvebex.vplmpolicy.chooser;

import static org.junit.Assert.assertEquals;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;
import com.lanvebex.vplmsecurity.PLMSecurityManager;

import java.util.TreeSet;

import matrix.db.Context;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Policy, version and store of new objects from src/main/resources/vplm/policychoice/PLMPolicyChooser.xml
 * (VPMReference: policy VPLM_SMB_Definition in project Design, else VPLM_SMB); types and vaults (the business
 * logic's) from the test seed.
 */
public class PLMPolicyChooserTest {

	/** alice in project Standard */
	private static Context standard;
	/** alice in project Design */
	private static Context design;

	@BeforeClass
	public static void login() throws Exception {
		standard = login("VPLMCreator.Company Name.Standard");
		design = login("VPLMProjectLeader.Company Name.Design");
	}

	/** a session of alice in the security context; the security manager initializes the chooser */
	private static Context login(String securityContext) throws Exception {
		final Context ctx = new Context("");
		ctx.setUser("alice");
		ctx.setPassword("alice-pw");
		ctx.connect();
		// The token has the form user|securityContext. Only its side effect on the session is
		// needed here, so the returned token is ignored.
		new PLMSecurityManager(ctx).setSecurityToken("alice|" + securityContext);
		return ctx;
	}

	private static IVPLMCoreDictionaryType type(String name) {
		// Types are always resolved through the standard session, whichever session the test then
		// hands to the chooser.
		return VPLMCoreDictionaryFactory.createInstance().getDictionary().getType(standard, name);
	}

	private static DefaultConditionedObject object(String type, String project) {
		final DefaultConditionedObject object = new DefaultConditionedObject(type);
		// Only project is set, which is the one attribute the VPMReference conditions require (see
		// requiredAttributesOfThePolicyConditions).
		object.setAttribute("project", project);
		return object;
	}

	@Test
	public void policyOfATypeByItsEntity() {
		assertEquals("VPLM_SMB", PLMPolicyChooser.getPolicy(standard, type("VPMReference")));
		assertEquals("VPLM_SMB_Definition", PLMPolicyChooser.getPolicy(design, type("VPMReference")));
	}

	@Test
	public void policyOfASubTypeBySuperType() {
		// The standard session with an object of project Design still gets the Definition policy,
		// so the object's attribute is matched rather than the session's project.
		assertEquals("VPLM_SMB_Definition", PLMPolicyChooser.getPolicy(standard, object("VPMPartReference", "Design")));
	}

	@Test
	public void policyOfAnyOtherType() {
		assertEquals("VPLM_SMB", PLMPolicyChooser.getPolicy(design, type("VPMRepReference")));
		// A type name the dictionary does not know still yields the default VPLM_SMB rather than
		// an error.
		assertEquals("VPLM_SMB", PLMPolicyChooser.getPolicy(design, object("UnknownType", "Design")));
	}

	@Test
	public void conditionOnTheObjectMatchesOrNot() {
		assertEquals("VPLM_SMB_Definition", PLMPolicyChooser.getPolicy(standard, object("VPMReference", "Design")));
		assertEquals("VPLM_SMB", PLMPolicyChooser.getPolicy(design, object("VPMReference", "Standard")));
	}

	@Test
	public void versionFormat() {
		// In these three cases the format follows the policy chosen: 1 under VPLM_SMB, A under
		// VPLM_SMB_Definition (design session, VPMReference).
		assertEquals("1", PLMPolicyChooser.getVersionFormat(standard, type("VPMReference")));
		assertEquals("A", PLMPolicyChooser.getVersionFormat(design, type("VPMReference")));
		assertEquals("1", PLMPolicyChooser.getVersionFormat(design, type("VPMRepReference")));
	}

	@Test
	public void store() {
		assertEquals("plmx", PLMPolicyChooser.getStore(standard, type("VPMReference")));
		assertEquals("plmx", PLMPolicyChooser.getStore(design, object("VPMRepReference", "Design")));
	}

	@Test
	public void vaultAndQueryVaults() {
		final TreeSet<String> vaults = new TreeSet<String>();
		assertEquals("vplm", PLMPolicyChooser.getVault(standard, object("VPMReference", "Standard")));
		// The three-argument form also adds every query vault to the given set. The TreeSet prints
		// them sorted, while the returned string keeps vplm, the vault getVault returns, first.
		assertEquals("vplm,eService Production", PLMPolicyChooser.getQueryVaults(standard, object("VPMReference", "Standard"), vaults));
		assertEquals("[eService Production, vplm]", vaults.toString());
		// VPMRepReference may use only vplm, so its query vaults are that single name.
		assertEquals("vplm", PLMPolicyChooser.getQueryVaults(standard, object("VPMRepReference", "Standard")));
	}

	@Test
	public void requiredAttributesOfThePolicyConditions() {
		final TreeSet<String> attributes = new TreeSet<String>();
		PLMPolicyChooser.getPolicyRequiredAttributes(standard, "VPMReference", attributes);
		assertEquals("[project]", attributes.toString());
		// The same set is passed again and comes back empty, so the call empties the set before
		// adding, and VPMRepReference's policy choice needs no attribute.
		PLMPolicyChooser.getPolicyRequiredAttributes(standard, "VPMRepReference", attributes);
		assertEquals("[]", attributes.toString());
	}
}
