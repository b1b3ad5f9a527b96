package cz.eltelio.halberstat.waiter.api.request;

import cz.eltelio.halberstat.waiter.api.response.Account;

/**
 * Order request, sent as plain Gson: the account carries the unsent lines in "order".
 */
public class Order
{
    String command = "order";

    String deviceId;

    Integer userId;

    long packetId;

    Account account;

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public void setPacketId(long packetId)
    {
        this.packetId = packetId;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }
}
