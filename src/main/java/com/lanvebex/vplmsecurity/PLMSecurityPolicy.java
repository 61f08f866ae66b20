/*
 * Loads a policy's states and per-state access rules by running one MQL list command and parsing
 * its output lines into PLMSecurityPolicyState objects with their groups. get() fills _lStates in
 * the order states first appear, fails when no name line came back, and then prints the result as
 * a tree to standard output through stream(). Parsing relies on the fixed indentation and "key =
 * value" layout of the output lines.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.vplmsecurity.model.PLMPosObject;
import com.lanvebex.vplmsecurity.util.MQL;

import java.util.Iterator;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMSecurityPolicy extends PLMPosObject
{
	/**
	 * Null until get() runs; stream() and getState need get() to have created it.
	 */
	Vector _lStates = null;

	public PLMSecurityPolicy (Context ctx, String policyId)
	{	super (ctx, policyId);	}

	public void get()
		throws MatrixException
	{
		// Selects the state list plus public, owner and group access and filters for each state of
		// the policy _id.
		String[] listLines = MQL.execListWithParams (_hContext,
			"list policy $1 select name $2 $3 $4 $5 $6",
			_id,
			"state", "state.publicaccess", "state.owneraccess", "state.access", "state.filter"
		);

		_lStates = new Vector();
		StringBuffer	sbState	= new StringBuffer();
		StringBuffer	sbProp	= new StringBuffer();
		StringBuffer	sbGroup	= new StringBuffer();

		PLMSecurityPolicyState	plmState = null;
		String					sCurrentState	= "<none>";
		boolean					found_policy	= false;

		for (int i=0; i < listLines.length; i++)
		{
			String line = listLines[i];
			// "    state = " is 12 characters, so the substring is the state name; the call
			// registers the state in declaration order, and its result is not needed.
			if (line.startsWith ("    state ="))
			{
				// description
				getState (line.substring (12));
			}
			else if (line.startsWith ("    name ="))
			{
				// Only a name line proves the policy exists; without one get() throws after
				// parsing.
				found_policy = true;
			}
			else if (line.startsWith ("    state["))
			{
				int p = line.indexOf ("=");
				if (p >= 0)
				{
					// "    state[" is 10 characters and p-1 drops the space before '='. Example: "
					// state[Review].access[Eng] = read,show" gives token "Review].access[Eng]" and
					// value "read,show".
					String sStateTKG = line.substring (10, p-1);
					String sValue    = line.substring (p + 2);
					try
					{
						boolean bGroup = SplitAsStateTokenAndGroup (sStateTKG, sbState, sbProp, sbGroup);
						String sGroup = null;
						String sState = sbState.toString();
						String sProp  = sbProp.toString();
						if (bGroup == true)
							sGroup = sbGroup.toString();

						// Consecutive lines for the same state reuse the cached state object
						// instead of searching the list again.
						if (sState.equals (sCurrentState) == false)
						{
							plmState = getState (sState);
							sCurrentState = sState;
						}

						// Once a state has public access, its later lines are ignored.
						if (plmState.hasPublicAccess() == false)
						{
							if (sProp.equals ("filter") == true)
							{
								plmState.addGroupAccessFilter (sGroup, sValue);
							}
							else
							{
								boolean bReadAccess = SplitReadAccess (sValue);
								if (sProp.equals ("access") == true)
								{
									plmState.addGroupAccess (sGroup, bReadAccess);
								}
								else
								{
									if (bReadAccess == true)
									{
										if (sProp.equals ("owneraccess") == true)
										{
											plmState.addOwnerAccess();
										}
										else if (sProp.equals ("publicaccess") == true)
										{
											plmState.addPublicAccess();
										}
									}
								}
							}
						}
					}
					catch (MatrixException ex)
					{	}
				}
			}
		}

		if (found_policy == false)
			throw new MatrixException ("Policy '"+_id+"' does not exist");

// Runs on every successful get(), so each load also prints the tree.
stream();
	}

	public	void	stream()
	{
		System.out.println ("-- Policy stream ["+getId()+"]");
		System.out.println ("    |");

		Iterator stateIt = _lStates.iterator();
		while (stateIt.hasNext())
		{
			PLMSecurityPolicyState state = (PLMSecurityPolicyState) stateIt.next();
			boolean hasNextState = stateIt.hasNext();

			if (state.hasPublicAccess() == true)
				System.out.println ("    +-- state["+state.getId()+"] = public="+state.hasPublicAccess());
			else
			{
				System.out.println ("    +-- state["+state.getId()+"] = public="+state.hasPublicAccess()
					+", owner="+state.hasOwnerAccess());
				Iterator	itGrp = state.getGroups().iterator();
				while (itGrp.hasNext())
				{
					PLMSecurityPolicyStateGroup grp = (PLMSecurityPolicyStateGroup) itGrp.next();
					// The last group of a state is drawn with a quote, the others with a bar; the
					// left bar is dropped under the last state.
					char c = (itGrp.hasNext() != true ? '\'' : '|');
					if (hasNextState == true)
						System.out.println ("    |    "+c+" group="+grp.getId()+" / access="+grp.hasReadAccess()+" / filter="+grp.getFilter());
					else
						System.out.println ("         "+c+" group="+grp.getId()+" / access="+grp.hasReadAccess()+" / filter="+grp.getFilter());
				}
			}
			if (hasNextState != true)
				System.out.println ("");
		}
	}

