/*
 * Holds one call or request record as a map from fixed string keys to boxed values, and the typed
 * getters cast whatever the constructor or setters stored. The no-argument constructor leaves the
 * map empty, so a getter called before a matching put unboxes null and throws; CallParcelable
 * fills such a map key by key. Both balances treat -9999 as a marker that applyBalanceChange
 * replaces with a value derived from the current balance. toParcelable wraps the record for binder
 * transfer.
 */
package ru.SybeNia;

import java.util.Date;
import java.util.HashMap;

/**
 * Информация о вызовах и звонках
 */
public final class CallData extends HashMap
{
    public CallData()
    {
    }
    
    /**
     * Конструктор
     * @param pType - Тип события
     * @param pName - Имя
     * @param pPhone - Номер телефона
     * @param pDate - Дата
     * @param pDuration - Длительность
     * @param pBalanceOld - Остаток на балансе до
     * @param pBalanceNew - Остаток на балансе после
     * @param pRoaming - Признак роуминга
     * @param pNetwork - Сеть
     * @param pQuantity - Полученый результат в случае успеха запроса
     */
    public CallData(int pType,
                String pName, 
                String pPhone, 
                Date pDate, 
                Date pDuration, 
                double pBalanceOld, 
                double pBalanceNew, 
                boolean pRoaming, 
                String pNetwork, 
                String pQuantity) 
    {
    	// The id starts at -1 as a Long, and getId casts to Long, so setId must also store a Long.
    	super.put("_id", -1L);
    	super.put("type", pType);
    	super.put("name", pName);
    	super.put("phone", pPhone);
    	super.put("Date", pDate);
    	super.put("Duration", pDuration);
    	super.put("Balance_old", pBalanceOld);
    	super.put("Balance_new", pBalanceNew);
    	super.put("Roaming", pRoaming);
    	super.put("Network", pNetwork);
    	super.put("Quantity", pQuantity);
    }
    
    public final long getId()
    {
    	return (Long)super.get("_id");
    }
    
    public final void setBalanceOld(double balance)
    {
    	super.put("Balance_old", balance);
    }
    
    public final void applyBalanceChange(double diff, double curBalance)
    {
    	Double balanceNew = (Double)super.get("Balance_new");
    	
    	// Example: with Balance_new at 50.0 and diff -3.5, it becomes 46.5; with Balance_new at
    	// -9999 it takes curBalance as is. The comparison unboxes, so a missing Balance_new
    	// throws.
    	if(balanceNew != -9999)
    		super.put("Balance_new", balanceNew + diff);
    	else
    		super.put("Balance_new", curBalance);
    	
    	// Example: with Balance_old at -9999, curBalance 46.5 and diff -3.5, Balance_old becomes
    	// 50.0, the balance before the change.
    	if((Double)super.get("Balance_old") == -9999)
        	super.put("Balance_old", curBalance - diff);  
    }
    
    public final void setType(Integer type)
    {
    	super.put("type", type);
    }
    
    public final void setId(Long id)
    {
    	super.put("_id", id);
    }
    
    public final void setRoaming(boolean roaming)
    {
    	super.put("Roaming", roaming);
    }
    
    public final int getType()
    {
    	// Throws if type was never put, because the null value is unboxed.
    	return (Integer)super.get("type");
    }
    
    public final void setBalanceNew(double balance)
    {
    	super.put("Balance_new", balance); 
    }
    
    public final double getBalanceOld()
    {
    	return (Double)super.get("Balance_old");
    }
    
    public final double getBalanceNew()
    {
    	return (Double)super.get("Balance_new");
    }
    
    public final boolean isRoaming()
    {
    	return (Boolean)super.get("Roaming");
    }
    
    public final CallParcelable toParcelable()
    {
    	return new CallParcelable(this);
    }
}
