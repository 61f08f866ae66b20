/*
 * Picks an output format for a servlet response and writes name/value pairs through a writer for
 * that format. The format comes from the accept request parameter or header. get sets UTF-8,
 * no-cache headers and the content type, then returns a plain, XML or JSON stream wrapping the
 * response writer. Callers are expected to call open, then println for each pair, then close. The
 * XML and JSON variants keep the tag from open and write the closing element or brace in close
 * before closing the writer.
 */
package com.lanvebex.plmsecurity.ticket.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class
 */
public class ResponseStream {

    private static final String       XML_HEADER           = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

    private static final String       REQ_ACCEPT           = "accept";

    private static final String       ACCEPT_TEXTPLAIN     = "text/plain";

    private static final String       ACCEPT_TEXTXML       = "text/xml";

    private static final String       ACCEPT_APPJSON   = "application/json";

    private static final String       UTF8                 = "UTF-8";

    /**
     * Root element name set by open; only the XML subclass reads it back, in close.
     */
    String _tag;

    final PrintWriter _out;

    // ----------------------------------------------------------------------------

    public static ResponseStream get(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The query parameter is read first, so a client can choose the format without a header;
        // for example, accept=application/json in the query wins over an Accept header of
        // text/xml.
        String optAccept = request.getParameter(REQ_ACCEPT); // let parameter override header
        if (optAccept == null) {
            optAccept = request.getHeader(REQ_ACCEPT);
        }

        // The encoding is set before getWriter, because the servlet API fixes the writer's
        // encoding when the writer is first obtained.
        response.setCharacterEncoding(UTF8);

        PrintWriter out = response.getWriter();

        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache,no-store,max-age=0");
        response.setDateHeader("Expires", 0);

        // Matching is exact apart from case, so a header listing several types, or one carrying
        // parameters, matches none of these and falls through to XML.
        if (optAccept != null) {
            if (optAccept.equalsIgnoreCase(ACCEPT_TEXTPLAIN)) {
                response.setContentType(optAccept);
                return new ResponseStream(out);
            }

            if (optAccept.equalsIgnoreCase(ACCEPT_TEXTXML)) {
                response.setContentType(optAccept);
                return new XMLResponseStream(out);
            }

            if (optAccept.equalsIgnoreCase(ACCEPT_APPJSON)) {
                response.setContentType(optAccept);
                return new JSONResponseStream(out);
            }
        }

        // uses xml as default
        response.setContentType(ACCEPT_TEXTXML);
        return new XMLResponseStream(out);
    }

    // ----------------------------------------------------------------------------

    public ResponseStream(PrintWriter out) {
        _out = out;
    }

    /**
     * Plain text has no envelope, so the tag is ignored.
     */
    public void open(String tag) {
        // do nothing
    }

    public void close() {
        _out.close();
    }

    /**
     * Writes one name=value line with no escaping of either part.
     */
    public void println(String name, String value) {
        _out.print(name + "=" + value + "\n");
    }

    // ----------------------------------------------------------------------------
    private static class XMLResponseStream extends ResponseStream {

        public XMLResponseStream(PrintWriter out) {
            super(out);
        }

        @Override
        public final void open(String tag) {
            _tag = tag;
            _out.println(XML_HEADER);
            _out.println("<" + _tag + ">");
        }

        @Override
        public final void close() {
            _out.println("</" + _tag + ">");
            super.close();
        }

        @Override
        public final void println(String name, String value) {
            // String.valueOf turns a null value into the text null. The & is replaced first, so
            // the & inside the &lt; and &gt; added later is not escaped a second time.
            _out.println("<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">");
        }
    }

    // ----------------------------------------------------------------------------
    private static class JSONResponseStream extends ResponseStream {

        /**
         * True until the first pair is written, so commas go only between pairs, as in
         * {"a":"1","b":"2"}.
         */
        private boolean bFirstValue = true;

        public JSONResponseStream(PrintWriter out) {
            super(out);
        }

        @Override
        public final void open(String tag) {
            _tag = tag;
            _out.print("{");
        }

        @Override
        public final void close() {
            _out.println("}");
            super.close();
        }

        @Override
        public final void println(String name, String value) {
            if (bFirstValue) {
                bFirstValue = false;
            } else {
                _out.print(',');
            }
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslash just added in front of each quote.
            _out.print("\"" + name + "\":\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
    }

} // !ResponseStream
