// Stand-in for the ENOVIA server API (matrix.util.MatrixException): in-memory, see README
package matrix.util;

public class MatrixException extends Exception
{
	public MatrixException(String msg) { super(msg); }

	public MatrixException(Exception e) { super(e.getMessage(), e); }
}
