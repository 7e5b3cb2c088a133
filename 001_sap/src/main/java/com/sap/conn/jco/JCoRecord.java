package com.sap.conn.jco;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;

/**
 * Common interface for records consisting of fields.
 *
 */
public interface JCoRecord extends Serializable, Cloneable, Iterable<JCoField> {
	
    /**
     * Returns the reference to the meta data of this JCoRecord.
     *
     * @return The reference to the meta data of the structure or table.
     */
    JCoMetaData getMetaData();
   
    /**
     * Clears/initializes the record. The JCoRecord will have the same status as directly after it was created.
     */
    void clear();
	
    /** 
     * Creates an exact copy of this JCoRecord.
     * 
     * @return the clone
     */
    Object clone();
	
    /**
     * Copies the field values from another JCoRecord.
     * @param record  the other JCoRecord to copy from.
     * @return The number of fields copied successfully
     */
    int copyFrom(JCoRecord record);

    
    /**
     * Returns the number of fields in this record. <br>
     * Same as this.getMetaData().getFieldCount().
     * @return the field count
     */
    int getFieldCount();
	
    /**
     * Returns the field object with the given position in this record.
     * @param index the index position of the field
     * @return the field
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoField getField(int index);

    /** 
     * Returns the field object with the given name in this record.
     * @param name the name of the field
     * @return the field
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoField getField(String name);

    /**
     * Returns the field value with the given position in this record. <br>
     * Same as this.getField(index).getValue().
     * @param index index of the field
     * @return the field value
     * @throws IllegalArgumentException  if there is no such field
     */
    Object getValue(int index);
	 
    /**
     * Returns the field value with the given name in this record. <br>
     * Same as this.getField(name).getValue().
     * @param name name of the field
     * @return the field value
     * @throws IllegalArgumentException  if there is no such field
     */
    Object getValue(String name);
	  
    /** 
     * Shortcut method to access a STRING/CHAR field. <br>
     * Same as this.getField(index).getString().
     * @param index index of the field
     * @return field value as String
     * @throws IllegalArgumentException  if there is no such field
     */
    String getString(int index);
	 
    /** 
     * Shortcut method to access a STRING/CHAR field. <br>
     * Same as this.getField(name).getString().
     * @param name name of the field
     * @return field value as String
     * @throws IllegalArgumentException  if there is no such field
     */
    String getString(String name);

    /** 
     * Shortcut method to access a STRING/CHAR/NUM field. <br>
     * Same as this.getField(index).getChar().
     * @param index index of the field
     * @return field value as char
     * @throws IllegalArgumentException  if there is no such field
     */
    char getChar(int index);
	 
    /** 
     * Shortcut method to access a STRING/CHAR/NUM field. <br>
     * Same as this.getField(name).getChar().
     * @param name name of the field
     * @return field value as char
     * @throws IllegalArgumentException  if there is no such field
     */
    char getChar(String name);

    /** 
     * Shortcut method to access a STRING/CHAR/NUM field. <br>
     * Same as this.getField(index).getCharArray().
     * @param index index of the field
     * @return field value as char[]
     * @throws IllegalArgumentException  if there is no such field
     */
    char[] getCharArray(int index);
	 
    /** 
     * Shortcut method to access a STRING/CHAR/NUM field. <br>
     * Same as this.getField(name).getCharArray().
     * @param name name of the field
     * @return field value as char[]
     * @throws IllegalArgumentException  if there is no such field
     */
    char[] getCharArray(String name);
	 
    /** 
     * Shortcut method to access a BYTE field. <br>
     * Same as this.getField(index).getByte().
     * @param index index of the field
     * @return field value as byte
     * @throws IllegalArgumentException  if there is no such field
     */
    byte getByte(int index);
	 
    /** 
     * Shortcut method to access a BYTE field. <br>
     * Same as this.getField(name).getByte().
     * @param name name of the field
     * @return field value as byte
     * @throws IllegalArgumentException  if there is no such field
     */
    byte getByte(String name);
	 
    /** 
     * Shortcut method to access a XSTRING/BYTE field. <br>
     * Same as this.getField(index).getByteArray().
     * @param index index of the field
     * @return field value as byte[]
     * @throws IllegalArgumentException  if there is no such field
     */
    byte[] getByteArray(int index);
	 
