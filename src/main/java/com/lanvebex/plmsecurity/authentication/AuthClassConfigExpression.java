/*
 * Parses an authentication configuration string into a tree of expressions and tests it against a
 * map of credential values, recording the matched user and tenant in an AuthClassConfigHandler.
 * parse splits the text on commas into OR alternatives, splits each alternative on its first '+'
 * into an AND pair, and makes each leaf a tenant or user lookup by name. The outer instance only
 * holds the parsed root, so parseExpression must run before evaluate. A leaf succeeds when its
 * name maps to a non-null value and stores that value in the handler, while a failing AND or OR
 * clears the handler.
 */
package com.lanvebex.plmsecurity.authentication;

import com.lanvebex.vplmsecurity.util.PLMUtil;

import java.util.Map;

/** Expressions in the configuration are parsed and then evaluated.
 */
// expr     = groupExp (,groupExp)*          (alternatives, OR)
// groupExp = typedExp[+typedExp]            (both required, AND)
// typedExp = t=tenantVariable | u=userVariable | userVariable
public class AuthClassConfigExpression {
    // ------------------------------------------------------
    // interface
    private AuthClassConfigExpression _parsedExpression;

    /**
     * Use that expression to evaluate that set of data (e.g from a credential)
     * @param data the input data the expression will be evaluated against
     * @return success|fail
     */
    public boolean evaluate(Map data, AuthClassConfigHandler handler) {
        // Only the holder instance reaches this check, because tree nodes override evaluate, so an
        // unparsed holder throws here instead of returning false.
        if (_parsedExpression == null) {
            throw new RuntimeException("No configuration was set thru MX_PAM_AUTHENTICATE_ARG");
        }
        return _parsedExpression.evaluate(data, handler);
    }

    public boolean isNull() {
        return (_parsedExpression == null);
    }

    // ------------------------------------------------------
    // parsing
    private static AuthClassConfigExpression parseSingle(String expr) {
        // Only a '=' after at least one character marks a type prefix; "=x" has index 0 and
        // becomes a user lookup of the whole text "=x".
        final int idx = expr.indexOf("=");
        if (idx > 0) {
            String type = expr.substring(0, idx);
            String variableName = expr.substring(idx + 1);
            // Type letters match in either case, so "T=org" and "t=org" both make a tenant lookup
            // of "org"; any other prefix such as "x=org" throws.
            if ("t".equalsIgnoreCase(type))
                return new TypedExpression.TenantExpression(variableName);
            if ("u".equalsIgnoreCase(type))
                return new TypedExpression.UserExpression(variableName);
            throw new IllegalArgumentException("Unexpected type '" + type +
                    "' in expression '" + expr + "'");
        }
        // by default variable stands for user
        return new TypedExpression.UserExpression(expr);
    }

    private static AuthClassConfigExpression parseGroup(String typedExpr, boolean useAnd) {
        if (useAnd) {
            int idx = typedExpr.indexOf("+");
            // Only the first '+' splits: "u=a+t=b+c" gives user "a" AND a leaf parsed from
            // "t=b+c", which is tenant "b+c"; a leading '+' leaves the whole text to parseSingle.
            if (idx > 0) {
                String typedExpr1 = typedExpr.substring(0, idx);
                String typedExpr2 = typedExpr.substring(idx + 1);
                return new ANDExpression(parseSingle(typedExpr1), parseSingle(typedExpr2));
            }
        }
        return parseSingle(typedExpr);
    }

    public static AuthClassConfigExpression parse(String expr) {
        final boolean useAndExpression = true; // allows adding of AND expression to get
        // access to variables
        // obtained successively (e.g. remote user &
        // tenant)

        String[] typedExprs = PLMUtil.split(expr, ",");
        // An input that splits into no pieces is rejected rather than leaving an empty tree.
        if (typedExprs.length == 0) {
            throw new IllegalArgumentException("No configuration");
        }

        AuthClassConfigExpression ret = null;
        for (int i = 0; i < typedExprs.length; ++i) {
            AuthClassConfigExpression finalExpr = parseGroup(typedExprs[i], useAndExpression);
            if (finalExpr != null) {
                // Alternatives nest to the left, so "a,b,c" becomes OR(OR(a,b),c) and is tried in
                // written order.
                if (ret != null) ret = new ORExpression(ret, finalExpr);
                else ret = finalExpr;
            }
        }
        return ret;
    }

