// Stand-in for the ENOVIA server's MQL interpreter (behind com.matrixone.apps.domain.util.MqlUtil): only the commands the project sends, see README
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Server.Obj;
import matrix.util.MatrixException;

/**
 * Plain tokenizer + switch over the MQL commands the project issues:
 * print / list (admin objects), temp query bus, add, modify person assign/remove assign role,
 * modify property on program, modify KIND NAME property P value V.
 * Options: where EXPR, select S..., dump [SEP|tcl]. $1..$n are bound to args after tokenizing.
 */
public class Mql
{
	private final List<String> _t;
	private final Server _s;
	private String _where;
	private final List<String> _selects = new ArrayList<String>();
	private String _dump;

	// where-clause evaluation state
	private List<String> _w;
	private int _wi;
	private Obj _obj;

	private Mql(List<String> tokens, Server s)
	{
		_t = tokens;
		_s = s;
	}

	public static String run(Context ctx, String cmd, String[] args) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			return new Mql(tokens(cmd, args), s).exec();
		}
	}

	/** splits on blanks (not inside [..] or quotes), then replaces each $n token by args[n-1] */
	static List<String> tokens(String cmd, String[] args)
	{
		String c = cmd.trim();
		if (c.endsWith(";"))
			c = c.substring(0, c.length() - 1);
		final List<String> r = new ArrayList<String>();
		StringBuilder b = null;
		int depth = 0;
		char quote = 0;
		for (char ch : c.toCharArray())
		{
			if (quote != 0)
			{
				if (ch == quote)
					quote = 0;
				else
					b.append(ch);
			}
			else if ((ch == '"' || ch == '\'') && b == null)
			{
				quote = ch;
				b = new StringBuilder();
			}
			else if (Character.isWhitespace(ch) && depth == 0)
			{
				if (b != null)
					r.add(b.toString());
				b = null;
			}
			else
			{
				if (b == null)
					b = new StringBuilder();
				depth += (ch == '[') ? 1 : (ch == ']') ? -1 : 0;
				b.append(ch);
			}
		}
		if (b != null)
			r.add(b.toString());
		for (int i = 0; i < r.size(); i++)
		{
			if (r.get(i).matches("\\$[0-9]+"))
			{
				final int n = Integer.parseInt(r.get(i).substring(1));
				if (args == null || n > args.length)
					throw new IllegalArgumentException("MQL: no value for " + r.get(i) + " in: " + cmd);
				r.set(i, args[n - 1]);
			}
		}
		return r;
	}

	private String t(int i) throws MatrixException
	{
		if (i >= _t.size())
			throw new MatrixException("MQL: incomplete command: " + _t);
		return _t.get(i);
	}

	private boolean is(int i, String word) { return i < _t.size() && word.equalsIgnoreCase(_t.get(i)); }

	private String exec() throws MatrixException
	{
		final String verb = t(0).toLowerCase();
		if (verb.equals("print"))
		{
			final Obj o = _s.need(t(1), t(2));
			options(3);
			// With no select and no dump, the output is only the object's name, whereas the real
			// MQL print command without selects writes the object's full description.
			return output(List.of(o));
		}
		if (verb.equals("list"))
		{
			final String kind = t(1).toLowerCase();
			final List<Obj> all = kind.equals("user") ? users() : _s.objs(kind);
			options(3);
			return output(filter(all, _t.size() > 2 ? _t.get(2) : "*", null, null));
		}
		if (verb.equals("temp") && is(1, "query") && (is(2, "bus") || is(2, "businessobject")))
		{
			options(6);
			return output(filter(new ArrayList<Obj>(_s.bus.values()), t(4), t(3), t(5)));
		}
		if (verb.equals("add"))
		{
			final String kind = t(1).toLowerCase();
			if (_s.find(kind, t(2)) != null)
				throw new MatrixException(kind + " '" + t(2) + "' already exists");
			final Obj o = _s.add(kind, t(2));
			// Only the password clause and type system are applied here; any other clause of add,
			// such as fullname, is skipped, while real MQL stores it on the new object.
			for (int i = 3; i < _t.size(); i++)
			{
				if (is(i, "password"))
					o.set("password", t(++i));
				else if (is(i, "type") && is(i + 1, "system"))
					o.set("isadmin", "TRUE");
			}
			return "";
		}
		if (verb.equals("modify") && is(1, "property") && is(3, "on") && is(6, "value"))
		{
			_s.need(t(4), t(5)).set("property[" + t(2) + "].value", t(7));
			return "";
		}
		if (verb.equals("modify"))
		{
			final Obj o = _s.need(t(1), t(2));
			if (is(3, "property") && is(5, "value"))
				o.set("property[" + t(4) + "].value", t(6));
			else if (is(3, "assign") && is(4, "role"))
			{
				_s.need("role", t(5));
				if (!o.list("assignment").contains(t(5)))
					o.list("assignment").add(t(5));
			}
			else if (is(3, "remove") && is(4, "assign") && is(5, "role"))
				o.list("assignment").remove(t(6));
			else
				throw new MatrixException("MQL: unsupported modify: " + _t);
			return "";
		}
		// Any other MQL command, such as delete, fails here with a MatrixException, while the real
		// interpreter runs it.
		throw new MatrixException("MQL: unsupported command: " + _t);
	}

	private List<Obj> users()
	{
		final List<Obj> r = _s.objs("person");
		r.addAll(_s.objs("role"));
		r.addAll(_s.objs("group"));
		return r;
	}

	/** reads where EXPR, select S..., dump [SEP|tcl] from token i on */
	private void options(int i)
	{
		while (i < _t.size())
		{
			if (is(i, "where"))
			{
				_where = _t.get(i + 1);
				i += 2;
			}
			else if (is(i, "dump"))
			{
				_dump = (i + 1 < _t.size()) ? _t.get(i + 1) : ",";
				i += 2;
			}
			else if (is(i, "select"))
			{
				for (i++; i < _t.size() && !is(i, "where") && !is(i, "dump"); i++)
					_selects.add(_t.get(i));
			}
			else
				i++; // flags of add person, etc.
		}
	}

	private static boolean glob(String pattern, String value)
	{
		if (pattern == null || pattern.isEmpty())
			return true;
		final StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray())
			re.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return value.matches(re.toString());
	}

	private List<Obj> filter(List<Obj> all, String name, String type, String rev) throws MatrixException
	{
		final List<Obj> r = new ArrayList<Obj>();
		for (Obj o : all)
		{
			if (glob(name, o.name) && glob(type, o.get("type")) && glob(rev, o.get("revision")) && (_where == null || where(o)))
				r.add(o);
		}
		return r;
	}

	private String output(List<Obj> objs)
	{
		final StringBuilder out = new StringBuilder();
		for (Obj o : objs)
		{
			final boolean bus = o.kind.equals("businessobject");
			final List<String> sels = new ArrayList<String>();
			if (bus && _dump != null)
				sels.addAll(List.of("type", "name", "revision"));
			sels.addAll(_selects);
			if (out.length() > 0)
				out.append('\n');
			if (_selects.isEmpty() && _dump == null)
				out.append(bus ? o.get("type") + " " + o.name + " " + o.get("revision") : o.name);
			else if ("tcl".equals(_dump))
			{
				out.append('{');
				for (int i = 0; i < sels.size(); i++)
				{
					out.append(i == 0 ? "{" : " {");
					final List<String[]> vals = o.select(sels.get(i));
					for (int j = 0; j < vals.size(); j++)
						out.append(j == 0 ? "{" : " {").append(vals.get(j)[1].replaceAll("([{}\\\\])", "\\\\$1")).append('}');
					out.append('}');
				}
				out.append('}');
			}
			else if (_dump != null)
			{
				final List<String> vals = new ArrayList<String>();
				for (String sel : sels)
					for (String[] kv : o.select(sel))
						vals.add(kv[1]);
				out.append(String.join(_dump, vals));
			}
			else
			{
				out.append(bus ? "businessobject " + o.get("type") + " " + o.name + " " + o.get("revision") : o.kind + " " + o.name);
				for (String sel : sels)
					for (String[] kv : o.select(sel))
						out.append("\n    ").append(kv[0]).append(" = ").append(kv[1]);
			}
		}
		return out.toString();
	}

	// ---- where clause: ! && || ( ) == != 'literal' (a backslash escapes), a select alone is true when its value is TRUE ----

	private boolean where(Obj o) throws MatrixException
	{
		_w = new ArrayList<String>();
		final String w = _where;
		for (int i = 0; i < w.length();)
		{
			final char c = w.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (w.startsWith("&&", i) || w.startsWith("||", i) || w.startsWith("==", i) || w.startsWith("!=", i))
			{
				_w.add(w.substring(i, i + 2));
				i += 2;
			}
			else if ("()!".indexOf(c) >= 0)
			{
				_w.add(String.valueOf(c));
				i++;
			}
			else if (c == '\'' || c == '"')
			{
				// a backslash takes the next character as it is
				final StringBuilder lit = new StringBuilder("'");
				for (i++; w.charAt(i) != c; i++)
					lit.append(w.charAt(i) == '\\' ? w.charAt(++i) : w.charAt(i));
				_w.add(lit.toString());
				i++;
			}
			else
			{
				final int start = i;
				while (i < w.length() && !Character.isWhitespace(w.charAt(i)) && "()!=&|'\"".indexOf(w.charAt(i)) < 0)
					i = (w.charAt(i) == '[') ? w.indexOf(']', i) + 1 : i + 1;
				_w.add(w.substring(start, i));
			}
		}
		_wi = 0;
		_obj = o;
		final boolean r = or();
		if (_wi != _w.size())
			throw new MatrixException("MQL: bad where clause: " + _where);
		return r;
	}

	private String peek() { return _wi < _w.size() ? _w.get(_wi) : ""; }

	private boolean or() throws MatrixException
	{
		boolean v = and();
		while (peek().equals("||"))
		{
			_wi++;
			v = and() || v;
		}
		return v;
	}

	private boolean and() throws MatrixException
	{
		boolean v = unary();
		while (peek().equals("&&"))
		{
			_wi++;
			v = unary() && v;
		}
		return v;
	}

	private boolean unary() throws MatrixException
	{
		if (peek().equals("!"))
		{
			_wi++;
			return !unary();
		}
		if (peek().equals("("))
		{
			_wi++;
			final boolean v = or();
			if (!peek().equals(")"))
				throw new MatrixException("MQL: missing ) in where clause: " + _where);
			_wi++;
			return v;
		}
		if (_wi >= _w.size())
			throw new MatrixException("MQL: bad where clause: " + _where);
		final String lhs = _w.get(_wi++);
		final List<String[]> vals = _obj.select(lhs.startsWith("'") ? "" : lhs);
		final String value = lhs.startsWith("'") ? lhs.substring(1) : vals.isEmpty() ? "" : vals.get(0)[1];
		// Only == and != compare values here, whereas real MQL where clauses also accept
		// relational and match operators such as < and >.
		if (peek().equals("==") || peek().equals("!="))
		{
			final boolean eq = _w.get(_wi++).equals("==");
			if (_wi >= _w.size())
				throw new MatrixException("MQL: bad where clause: " + _where);
			final String rhs = _w.get(_wi++);
			return eq == value.equals(rhs.startsWith("'") ? rhs.substring(1) : rhs);
		}
		return "true".equalsIgnoreCase(value);
	}
}