    /** 
     * Shortcut method to access a XSTRING/BYTE field. <br>
     * Same as this.getField(name).getByteArray().
     * @param name name of the field
     * @return field value as byte[]
     * @throws IllegalArgumentException  if there is no such field
     */
    byte[] getByteArray(String name);


    /** 
     * Shortcut method to access a SHORT field. <br>
     * Same as this.getField(index).getShort().
     * @param index index of the field
     * @return field value as short
     * @throws IllegalArgumentException  if there is no such field
     */
    short getShort(int index);
	 
    /** 
     * Shortcut method to access a SHORT field. <br>
     * Same as this.getField(name).getShort().
     * @param name name of the field
     * @return field value as short
     * @throws IllegalArgumentException  if there is no such field
     */
    short getShort(String name);

    /** 
     * Shortcut method to access a INT/INT1/INT2 field. <br>
     * Same as this.getField(index).getInt().
     * @param index index of the field
     * @return field value as int
     * @throws IllegalArgumentException  if there is no such field
     */
    int getInt(int index);
	 
    /** 
     * Shortcut method to access a INT/INT1/INT2 field. <br>
     * Same as this.getField(name).getInt().
     * @param name name of the field
     * @return field value as int
     * @throws IllegalArgumentException  if there is no such field
     */
    int getInt(String name);

    /** 
     * Shortcut method to access a INT/INT1/INT2 field. <br>
     * Same as this.getField(index).getLong().
     * @param index index of the field
     * @return field value as long
     * @throws IllegalArgumentException  if there is no such field
     */
    long getLong(int index);
	 
    /** 
     * Shortcut method to access a INT/INT1/INT2 field. <br>
     * Same as this.getField(name).getLong().
     * @param name name of the field
     * @return field value as long
     * @throws IllegalArgumentException  if there is no such field
     */
    long getLong(String name);
	 
    /** 
     * Shortcut method to access a FLOAT field. <br>
     * Same as this.getField(index).getFloat().
     * @param index index of the field
     * @return field value as float
     * @throws IllegalArgumentException  if there is no such field
     */
    float getFloat(int index);
	 
    /** 
     * Shortcut method to access a FLOAT field. <br>
     * Same as this.getField(name).getFloat().
     * @param name name of the field
     * @return field value as float
     * @throws IllegalArgumentException  if there is no such field
     */
    float getFloat(String name);

    /** 
     * Shortcut method to access a FLOAT/DECF16 field. <br>
     * Same as this.getField(index).getDouble().
     * @param index index of the field
     * @return field value as double
     * @throws IllegalArgumentException  if there is no such field
     */
    double getDouble(int index);
	 
    /** 
     * Shortcut method to access a FLOAT/DECF16 field. <br>
     * Same as this.getField(name).getDouble().
     * @param name name of the field
     * @return field value as double
     * @throws IllegalArgumentException  if there is no such field
     */
    double getDouble(String name);

    /**
     * Shortcut method to access a INT8 field. <br>
     * Same as this.getField(index).getBigInteger()
     *
     * @param index index of the field
     * @return the field value as {@link BigInteger}
     * @throws IllegalArgumentException if there is no such field with the given index.
     */
    BigInteger getBigInteger(int index);

    /**
     * Shortcut method to access a INT8 field. <br>
     * Same as this.getField(name).getBigInteger()
     *
     * @param name name of the field
     * @return the field value as {@link BigInteger}
     * @throws IllegalArgumentException if there is no such field with the given name.
     */
    BigInteger getBigInteger(String name);

    /** 
     * Shortcut method to access a BCD/DECF34 field. <br>
     * Same as this.getField(index).getBigDecimal().
     * @param index index of the field
     * @return field value as BigDecimal
     * @throws IllegalArgumentException  if there is no such field
     */
    BigDecimal getBigDecimal(int index);
	 
    /** 
     * Shortcut method to access a BCD/DECF34 field. <br>
     * Same as this.getField(name).getBigDecimal().
     * @param name name of the field
     * @return field value as BigDecimal
     * @throws IllegalArgumentException  if there is no such field
     */
    BigDecimal getBigDecimal(String name);

    /** 
     * Shortcut method to access a DATE field. <br>
     * Same as this.getField(index).getDate().
     * @param index index of the field
     * @return field value as java.util.Date
     * @throws IllegalArgumentException  if there is no such field
     */
    Date getDate(int index);
	 
