// Stand-in for the ENOVIA framework API (com.matrixone.apps.domain.util.PropertyUtil): the seed's schema properties, see README
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Server;

public class PropertyUtil
{
	public static String getSchemaProperty(Context ctx, String name) { return Server.get().schemaProperty(name); }
}
