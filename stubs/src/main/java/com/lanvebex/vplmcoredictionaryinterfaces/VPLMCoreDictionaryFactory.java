// Stand-in for the platform core dictionary (com.lanvebex.vplmcoredictionaryinterfaces): types from the ENOVIA stand-in seed, see README
package com.lanvebex.vplmcoredictionaryinterfaces;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Seed;

public class VPLMCoreDictionaryFactory
{
	private static final SeedDictionary _dictionary = new SeedDictionary();

	public static VPLMCoreDictionaryFactory createInstance()
	{
		return new VPLMCoreDictionaryFactory();
	}

	public IVPLMCoreDictionary getDictionary()
	{
		return _dictionary;
	}

	/** The dictionary: type name to super type name (empty for a root), read from the seed's `type` records. */
	private static class SeedDictionary implements IVPLMCoreDictionary
	{
		private Map<String, String> _superTypes;

		public boolean isNoBasicMappingMode()
		{
			// the seeded modeler uses the basic mapping (V_project, V_organization)
			return false;
		}

		public synchronized void addUnicornModelerFromDatabase(Context ctx)
		{
			Map<String, String> types = new HashMap<String, String>();
			for (String[] record : Seed.records("type"))
			{
				types.put(record[0], record.length > 1 ? record[1] : "");
			}
			_superTypes = types;
		}

		public synchronized IVPLMCoreDictionaryType getType(Context ctx, String name)
		{
			if (_superTypes == null)
			{
				addUnicornModelerFromDatabase(ctx);
			}
			return _superTypes.containsKey(name) ? new SeedType(this, name) : null;
		}

		synchronized String getSuperTypeName(String name)
		{
			return _superTypes.get(name);
		}
	}

	private static class SeedType implements IVPLMCoreDictionaryType
	{
		private final SeedDictionary _dictionary;
		private final String _name;

		SeedType(SeedDictionary dictionary, String name)
		{
			_dictionary = dictionary;
			_name = name;
		}

		public String getName(Context ctx)
		{
			return _name;
		}

		public IVPLMCoreDictionaryType getSuperType(Context ctx)
		{
			String superType = _dictionary.getSuperTypeName(_name);
			return superType == null || superType.isEmpty() ? null : _dictionary.getType(ctx, superType);
		}
	}
}
