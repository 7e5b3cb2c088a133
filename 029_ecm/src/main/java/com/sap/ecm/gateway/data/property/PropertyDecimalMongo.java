package com.sap.ecm.gateway.data.property;

import java.math.BigDecimal;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.PropertyDecimal;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * Decimal stored as an order-preserving string, so string comparison in queries follows numeric
 * order.
 */
public class PropertyDecimalMongo extends AbstractPropertyMongo<BigDecimal> implements PropertyDecimal {

	private static final char LOW_CHAR = '!';
	private static final char HIGH_CHAR = ':';
	
	public PropertyDecimalMongo() {		
	}
	
	public PropertyDecimalMongo(String id, List<BigDecimal> values) {
		setId(id);
		setValues(values);
	}
	
	public PropertyDecimalMongo(String id, BigDecimal value) {
		setId(id);
		setValue(value);
	}

	
	public PropertyDecimalMongo(PropertyData<?> p, List<BigDecimal> values) {
		super(p, values);
	}

	@Override
	public void setValues(List<BigDecimal> values) {
		super.setValues(values);
	}
	
	@Override
	public String getType() {
		return PropertyType.DECIMAL.value();
	}

	@Override
	public Object getMongoValue(BigDecimal value) {
		return getOrderableString(value);
	}

	@Override
	BigDecimal getValueFromMongoValue(Object mongoValue) {
		return getBigDecimalFromOrderableString((String)mongoValue);
	}

	// Encodes the decimal as a string whose string order follows the numeric order:
	// one prefix character per digit of the length of the integer part (':' positive, '!' negative),
	// then that length, then all digits without the point and trailing zeros.
	// Negative values use the nines' complement of the digits and end with ':'. Zero is "0".
	public static String getOrderableString(BigDecimal decimal) {
		// Plain notation keeps the digit counts below free of exponents.
		String plainString = decimal.toPlainString(); // the plain string representation
		                                              // if the decimal is 1.1E+1, the toPlainString is "11"
		boolean isNegativ = plainString.startsWith("-");

		String beforePoint = null;
		String afterPoint = null;
		int posPoint = plainString.indexOf(".");
		if(posPoint < 0) {
			// a number without '.', so there is nothing after the point
			if(isNegativ) {
				beforePoint = plainString.substring(1); // after the negative sign
			}
			else {
				beforePoint = plainString;
			}
			afterPoint = "";
		}
		else {
			// a number with '.', so there is something after the point
			if(!isNegativ) {
				beforePoint = plainString.substring(0, posPoint); // before the point
			}
			else {
				beforePoint = plainString.substring(1, posPoint); // after the negative sign and before the point
			}
			afterPoint = plainString.substring(posPoint+1, plainString.length()); // after the point
		}

		String allWithoutPoint = beforePoint + afterPoint;
		String allWithoutTrailingZeros = null;
		// first remove all zeros at the end
		for(int i=allWithoutPoint.length()-1; i>=0; i--) {
			if(allWithoutPoint.charAt(i) != '0') {
				allWithoutTrailingZeros = allWithoutPoint.substring(0, i+1);
				break;
			}
			if(i == 0) {
				allWithoutTrailingZeros = "0";
			}
		}	

		// calculate the number of prefix numbers
		int s=1;
		int sum=1;
		while(sum*10 <= beforePoint.length()) {
			sum*=10;
			s++;
		}
		
		String result = "";
		
		if(allWithoutTrailingZeros.equals("0")) {
			result = allWithoutTrailingZeros;
		}
		else if(!isNegativ) {
			for(int i=0; i<s; i++) {
				result+=HIGH_CHAR;
			}
			// Example: 12.5 gives ":" + "2" + "125" = ":2125".
			result+=String.valueOf(beforePoint.length());
			result+=allWithoutTrailingZeros;
		}
		else {
			// negative
			for(int i=0; i<s; i++) {
				result+=LOW_CHAR;
			}			
			String numOrPositionsBeforePoint = String.valueOf(beforePoint.length());
			for(int i=0; i<numOrPositionsBeforePoint.length(); i++) {
				char next = numOrPositionsBeforePoint.charAt(i);
				// Nines' complement reverses the order, so larger magnitudes sort lower. Example:
				// -12.5 gives "!" + "7" + "874" + ":" = "!7874:".
				int nextInt = (9-(int)(next-'0')); 
				result+=nextInt;
			}
			for(int i=0; i<allWithoutTrailingZeros.length(); i++) {
				char next = allWithoutTrailingZeros.charAt(i);
				int nextInt = (9-(int)(next-'0')); 
				result+=nextInt;
			}
			// The closing ':' sorts above every digit, so a negative value that is a digit prefix
			// of another sorts after it: -1 encodes as "!88:" and -10 as "!88", so -10 comes
			// first.
			result+=':';
		}
		
		return result;
	}
	
