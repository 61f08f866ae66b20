package com.lanvebex.plmsecurity.ticket;

import matrix.db.Context;

/**
 * A LoginTicket kept in the session with the operation (one more use, invalidation) to perform on the store
 * when the session logs out, and the frame Context to perform it with.
 */
public class LoginTicketWithPendingOperation extends LoginTicket {

    private final Context _frameContext;

    /**
     * Constructor.
     * @param frameContext The Context used to update the store on logout (shut down by the session listener).
     * @param source The validated ticket with its pending operation.
     */
    public LoginTicketWithPendingOperation(Context frameContext, LoginTicket source) {
        // The ticket fields come from the copy constructor. The Context is kept as given, and this
        // class never shuts it down.
        super(source);
        _frameContext = frameContext;
    }

    public Context getFrameContext() {
        return _frameContext;
    }
}
