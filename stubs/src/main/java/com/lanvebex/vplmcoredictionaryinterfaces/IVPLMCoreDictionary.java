// Stand-in for the platform core dictionary (com.lanvebex.vplmcoredictionaryinterfaces): interface only, see README
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IVPLMCoreDictionary
{
	/** True when the modeler attributes are not mapped to their V_ names. */
	boolean isNoBasicMappingMode();

	/** (Re)loads the types from the database. */
	void addUnicornModelerFromDatabase(Context ctx) throws MatrixException;

	/** The type of that name, or null when the dictionary does not know it. */
	IVPLMCoreDictionaryType getType(Context ctx, String name);
}
