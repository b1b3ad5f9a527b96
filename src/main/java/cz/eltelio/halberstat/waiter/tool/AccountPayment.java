/*
 * Holds an amount due and the list of payments applied to it, with lookups by payment id or by
 * value. getRemaining and getValidPayments both count only payments whose amount is set and above
 * zero.
 */
package cz.eltelio.halberstat.waiter.tool;

import cz.eltelio.halberstat.waiter.api.response.Payment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountPayment implements Serializable
{
	Double total = 0d;
	List<Payment> payments;

	public AccountPayment(Double total, List<Payment> payments)
	{
		this.total = total;
		this.payments = payments;
	}

	public Double getTotal()
	{
		return total;
	}

	public void setTotal(Double total)
	{
		this.total = total;
	}

	public Double getRemaining()
	{
		Double remaining = total;
		for(Payment p : payments)
			if (p.getAmount()!=null && p.getAmount()>0)
				remaining-=p.getAmountHomeCurrency();
		return remaining;
	}

	public List<Payment> getPayments()
	{
		return payments;
	}

	public void setPayments(List<Payment> payments)
	{
		this.payments = payments;
	}

	/**
	 * Returns the first payment with this id, or null when none matches or the list is null.
	 */
	public Payment findPaymentType(int paymentId)
	{
		if (payments!=null)
			for(Payment payment : payments)
				if (payment.getId()==paymentId)
					return payment;
		return null;
	}

	public Payment findPaymentType(String paymentValue)
	{
		if (payments!=null)
			for(Payment payment : payments)
				if (payment.getValue().equals(paymentValue))
					return payment;
		return null;
	}

	public List<Payment> getValidPayments()
	{
		List<Payment> validPayments = new ArrayList<>();
		for(Payment payment : payments)
			if (payment.getAmount()!=null && payment.getAmount() > 0)
				validPayments.add(payment);
		return validPayments;
	}
}
