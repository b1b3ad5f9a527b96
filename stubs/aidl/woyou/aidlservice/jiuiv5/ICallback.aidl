// Náhrada rozhraní vestavěné tiskárny zařízení (tiskový servis výrobce "woyou.aidlservice.jiuiv5"):
// zpětné volání, kterým servis hlásí výsledek tisku. Obsahuje právě ty metody, které aplikace
// implementuje (MainActivity, PaymentActivity, UnsuccessfulPrintActivity).
package woyou.aidlservice.jiuiv5;

interface ICallback {

    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);
}
