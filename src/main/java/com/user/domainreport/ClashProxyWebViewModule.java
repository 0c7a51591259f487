/*
 * React Native module that drives a single proxied web page hosted by a bound service. open,
 * command and close are posted to a main-looper handler, so the active binding, the generation
 * counter and the disposed flag change there. open parses options and claims a static lease shared
 * by all module instances. It then either creates a ProxyBinding or reconfigures the current one,
 * each under a ten-second timeout. closeBinding is the common teardown path: it rejects any
 * pending promise, sends the service the session, unbinds and releases the lease. Events go to
 * eventSink when one is set, otherwise to the JS emitter.
 */
package com.user.domainreport;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import t.CharsetConstants;
import t.CloseRunnable;
import t.CommandRunnable;
import t.LeaseHolder;
import t.ModuleCompanion;
import t.OpenRunnable;
import t.OptionsParser;
import t.ProxyBinding;
import t.ProxyOptions;
import t.RuntimeReader;
import t.RuntimeReaderImpl;
import t.SessionState;
import t.TimeoutRunnable;
import t.AppTask;
import t.WorkerThreadFactory;

public final class ClashProxyWebViewModule extends NativeClashProxyWebViewSpec {
    public static final ModuleCompanion Companion = new ModuleCompanion();
    /**
     * Static, so one owner module and one pageId hold it across every instance; handleOpen reads
     * and updates it while synchronized on it.
     */
    private static final LeaseHolder lease = new LeaseHolder();
    public final ReactApplicationContext context;
    public final Handler handler;
    public final ThreadPoolExecutor pool;
    /**
     * Set by handleInvalidate; once true, every later open is rejected with
     * proxy_webview_disposed.
     */
    public boolean disposed;
    public ProxyBinding active;
    /**
     * Counter advanced on each new or reconfigured session and sent in session and command
     * messages, e.g. a second open of the same page moves it from 1 to 2.
     */
    private long generation;
    private Function1 eventSink;
    private RuntimeReader runtimeReader;
    private Executor queryExecutor;

    static {
        lease.sessionId = "";
    }

    @Override
    public void open(String optionsJson, Promise promise) {
        // The promise settles later on the main looper, not during this call.
        this.handler.post(new OpenRunnable(this, promise, optionsJson, 2));
    }

    @Override
    public void close(String sessionId) {
        this.handler.post(new CloseRunnable(this, 24, sessionId));
    }

    @Override
    public void command(String sessionId, String command, String payload) {
        this.handler.post(new CommandRunnable(this, command, payload, sessionId, 0));
    }

