// Stand-in for the platform business-logic dictionary (com.lanvebex.iPLMDictionaryCoreItf): entities, policies and vaults from the ENOVIA stand-in seed, see README
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.Seed;
import matrix.util.MatrixException;

/**
 * Seed records read: `type|Name|Parent` (classes), `relationship|Name|Parent` (relation classes),
 * `interface|Name|Parent`, `policy|name|store|states|types` (the policy of new objects of these types)
 * and `vault|name|types` (empty types = every type; the first vault that applies is the default).
 */
public class IPLMDictionaryCoreFactory
{
	public IPLMDictionaryCoreItf getDictionary()
	{
		return new SeedDictionary();
	}

	private static IPLMDictionaryCoreEntityItf find(String kind, String name)
	{
		for (String[] record : Seed.records(kind))
		{
			if (record[0].equals(name))
			{
				return new SeedEntity(kind, name, record.length > 1 ? record[1] : "");
			}
		}
		return null;
	}

	/** The names of the entity and of its ancestors, nearest first. */
	private static List<String> lineage(Context ctx, IPLMDictionaryCoreEntityItf entity)
	{
		List<String> names = new ArrayList<String>();
		for (IPLMDictionaryCoreEntityItf e = entity; e != null; e = e.getParent(ctx))
		{
			names.add(e.getName());
		}
		return names;
	}

	private static boolean listed(String list, String name)
	{
		return Arrays.asList(list.split(",")).contains(name);
	}

	private static class SeedDictionary implements IPLMDictionaryCoreItf
	{
		public IPLMDictionaryCoreEntityItf getClass(Context ctx, String name)
		{
			return find("type", name);
		}

		public IPLMDictionaryCoreEntityItf getRelationClass(Context ctx, String name)
		{
			return find("relationship", name);
		}

		public IPLMDictionaryCoreEntityItf getInterface(Context ctx, String name)
		{
			return find("interface", name);
		}

		public String computeNewPolicyToUse2(Context ctx, IPLMDictionaryCoreEntityItf entity, Object attributes) throws MatrixException
		{
			for (String name : lineage(ctx, entity))
			{
				for (String[] policy : Seed.records("policy"))
				{
					if (policy.length > 3 && listed(policy[3], name))
					{
						return policy[0];
					}
				}
			}
			return null;
		}

		public String retrieveVaults(Context ctx, IPLMDictionaryCoreEntityItf entity, String operation,
				ArrayList<String> vaultsUse, ArrayList<String> vaultsUseInfo) throws MatrixException
		{
			List<String> names = lineage(ctx, entity);
			String result = null;
			for (String[] vault : Seed.records("vault"))
			{
				String types = vault.length > 1 ? vault[1] : "";
				boolean applies = types.isEmpty();
				for (String name : names)
				{
					applies = applies || listed(types, name);
				}
				if (applies)
				{
					result = result == null ? vault[0] : result;
					if (vaultsUse != null)
					{
						vaultsUse.add(vault[0]);
					}
				}
			}
			return result;
		}
	}

	private static class SeedEntity implements IPLMDictionaryCoreEntityItf
	{
		private final String _kind;
		private final String _name;
		private final String _parent;

		SeedEntity(String kind, String name, String parent)
		{
			_kind = kind;
			_name = name;
			_parent = parent;
		}

		public String getName()
		{
			return _name;
		}

		public IPLMDictionaryCoreEntityItf getParent(Context ctx)
		{
			return _parent.isEmpty() ? null : find(_kind, _parent);
		}
	}
}
