// Stand-in for the ENOVIA framework API (com.matrixone.apps.domain.util.FrameworkException): in-memory, see README
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException
{
	public FrameworkException(Exception e) { super(e); }
}
