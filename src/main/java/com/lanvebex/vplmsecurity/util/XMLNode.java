package com.lanvebex.vplmsecurity.util;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tree of XML elements streamed as text. A text node holds a value and no children. A node with an
 * attribute name keeps its value in that attribute and may still have children.
 */
public class XMLNode
{
    protected String _name = null;
    protected String _value = null;
    protected String _prop = null;
    protected Vector _children = new Vector();

    /**
     * Creates the root node for an XML output (after that the method add
     * should be used on this node).
     */

    public XMLNode(String s) {
        _name = s;
    }

    /**
     * Creates a leaf node (text node):
     * &lt;key&gt;mykey&lt;/key&gt;
     */

    public XMLNode(String sKey, String sVal) {
        _name = sKey;
        _value = sVal;
    }

    /**
     * Creates a node with attributes and a value:
     * &lt;key property=value&gt;
     */

    public XMLNode(String name, String property, String value) {
        _name = name;
        _value = value;
        _prop = property;
    }

    /**
     * Creates an empty container node:
     * &lt;key&gt;
     * e.g. config keys...
     */

    public XMLNode add(String key) throws IllegalStateException {
        if (_value != null) {
            throw new IllegalStateException("XMLNode.add() cannot be used with a node having a value");
        }

        XMLNode node = new XMLNode(key);
        _children.add(node);
        return node;
    }

    /**
     * Creates a leaf node (text node):
     * &lt;key&gt;mykey&lt;/key&gt;
     */

    public XMLNode add(String key, String val) throws IllegalStateException {
        if (_value != null) {
            throw new IllegalStateException("XMLNode.add() cannot be used with a node having a value");
        }

        XMLNode node = new XMLNode(key,val);
        _children.add(node);
        return node;
    }

    /**
     * Creates a node with attributes and a value:
     * &lt;key property=value&gt;
     */

    public XMLNode add(String strKey,String strAtt,String val) throws IllegalStateException {
        // A node with an attribute keeps its value in the attribute, so it may take children, but
        // a text node may not.
        if (_value != null && _prop == null) {
            throw new IllegalStateException("XMLNode.add() cannot be used with a node having a value");
        }

        XMLNode node = new XMLNode(strKey,strAtt,val);
        _children.add(node);
        return node;
    }

    /** Streams the beginning tag of the current XML node. */

    public void streamBeginTag(PrintWriter os) {
        // With an attribute name but a null value, no attribute is written.
        if (_prop != null && _value != null) {
            // Only the value is escaped. The element and attribute names are written as given.
            os.print("<"+_name+" "+_prop+"=\""+escape(_value)+"\">");
        }
        else {
            os.print("<"+_name+">");
        }
    }

    /** Streams the ending tag of the current XML node. */

    public void streamEndTag(PrintWriter os) {
        os.println("</"+_name+">");
    }

    /** Escapes the markup characters of a value. */

    protected static String escape(String value) {
        // The & must be replaced first. Otherwise the & of the entities just written would be
        // escaped again, and "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Streams the current XML node (and its linked value). */

    public void stream(PrintWriter os) {
        streamBeginTag(os);

        // A text node writes its value with no line break before the end tag, as in <key>v</key>.
        // Any other node puts each child on its own lines.
        if (_prop == null && _value != null) {
            os.print(escape(_value));
        }
        else {
            os.println();
            Enumeration e = _children.elements();
            while (e.hasMoreElements()) {
                XMLNode node = (XMLNode)e.nextElement();
                node.stream(os);
            }
        }

        streamEndTag(os);
    }
}