    /** 
     * Shortcut method to access a DATE field. <br>
     * Same as this.getField(name).getDate().
     * @param name name of the field
     * @return field value as java.util.Date
     * @throws IllegalArgumentException  if there is no such field
     */
    Date getDate(String name);

    /** 
     * Shortcut method to access a TIME field. <br>
     * Same as this.getField(index).getTime().
     * @param index index of the field
     * @return field value as java.util.Date
     * @throws IllegalArgumentException  if there is no such field
     */
    Date getTime(int index);
	 
    /** 
     * Shortcut method to access a TIME field. <br>
     * Same as this.getField(name).getTime().
     * @param name name of the field
     * @return field value as java.util.Date
     * @throws IllegalArgumentException  if there is no such field
     */
    Date getTime(String name);

    /** 
     * Shortcut method to access a XSTRING/BYTE field. <br>
     * Same as this.getField(index).getBinaryStream().
     * @param index index of the field
     * @return field value as InputStream
     * @throws IllegalArgumentException  if there is no such field
     */
    InputStream getBinaryStream(int index);
	 
    /** 
     * Shortcut method to access a XSTRING/BYTE field. <br>
     * Same as this.getField(name).getBinaryStream().
     * @param name name of the field
     * @return field value as InputStream
     * @throws IllegalArgumentException  if there is no such field
     */
    InputStream getBinaryStream(String name);

    /** 
     * Shortcut method to access a STRING/CHAR field. <br>
     * Same as this.getField(index).getCharacterStream().
     *
     * @param index index of the field
     * @return field value as Reader
     * @throws IllegalArgumentException if there is no such field
     */
    Reader getCharacterStream(int index);
	 
    /** 
     * Shortcut method to access a STRING/CHAR field. <br>
     * Same as this.getField(name).getCharacterStream().
     *
     * @param name name of the field
     * @return field value as Reader
     * @throws IllegalArgumentException if there is no such field
     */
    Reader getCharacterStream(String name);

    /** 
     * Shortcut method to access a STRUCTURE field. <br>
     * Same as this.getField(index).getStructure().
     * @param index index of the field
     * @return field value as JCoStructure
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoStructure getStructure(int index);
	 
    /** 
     * Shortcut method to access a STRUCTURE field. <br>
     * Same as this.getField(name).getStructure().
     * @param name name of the field
     * @return field value as JCoStructure
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoStructure getStructure(String name);

    /** 
     * Shortcut method to access a TABLE field. <br>
     * Same as this.getField(index).getTable().
     * @param index index of the field
     * @return field value as JCoTable
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoTable getTable(int index);
	 
    /** 
     * Shortcut method to access a TABLE field. <br>
     * Same as this.getField(name).getTable().
     * @param name name of the field
     * @return field value as JCoTable
     * @throws IllegalArgumentException  if there is no such field
     */
    JCoTable getTable(String name);

	 /**
	  * Shortcut method to access a BAPIOBJECT field. <br>
	  * Same as this.getField(index).getAbapObject() 
	  * @param index index of the field
	  * @return field value as JCoAbapObject  
	  * @throws IllegalArgumentException  if there is no such field
	  */
	 JCoAbapObject getAbapObject(int index);
	
	 
	 /**
	  * Shortcut method to access a BAPIOBJECT field. <br>
	  * Same as this.getField(name).getAbapObject() 
	  * @param name name of the field
	  * @return field value as JCoAbapObject  
	  * @throws IllegalArgumentException  if there is no such field
	  */
	 JCoAbapObject getAbapObject(String name);
	 
    /** 
     * Gives the class name of the value object of the field of the given name.
     * @param fieldName the name of the field
     * @return the class name of the corresponding value object
     */
    String getClassNameOfValue(String fieldName);

