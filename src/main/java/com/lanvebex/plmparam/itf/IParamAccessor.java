package com.lanvebex.plmparam.itf;

import matrix.db.Context;

/**
 * IParamAccessor is a parameter object which carries a get method
 */
public interface IParamAccessor {

    /**
     * @param ctx
     * 		Context
     * @param tenant
     * 		tenant name
     * @return
     * 		value of parameter (is existing or not)
     */
    String getValue(Context ctx, String tenant);
}
