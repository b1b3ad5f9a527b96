// Stand-in for the interface of the device's built-in printer (manufacturer's print service "woyou.aidlservice.jiuiv5"):
// the callback through which the service reports the print result. It holds exactly the methods the app
// implements (MainActivity, PaymentActivity, UnsuccessfulPrintActivity).
package woyou.aidlservice.jiuiv5;

interface ICallback {

    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);
}