    /**
     * Convenience method to set the value of an STRING/CHAR field by index. <br>
     * Same as (getField(index)).setValue(value)
     *
     * @see JCoField#setValue(String)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, String value);
	 
    /** 
     * Convenience method to set the value of an STRING/CHAR field by name. <br>
     * Same as (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(String)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, String value);
	
    /** 
     * Convenience method to set the value of an STRING/CHAR field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(char)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, char value);
	 
    /** 
     * Convenience method to set the value of an STRING/CHAR field by name. <br>
     * Same as  (getField(name)).setValue(value)	
     *
     * @see JCoField#setValue(char)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, char value);
	
    /** 
     * Convenience method to set the value of an STRING/CHAR field by index. <br>
     * Same as (getField(index)).setValue(value)
     *
     * @see JCoField#setValue(char[])
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, char[] value);
	 
    /** 
     * Convenience method to set the value of an STRING/CHAR field by name. <br>
     * Same as  (getField(name)).setValue(value)	
     *
     * @see JCoField#setValue(char[])
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, char[] value);
	
    /** 
     * Convenience method to set the value of an STRING/CHAR field by index. <br>
     * Same as (getField(index)).setValue(value, offset, length)
     *
     * @see JCoField#setValue(char[], int, int)
     *
     * @param index index of the field
     * @param value value
     * @param offset start offset in value
     * @param length length to be copied
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, char[] value, int offset, int length);
	 
    /** 
     * Convenience method to set the value of an STRING/CHAR field by name. <br>
     * Same as (getField(name)).setValue(value, offset, length)	
     *
     * @see JCoField#setValue(char[], int, int)
     *
     * @param fieldName the name of field
     * @param value the value
     * @param offset the start position in the value array
     * @param length length to be copied
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, char[] value, int offset, int length);

    /** 
     * Convenience method to set the value of an SHORT field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(short)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, short value);
	 
    /** 
     * Convenience method to set the value of a SHORT field by name. <br>
     * Same as  (getField(name)).setValue(value)	
     *
     * @see JCoField#setValue(short)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, short value);
	
    /** 
     * Convenience method to set the value of an INT field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(int)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, int value);
	 
    /** 
     * Convenience method to set the value of a INT field by name. <br>
     * Same as  (getField(name)).setValue(value)	
     *
     * @see JCoField#setValue(int)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, int value);
	
    /** 
     * Convenience method to set the value of an INT field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(long)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, long value);
	 
    /** 
     * Convenience method to set the value of a INT field by name. <br>
     * Same as  (getField(name)).setValue(value)
     *
     * @see JCoField#setValue(long)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, long value);
	
    /** 
     * Convenience method to set the value of a FLOAT field by index. <br>
     * Same as (getField(index)).setValue(value)
     *
     * @see JCoField#setValue(float)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, float value);
	 
    /** 
     * Convenience method to set the value of a FLOAT field by name. <br>
     * Same as  (getField(name)).setValue(value)	
     *
     * @see JCoField#setValue(float)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, float value);

    /** 
     * Convenience method to set the value of an BCD/FLOAT field by index. <br>
     * Same as (getField(index)).setValue(value)
     *
     * @see JCoField#setValue(double)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, double value);
	 
    /** 
     * Convenience method to set the value of an BCD/FLOAT field by name. <br>
     * Same as  (getField(name)).setValue(value)
     *
     * @see JCoField#setValue(double)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, double value);

    /**
     * Convenience method to set the value of a BYTE field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(byte)
     *
     * @param field the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int field, byte value);
	 
    /**
     * Convenience method to set the value of a BYTE field by name. <br>
     * Same as  (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(byte)
     *
     * @param field the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String field, byte value);

    /**
     * Convenience method to set the value of a BYTE field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(byte[])
     *
     * @param field the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int field, byte[] value);
	 
    /**
     * Convenience method to set the value of a byte field by name. <br>
     * Same as  (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(byte[])
     *
     * @param field the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String field, byte[] value);

    /** 
     * Convenience method to set the value of a BCD field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(java.math.BigDecimal)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, BigDecimal value);
	 
    /** 
     * Convenience method to set the value of a BCD field by name. <br>
     * Same as  (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(java.math.BigDecimal)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, BigDecimal value);

    /** 
     * Convenience method to set the value of a STRUCTURE field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(JCoStructure)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, JCoStructure value);

    /** 
     * Convenience method to set the value of a STRUCTURE field by name. <br>
     * Same as  (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(JCoStructure)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, JCoStructure value);

    /** 
     * Convenience method to set the value of a TABLE field by index. <br>
     * Same as (getField(index)).setValue(value).
     *
     * @see JCoField#setValue(JCoTable)
     *
     * @param index the index of the field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(int index, JCoTable value);
	 
    /** 
     * Convenience method to set the value of a TABLE field by name. <br>
     * Same as  (getField(name)).setValue(value).
     *
     * @see JCoField#setValue(JCoTable)
     *
     * @param fieldName the name of field
     * @param value the value
     * @throws IllegalArgumentException  if there is no such field
     * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     */
    void setValue(String fieldName, JCoTable value);

