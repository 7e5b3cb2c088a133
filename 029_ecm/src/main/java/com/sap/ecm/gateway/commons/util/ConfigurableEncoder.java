/*
 * Escapes one chosen character out of strings so they can be joined with it as a separator and
 * split again. encode doubles the escape character and turns the replaced character into escape
 * plus replacement; decode reverses that pair by pair; encodeList joins encoded items with the
 * replaced character and decodeToList splits on it before decoding each part.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class ConfigurableEncoder {

   private static Logger logger = Logger.getLogger(ConfigurableEncoder.class);

   private char replacedChar = ' ';

   private char replacementChar = '&';

   private char escapeChar = '+';

   /**
    * Recomputed in the constructor because this initializer runs before the constructor assigns
    * the chosen character.
    */
   private String REPLACED_CHAR_STRING = String.valueOf(replacedChar);

   public ConfigurableEncoder() {

   }

   public ConfigurableEncoder(char replacedChar, char replacementChar, char escapeChar) {
      // All three characters must differ, otherwise an encoded pair could be read two ways.
      if ((replacedChar == replacementChar) || (replacedChar == escapeChar) || (replacementChar == escapeChar)) {
         throw new CmisRuntimeException("identical chars forbidden");
      }
      this.replacedChar = replacedChar;
      this.replacementChar = replacementChar;
      this.escapeChar = escapeChar;
      this.REPLACED_CHAR_STRING = String.valueOf(replacedChar);
   }

   /**
    * Example with the defaults: "a b+c" becomes "a+&b++c", which contains no space.
    */
   public String encode(String input) {
      if (input == null || input.length() == 0) {
         throw new CmisInvalidArgumentException();
      }
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < input.length(); i++) {
         char next = input.charAt(i);
         if (next == escapeChar) {
            result.append(escapeChar);
            result.append(escapeChar);
         } else if (next == replacedChar) {
            result.append(escapeChar);
            result.append(replacementChar);
         } else {
            result.append(next);
         }
      }
      return result.toString();
   }

   public String decode(String input) {
      if (input == null || input.length() == 0) {
         throw new CmisInvalidArgumentException();
      }
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < input.length(); i++) {
         char next = input.charAt(i);
         if (next == escapeChar) {
            // Consumes the character after the escape; an escape at the very end makes charAt
            // throw StringIndexOutOfBoundsException.
            i += 1;
            char nextNext = input.charAt(i);
            if (nextNext == escapeChar) {
               result.append(escapeChar);
            } else if (nextNext == replacementChar) {
               result.append(replacedChar);
            } else {
               throw Tracer.createCmisRuntimeException("string not correctly encoded: " + input, null, null, null, logger);
            }
         } else {
            result.append(next);
         }
      }
      return result.toString();
   }

   /**
    * Splitting the result later restores the items because encoded items never contain the
    * replaced character; a null or empty list, or any null or empty item, throws
    * CmisInvalidArgumentException.
    */
   public String encodeList(List<String> propList) {
      if (propList == null || propList.size() == 0) {
         throw new CmisInvalidArgumentException();
      }
      StringBuffer buffer = new StringBuffer();
      for (String nextProp : propList) {
         String encode = encode(nextProp);
         if (buffer.length() > 0) {
            buffer.append(replacedChar);
         }
         buffer.append(encode);
      }
      return buffer.toString();
   }
   
   public List<String> decodeToList(String nextEncodedLine) {
      // String.split drops trailing empty parts, and an empty part in the middle makes decode
      // throw CmisInvalidArgumentException.
      String[] split = nextEncodedLine.split(REPLACED_CHAR_STRING);
      List<String> nextLine = new ArrayList<String>();
      for (String nextEncoded : split) {
         String decoded = decode(nextEncoded);
         nextLine.add(decoded);
      }
      return nextLine;
   }
}
