// Stand-in for the platform business-logic dictionary (com.lanvebex.iPLMDictionaryCoreItf): interface only, see README
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.ArrayList;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryCoreItf
{
	/** The class of that name, or null. */
	IPLMDictionaryCoreEntityItf getClass(Context ctx, String name);

	/** The relation class of that name, or null. */
	IPLMDictionaryCoreEntityItf getRelationClass(Context ctx, String name);

	/** The interface of that name, or null. */
	IPLMDictionaryCoreEntityItf getInterface(Context ctx, String name);

	/** The policy new objects of the entity get, or null when none applies. */
	String computeNewPolicyToUse2(Context ctx, IPLMDictionaryCoreEntityItf entity, Object attributes) throws MatrixException;

	/**
	 * The vault of the entity for the operation (null = creation or query), or null when none applies;
	 * fills vaultsUse, when not null, with every vault the entity may use.
	 */
	String retrieveVaults(Context ctx, IPLMDictionaryCoreEntityItf entity, String operation,
			ArrayList<String> vaultsUse, ArrayList<String> vaultsUseInfo) throws MatrixException;
}
