package cz.eltelio.halberstat.waiter.api.request;

/**
 * Print request, sent as plain Gson: a text to print on a server printer.
 */
public class Print
{
    String command = "print";

    String deviceId;

    Integer printerId;

    String text;

    Integer accountId;

    Integer userId;

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setPrinterId(Integer printerId)
    {
        this.printerId = printerId;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setAccountId(Integer accountId)
    {
        this.accountId = accountId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }
}
