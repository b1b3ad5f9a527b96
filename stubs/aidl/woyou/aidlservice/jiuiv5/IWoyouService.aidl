// Náhrada rozhraní vestavěné tiskárny zařízení (tiskový servis výrobce, balíček a akce
// "woyou.aidlservice.jiuiv5" / "woyou.aidlservice.jiuiv5.IWoyouService"). Obsahuje jen metodu,
// kterou volá tool/WoyouPrinter.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {

    void printText(String text, ICallback callback);
}
