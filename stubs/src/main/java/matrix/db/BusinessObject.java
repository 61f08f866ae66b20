// Stand-in for the ENOVIA server API (matrix.db.BusinessObject): in-memory, see README
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/** A business object of the in-memory server, found by type, name and revision (the vault is only stored) */
public class BusinessObject
{
	private final String _type;
	private final String _name;
	private final String _rev;
	private final String _vault;

	public BusinessObject(String type, String name, String rev, String vault)
	{
		_type = type;
		_name = name;
		_rev = rev;
		_vault = vault;
	}

	public String getName() { return _name; }

	private String key() { return Server.key(_type, _name, _rev); }

	/** the object, after saving it for the transaction's abort */
	private Server.Obj change(Server s, Context ctx) throws MatrixException
	{
		final Server.Obj o = s.boOrFail(_type, _name, _rev);
		s.touch(ctx, key());
		return o;
	}

	public boolean exists(Context ctx) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			return s.bo(_type, _name, _rev) != null;
		}
	}

	/** creates the object in the first state of the policy, owned by the context user */
	public void create(Context ctx, String policy) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			final List<String> states = s.need("policy", policy).all("state");
			if (s.bo(_type, _name, _rev) != null)
				throw new MatrixException("Business object '" + _type + "' '" + _name + "' '" + _rev + "' already exists");
			s.touch(ctx, key());
			final Server.Obj o = Server.newBus(_type, _name, _rev, policy, states.isEmpty() ? "" : states.get(0), ctx.getUser());
			o.set("vault", _vault);
			s.bus.put(key(), o);
		}
	}

	/** the value of a select: current, owner, description, policy, attribute[X], ... */
	public String select(Context ctx, String select) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			final StringBuilder sb = new StringBuilder();
			for (String[] kv : s.boOrFail(_type, _name, _rev).select(select))
				sb.append(sb.length() > 0 ? "," : "").append(kv[1]);
			return sb.toString();
		}
	}

	public AttributeList getAttributeValues(Context ctx) throws MatrixException
	{
		final AttributeList list = new AttributeList();
		final Server s = Server.get();
		synchronized (s)
		{
			for (Map.Entry<String, List<String>> e : s.boOrFail(_type, _name, _rev).f.entrySet())
			{
				if (e.getKey().startsWith("attribute["))
					list.addElement(new Attribute(new AttributeType(e.getKey().substring(10, e.getKey().length() - 1)), e.getValue().get(0)));
			}
		}
		return list;
	}

	public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			final Server.Obj o = change(s, ctx);
			for (Attribute a : attributes)
				o.set("attribute[" + a.getName() + "]", a.getValue());
		}
	}

	private void set(Context ctx, String field, String value) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			change(s, ctx).set(field, value);
		}
	}

	public void setDescription(Context ctx, String description) throws MatrixException { set(ctx, "description", description); }

	public void setOrganizationOwner(Context ctx, String organization) throws MatrixException { set(ctx, "organization", organization); }

	public void setProjectOwner(Context ctx, String project) throws MatrixException { set(ctx, "project", project); }

	/** the changes are written at once; update only checks the object */
	public void update(Context ctx) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			s.boOrFail(_type, _name, _rev);
		}
	}

	/** moves the object to the next state of its policy */
	public void promote(Context ctx) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			final Server.Obj o = s.boOrFail(_type, _name, _rev);
			final List<String> states = s.need("policy", o.get("policy")).all("state");
			final int i = states.indexOf(o.get("current"));
			if (i < 0 || i + 1 >= states.size())
				throw new MatrixException("Cannot promote '" + _name + "' from state '" + o.get("current") + "'");
			change(s, ctx).set("current", states.get(i + 1));
		}
	}

	public void remove(Context ctx) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			change(s, ctx);
			s.bus.remove(key());
		}
	}

	/**
	 * Access of the context user: the owner and system admins have every access, others the masks
	 * granted (seed records access) to them, to their current role or to a role or group they have.
	 */
	public boolean checkAccess(Context ctx, short mask) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			final Server.Obj o = s.boOrFail(_type, _name, _rev);
			final String user = ctx.getUser();
			if (user.equals(o.get("owner")) || s.isAdmin(user))
				return true;
			final List<String> who = s.closure(user);
			who.add(user);
			who.add(ctx.getRole());
			for (String w : who)
				if (o.all("access[" + w + "]").contains(Short.toString(mask)))
					return true;
			return false;
		}
	}
}
