// Stand-in for the platform core dictionary (com.lanvebex.vplmcoredictionaryinterfaces): interface only, see README
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryType
{
	String getName(Context ctx);

	/** The super type, or null for a root type. */
	IVPLMCoreDictionaryType getSuperType(Context ctx);
}
