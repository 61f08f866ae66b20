// Stand-in for the ENOVIA server (its database): the one shared in-memory state behind matrix.db, loaded from the seed, see README
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * In-memory server state. Every admin object (person, role, group, command, program, policy,
 * expression, product, relationship) and every business object is an Obj: a map from a select
 * expression (name, fullname, property[X].value, attribute[X], current, ...) to its values.
 * All access is synchronized on the single instance.
 */
public class Server
{
	/** One admin or business object: select expression -> values */
	public static final class Obj
	{
		final String kind;
		final String name;
		final LinkedHashMap<String, List<String>> f = new LinkedHashMap<String, List<String>>();

		Obj(String kind, String name)
		{
			this.kind = kind;
			this.name = name;
			set("name", name);
		}

		String get(String key)
		{
			final List<String> v = f.get(key);
			return (v == null || v.isEmpty()) ? "" : v.get(0);
		}

		List<String> all(String key)
		{
			final List<String> v = f.get(key);
			return v == null ? new ArrayList<String>() : v;
		}

		List<String> list(String key)
		{
			if (!f.containsKey(key))
				f.put(key, new ArrayList<String>());
			return f.get(key);
		}

		void set(String key, String value)
		{
			f.put(key, new ArrayList<String>(Arrays.asList(value)));
		}

		void setList(String key, String commaList)
		{
			final List<String> v = new ArrayList<String>();
			for (String s : commaList.split(","))
				if (!s.trim().isEmpty())
					v.add(s.trim());
			f.put(key, v);
		}

		Obj copy()
		{
			final Obj o = new Obj(kind, name);
			for (Map.Entry<String, List<String>> e : f.entrySet())
				o.f.put(e.getKey(), new ArrayList<String>(e.getValue()));
			return o;
		}

		/** key/value pairs answering a select: exact key, property[X].name, or keys equal to the select once their [..] are removed */
		List<String[]> select(String sel)
		{
			final List<String[]> r = new ArrayList<String[]>();
			if (f.containsKey(sel))
			{
				for (String v : f.get(sel))
					r.add(new String[] { sel, v });
			}
			else if (sel.startsWith("property[") && sel.endsWith("].name"))
			{
				if (f.containsKey(sel.substring(0, sel.length() - 5) + ".value"))
					r.add(new String[] { sel, sel.substring(9, sel.length() - 6) });
			}
			else
			{
				for (Map.Entry<String, List<String>> e : f.entrySet())
					if (e.getKey().replaceAll("\\[[^\\]]*\\]", "").equals(sel))
						for (String v : e.getValue())
							r.add(new String[] { e.getKey(), v });
			}
			return r;
		}
	}

	/**
	 * This state lives only in this JVM and is rebuilt from the seed on first use, while the real
	 * server keeps it in its database.
	 */
	private static Server _server;

	/** admin objects by kind then name, business objects by "type|name|rev" */
	final Map<String, Map<String, Obj>> admin = new LinkedHashMap<String, Map<String, Obj>>();
	final Map<String, Obj> bus = new LinkedHashMap<String, Obj>();
	final Map<String, String> schema = new LinkedHashMap<String, String>();

	public static synchronized Server get()
	{
		if (_server == null)
			_server = new Server();
		return _server;
	}

	private Server()
	{
		for (String[] r : Seed.records("person"))
		{
			final Obj p = add("person", r[0]);
			p.set("password", r[1]);
			p.set("fullname", r[2]);
			p.set("isadmin", r[3]);
		}
		for (String[] r : Seed.records("role"))
		{
			final Obj o = add("role", r[0]);
			o.setList("parent", r[1]);
			o.set("isaproject", r[2]);
			o.set("hidden", r[3]);
			o.set("maturity", r[4]);
		}
		for (String[] r : Seed.records("group"))
			add("group", r[0]).setList("parent", r[1]);
		for (Obj o : objs("role"))
			o.f.put("child", children("role", o.name));
		for (Obj o : objs("group"))
			o.f.put("child", children("group", o.name));
		for (String[] r : Seed.records("assign"))
			user(r[0]).list("assignment").add(r[1]);
		for (String[] r : Seed.records("command"))
		{
			final Obj o = add("command", r[0]);
			o.set("global", r[1]);
			o.setList("user", r[2]);
		}
		for (String[] r : Seed.records("program"))
			add("program", r[0]);
		for (String[] r : Seed.records("policy"))
		{
			final Obj o = add("policy", r[0]);
			o.set("store", r[1]);
			o.setList("state", r[2]);
		}
		for (String[] r : Seed.records("expression"))
			add("expression", r[0]).set("value", r[1]);
		for (String[] r : Seed.records("product"))
			add("product", r[0]).set("webclient", r[1]);
		for (String[] r : Seed.records("relationship"))
			add("relationship", r[0]);
		for (String[] r : Seed.records("property"))
			find(r[0], r[1]).set("property[" + r[2] + "].value", r[3]);
		for (String[] r : Seed.records("license"))
		{
			final Obj p = find("person", r[0]);
			p.setList("license.client", r[1]);
			p.setList("license.server", r[2]);
			p.setList("license.product", r[3]);
			p.setList("license.casual", r[4]);
			for (String s : r[5].split(","))
				if (s.contains(":") && s.contains("="))
					p.set("onlineinstance[" + s.substring(0, s.indexOf(':')) + "].casualhour[" + s.substring(s.indexOf(':') + 1, s.indexOf('=')) + "].product", s.substring(s.indexOf('=') + 1));
		}
		for (String[] r : Seed.records("bus"))
		{
			final Obj o = newBus(r[0], r[1], r[2], r[3], r[4], r[5]);
			bus.put(key(r[0], r[1], r[2]), o);
		}
		for (String[] r : Seed.records("attribute"))
			bus.get(key(r[0], r[1], r[2])).set("attribute[" + r[3] + "]", r[4]);
		for (String[] r : Seed.records("access"))
			bus.get(key(r[0], r[1], r[2])).setList("access[" + r[3] + "]", r[4]);
		for (String[] r : Seed.records("schema"))
			schema.put(r[0], r[1]);
	}

