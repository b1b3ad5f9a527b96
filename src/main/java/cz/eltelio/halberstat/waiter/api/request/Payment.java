package cz.eltelio.halberstat.waiter.api.request;

import cz.eltelio.halberstat.waiter.api.response.Account;

import java.util.List;

/**
 * Payment request, sent as plain Gson: the account with the lines paid in "order" and the
 * amounts per payment type in "payment".
 */
public class Payment
{
    String command = "payment";

    String deviceId;

    Integer userId;

    long packetId;

    Account account;

    List<PaymentItem> payment;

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

    public Account getAccount()
    {
        return account;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public List<PaymentItem> getPayment()
    {
        return payment;
    }

    public void setPayment(List<PaymentItem> payment)
    {
        this.payment = payment;
    }
}
