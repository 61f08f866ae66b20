/*
 * Abstract lookup that resolves a type name to a dictionary entity within a context.
 */
package com.lanvebex.vplmsecurity.dictionary;

import matrix.db.Context;

public abstract class PLMDictionary {

	public abstract PLMDictionaryEntity getType(Context iContext, String iTypeName);

}
