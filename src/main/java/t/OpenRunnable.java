/*
 * Packs a deferred proxy page step into a Runnable. The two public constructors fix the argument
 * types for each kind and funnel into one private constructor that holds untyped fields. run then
 * casts those fields back according to kind.
 */
package t;

import com.facebook.react.bridge.Promise;
import com.user.domainreport.ClashProxyWebViewModule;
import com.user.domainreport.ClashProxyWebViewService;

import shared.ProxyEvent;

/**
 * The proxy page's open steps, chosen by kind. 2: the module's open (target, promise, options JSON).
 * 3: the service's answer to a crashed or failed page (target, session state, event): the page is reported gone.
 */
public final class OpenRunnable implements Runnable {
    private final Object target;
    private final Object first;
    private final Object second;
    private final int kind;

    public OpenRunnable(ClashProxyWebViewModule module, Promise promise, String optionsJson, int kind) {
        // The cast to Object selects the private constructor; without it, this call would match
        // this same constructor and recurse.
        this(module, promise, (Object) optionsJson, kind);
    }

    public OpenRunnable(ClashProxyWebViewService service, shared.SessionState state, ProxyEvent event, int kind) {
        this(service, state, (Object) event, kind);
    }

    private OpenRunnable(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                // The casts hold only when kind matches the constructor that was used. A kind that
                // disagrees with its arguments throws ClassCastException here.
                ClashProxyWebViewModule.runOpen((ClashProxyWebViewModule) target, (Promise) first, (String) second);
                break;
            case 3:
                ((ClashProxyWebViewService) target).reportUnavailable((shared.SessionState) first, ((ProxyEvent) second).type);
                break;
            default:
                throw new IllegalArgumentException("Unknown task kind " + kind);
        }
    }
}
