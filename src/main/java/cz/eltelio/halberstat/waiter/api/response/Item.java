/*
 * Describes one order line: price, discount, count and the flags Account uses to merge, cap and
 * separate lines. getPrice applies the discount. Every copy constructor derives total from that
 * discounted price times the count, so total reflects the count at construction and not later
 * setCount calls.
 */
package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Item implements Serializable
{
    @Expose
    @SerializedName("id")
    Integer id = 0;

    @Expose
    @SerializedName("plu")
    Integer idPlu = 0;

    @Expose
    @SerializedName("name")
    String value;

    @Expose
    @SerializedName("price")
    Double price;

    Double count = 1.0;

    @Expose
    @SerializedName("discount")
    Double discount;

    @Expose
    @SerializedName("canVatShift")
    Boolean canVatShift;

    /**
     * Blocked lines are left out of Account's active order and prices and are never merged or
     * decremented there.
     */
    Boolean blocked = false;

    String note = "";

    @Expose
    @SerializedName("total")
    Double total;

    /**
     * Lowest count Account.addItem lets a zero or negative line fall to; with 0 a line cannot drop
     * below zero.
     */
    double maxStorno = 0;

    /**
     * Part of the match key in Account.addItem and removeItem; -1 is the default for lines not
     * tagged through addItemImmutable.
     */
    long immutable = -1;

    Integer idBlockedOrderForLoadingItemsOnMainScreen = 0;

    boolean selectedForOrder = false;

    public Item()
    {
    }

    /**
     * Resets note, canVatShift, maxStorno and immutable to defaults. idPlu comes from getPlu,
     * while the last id field comes from getIdPlu.
     */
    public Item(AccountItem i, boolean blocked)
    {
        id = i.getId();
        value = i.getValue();
        price = i.price;
        count = i.getCount();
        discount = i.getDiscount();
        this.blocked = blocked;
        canVatShift = false;
        note = "";
        idPlu = i.getPlu();
        maxStorno = 0;
        immutable = -1;
        total = i.getPrice() * i.getCount();

        idBlockedOrderForLoadingItemsOnMainScreen = i.getIdPlu();
        selectedForOrder = false;
    }

    /**
     * A null argument leaves every default, giving the same state as the no-argument constructor.
     */
    public Item(Item i)
    {
        if (i != null)
        {
            id = i.getId();
            value = i.getValue();
            price = i.price;
            count = i.getCount();
            discount = i.getDiscount();
            blocked = i.getBlocked();
            canVatShift = i.getCanVatShift();
            note = i.getNote();
            idPlu = i.getIdPlu();
            maxStorno = i.getMaxStorno();
            immutable = i.getImmutable();
            // Recomputed from the discounted price, e.g. price 100, discount 15 and count 2 give
            // 170.
            total = i.getPrice() * i.getCount();

            idBlockedOrderForLoadingItemsOnMainScreen = i.getIdBlockedOrderForLoadingItemsOnMainScreen();
            selectedForOrder = i.selectedForOrder;
        }
    }

    /**
     * A copy with the count passed in; total is price times that count.
     */
    public Item(Item i, double count)
    {
        id = i.getId();
        value = i.getValue();
        price = i.price;
        this.count = count;
        discount = i.getDiscount();
        blocked = i.getBlocked();
        canVatShift = i.getCanVatShift();
        note = i.getNote();
        idPlu = i.getIdPlu();
        maxStorno = i.getMaxStorno();
        immutable = i.getImmutable();
        total = i.getPrice() * count;

        idBlockedOrderForLoadingItemsOnMainScreen = i.getIdBlockedOrderForLoadingItemsOnMainScreen();
        selectedForOrder = i.selectedForOrder;
    }

    /**
     * Copy that takes the blocked flag from the argument instead of from i.
     */
    public Item(Item i, boolean blocked)
    {
        id = i.getId();
        value = i.getValue();
        price = i.price;
        count = i.getCount();
        discount = i.getDiscount();
        this.blocked = blocked;
        canVatShift = i.getCanVatShift();
        note = i.getNote();
        idPlu = i.getIdPlu();
        maxStorno = i.getMaxStorno();
        immutable = i.getImmutable();
        total = i.getPrice() * i.getCount();

        idBlockedOrderForLoadingItemsOnMainScreen = i.getIdBlockedOrderForLoadingItemsOnMainScreen();
        selectedForOrder = i.selectedForOrder;
    }

    public double getMaxStorno()
    {
        return maxStorno;
    }

    public void setMaxStorno(double maxStorno)
    {
        this.maxStorno = maxStorno;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * A positive discount is subtracted from the unit price, so 100 with discount 15 gives 85; a
     * null, zero or negative discount leaves price unchanged.
     */
    public Double getPrice()
    {
        return discount != null && discount > 0 ? Double.valueOf(price - discount) : price;
    }

    public void setPrice(Double price)
    {
        this.price = price;
    }

    public Double getCount()
    {
        return count;
    }

    public void setCount(Double count)
    {
        this.count = count;
    }

    public Double getDiscount()
    {
        return discount;
    }

    public void setDiscount(Double discount)
    {
        this.discount = discount;
    }

    public Boolean getCanVatShift()
    {
        return canVatShift;
    }

    public void setCanVatShift(Boolean canVatShift)
    {
        this.canVatShift = canVatShift;
    }

    public Boolean getBlocked()
    {
        return blocked;
    }

    public void setBlocked(Boolean blocked)
    {
        this.blocked = blocked;
    }

    public Integer getIdPlu()
    {
        return idPlu;
    }

    public void setIdPlu(Integer idPlu)
    {
        this.idPlu = idPlu;
    }

    public long getImmutable()
    {
        return immutable;
    }

    public void setImmutable(long immutable)
    {
        this.immutable = immutable;
    }

    /**
     * Falls back to the raw price, without discount, when no total was set. Account compares this
     * value with exact double equality when matching lines.
     */
    public Double getTotal()
    {
        return total == null ? this.price : total;
    }

    public void setTotal(Double total)
    {
        this.total = total;
    }

    public Integer getIdBlockedOrderForLoadingItemsOnMainScreen()
    {
        return idBlockedOrderForLoadingItemsOnMainScreen;
    }

    public void setIdBlockedOrderForLoadingItemsOnMainScreen(Integer idBlockedOrderForLoadingItemsOnMainScreen)
    {
        this.idBlockedOrderForLoadingItemsOnMainScreen = idBlockedOrderForLoadingItemsOnMainScreen;
    }

    public boolean isSelectedForOrder()
    {
        return selectedForOrder;
    }

    public void setSelectedForOrder(boolean selectedForOrder)
    {
        this.selectedForOrder = selectedForOrder;
    }
}