	private List<String> children(String kind, String parent)
	{
		final List<String> r = new ArrayList<String>();
		for (Obj o : objs(kind))
			if (o.all("parent").contains(parent))
				r.add(o.name);
		return r;
	}

	static String key(String type, String name, String rev) { return type + "|" + name + "|" + rev; }

	static Obj newBus(String type, String name, String rev, String policy, String current, String owner)
	{
		final Obj o = new Obj("businessobject", name);
		o.set("type", type);
		o.set("revision", rev);
		o.set("policy", policy);
		o.set("current", current);
		o.set("owner", owner);
		o.set("description", "");
		return o;
	}

	Obj add(String kind, String name)
	{
		final Obj o = new Obj(kind, name);
		kind(kind).put(name, o);
		return o;
	}

	Map<String, Obj> kind(String kind)
	{
		Map<String, Obj> m = admin.get(kind);
		if (m == null)
			admin.put(kind, m = new LinkedHashMap<String, Obj>());
		return m;
	}

	List<Obj> objs(String kind) { return new ArrayList<Obj>(kind(kind).values()); }

	/** the admin object, or null */
	Obj find(String kind, String name) { return name == null ? null : kind(kind.toLowerCase()).get(name); }

	/** a person, role or group, or null */
	Obj user(String name)
	{
		Obj o = find("person", name);
		if (o == null)
			o = find("role", name);
		return o != null ? o : find("group", name);
	}

	/** the admin object, or MatrixException */
	Obj need(String kind, String name) throws MatrixException
	{
		final Obj o = find(kind, name);
		if (o == null)
			throw new MatrixException(kind + " '" + name + "' does not exist");
		return o;
	}

	Obj person(String name) throws MatrixException { return need("person", name); }

	boolean isAdmin(String person)
	{
		final Obj p = find("person", person);
		return p != null && "TRUE".equalsIgnoreCase(p.get("isadmin"));
	}

	/** the roles and groups of a user: assigned ones, the groups' ones, and all their ancestors */
	List<String> closure(String user)
	{
		final List<String> r = new ArrayList<String>();
		final Obj u = user(user);
		if (u != null)
			for (String a : u.all("assignment"))
				climb(a, r);
		return r;
	}

	private void climb(String name, List<String> r)
	{
		final Obj o = user(name);
		if (o == null || r.contains(name))
			return;
		r.add(name);
		for (String s : o.all("parent"))
			climb(s, r);
		for (String s : o.all("assignment"))
			climb(s, r);
	}

	/** the user agent: schema property person_UserAgent */
	Obj agent() throws MatrixException { return person(schema.get("person_UserAgent")); }

	// ---- business objects (changes made in a transaction are undone by abort) ----

	Obj bo(String type, String name, String rev) { return bus.get(key(type, name, rev)); }

	Obj boOrFail(String type, String name, String rev) throws MatrixException
	{
		final Obj o = bo(type, name, rev);
		if (o == null)
			throw new MatrixException("Business object '" + type + "' '" + name + "' '" + rev + "' does not exist");
		return o;
	}

	/** remembers the object as it was before the first change of the context's transaction */
	void touch(Context ctx, String key)
	{
		if (ctx._undo != null && !ctx._undo.containsKey(key))
			ctx._undo.put(key, bus.containsKey(key) ? bus.get(key).copy() : null);
	}

	void rollback(Context ctx)
	{
		for (Map.Entry<String, Obj> e : ctx._undo.entrySet())
		{
			if (e.getValue() == null)
				bus.remove(e.getKey());
			else
				bus.put(e.getKey(), e.getValue());
		}
	}

	// ---- context switching (ContextUtil) ----

	/** saves the context's identity and switches to the user (null: the user agent with its password) */
	public synchronized void push(Context ctx, String user, String password, String vault) throws MatrixException
	{
		final Obj p = user == null ? agent() : person(user);
		if (user != null && password != null && !password.isEmpty() && !password.equals(p.get("password")))
			throw new MatrixException("Wrong password for user '" + user + "'");
		ctx._stack.push(new String[] { ctx._user, ctx._password, ctx._tenant, ctx._role, ctx._application, ctx._vault });
		ctx._user = p.name;
		ctx._password = user == null ? p.get("password") : (password == null ? "" : password);
		ctx._role = "";
		if (vault != null && !vault.isEmpty())
			ctx._vault = vault;
	}

	public synchronized void pop(Context ctx) throws MatrixException
	{
		if (ctx._stack.isEmpty())
			throw new MatrixException("popContext without pushContext");
		final String[] s = ctx._stack.pop();
		ctx._user = s[0];
		ctx._password = s[1];
		ctx._tenant = s[2];
		ctx._role = s[3];
		ctx._application = s[4];
		ctx._vault = s[5];
	}

	/** a licence list of a person (empty for anonymous or unknown users) */
	public synchronized List<String> licenses(String person, String which)
	{
		final Obj p = find("person", person);
		return p == null ? new ArrayList<String>() : new ArrayList<String>(p.all(which));
	}
}
