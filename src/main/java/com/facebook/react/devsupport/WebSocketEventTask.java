/*
 * Runnable that carries one inspector WebSocket event (a failure or a text message) together with
 * its delegate, and hands it to the matching static listener handler when run.
 */
package com.facebook.react.devsupport;

import java.io.Serializable;

public final class WebSocketEventTask implements Runnable {
    /**
     * 0 marks a failure and 1 a message; run relies on it to cast payload, so each constructor
     * sets kind and payload as a pair.
     */
    public final int kind;
    public final CxxInspectorPackagerConnection.WebSocketDelegate delegate;
    public final Serializable payload;

    public WebSocketEventTask(Throwable failure, CxxInspectorPackagerConnection.WebSocketDelegate webSocketDelegate) {
        this.kind = 0;
        this.payload = failure;
        this.delegate = webSocketDelegate;
    }

    public WebSocketEventTask(CxxInspectorPackagerConnection.WebSocketDelegate webSocketDelegate, String message) {
        this.kind = 1;
        this.delegate = webSocketDelegate;
        this.payload = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CxxInspectorPackagerConnection$DelegateImpl$connectWebSocket$webSocket$1.onFailure((Throwable) this.payload, this.delegate);
                return;
            // Any kind other than 0 is treated as a message, so payload must be a String here.
            default:
                CxxInspectorPackagerConnection$DelegateImpl$connectWebSocket$webSocket$1.onMessage(this.delegate, (String) this.payload);
                return;
        }
    }
}
