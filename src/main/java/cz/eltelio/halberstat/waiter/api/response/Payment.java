package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A payment type (id, name, exchange rate) and the amount entered for it on the payment screen,
 * in the type's own currency. course is home-currency units per unit; null or 0 means the home
 * currency.
 */
public class Payment implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("course")
    Double course;

    Double amount = 0.0;

    public Payment(Integer id, String value, Double course)
    {
        this.id = id;
        this.value = value;
        this.course = course;
    }

    public Integer getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public Double getCourse()
    {
        return course;
    }

    public Double getAmount()
    {
        return amount;
    }

    public void setAmount(Double amount)
    {
        this.amount = amount;
    }

    /**
     * The amount converted to the home currency, e.g. 10 at course 25 gives 250.
     */
    public Double getAmountHomeCurrency()
    {
        if (amount != null && course != null && course > 0)
        {
            return amount * course;
        }
        return amount;
    }
}
