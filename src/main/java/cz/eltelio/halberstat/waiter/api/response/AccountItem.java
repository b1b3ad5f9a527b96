package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One line of an account as the server keeps it. id is the line id, idPlu the catalogue item id
 * and plu the PLU number.
 */
public class AccountItem implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("idPlu")
    Integer idPlu;

    @Expose
    @SerializedName("plu")
    Integer plu;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("price")
    Double price;

    @Expose
    @SerializedName("discount")
    Double discount;

    @Expose
    @SerializedName("count")
    Double count = 1.0;

    public Integer getId()
    {
        return id;
    }

    public Integer getIdPlu()
    {
        return idPlu;
    }

    public Integer getPlu()
    {
        return plu;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Unit price after the discount, the same rule as Item.getPrice.
     */
    public Double getPrice()
    {
        return discount != null && discount > 0 ? Double.valueOf(price - discount) : price;
    }

    public Double getDiscount()
    {
        return discount;
    }

    public Double getCount()
    {
        return count;
    }
}
