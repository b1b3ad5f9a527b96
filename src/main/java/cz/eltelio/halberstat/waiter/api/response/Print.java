/*
 * Carries one string, print, through a plain getter and setter, with no Gson annotations.
 */
package cz.eltelio.halberstat.waiter.api.response;

import java.io.Serializable;

public class Print implements Serializable
{
    String print;

    public String getPrint()
    {
        return print;
    }

    public void setPrint(String print)
    {
        this.print = print;
    }
}
