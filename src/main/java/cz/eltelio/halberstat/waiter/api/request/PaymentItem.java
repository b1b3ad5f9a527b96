package cz.eltelio.halberstat.waiter.api.request;

/**
 * Amount paid with one payment type, in that type's currency.
 */
public class PaymentItem
{
    Integer id;

    Double amount;

    public void setId(Integer id)
    {
        this.id = id;
    }

    public void setAmount(Double amount)
    {
        this.amount = amount;
    }
}