    public void parseExpression(String expr) {
        _parsedExpression = parse(expr);
    }

    // ------------------------------------------------------

    private static final class ORExpression extends BinaryExpression {

        public ORExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2) {
            super(exp1, exp2);
        }

        @Override
        public String toString() {
            return "[" + _exp1 + " or " + _exp2 + "]";
        }

        @Override
        public boolean evaluate(Map data, AuthClassConfigHandler handler) {
            // '||' stops at the first success, so only the matching branch records values; when
            // both fail, clear removes anything left behind.
            boolean success = (_exp1.evaluate(data, handler) || _exp2.evaluate(data, handler));
            if (!success) handler.clear();
            return success;
        }
    }

    // ------------------------------------------------------

    private static final class ANDExpression extends BinaryExpression {

        public ANDExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2) {
            super(exp1, exp2);
        }

        @Override
        public String toString() {
            return "[" + _exp1 + " and " + _exp2 + "]";
        }

        @Override
        public boolean evaluate(Map data, AuthClassConfigHandler handler) {
            // '&&' skips the second operand when the first fails; on failure clear wipes any value
            // the first already put, so a user is never kept without its required tenant.
            boolean success = (_exp1.evaluate(data, handler) && _exp2.evaluate(data, handler));
            if (!success) handler.clear();
            return success;
        }
    }

    // ------------------------------------------------------
    private static class TypedExpression extends AuthClassConfigExpression {
        public enum ExpressionType {
            USER, TENANT
        }

        private static final String REMOTE_USER = "remote_user";
        /**
         * Request key that UserExpression reads before the literal name when the name is
         * remote_user.
         */
        private static final String REMOTE_USER_REQ = "HttpServletRequest.remoteUser";
        protected final ExpressionType _type;
        protected final String _name;

        public TypedExpression(ExpressionType type, String name) {
            _type = type;
            _name = name;
        }

        @Override
        public String toString() {
            return "Expr(" + _type + "," + _name + ")";
        }

        public String getValue(Map data) {
            return (String) data.get(_name);
        }

        public boolean evaluate(Map data, AuthClassConfigHandler handler) {
            boolean success = false;
            String value = getValue(data);
            if (value != null) {
                success = true;
                // The key is the enum name, "USER" or "TENANT", which the handler lowercases, so
                // callers look up "user" and "tenant"; a null handler still lets the test run.
                if (handler != null) handler.put(_type.toString(), value);
            }
            return success;
        }

        private static final class UserExpression extends TypedExpression {
            public UserExpression(String name) {
                super(ExpressionType.USER, name);
            }

            @Override
            public String getValue(Map data) {
                String value = null;
                // for user special case of 'remote_user'
                if (REMOTE_USER.equalsIgnoreCase(_name)) {
                    value = (String) data.get(REMOTE_USER_REQ);
                }
                if (value == null) {
                    value = (String) data.get(_name);
                }
                return value;
            }
        }

        private static final class TenantExpression extends TypedExpression {
            public TenantExpression(String name) {
                super(ExpressionType.TENANT, name);
            }
        }
    }

    /**
     * Holds the two operands shared by ORExpression and ANDExpression; each subclass supplies its
     * own combining rule.
     */
    private abstract static class BinaryExpression extends AuthClassConfigExpression {
        protected AuthClassConfigExpression _exp1;
        protected AuthClassConfigExpression _exp2;

        public BinaryExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2) {
            _exp1 = exp1;
            _exp2 = exp2;
        }
    }
}
