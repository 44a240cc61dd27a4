/*
 * Passes lifecycle events from a LifecycleOwner to the wrapped AppOpenManager, and only ON_START
 * reaches it, as a call to onStart.
 */
package dalleBex.feng.gao;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager mReceiver;

    AppOpenManager_LifecycleAdapter(AppOpenManager receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // The any-event pass is skipped, so onStart runs only from the pass for the specific
        // event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // A null logger lets the call through, and otherwise the logger decides whether to
            // approve this onStart call of type 1.
            if (logger == null || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
        }
    }
}
