// Stand-in for the platform business-logic dictionary (com.lanvebex.iPLMDictionaryCoreItf): interface only, see README
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;

/** A class, relation class or interface of the dictionary. */
public interface IPLMDictionaryCoreEntityItf
{
	String getName();

	/** The parent entity, or null for a root. */
	IPLMDictionaryCoreEntityItf getParent(Context ctx);
}
