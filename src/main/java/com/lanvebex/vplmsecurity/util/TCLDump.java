/*
 * Parses a brace-nested string into a list of elements, each holding string values, and exposes
 * them by index. set clears earlier results and walks the input once, using the brace depth to
 * decide when to start an element or a value buffer. Only the parser fills elements, through their
 * private add method.
 */
package com.lanvebex.vplmsecurity.util;

import java.util.Vector;

public class TCLDump
{
    private Vector _elements = new Vector();

    public TCLDump() {
    }

    public TCLDump(String str) {
        set(str);
    }

    public final void set(String str) {
        // Brace depth: 1 is the outer list, 2 an element, 3 a value; braces deeper than 3 are
        // dropped from the text.
        int nCount = 0;
        boolean bEscape = false;
        Element elt = null;
        StringBuffer val = null;

        _elements.clear();
        for (int i=0; i<str.length(); ++i) {
            char c = str.charAt(i);

            // The character after a backslash is always literal, so an escaped brace never changes
            // the depth.
            if (bEscape) {
                if (val != null) val.append(c);
                bEscape = false;
                continue;
            }

            switch (c) {
                case '\\':
                    bEscape = true;
                    break;
                // For {{{a}{b}}} the second brace adds an element and each third-level brace
                // starts a value, giving one element holding a and b.
                case '{':
                    ++nCount;
                    switch (nCount) {
                        case 2:
                            elt = new Element();
                            _elements.add(elt);
                            break;
                        case 3:
                            val = new StringBuffer();
                            break;
                    }
                    break;
                case '}':
                    switch (nCount) {
                        case 2:
                            elt = null;
                            break;
                        case 3:
                            if (elt!=null && val!=null) {
                                elt.add(val.toString());
                            }
                            break;
                    }
                    --nCount;
                    break;
                default:
                    if (val != null) val.append(c);
                    break;
            }
        }
    }

    public int size() {
        return _elements.size();
    }

    public Element get(int i) {
        return (Element)_elements.get(i);
    }

    public class Element
    {
        private Vector _values = new Vector();

        private void add(String v) {
            _values.add(v);
        }

        public int size() {
            return _values.size();
        }

        public String get(int i) {
            return (String)_values.get(i);
        }

        /**
         * Returns an empty string rather than failing when the element holds no values.
         */
        public String getValue() {
            return (String)((_values.size() > 0) ? _values.get(0) : "");
        }
    }
}
