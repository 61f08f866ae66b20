// Stand-in for the ENOVIA server API (matrix.util.StringItr): in-memory, see README
package matrix.util;

public class StringItr
{
	private final StringList list;
	private int i = -1;

	public StringItr(StringList list) { this.list = list; }

	public boolean next() { return ++i < list.size(); }

	public String obj() { return list.get(i); }
}
