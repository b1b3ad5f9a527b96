/*
 * Holds one account as received through Gson, plus a local order list of Item lines that the
 * waiter edits. addItem, addItemImmutable and removeItem each rebuild order as a fresh list of
 * Item copies. Both storno methods pick an existing line, build a negative-count copy with
 * maxStorno set to minus its count, and hand it to addItem. Lines flagged blocked are kept apart:
 * getActiveOrder, getActiveOrderPrice and removeActiveOrder consider only unblocked lines, while
 * getTotalOrderPrice sums both kinds. Each mutator logs a user-action line before changing order.
 */
package cz.eltelio.halberstat.waiter.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Account implements Serializable
{

    @Expose
    @SerializedName("idCust")
    Integer idCust;

    @Expose
    @SerializedName("custName")
    String custName;

    @Expose
    @SerializedName("id")
    Integer id;

    @Expose
    @SerializedName("value")
    String value;

    @Expose
    @SerializedName("lock")
    Integer lock;

    @Expose
    @SerializedName("total")
    Double total;

    @Expose
    @SerializedName("amount")
    Double amount;

    @Expose
    @SerializedName("items")
    List<AccountItem> items;

    /**
     * Created on first use by getOrder and by the add, remove and storno methods; a null passed to
     * setOrder is replaced by an empty list the same way.
     */
    List<Item> order;

    Boolean whole = false;

    Boolean vatShift = false;

    Integer printer;

    public Integer getIdCust()
    {
        return idCust;
    }

    public void setIdCust(Integer idCust)
    {
        this.idCust = idCust;
    }

    public String getCustName()
    {
        return custName;
    }

    public void setCustName(String custName)
    {
        this.custName = custName;
    }

    public Boolean getVatShift()
    {
        return vatShift;
    }

    public void setVatShift(Boolean vatShift)
    {
        this.vatShift = vatShift;
    }


    public Boolean getWhole()
    {
        return whole;
    }

    public void setWhole(Boolean whole)
    {
        this.whole = whole;
    }

    public Integer getPrinter()
    {
        return printer;
    }

    public void setPrinter(Integer printer)
    {
        this.printer = printer;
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

    public Double getTotal()
    {
        return total;
    }

    public void setTotal(Double total)
    {
        this.total = total;
    }

    public Double getAmount()
    {
        return amount;
    }

    public void setAmount(Double amount)
    {
        this.amount = amount;
    }

    public List<AccountItem> getItems()
    {
        return items;
    }

    public void setItems(List<AccountItem> items)
    {
        this.items = items;
    }

    /**
     * Lazily creates the list so callers never get null; the returned list is the live field, so
     * edits to it change the order directly.
     */
    public List<Item> getOrder()
    {
        if (order == null)
        {
            order = new ArrayList<>();
        }
        return order;
    }

    public void setOrder(List<Item> order)
    {
        this.order = order;
    }

    /**
     * Every existing line is copied into a new list. Each unblocked line equal to item in id,
     * immutable, note and total is bumped one step instead of item being appended. Only when
     * nothing matched is a copy of item, with its own count, appended.
     */
    public void addItem(Item item)
    {
        String note = "";
        if (item.getNote() != null)
        {
            note = item.getNote();
        }

        Logger.logLine(Logger.LogTag.UserAction, "AddItem - accountID= \"" + this.id + "\","
                + "accountName=\"" + this.value + "\", "
                + "add=" + item.getCount() + "x, "
                + "PluID=" + item.getIdPlu() + ", "
                + "namePLU=\"" + item.getValue() + "\", "
                + "note=\"" + note + "\"");

        if (order == null)
        {
            order = new ArrayList<>();
        }

        List<Item> items = new ArrayList<>();
        boolean countUp = false;

        if (!item.getBlocked())
        {
            for (Item i : order)
            {
                // Notes are compared null-safely; a null note matches only a null note.
                if ( i.getId().intValue() == item.getId().intValue()
                        && i.getImmutable() == item.getImmutable()
                        && !i.getBlocked()
                        && StringUtils.equals(i.getNote(), item.getNote())
                        && i.getTotal().doubleValue() == item.getTotal().doubleValue())
                {
                    // Positive lines grow by one; a zero or negative line moves one lower but
                    // never below maxStorno, e.g. count -2 with maxStorno -3 becomes -3, and a
                    // later call leaves it at -3 because -4 < -3.
                    if (i.getCount() > 0)
                    {
                        i.setCount(i.getCount() + 1);
                    }
                    else if (i.getCount() - 1 >= i.getMaxStorno())
                    {
                        i.setCount(i.getCount() - 1);
                    }
                    Item x = new Item(i);
                    items.add(x);
                    // Set even when the count was held at maxStorno, so a capped storno is not
                    // appended as a new line.
                    countUp = true;
                    continue;
                }
                Item x = new Item(i);
                items.add(x);
            }

            if (!countUp)
            {
                Item x = new Item(item);
                items.add(x);
            }
        }
        else
        {
            Item x = new Item(item);
            items.add(x);
        }

        order = items;
    }

    /**
     * For an unblocked item, appends it with the given count after copies of all current lines,
     * never merging. setImmutable also changes the caller's item. Because addItem and removeItem
     * match on immutable, a line tagged here is never merged with lines carrying another value.
     */
    public void addItemImmutable(Item item, double count, long immutable)
    {
        String note = "";
        if (item.getNote() != null)
        {
            note = item.getNote();
        }

        Logger.logLine(Logger.LogTag.UserAction, "AddItemImmutable - accountID=\"" + this.id + "\", "
                + "accountName=\"" + this.value + "\", "
                + "add " + count + "x, "
                + "pluID=\"" + item.getIdPlu() + "\","
                + "itemName=\"" + item.getValue() + "\", "
                + "immutable=" + immutable + ", "
                + "note=\"" + note + "\"");

        if (order == null)
        {
            order = new ArrayList<>();
        }

        List<Item> items = new ArrayList<>();

        if (!item.getBlocked())
        {
            for (Item i : order)
            {
                items.add(new Item(i));
            }
            item.setImmutable(immutable);
            items.add(new Item(item, count));
        }
        else
        {
            items.add(new Item(item, count));
        }

        order = items;
    }

    /**
     * Decrements by one each unblocked line that matches item in id, immutable, total and note,
     * and drops it once its count is zero or below (count 1 becomes 0 and the line goes). Other
     * lines are copied unchanged. The count is changed on the existing Item before copying.
     */
    public void removeItem(Item item)
    {
        Logger.logLine(Logger.LogTag.UserAction, "RemoveItem - account=" + id + ", count=" + item.getCount() + "x, pluID=" + item.getIdPlu() + ", pluName=" + item.getValue());
        if (order == null)
        {
            order = new ArrayList<>();
        }

        List<Item> items = new ArrayList<>();

        for (Item i : order)
        {
            if ( i.getId().intValue() == item.getId().intValue()
                    && i.getImmutable() == item.getImmutable()
                    && i.getTotal().doubleValue() == item.getTotal().doubleValue())

            {
                if (!i.getBlocked()
                        && StringUtils.equals(i.getNote(), item.getNote()))
                {
                    i.setCount(i.getCount() - 1);
                    if (i.getCount() > 0)
                    {
                        items.add(new Item(i));
                    }
                }
                else
                {
                    items.add(new Item(i));
                }
            }
            else
            {
                items.add(new Item(i));
            }
        }
        order = items;
    }

    /**
     * Sums price times count over every line, blocked ones included. Storno lines have negative
     * counts and so subtract.
     */
    public Double getTotalOrderPrice()
    {
        if (order == null)
        {
            order = new ArrayList<>();
        }

        Double total = 0.0;

        for (Item i : order)
        {
            total += (i.getPrice() * i.getCount());
        }

        return total;
    }

    /**
     * Like getTotalOrderPrice but sums only unblocked lines.
     */
    public Double getActiveOrderPrice()
    {
        if (order == null)
        {
            order = new ArrayList<>();
        }

        Double total = 0.0;

        for (Item i : order)
        {
            if (!i.getBlocked())
            {
                total += (i.getPrice() * i.getCount());
            }
        }

        return total;
    }

    /**
     * Returns the unblocked Item objects themselves, not copies, and leaves order null if it was
     * null.
     */
    public List<Item> getActiveOrder()
    {
        List<Item> items = new ArrayList<>();
        if (order != null)
        {
            for (Item i : order)
            {
                if (!i.getBlocked())
                {
                    items.add(i);
                }
            }
        }
        return items;
    }

    /**
     * Reverses one unit or the whole count of a chosen line by adding a negative copy through
     * addItem; a chosen line with zero or negative count produces no change.
     */
    public void storno(Integer itemId, boolean all)
    {
        String stornoCount = "one";
        if (all)
        {
            stornoCount = "all";
        }
        Logger.logLine(Logger.LogTag.UserAction, "Storno - accountId=" + this.id + ", pluId=" + itemId + ", stornoCount=" + stornoCount);
        // Defaults to the last line; with an itemId the last matching line wins, and with no match
        // the last line is used. On an empty order get(-1) throws IndexOutOfBoundsException.
        int itemIndex = getOrder().size() - 1;
        if (itemId != null)
        {
            for (int i = 0; i < getOrder().size(); i++)
            {
                if (getOrder().get(i).getId().intValue() == itemId.intValue())
                {
                    itemIndex = i;
                }
            }
        }

        Item origin = getOrder().get(itemIndex);
        Item item = new Item(origin);
        // For a line of 3 this gives -3, which addItem treats as the lowest count a matching
        // negative line may reach.
        item.setMaxStorno(origin.getCount() * -1);
        // Cleared so the storno line is active even when the origin was blocked, and so addItem
        // takes its merging path.
        item.setBlocked(false);

        if (all)
        {
            if (item.getCount() > 0)
            {
                item.setCount(item.getCount() * -1);
                addItem(item);
            }
        }
        else
        {
            if (item.getCount() > 0)
            {
                item.setCount(-1.0);
                addItem(item);
            }
        }
    }

    /**
     * Picks a line as the other storno does, but uses the caller's count negated (2 gives -2);
     * nothing is added unless the chosen line's count is positive.
     */
    public void storno(Integer itemId, Double count)
    {
        Logger.logLine(Logger.LogTag.UserAction, "Storno - accounId=" + this.id + ", count=" + count + "x, pluID=" + itemId);
        int itemIndex = getOrder().size() - 1;
        if (itemId != null)
        {
            for (int i = 0; i < getOrder().size(); i++)
            {
                if (getOrder().get(i).getId().intValue() == itemId.intValue())
                {
                    itemIndex = i;
                }
            }
        }

        Item origin = getOrder().get(itemIndex);
        Item item = new Item(origin);
        item.setMaxStorno(origin.getCount() * -1);
        item.setBlocked(false);

        if (item.getCount() > 0)
        {
            item.setCount(count * -1);
            addItem(item);
        }
    }

    /**
     * Keeps only the blocked lines, the same objects, so afterwards getActiveOrder is empty and
     * getActiveOrderPrice is zero.
     */
    public void removeActiveOrder()
    {
        List<Item> items = new ArrayList<>();
        if (order != null)
        {
            for (Item i : order)
            {
                if (i.getBlocked())
                {
                    items.add(i);
                }
            }
        }
        order = items;
    }

    public Integer getLock()
    {
        return lock;
    }

    public void setLock(Integer lock)
    {
        this.lock = lock;
    }


}
