/*
 * Request object that Gson serializes under the field names as written, with command fixed to
 * "separate". Callers fill it through the setters, and a destination of -1 together with
 * destinationName asks for a new account instead of an existing one.
 */
package cz.eltelio.halberstat.waiter.api.request;

import cz.eltelio.halberstat.waiter.api.response.Item;

import java.util.List;

/**
 * Separate request, sent as plain Gson: moves items from account source to account destination
 * (-1 = a new account named destinationName).
 */
public class Separate
{
    String command = "separate";

    String deviceId;

    long packetId;

    Integer source;

    Integer destination;

    String destinationName;

    boolean whole;

    /**
     * Item objects from the response package, written with all their fields because this request
     * goes through plain Gson.
     */
    List<Item> items;

    Integer userId;

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setPacketId(long packetId)
    {
        this.packetId = packetId;
    }

    public void setSource(Integer source)
    {
        this.source = source;
    }

    public void setDestination(Integer destination)
    {
        this.destination = destination;
    }

    public void setDestinationName(String destinationName)
    {
        this.destinationName = destinationName;
    }

    public void setWhole(boolean whole)
    {
        this.whole = whole;
    }

    public void setItems(List<Item> items)
    {
        this.items = items;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }
}