    @Override
    public void invalidate() {
        // Teardown is posted to the main thread, while the pool is shut down immediately instead
        // of waiting for that teardown.
        this.handler.post(new AppTask(15, this));
        this.pool.shutdownNow();
        super.invalidate();
    }
    public ClashProxyWebViewModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        // One worker with a one-slot queue and AbortPolicy: while one task runs and another waits,
        // a third submission throws RejectedExecutionException.
        this.pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                new WorkerThreadFactory(2), new ThreadPoolExecutor.AbortPolicy());
        this.runtimeReader = new RuntimeReaderImpl(6);
        // By default queries share the single-worker pool; setQueryExecutor can replace it.
        this.queryExecutor = this.pool;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public final RuntimeReader getRuntimeReader() {
        return this.runtimeReader;
    }

    public final void setRuntimeReader(RuntimeReader runtimeReader) {
        this.runtimeReader = runtimeReader;
    }

    public final Executor getQueryExecutor() {
        return this.queryExecutor;
    }

    public final void setQueryExecutor(Executor queryExecutor) {
        this.queryExecutor = queryExecutor;
    }

    public final Function1 getEventSink() {
        return this.eventSink;
    }

    public final void setEventSink(Function1 eventSink) {
        this.eventSink = eventSink;
    }
    public final void emit(JSONObject event) {
        String eventJson;
        // A null event is still delivered, as the string "null" from String.valueOf.
        if (event == null) {
            eventJson = String.valueOf(event);
        } else {
            eventJson = JSONObjectInstrumentation.toString(event);
        }
        // A set eventSink takes priority; without one, the event reaches JS only while a React
        // instance is active and is otherwise dropped.
        Function1 eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.invoke(eventJson);
        } else if (this.context.hasActiveReactInstance()) {
            this.emitOnNativeEvent(eventJson);
        }

    }
    /**
     * Acts only on the binding that is still active, so a second call for the same binding does
     * nothing.
     */
    public final void closeBinding(ProxyBinding binding) {
        if (this.active != binding) {
            return;
        } else {
            // Cleared first, so a re-entrant call for this binding stops at the check above.
            this.active = null;
            binding.resetPending();
            // Cancels the pending timeout so it cannot fire for a closed binding.
            this.handler.removeCallbacks(binding.timeout);
            Promise pendingPromise = binding.promise;
            if (pendingPromise != null) {
                pendingPromise.reject("proxy_webview_closed", "Proxy page was closed");
            }
            binding.promise = null;

            try {
                Messenger messenger = binding.messenger;
                if (messenger != null) {
                    JSONObject sessionJson = binding.session.toJson();
                    Messenger replyTo = binding.replyMessenger;
                    // Message code 3 carries the session JSON to the service; any failure while
                    // sending is ignored so unbinding and lease release still happen.
                    Message message = Message.obtain(null, 3);
                    Bundle bundle = new Bundle();
                    bundle.putString("payload", JSONObjectInstrumentation.toString(sessionJson));
                    message.setData(bundle);
                    message.replyTo = replyTo;
                    messenger.send(message);
                }
            } catch (Throwable ignored) {
            }

            binding.messenger = null;

            // The flag is cleared before unbindService, so the binding is never unbound twice;
            // errors from unbinding are ignored.
            if (binding.bound) {
                binding.bound = false;

                try {
                    this.context.unbindService(binding);
                } catch (Throwable ignored) {
                }
            }

            lease.release(this);
        }

    }

    /**
     * Static entry points used by the posted runnables; each forwards to the matching private
     * handler.
     */
    public static void runCommand(ClashProxyWebViewModule module, String command, String payload, String pageId) {
        handleCommand(module, command, payload, pageId);
    }

    public static Thread createThread(Runnable runnable) {
        return newRuntimeThread(runnable);
    }

    public static void runOpen(ClashProxyWebViewModule module, Promise promise, String optionsJson) {
        handleOpen(module, promise, optionsJson);
    }

    public static void runClose(ClashProxyWebViewModule module, String pageId) {
        handleClose(module, pageId);
    }

    public static void runInvalidate(ClashProxyWebViewModule module) {
        handleInvalidate(module);
    }

    private static final Thread newRuntimeThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "clash-proxy-webview-runtime");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final void handleClose(ClashProxyWebViewModule module, String pageId) {
        ProxyBinding active = module.active;
        ProxyBinding binding;

        // A close for a pageId other than the active page's is ignored.
        if (active != null && active.session.options.pageId.equals(pageId)) {
            binding = active;
        } else {
            binding = null;
        }

        if (binding != null) {
            module.closeBinding(binding);
        }

    }

    private static final void handleCommand(ClashProxyWebViewModule module, String command, String payload, String pageId) {
        try {
            ProxyBinding active = module.active;
            boolean matches;
            // Commands count only for the active page once it is ready; before that, or for
            // another page, they are dropped without error.
            if (active != null && active.session.options.pageId.equals(pageId) && active.ready) {
                matches = true;
            } else {
                matches = false;
            }

            ProxyBinding binding = matches ? active : null;
            // Only these six command names are forwarded; any other name is dropped.
            if (binding != null && kotlin.collections.ArraysKt.asList(new String[]{"goBack", "goForward", "reload", "stopLoading", "injectJavaScript", "clearCache"}).contains(command)) {
                byte[] payloadBytes = payload.getBytes(CharsetConstants.UTF_8);
                // The limit counts UTF-8 bytes: 30000 three-byte characters make 90000 bytes and
                // fail, while 65536 ASCII characters pass.
                if (payloadBytes.length > 65536) {
                    binding.fail("proxy_webview_command_too_large", "Command exceeds Binder payload limit");
                } else {
                    JSONObject message = (new JSONObject()).put("sessionId", pageId)
                            .put("generation", binding.session.generation)
                            .put("revision", binding.session.options.revision)
                            .put("command", command)
                            .put("payload", payload);
                    // Message code 4 carries the command tagged with the page id, generation and
                    // revision.
                    binding.send(message, 4);
                }

            }
        } catch (Throwable ex) {
            // Checked JSONException from put is rethrown unchecked through rethrow.
            throw rethrow(ex);
        }
    }

    private static final void handleOpen(ClashProxyWebViewModule module, Promise promise, String optionsJson) {
        if (module.disposed) {
            promise.reject("proxy_webview_disposed", "Proxy page module is disposed");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            promise.reject("proxy_webview_unsupported", "Android 9 or later is required");
        } else {
            ProxyOptions nextOptions;
            try {
                nextOptions = OptionsParser.parse(optionsJson);
            } catch (Exception ex) {
                promise.reject("proxy_webview_invalid", "Invalid proxy page options");
                return;
            }

            ProxyBinding active = module.active;
            LeaseHolder leaseHolder = lease;
            String pageId = nextOptions.pageId;

            boolean acquired;
            synchronized (leaseHolder) {
                ClashProxyWebViewModule owner = leaseHolder.owner;
                // Granted when free, or kept by the same module for the same pageId; module A
                // holding p1 and opening p2 is rejected as busy until the lease is released.
                if (owner == null || owner == module && leaseHolder.sessionId.equals(pageId)) {
                    leaseHolder.owner = module;
                    leaseHolder.sessionId = pageId;
                    acquired = true;
                } else {
                    acquired = false;
                }
            }

            if (!acquired) {
                promise.reject("proxy_webview_busy", "Only one proxy page may be active");
            } else if (!nextOptions.enabled) {
                if (active != null) {
                    module.closeBinding(active);
                }

                leaseHolder.release(module);
                promise.resolve(null);
            } else if (active != null) {
                TimeoutRunnable oldTimeout = active.timeout;
                ClashProxyWebViewModule oldOwner = active.owner;
                active.resetPending();
                Promise pendingPromise = active.promise;
                if (pendingPromise != null) {
                    pendingPromise.reject("proxy_webview_reconfigured", "Page configuration was superseded");
                }

                active.promise = promise;
                // The generation is advanced on the binding's owner module, whose handler also
                // holds the timeout.
                oldOwner.generation++;
                long nextGeneration = oldOwner.generation;
                String revision = active.session.revision;
                active.session = new SessionState(nextOptions, nextGeneration, revision);
                active.ready = false;
                active.loaded = false;
                // The options sent to the service are a copy with the enabled flag cleared.
                ProxyOptions sentOptions = new ProxyOptions(nextOptions.pageId, nextOptions.url, nextOptions.revision, false, nextOptions.rule, nextOptions.allowLocalNetwork, nextOptions.ignoreCertErrors, nextOptions.javaScriptEnabled, nextOptions.userAgent, nextOptions.clearCache, nextOptions.injectScript, nextOptions.injectScriptId);
                JSONObject sessionJson = new SessionState(sentOptions, nextGeneration, revision).toJson();
                // Message code 2 sends the new session to the service.
                active.send(sessionJson, 2);
                oldOwner.handler.removeCallbacks(oldTimeout);
                // Removing and re-posting the same runnable restarts the ten-second window for
                // this reconfiguration.
                oldOwner.handler.postDelayed(oldTimeout, 10000L);
                active.start();
            } else {
                module.generation++;
                // A new session gets a random UUID revision, which later reconfigurations reuse.
                String revision = UUID.randomUUID().toString();
                SessionState session = new SessionState(nextOptions, module.generation, revision);
                ProxyBinding binding = new ProxyBinding(module, session, promise);
                module.active = binding;
                // The timeout is posted before start, so it also covers the connection attempt.
                module.handler.postDelayed(binding.timeout, 10000L);
                binding.start();
            }

        }
    }

    /**
     * Closes any active binding, then marks the module disposed and releases the lease even when
     * no binding existed.
     */
    private static final void handleInvalidate(ClashProxyWebViewModule module) {
        ProxyBinding active = module.active;
        if (active != null) {
            module.closeBinding(active);
        }

        module.disposed = true;
        lease.release(module);
    }
}
