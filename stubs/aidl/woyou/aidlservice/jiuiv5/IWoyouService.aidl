// Stand-in for the interface of the device's built-in printer (manufacturer's print service, package and action
// "woyou.aidlservice.jiuiv5" / "woyou.aidlservice.jiuiv5.IWoyouService"). It holds only the method
// that tool/WoyouPrinter calls.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {

    void printText(String text, ICallback callback);
}
