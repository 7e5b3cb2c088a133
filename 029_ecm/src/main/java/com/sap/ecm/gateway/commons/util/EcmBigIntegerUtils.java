/*
 * Static BigInteger checks against zero, Integer.MAX_VALUE and Long.MAX_VALUE, plus variants that
 * throw CmisInvalidArgumentException when a limit is exceeded. A null argument counts as "not
 * larger", "not negative" and "not zero"; isNegativOrNull is the only check that returns true for
 * null. The ReturnVal methods first run the upper-bound check, then reject null, then convert the
 * value.
 */
package com.sap.ecm.gateway.commons.util;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class EcmBigIntegerUtils 
{
	public static final BigInteger BIG_INTEGER_MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE); 
	public static final BigInteger BIG_INTEGER_MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
  
  public static boolean isLargerMaxInt(BigInteger bigInteger)
	{
  	if (bigInteger != null && bigInteger.compareTo(BIG_INTEGER_MAX_INT) > 0)
  		return true;
  	return false;
	}
  
  public static boolean isLargerMaxLong(BigInteger bigInteger)
	{
  	if (bigInteger != null && bigInteger.compareTo(BIG_INTEGER_MAX_LONG) > 0)
  		return true;
  	return false;
	}
	
  /**
   * Unlike isLargerMaxInt, equality counts here: 2147483647 returns true here but false there.
   */
  public static boolean isLargerOrEqualMaxInt(BigInteger bigInteger)
	{
  	if (bigInteger != null && bigInteger.compareTo(BIG_INTEGER_MAX_INT) >= 0)
  		return true;
  	return false;
	}
  
  public static boolean isNegativ(BigInteger bigInteger)
	{
  	if (bigInteger != null && bigInteger.compareTo(BigInteger.ZERO) < 0)
  		return true;
  	return false;
	}
  
  /**
   * Null returns true; zero itself returns false because only values below zero match.
   */
  public static boolean isNegativOrNull(BigInteger bigInteger)
	{
  	if (bigInteger == null || bigInteger.compareTo(BigInteger.ZERO) < 0)
  		return true;
  	return false;
	}
  
  public static boolean isZero(BigInteger bigInteger)
	{
  	if (bigInteger != null && bigInteger.compareTo(BigInteger.ZERO) == 0)
  		return true;
  	return false;
	}
  
  public static void throwExceptionIfIsLargerMaxInt(BigInteger bigInteger)
	{
  	if (isLargerMaxInt(bigInteger))
  		throw new CmisInvalidArgumentException("bigInteger larger than max integer: " + bigInteger.toString());
	}
  
  public static void throwExceptionIfIsLargerMaxLong(BigInteger bigInteger)
	{
  	if (isLargerMaxLong(bigInteger))
  		throw new CmisInvalidArgumentException("bigInteger larger than max integer: " + bigInteger.toString());
	}
	
  public static void throwExceptionIfIsLargerOrEqualMaxInt(BigInteger bigInteger)
	{
  	if (isLargerOrEqualMaxInt(bigInteger))
  		throw new CmisInvalidArgumentException("bigInteger larger than max integer: " + bigInteger.toString());
	}
	
  /**
   * Null passes the overflow check and is then rejected here. Only the upper bound is checked, so
   * intValue on a value below Integer.MIN_VALUE returns its low-order 32 bits.
   */
  public static int throwExceptionIfIsLargerMaxIntReturnVal(BigInteger bigInteger)
	{
  	throwExceptionIfIsLargerMaxInt(bigInteger);
  	
  	if (bigInteger == null)
  	  throw new CmisInvalidArgumentException("bigInteger is null");
  	else
  	  return bigInteger.intValue();
	}
	
  public static long throwExceptionIfIsLargerMaxLongReturnVal(BigInteger bigInteger)
	{
  	throwExceptionIfIsLargerMaxLong(bigInteger);
  	
  	if (bigInteger == null)
  	  throw new CmisInvalidArgumentException("bigInteger is null");
  	else
  	  return bigInteger.longValue();
	}
  
  public static boolean isSmaller(BigInteger bigInteger, int value)
	{
  	if (bigInteger != null)
  	{
  		BigInteger valueBigInteger = BigInteger.valueOf(value);
  		// BigInteger.compareTo returns exactly -1, 0 or 1, so testing for -1 means strictly
  		// smaller. A null BigInteger gives false.
  		if (bigInteger.compareTo(valueBigInteger) == -1)
  			return true;
  	}
  	return false;
	}
  
  
  public static boolean isLarger(BigInteger bigInteger, int value)
	{
  	if (bigInteger != null)
  	{
  		BigInteger valueBigInteger = BigInteger.valueOf(value);
  		if (bigInteger.compareTo(valueBigInteger) == 1)
  			return true;
  	}
  	return false;
	}
}
