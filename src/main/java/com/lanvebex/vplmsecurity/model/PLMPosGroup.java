/*
 * Represents a database group by name and navigates its hierarchy. Each navigation call opens the
 * group with the stored context and wraps the parent or child names as new objects.
 */
package com.lanvebex.vplmsecurity.model;

import java.util.Vector;

import matrix.db.Context;
import matrix.db.Group;
import matrix.db.GroupList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PLMPosGroup
extends PLMPosUser {

	protected PLMPosGroup () {}
	public PLMPosGroup (Context iContext, String iId) { super (iContext, iId); }

	public String getM1Type () { return "Group"; }

	public Vector getParents ()
	throws MatrixException {
		Vector oParents = new Vector ();
		final Group g = new Group (_id);
		// Opening the group can throw MatrixException, which propagates to the caller, for example
		// when no group has this ID.
		g.open (_hContext);
		StringList parentNames = g.getParents ();
		if ( parentNames == null ) return oParents;
		int n = parentNames.size ();
		for (int i=0; i<n; i++) {
			String s = (String) parentNames.elementAt (i);
			Object o = null;
			try {
				// Parents are created with the runtime class, so a subclass gets parents of its
				// own type; this requires an accessible no-argument constructor. A parent whose
				// instance cannot be created or initialized is skipped.
				o = getClass ().newInstance ();
				((PLMPosGroup) o).init (_hContext, s);
				oParents.add (o);
			} catch (InstantiationException ie) {
			} catch (IllegalAccessException iae) {
			} catch (NullPointerException npe) {
			}
		}
		return oParents;
	}

	// Returns a Vector of PLMPosGroup objects
	public Vector getChildren ()
	throws MatrixException {
		Vector oL = new Vector ();
		Object o = null;
		Group g = new Group (_id);
		g.open (_hContext);
		GroupList children = g.getChildren ();
		if (children == null) return oL; // Return empty result if no children
		for (int i = 0, n = children.size (); i < n; i++) {
			Group f = (Group) children.elementAt (i);
			String childName = f.getName ();
			// Children are always plain PLMPosGroup objects, whatever the runtime class of this
			// object.
			oL.add (new PLMPosGroup (_hContext, childName));
		}
		return oL;
	}
}
