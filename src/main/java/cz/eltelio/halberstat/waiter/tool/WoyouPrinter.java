package cz.eltelio.halberstat.waiter.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cz.eltelio.halberstat.waiter.Constants;

import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * The device's built-in printer: connection to the manufacturer's print service (package
 * woyou.aidlservice.jiuiv5) over AIDL. One instance for the whole app; the service is bound to the
 * application context, so any activity can close it.
 */
public class WoyouPrinter {

    public static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private static WoyouPrinter instance;

    private Context context;
    private IWoyouService woyouService;
    private boolean bound = false;
    // texts sent before the service connected; they are printed once it connects
    private final List<String> pendingTexts = new ArrayList<>();
    private final List<ICallback> pendingCallbacks = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            for (int i = 0; i < pendingTexts.size(); i++) {
                send(pendingTexts.get(i), pendingCallbacks.get(i));
            }
            pendingTexts.clear();
            pendingCallbacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
    };

    public static WoyouPrinter getInstance() {
        if (instance == null) {
            instance = new WoyouPrinter();
        }
        return instance;
    }

    /**
     * Binds the print service (explicit intent with the service's package and action). A service
     * that is already bound is not bound again.
     */
    public void initPrinter(Context ctx) {
        context = ctx.getApplicationContext();
        bind();
    }

    private boolean bind() {
        if (!bound) {
            Intent intent = new Intent();
            intent.setPackage(SERVICE_PACKAGE);
            intent.setAction(SERVICE_ACTION);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // even a failed attempt must be unbound, otherwise the connection stays registered
                try {
                    context.unbindService(connection);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return bound;
    }

    /**
     * Sends the text to the built-in printer. When the service is not connected yet (or has been
     * closed meanwhile), it is bound again and the text is printed once it connects. When the service
     * cannot be used, the error is reported through callback.onRaiseException (callback may be null).
     */
    public void print(String text, ICallback callback) {
        if (woyouService == null && context != null && bind()) {
            pendingTexts.add(text);
            pendingCallbacks.add(callback);
        } else {
            send(text, callback);
        }
    }

    private void send(String text, ICallback callback) {
        if (woyouService != null) {
            try {
                woyouService.printText(text, callback);
                return;
            } catch (RemoteException | RuntimeException e) {
                Log.e(Constants.TAG, "WoyouPrinter: print failed", e);
            }
        }
        raiseException(callback);
    }

    private void raiseException(ICallback callback) {
        if (callback != null) {
            try {
                callback.onRaiseException(-1, "Printer service not available");
            } catch (RemoteException e) {
                Log.e(Constants.TAG, "WoyouPrinter: callback failed", e);
            }
        }
    }

    /**
     * Unbinds the print service; does nothing when no service is bound. Texts that were still
     * waiting for the connection are reported as not printed (callback.onRaiseException).
     */
    public void closePrinter(Context ctx) {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        woyouService = null;
        for (ICallback callback : pendingCallbacks) {
            raiseException(callback);
        }
        pendingTexts.clear();
        pendingCallbacks.clear();
    }
}