// --------------------------------------------------------------------------
// Force the definition of the objet's type -- Must be overiden
// --------------------------------------------------------------------------
	@Override
	public String	getM1Type()
	{	return ("policy");	}

// --------------------------------------------------------------------------
// Service - Find the state object corresponding to state name
// --------------------------------------------------------------------------
	private PLMSecurityPolicyState getState (String sStateName)
	{
		// Linear search by exact name; a missing state is created and appended, so the method
		// never returns null.
		PLMSecurityPolicyState state = null;
		Iterator it = _lStates.iterator();
		while (it.hasNext())
		{
			PLMSecurityPolicyState tmp = (PLMSecurityPolicyState) it.next();
			if (tmp.getId().equals (sStateName))
			{	state = tmp; break; }
		}

		if (state == null)
		{
			state = new PLMSecurityPolicyState (sStateName);
			_lStates.addElement (state);
		}

		return state;
	}


// --------------------------------------------------------------------------
// Service - Split the Policy State Property token into state part + [group]
// part: state names - property names in state - optional group names
// complains if the expected ']' or '.' is missing
// --------------------------------------------------------------------------
	private boolean SplitAsStateTokenAndGroup (String sToken,
		StringBuffer	sbState, StringBuffer sbProp, StringBuffer sbGroup )
		throws MatrixException
	{
		boolean bGroup = false;
		int p = -1;
		String	sState	= "";

		// Example: "Review].access[Eng]" gives state "Review", property "access" and group "Eng";
		// "Review].publicaccess" gives no group and returns false.
		p = sToken.indexOf ("]");
		if (p < 0)
			throw new MatrixException ("unexpected string format: \""+sToken+"\" - Expected a ']'");
		else
		{	// decode state name
			// The buffers are reused across lines, so they are emptied before each parse.
			if (sbState.length() > 0)	sbState.delete (0, sbState.length());
			if (sbProp.length() > 0)		sbProp.delete (0, sbProp.length());
			if (sbGroup.length() > 0)		sbGroup.delete (0, sbGroup.length());

			sbState.append (sToken.substring (0, p));

			int pp = sToken.indexOf (".", p+1);
			// The '.' must sit right after ']'; any other position is rejected.
			if (pp != p+1)
				throw new MatrixException ("unexpected string format: \""+sToken+"\" - Expected a '.'");

			int pa = sToken.indexOf ("[", pp);
			if (pa >= 0)
			{
				sbProp.append (sToken.substring (pp+1, pa));
				// Drops the trailing character, assumed to be the closing ']'.
				sbGroup.append (sToken.substring (pa+1, sToken.length()-1));
				bGroup = true;
			}
			else
			{
				sbProp.append (sToken.substring (pp+1));
			}
		}
		return bGroup;
	}

// --------------------------------------------------------------------------
// Service - Translate the R/W strings to boolean
// --------------------------------------------------------------------------
	private boolean SplitReadAccess (String sValue)
	{
		boolean bReadAccess = false;
		// "all" in any letter case or any value containing "show" counts as read access. Example:
		// "read,show" is true; "read,modify" is false.
		if (sValue.equalsIgnoreCase ("all") == true)
			bReadAccess = true;
		else
		{
			int p = sValue.indexOf ("show");
			bReadAccess = (p >= 0);
		}

		return bReadAccess;
	}
}
