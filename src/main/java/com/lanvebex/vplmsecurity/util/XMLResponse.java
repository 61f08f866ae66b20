package com.lanvebex.vplmsecurity.util;

import java.io.PrintWriter;

/**
 * Each object holds a response entry. The response entry will be completed
 * with data as the code fills the container.
 */

public class XMLResponse extends XMLNode
{
    private String _sResponseTo = null;
    private boolean _bSuccess = true;
    private Exception _ex = null;
    private XMLNode _resultNode = null;

    public XMLResponse(String responseTo)
    {
        super("response");
        _sResponseTo = responseTo;
    }

    public XMLNode setRootNode(String sRootNodeName)
    {
        // Every call adds a new child node, but only the latest one is kept as the result node.
        _resultNode = add(sRootNodeName);
        return _resultNode;
    }

    @Override
    public void streamBeginTag(PrintWriter os)
    {
        // String concatenation prints a null responseTo as the text null.
        os.print("<response to=\""+_sResponseTo+"\">");
    }

    @Override
    public void stream(PrintWriter os)
    {
        os.println("<?xml version=\"1.0\" ?>");

        // insert status

        if (_bSuccess) {
            add("status","SUCCESS");
        }
        else {
            add("status","FAIL");
        }

        // stream exception if any

        if (_ex != null) {
            XMLNode ne = add("exception");
            ne.add("type",_ex.getClass().toString());
            ne.add("msg",_ex.getMessage());
            // Cleared so a later stream does not add a second exception node, though the status
            // stays FAIL.
            _ex = null; // kill the exception: response becomes "standard"
        }

        // stream the response now

        super.stream(os);
    }

    /**
     * Only the last exception raised before streaming is reported.
     */
    public void raiseException(Exception e)
    {
        _bSuccess = false;
        _ex = e;
    }
}
