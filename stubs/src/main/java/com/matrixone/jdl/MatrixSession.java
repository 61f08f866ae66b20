// Stand-in for the ENOVIA server API (com.matrixone.jdl.MatrixSession): one per Context, identity equality, see README
package com.matrixone.jdl;

public class MatrixSession
{
	private final String _id;

	public MatrixSession(String id) { _id = id; }

	public String getSessionId() { return _id; }
}
