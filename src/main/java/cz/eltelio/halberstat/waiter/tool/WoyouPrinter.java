package cz.eltelio.halberstat.waiter.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Vestavěná tiskárna zařízení: připojení k tiskovému servisu výrobce (balíček
 * woyou.aidlservice.jiuiv5) přes AIDL. Jedna instance pro celou aplikaci; servis se váže na
 * kontext aplikace, takže ho může zavřít kterákoli aktivita.
 */
public class WoyouPrinter {

    public static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private static WoyouPrinter instance;

    private Context context;
    private IWoyouService woyouService;
    private boolean bound = false;
    // texty poslané před připojením servisu; vytisknou se po připojení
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
     * Naváže tiskový servis (explicitní intent s balíčkem a akcí servisu). Už navázaný servis se
     * neváže znovu.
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
            try {
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.e("Waiter", "WoyouPrinter: bind failed", e);
                bound = false;
            }
            if (!bound) {
                // i neúspěšný pokus se má odvázat, jinak spojení zůstane zaregistrované
                try {
                    context.unbindService(connection);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return bound;
    }

    /**
     * Pošle text na vestavěnou tiskárnu. Když servis ještě není připojen (nebo byl mezitím
     * zavřen), znovu se naváže a text se vytiskne po připojení. Když servis nejde použít, chyba
     * se ohlásí přes callback.onRaiseException (callback může být null).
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
                Log.e("Waiter", "WoyouPrinter: print failed", e);
            }
        }
        raiseException(callback);
    }

    private void raiseException(ICallback callback) {
        if (callback != null) {
            try {
                callback.onRaiseException(-1, "Printer service not available");
            } catch (RemoteException e) {
                Log.e("Waiter", "WoyouPrinter: callback failed", e);
            }
        }
    }

    /**
     * Odpojí tiskový servis; bez navázaného servisu nedělá nic. Texty, které na připojení ještě
     * čekaly, se ohlásí jako nevytištěné (callback.onRaiseException).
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
