/*
 * Records one print job, with its text, print type and account id, value and price, plus a
 * creation timestamp. PrintTask builds one when a print returns an error message and adds it to
 * App.unsuccessfulPrint.
 */
package cz.eltelio.halberstat.waiter.tool;

import java.io.Serializable;
import java.util.Date;

public class PrintText implements Serializable {


    /**
     * Milliseconds since the epoch, taken when the object is constructed; setDate can overwrite
     * it.
     */
    Long date;
    String text;
    String accountValue;
    String accountPrice;
    String printType;
    Integer accountId;

    /**
     * Every field comes from the arguments except date, which is stamped with the current time.
     */
    public PrintText(String text, String printType, Integer accountId, String accountValue, String accountPrice) {
        this.text = text;
        this.date = new Date().getTime();
        this.accountValue = accountValue;
        this.accountPrice = accountPrice;
        this.printType = printType;
        this.accountId = accountId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAccountValue() {
        return accountValue;
    }

    public void setAccountValue(String accountValue) {
        this.accountValue = accountValue;
    }

    public String getAccountPrice() {
        return accountPrice;
    }

    public void setAccountPrice(String accountPrice) {
        this.accountPrice = accountPrice;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }
}