	public static BigDecimal getBigDecimalFromOrderableString(String orderableString) {
		// Zero has no prefix or length part.
		if(orderableString.equals("0")) {
			return new BigDecimal(orderableString);
		}
		
		boolean isNegativ = orderableString.charAt(0)==LOW_CHAR;	
		int numOfPrefixes=0; 
		for(int i=0; i<orderableString.length(); i++) {
			if(orderableString.charAt(i) != LOW_CHAR && orderableString.charAt(i) != HIGH_CHAR ) {
				break;
			}
			numOfPrefixes++;
		}
		
		int posBeforePoint=0;
		if(isNegativ) {
			String posBeforeString = "";
			// The length field has as many digits as there are prefix characters.
			for(int i = numOfPrefixes; i<2*numOfPrefixes; i++) {
				posBeforeString = posBeforeString + (9-(int)(orderableString.charAt(i)-'0')); 
			}
			posBeforePoint = new Integer(posBeforeString);
		}
		else {
			posBeforePoint = new Integer(orderableString.substring(numOfPrefixes, 2*numOfPrefixes));		
		}
		
		StringBuffer decimalBuffer = new StringBuffer();
		if(isNegativ) {
			// Leaves out the closing ':' of negative values.
			for(int i=2*numOfPrefixes; i<(orderableString.length()-1); i++) {
				int nextInt = 9-(int)(orderableString.charAt(i)-'0');
				decimalBuffer.append(nextInt);
			}
		}
		else {
			for(int i=2*numOfPrefixes; i<orderableString.length(); i++) {
				decimalBuffer.append(orderableString.charAt(i));
			}
		}
		// Puts back trailing integer zeros that encoding stripped, using the stored length: ":2" +
		// "1" becomes "10".
		while(decimalBuffer.length() < posBeforePoint) {
			decimalBuffer.append("0");
		}
		String sign = (isNegativ) ? "-" : "";
		String result;
		// A point is inserted only when digits remain after the integer part.
		if(posBeforePoint < decimalBuffer.length()) {
			result= sign 
					+ decimalBuffer.substring(0, posBeforePoint)
					+ "."
					+ decimalBuffer.substring(posBeforePoint, decimalBuffer.length());
		}
		else {
			result = sign + decimalBuffer.toString();
		}
		
		return new BigDecimal(result);
	}
	
	@Override
	public int getValueSize() {
		int counter = 0;
		List<BigDecimal> valuesAsReference = getValuesAsReference();
		for(BigDecimal next : valuesAsReference) {
			// Estimate of 4 plus the digit count per value; this is not the length of the stored
			// string.
			counter+=(4+next.precision());
		}
		return counter;
	}

	@Override
	public int getMaxValueSize() {
		// Uses the actual encoded length, so this is the longest stored string.
		int maxSize = 0;
		List<BigDecimal> valuesAsReference = getValuesAsReference();
		for(BigDecimal next : valuesAsReference) {
			String orderableString = getOrderableString(next);
			if(orderableString != null && orderableString.length() > maxSize) {
				maxSize = orderableString.length();
			}
		}
		return maxSize;
	}
}
