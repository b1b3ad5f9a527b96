// Stand-in for the device's built-in thermal printer service (vendor package and action
// "woyou.aidlservice.jiuiv5" / "woyou.aidlservice.jiuiv5.IWoyouService"), which exists only on the
// vendor's hardware. Test code only.
package stub.woyou;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Implements the IWoyouService of stubs/aidl: printed texts are recorded in
 * PRINTED; with failCode set, a print is refused and reported through ICallback.onRaiseException.
 * Tests hand its binder to the app, e.g. shadowOf(application).setComponentNameAndServiceForBindService(
 * new ComponentName(WoyouPrinter.SERVICE_PACKAGE, PrinterService.class.getName()), new PrinterService().onBind(null)).
 */
public class PrinterService extends Service {

    /** Texts printed so far, in order. */
    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());

    /** 0 = the printer works; anything else = every print fails with this code (e.g. out of paper). */
    public static volatile int failCode = 0;

    public static void reset() {
        PRINTED.clear();
        failCode = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IWoyouService.Stub() {
            @Override
            public void printText(String text, ICallback callback) throws RemoteException {
                int code = failCode;
                if (code != 0) {
                    if (callback != null) {
                        callback.onRaiseException(code, "printer error " + code);
                    }
                    return;
                }
                PRINTED.add(text);
                if (callback != null) {
                    callback.onRunResult(true);
                }
            }
        };
    }
}
