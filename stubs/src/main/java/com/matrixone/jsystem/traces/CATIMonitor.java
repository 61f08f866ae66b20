// Stand-in for the MatrixOne jsystem trace API (com.matrixone.jsystem.traces): interface only, see README
package com.matrixone.jsystem.traces;

public interface CATIMonitor
{
	boolean isTracing(int level);

	void traceText(String text);

	void traceException(String text, Throwable t);

	void traceIndent();

	void traceUnindent();
}
