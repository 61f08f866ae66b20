// Stand-in for the ENOVIA server API (matrix.util.StringList): in-memory, see README
package matrix.util;

public class StringList extends java.util.Vector<String>
{
}