	 /**
	  * Convenience method to set the value of a BAPIOBJECT field by index. <br>
	  * Same as (getField(index)).setValue(value).
	  * @param index the index of the field
	  * @param value the value
	  * @throws IllegalArgumentException  if there is no such field
	  * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
	  * @see JCoField#setValue(JCoAbapObject) 
	  */
	 void setValue(int index, JCoAbapObject value);

	
	 /**
	  * Convenience method to set the value of a BAPIOBJECT field by name. <br>
	  * Same as  (getField(name)).setValue(value).
	  * @param fieldName the name of field
	  * @param value the value
	  * @throws IllegalArgumentException  if there is no such field
	  * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
	  * @see JCoField#setValue(JCoAbapObject) 
	  */
	 void setValue(String fieldName, JCoAbapObject value);

 
	 /**
	  * Universal setter for any field values.<br>
	  * Same as (getField(index)).setValue(value).
	  *
	  * @param index the index of the field
	  * @param value object with the value
	  * @throws IllegalArgumentException  if there is no such field
	  * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
	  * @see JCoField#setValue(Object) 
	*/
	 void setValue(int index, Object value);
		  
	
	/**
	 * Universal setter for any field values.<br>
	 * Same as  (getField(name)).setValue(value).
	 * @param fieldName the name of field
	 * @param value the value
	 * @throws IllegalArgumentException  if there is no such field
	 * @throws IllegalStateException     if given value cannot be converted/assigned to fields abap type and length
     * @see JCoField#setValue(Object) 
	 * @see #setValue(int, Object)
	 */
	 void setValue(String fieldName, Object value);

	    
    /**
     * Check if the value of the field was initialized at least once.
     *
     * @param fieldindex the index of the field
     * @return true if the field's value has been initialized, else false
     * @throws IllegalArgumentException if there is no such field
     */
    boolean isInitialized(int fieldindex);

    /**
     * Check if the value of the field was initialized at least once.
     *
     * @param fieldname the name of the field
     * @return true if the field's value has been initialized, else false
     * @throws IllegalArgumentException if there is no such field
     */
    boolean isInitialized(String fieldname);

    /**
     * Gives the value of the field as XML string.
     *
     * @see #write(int, Writer)
     * 
     * @param fieldIndex the index of the field
     * @return the XML string representation of the field's value
     * @throws IllegalArgumentException if there is no such field
     */
    String toXML(int fieldIndex);

    /**
     * Gives the value of the field as XML string.
     *
     * @see #write(String, Writer)
     * 
     * @param fieldName the name of the field
     * @return the XML string representation of the field's value
     * @throws IllegalArgumentException if there is no such field
     */
    String toXML(String fieldName);

    /**
     * Gives the XML string representation of this Record.
     *
     * @return the XML string representation of this Record.
     */
    String toXML();

	  /**
	   * Gives the JSON string representation of this Record.
	   *
	   * @return the JSON string representation of this record.
	   */
	  String toJSON();
	  
	  /**
	   * Writes the JSON string representation of this record into given writer.
	   *
	   * @param writer to be used for write the JSON
	   * @throws IOException if some I/O related error occurs.
	   */
	  void toJSON(Writer writer) throws IOException;
	  
	  
	    /**
	     * Writes the value of the field into a {@link Writer}.
	     *
	     * @see #toXML(int)
	     * 
	     * @param fieldIndex the index of the field
	     * @param writer the writer
	     * @return the given writer
	     * @throws IllegalArgumentException if there is no such field
	     * @throws IOException if writing fails
	     */
	    Writer write(int fieldIndex, Writer writer) throws IOException;

	    /**
	     * Writes the value of the field into a {@link Writer}.
	     * 
	     * @see #toXML(String)
	     * 
	     * @param fieldName the name of the field
	     * @param writer the writer
	     * @return the given writer
	     * @throws IllegalArgumentException if there is no such field
	     * @throws IOException if writing fails
	     */
	    Writer write(String fieldName, Writer writer) throws IOException;
	 
	   /**
	    * Returns an iterator for fields in this record.
	    * @return iterator for the fields.
	    */
	   Iterator<JCoField> iterator();
	   
	   
	    /**
	     * Returns a <tt>JCoFieldIterator</tt> for the fields of this record.
	     * 
	     * @return a JCoFieldIterator
	     * @see JCoFieldIterator
	     * 
	     */
	    JCoFieldIterator getFieldIterator();

}
