package DalraNix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Vector;

public class AmqpValue
{

    /**
     * Set when the encoded value starts with a zero byte; it is written ahead of this value's own
     * constructor and, inside an array, is one instance shared by every element.
     */
    private AmqpValue descriptor;
    /**
     * -1 means unset. Codes above 0xff are two-byte extended codes, whose high byte has 0xf as its
     * low nibble.
     */
    private int typeCode;
    /**
     * Body bytes only, without the length prefix that variable-width forms get at encode time;
     * null for codes with an empty body such as 0x40, 0x41 or 0x43.
     */
    private byte[] data;
    /**
     * Raw Vector of AmqpValue, null until the first child is set; slots can hold null after
     * setChild pads it, and a map keeps keys and values as alternating children.
     */
    private Vector children;


    public AmqpValue()
    {
        super();
        descriptor = null;
        typeCode = -1;
        data = null;
        children = null;
    }


    public AmqpValue(int typeCode, byte[] data)
    {
        super();
        descriptor = null;
        this.typeCode = typeCode;
        this.data = data;
        children = null;
    }


    public int getFormatCode()
    {
        // The high nibble selects the body layout, so 0xa1 gives 0xa0 and 0x71 gives 0x70. For a
        // two-byte code the first byte's high nibble is moved to the same place, so 0x1f05 gives
        // 0x10.
        return typeCode > 0xff ? (typeCode & 0xf000) >> 8 : typeCode & 0xf0;
    }


    public boolean isArray()
    {
        return getFormatCode() == 0xe0 || getFormatCode() == 0xf0;
    }


    public boolean isList()
    {
        // Map codes 0xc1 and 0xd1 share the list formats, so this is also true for maps; isMap is
        // the exact test.
        return getFormatCode() == 0xc0 || getFormatCode() == 0xd0;
    }


    public boolean isMap()
    {
        return typeCode == 0xc1 || typeCode == 0xd1;
    }


    public int getChildCount()
    {
        return children == null ? 0 : children.size();
    }


    public int getTypeCode()
    {
        return typeCode;
    }


    public byte[] getData()
    {
        return data;
    }


    public AmqpValue getDescriptor()
    {
        return descriptor;
    }


    public AmqpValue getChild(int idx)
    {
        // A slot past the end returns null, but a negative index reaches Vector.get unchecked.
        if (children != null && idx < children.size())
            return (AmqpValue) children.get(idx);
        else
            return null;
    }


    public boolean hasChild(int i)
    {
        // False for a missing slot, a padded null slot and an encoded null value alike.
        return getChild(i) != null && !getChild(i).isNull();
    }


    public long getEncodedLength()
    {
        // Encodes the whole tree just to measure it, so the cost grows with the size of all
        // descendants.
        return encode().length;
    }


    public void reset()
    {
        descriptor = null;
        typeCode = -1;
        data = null;
        children = null;
    }


    /**
     * Pads with null up to idx, so setChild(x, 3) on an empty value gives [null, null, null, x];
     * encodeList writes each null slot as 0x40.
     */
    public void setChild(AmqpValue child, int idx)
    {
        if (children == null)
            children = new Vector();
        
        while (children.size() <= idx) {
            children.add(null);
        }
        children.setElementAt(child, idx);
    }


    public void setDescriptor(AmqpValue descriptor)
    {
        this.descriptor = descriptor;
    }


    public void setTypeCode(int typeCode)
    {
        this.typeCode = typeCode;
    }


    public void setData(byte data[])
    {
        this.data = data;
    }


    public boolean isNull()
    {
        return typeCode == 0x40;
    }


    public boolean isBoolean()
    {
        return typeCode == 0x41 || typeCode == 0x42 || typeCode == 0x56;
    }


    /**
     * 0x41 and 0x42 carry the value in the code alone; for the one-byte form 0x56, only a body
     * byte of 1 means true.
     */
    public boolean asBoolean()
    {
        if (typeCode == 0x41)
            return true;
        if (typeCode == 0x42)
            return false;
        if (typeCode == 0x56)
            return data[0] == 1;
        else
            throw new CodecException(604, "Cannot convert to boolean.");
    }


    public boolean isUbyte()
    {
        return typeCode == 0x50;
    }


    public int asUbyte()
    {
        if (typeCode == 0x50)
            return data[0] & 255;
        else
            throw new CodecException(604, "Cannot convert to ubyte.");
    }


    public boolean isUshort()
    {
        return typeCode == 0x60;
    }


    public int asUshort()
    {
        // The mask keeps the result in 0..65535 whatever sign the two-byte read carries.
        if (typeCode == 0x60)
            return CodecUtil.bytesToInt(data, 0, 2) & 0xffff;
        else
            throw new CodecException(604, "Cannot convert to ushort.");
    }


    public boolean isUint()
    {
        return typeCode == 0x43 || typeCode == 0x52 || typeCode == 0x70;
    }


    /**
     * 0x43 is zero with no body, 0x52 one unsigned byte, 0x70 four bytes masked into a
     * non-negative long, so FF FF FF FF gives 4294967295.
     */
    public long asUint()
    {
        if (typeCode == 0x43)
            return 0;
        if (typeCode == 0x52)
            return data[0] & 255;
        if (typeCode == 0x70)
            return CodecUtil.bytesToInt(data, 0, 4) & 0xffffffffL;
        else
            throw new CodecException(604, "Cannot convert to uint.");

    }


    public boolean isUlong()
    {
        return typeCode == 0x44 || typeCode == 0x53 || typeCode == 0x80;
    }


    public long asUlong()
    {
        if (typeCode == 0x44)
            return 0;
        if (typeCode == 0x53)
            return data[0] & 255;
        // All 64 bits go into a Java long, so a ulong above Long.MAX_VALUE comes back negative.
        if (typeCode == 0x80)
            return CodecUtil.bytesToLong(data, 0, 8);
        else
            throw new CodecException(604, "Cannot convert to ulong.");
    }


    public boolean isByte()
    {
        return typeCode == 0x51;
    }


    public byte asByte()
    {
        if (typeCode == 0x51)
            return data[0];
        else
            throw new CodecException(604, "Cannot convert to byte.");
    }


    public boolean isShort()
    {
        return typeCode == 0x61;
    }


    public short asShort()
    {
        if (typeCode == 0x61)
            return (short) CodecUtil.bytesToInt(data, 0, 2);
        else
            throw new CodecException(604, "Cannot convert to short.");
    }


    public boolean isInt()
    {
        return typeCode == 0x54 || typeCode == 0x71;
    }


    public int asInt()
    {
        // the one-byte form holds a signed value
        if (typeCode == 0x54)
            return data[0];
        if (typeCode == 0x71)
            return CodecUtil.bytesToInt(data, 0, 4);
        else
            throw new CodecException(604, "Cannot convert to int.");
    }


    public boolean isLong()
    {
        return typeCode == 0x55 || typeCode == 0x81;
    }


    public long asLong()
    {
        // the one-byte form holds a signed value
        if (typeCode == 0x55)
            return data[0];
        if (typeCode == 0x81)
            return CodecUtil.bytesToLong(data, 0, 8);
        else
            throw new CodecException(604, "Cannot convert to long.");
    }


    public float asFloat()
    {
        if (typeCode == 0x72)
            return bytesToFloat(data);
        else
            throw new CodecException(604, "Cannot convert to float.");
    }


    public double asDouble()
    {
        if (typeCode == 0x82)
            return bytesToDouble(data);
        else
            throw new CodecException(604, "Cannot convert to double.");
    }


    public byte[] asDecimal()
    {
        // Any of the three decimal codes is accepted with a 4-, 8- or 16-byte body, and the bytes
        // are returned as stored, without interpretation.
        if ((data.length == 4 || data.length == 8 || data.length == 16)
            && (typeCode == 0x74 || typeCode == 0x84 || typeCode == 0x94))
        {
            return data;
        }
        else
        {
            throw new CodecException(604, "Cannot convert to decimal.");
        }
    }


    public char asChar()
    {
        if (typeCode == 0x73)
            return bytesToChar(data);
        else
            throw new CodecException(604, "Cannot convert to char.");
    }


    public String asUuid()
    {
        // Returns the body bytes as hex text, the same form readJson turns back into bytes for
        // "uuid".
        if (typeCode == 0x98)
            return CodecUtil.toHexString(data);
        else
            throw new CodecException(604, "Cannot convert to UUID.");

    }


    public byte[] asBinary()
    {
        if (typeCode == 0xa0 || typeCode == 0xb0)
        {
            return data;
        }
        else
        {
            throw new CodecException(604, "Cannot convert to binary.");
        }
    }


    public boolean isString()
    {
        return typeCode == 0xa1 || typeCode == 0xb1;
    }


    public String asString()
    {
        if (typeCode == 0xa1 || typeCode == 0xb1)
        {
            return CodecUtil.bytesToString(data);
        }
        else
        {
            throw new CodecException(604, "Cannot convert to string.");
        }
    }


    public boolean isSymbol()
    {
        return typeCode == 0xa3 || typeCode == 0xb3;
    }


    public String asSymbol()
    {
        if (typeCode == 0xa3 || typeCode == 0xb3)
        {
            return CodecUtil.bytesToString(data);
        }
        else
        {
            throw new CodecException(604, "Cannot convert to symbol.");
        }
    }


    /**
     * A null value gives null and a non-array scalar gives a one-element array; every element is
     * read with asSymbol, so a string or other element throws CodecException.
     */
    public String[] asStringArray()
    {
        if (isNull())
            return null;
        if (!isArray())
            return new String[]
                { asSymbol() };
        String res[] = new String[getChildCount()];
        for (int i = 0; i < getChildCount(); i++)
        {
            res[i] = getChild(i).asSymbol();
        }
        return res;

    }


    public Hashtable asMap()
    {
        if (isNull())
            return null;
        // isList also covers 0xc1 and 0xd1, so both lists and maps pass; children are read as
        // key/value pairs and both halves must be symbols.
        if (!isList() || getChildCount() % 2 != 0)
        {
            throw new CodecException(604, "Parse Map Failed.");
        }
        else
        {
            Hashtable ret = new Hashtable();
            for (int i = 0; i < getChildCount(); i += 2)
            {
                MapUtil.put(ret, getChild(i).asSymbol(), getChild(i + 1).asSymbol());

            }
            return ret;
        }
    }


    public boolean isTimestamp()
    {
        return typeCode == 0x83;
    }


    public long asTimestamp()
    {
        if (typeCode == 0x83)
            return CodecUtil.bytesToLong(data, 0, 8);
        else
            throw new CodecException(604, "Cannot convert to timestamp.");
    }


    public long getDescriptorCode()
    {
        // Descriptors read here must be ulong-typed, or asUlong throws; no descriptor gives 0.
        if (descriptor != null)
            return descriptor.asUlong();
        else
            return 0;
    }


    public static AmqpValue ofBoolean(boolean value)
    {
        // Always picks a bodiless code, never the one-byte 0x56 form.
        return new AmqpValue(value ? 0x41 : 0x42, null);
    }


    public static AmqpValue ofUbyte(int value)
    {
        return new AmqpValue(0x50, new byte[]
            { (byte) (value & 255)
            });
    }


    public static AmqpValue ofUshort(int value)
    {
        // Out-of-range input wraps: 70000 & 0xffff gives 4464.
        return new AmqpValue(0x60, bytesOfLong(value & 0xffff, 2));
    }


    public static AmqpValue ofUint(long value)
    {
        // 0 takes the bodiless 0x43 form, 1..255 the one-byte 0x52 form, and anything else, 300 or
        // a negative long included, the four-byte 0x70 form.
        if (value == 0)
            return new AmqpValue(0x43, null);
        if (value <= 255 && value > 0)
            return new AmqpValue(0x52, new byte[]
                {(byte) (value & 0xff)
                });
        else
            return new AmqpValue(0x70, bytesOfLong(value & ~0L, 4));
    }


    public static AmqpValue ofUlong(long value)
    {
        // Same three-way choice as ofUint, with 0x44, 0x53 and the eight-byte 0x80.
        if (value == 0)
            return new AmqpValue(0x44, null);
        if (value <= 255 && value > 0)
            return new AmqpValue(0x53, new byte[]
                {(byte) (value & 255)
                });
        else
            return new AmqpValue(0x80, bytesOfLong(value, 8));
    }


    public static AmqpValue ofInt(int value)
    {
        // Values from -126 to 127 take the one-byte signed form 0x54, so -126 gives 0x54 and -127
        // gives 0x71.
        if (value > -127 && value < 128)
            return new AmqpValue(0x54, new byte[]
                {(byte) value
                });
        else
            return new AmqpValue(0x71, bytesOfLong(value, 4));
    }


    public static AmqpValue ofLong(long value)
    {
        // Same bounds as ofInt, choosing between 0x55 and the eight-byte 0x81.
        if (value > -127L && value < 128L)
            return new AmqpValue(0x55, new byte[]
                {(byte) value
                });
        else
            return new AmqpValue(0x81, bytesOfLong(value, 8));
    }


    public static AmqpValue ofBinary(byte value[])
    {
        // Under 255 bytes the 0xa0 form is used, which encodeScalar prefixes with a one-byte
        // length; longer bodies get 0xb0 and a four-byte length.
        if (value.length < 255)
            return new AmqpValue(0xa0, value);
        else
            return new AmqpValue(0xb0, value);
    }


    public static AmqpValue ofString(String value)
    {
        byte b[] = CodecUtil.stringToBytes(value);
        // The choice is made on the converted byte length, since that is what the length prefix
        // counts.
        if (b.length < 255)
            return new AmqpValue(0xa1, b);
        else
            return new AmqpValue(0xb1, b);
    }


    public static AmqpValue ofSymbol(String value)
    {
        // Here the choice is made on the character count, while the body is the converted bytes.
        if (value.length() < 255)
            return new AmqpValue(0xa3, CodecUtil.symbolToBytes(value));
        else
            return new AmqpValue(0xb3, CodecUtil.symbolToBytes(value));
    }


    /**
     * These helpers ignore this instance: each returns the default for a missing argument or an
     * encoded null (0x40), and otherwise calls the matching as* method, which throws on any other
     * type.
     */
    public String stringOrDefault(AmqpValue str, String def)
    {
        return str != null && str.getTypeCode() != 0x40 ? str.asString() : def;
    }


    public long uintOrDefault(AmqpValue uint, long def)
    {
        return uint != null && uint.getTypeCode() != 0x40 ? uint.asUint() : def;
    }


    public int ushortOrDefault(AmqpValue ushort, int def)
    {
        return ushort != null && ushort.getTypeCode() != 0x40 ? ushort.asUshort() : def;
    }


    public String[] stringArrayOrDefault(AmqpValue str)
    {
        return str != null && str.getTypeCode() != 0x40 ? str.asStringArray() : null;
    }


    public Hashtable mapOrDefault(AmqpValue mapValue)
    {
        return mapValue != null && mapValue.getTypeCode() != 64 ? mapValue.asMap() : null;
    }


    public boolean booleanOrDefault(AmqpValue v, boolean def)
    {
        return v != null && v.getTypeCode() != 64 ? v.asBoolean() : def;
    }


    /**
     * Unlike its siblings, the fallback here is fixed at 0.
     */
    public int ubyteOrDefault(AmqpValue v)
    {
        return v != null && v.getTypeCode() != 64 ? v.asUbyte() : 0;
    }


    public long ulongOrDefault(AmqpValue v, long def)
    {
        return v != null && v.getTypeCode() != 64 ? v.asUlong() : def;
    }


    public String symbolOrDefault(AmqpValue v, String def)
    {
        return v != null && v.getTypeCode() != 64 ? v.asSymbol() : def;
    }


    /**
     * Flattens a map to text keys and text values; null, non-map values and lists give an empty
     * table rather than null.
     */
    public static Hashtable toHashtable(AmqpValue v)
    {
        if (v == null || v.isNull() || !v.isMap())
        {
            return new Hashtable();
        }
        else
        {
            Hashtable ret = new Hashtable();
            for (int i = 0; i < v.getChildCount(); i += 2)
            {
                AmqpValue key = v.getChild(i);
                AmqpValue value = v.getChild(i + 1);
                String keyText;
                // Keys that are neither string nor symbol are skipped together with their value.
                if (key.isString())
                {
                    keyText = key.asString();
                }
                else if (key.isSymbol())
                {
                    keyText = key.asSymbol();
                }
                else
                {
                    continue;
                }
                String valueText;
                // Numbers become their decimal text and null becomes "(null)"; a type without a
                // branch, such as float 0x72, becomes "unsupported type(114)" with the code in
                // decimal.
                if (value.isNull())
                {
                    valueText = "(null)";
                }
                else if (value.isBoolean())
                {
                    valueText = value.asBoolean() + "";
                }
                else if (value.isUbyte())
                {
                    valueText = value.asUbyte() + "";
                }
                else if (value.isUshort())
                {
                    valueText = value.asUshort() + "";
                }
                else if (value.isUint())
                {
                    valueText = value.asUint() + "";
                }
                else if (value.isUlong())
                {
                    valueText = value.asUlong() + "";
                }
                else if (value.isByte())
                {
                    valueText = value.asByte() + "";
                }
                else if (value.isShort())
                {
                    valueText = value.asShort() + "";
                }
                else if (value.isInt())
                {
                    valueText = value.asInt() + "";
                }
                else if (value.isLong())
                {
                    valueText = value.asLong() + "";
                }
                else if (value.isTimestamp())
                {
                    valueText = value.asTimestamp() + "";
                }
                else if (value.isSymbol())
                {
                    valueText = value.asSymbol();
                }
                else if (value.isString())
                {
                    valueText = value.asString();
                }
                else
                {
                    valueText = "unsupported type(" + value.getTypeCode() + ")";
                }
                MapUtil.put(ret, keyText, valueText);
            }

            return ret;
        }
    }


    /**
     * Copies the descriptor and every child recursively, preserving null slots, while the data
     * array itself is shared because setData stores the reference. Slots are overwritten from
     * index 0 upward and the descriptor is only set when src has one, so copy() calls this on a
     * fresh instance.
     */
    public void copyFrom(AmqpValue src)
    {
        setData(src.getData());
        setTypeCode(src.getTypeCode());
        if (src.getDescriptor() != null)
        {
            setDescriptor(new AmqpValue());
            getDescriptor().copyFrom(src.getDescriptor());
        }
        for (int i = 0; i < src.getChildCount(); i++)
        {
            AmqpValue childCopy = new AmqpValue();
            if (src.getChild(i) == null)
                childCopy = null;
            else
                childCopy.copyFrom(src.getChild(i));
            setChild(childCopy, i);
        }

    }


    /**
     * Encodes header then body; bodiless codes return a null body, so the result is then just the
     * header bytes.
     */
    public byte[] encode()
    {
        EncodingBuffer buffer = new EncodingBuffer();

        buffer.writeBytes(encodeHeader());
        byte[] body = encodeValue();
        
        if (body != null)
        {
            buffer.writeBytes(body);
        }

        return buffer.toByteArray();
    }

    /**
     * With compact set, null, boolean and string values get no name. writeJson then emits them as bare
     * JSON values, and readJson's untyped branch reads exactly those three kinds back.
     */
    private String typeName(boolean compact)
    {    	
    	// These six codes are the null, boolean and string kinds that readJson's untyped branch
    	// rebuilds from a bare JSON value.
    	if(compact && (typeCode == 0x40 || typeCode == 0x56 || typeCode == 0x42 || typeCode == 0x41 || typeCode == 0xb1 || typeCode == 0xa1) ) 
    		return "";    	
    	switch (this.typeCode)
        {
            case 0x40:
                return "null";

            case 0x41:

            case 0x42:

            case 0x56:
                return "boolean";

            case 0x43:

            case 0x52:

            case 0x70:
                return "uint";

            case 0x44:

            case 0x53:

            case 0x80:
                return "ulong";

            case 0x54:

            case 0x71:
                return "int";

            case 0x55:

            case 0x81:
                return "long";

            case 0x50:
                return "ubyte";

            case 0x51:
                return "byte";

            case 0x60:
                return "ushort";

            case 0x61:
                return "short";

            case 0x72:
                return "float";

            case 0x82:
                return "double";

            case 0x83:
                return "timestamp";

            case 0x74:

            case 0x84:

            case 0x94:
                return "decimal";

            case 0xa0:

            case 0xb0:
                return "binary";

            case 0xa1:

            case 0xb1:
                return "string";

            case 0x98:
                return "uuid";

            case 0x73:
                return "char";

            case 0xe0:

            case 0xf0:
                return "array";

            case 0xa3:

            case 0xb3:
                return "symbol";

            case 0x45:

            case 0xc0:

            case 0xd0:
                return "list";

            case 0xc1:

            case 0xd1:
                return "map";
        }
        // Unknown codes also get an empty name, so writeJson writes them as bare values too.
        return "";
    }

    /**
     * Returns the value as text and puts the JSON value kind in type[0]: 5 for null, 4 for
     * boolean, 3 for numbers, 2 for text and 1 for a nested JSON array; readJson's untyped branch
     * tests the same 5, 4 and 2.
     */
    private String valueString(boolean compact, int[] type)
    {
    	switch (this.typeCode)
        {
            case 0x82:
            	// Timestamps are written as their raw long, with no date form.
            	type[0] = 3;
                return asDouble() + "";

            case 0x83:
            	type[0] = 3;
                return asTimestamp() + "";

            case 0x40:
            	type[0] = 5;
                return "null";

            case 0x74:

            case 0x84:

            case 0x94:
            	type[0] = 2;
                // Decimal, binary and uuid bodies all become hex text, which readJson turns back
                // into bytes with fromHexString.
                return CodecUtil.toHexString(this.asDecimal());

            case 0xa0:

            case 0xb0:
            	type[0] = 2;
                return CodecUtil.toHexString(this.asBinary());

            case 0x98:
            	type[0] = 2;
                return asUuid();

            case 0x41:

            case 0x42:

            case 0x56:
            	type[0] = 4;
                return asBoolean() + "";

            case 0x45:

            case 0xc0:

            case 0xc1:

            case 0xd0:

            case 0xd1:

            case 0xe0:

            case 0xf0:
                type[0] = 1;
                // Lists, maps and arrays become a JSON array of each child's own toJson text, a
                // null slot becoming JSON null; map keys and values stay flat and alternating.
                final JsonDocument jsonDoc = new JsonDocument(null,new Object());
                jsonDoc.beginArray();
                for(int index = 0; index < this.getChildCount(); index++)
                {
                	if(getChild(index) == null)
                	jsonDoc.addValue(null, 5);
                	else
                	jsonDoc.addJson(getChild(index).toJson(compact));
                }
                jsonDoc.endArray();
                return jsonDoc.toJsonString();

            case 0x43:

            case 0x52:

            case 0x70:
            	type[0] = 3;
                return asUint() + "";

            case 0x44:
            case 0x53:
            case 0x80:
            	type[0] = 3;
                return asUlong() + "";

            case 0x54:
            case 0x71:            
            type[0] = 3;
                return asInt() + "";


            case 0x55:
            case 0x81:
            	type[0] = 3;
                return asLong() + "";

            case 0xa1:
            case 0xb1:
            	type[0] = 2;
                return asString();

            case 0x50:
            	type[0] = 3;
                return asUbyte() + "";

            case 0x51:
            	type[0] = 3;
                return asByte() + "";

            case 0x60:
            	type[0] = 3;
                return asUshort() + "";

            case 0x61:
            	type[0] = 3;
                return asShort() + "";

            case 0x72:
            	type[0] = 3;
                return asFloat() + "";
            case 0x73:
            	type[0] = 2;
                return this.asChar() + "";

            case 0xa3:
            case 0xb3:
            	type[0] = 2;
                return asSymbol();
        }
        return "";
    }

    /**
     * A typed value becomes {"type":...,"value":...}, so uint 5 gives {"type":"uint","value":5},
     * while a nameless compact value is written bare. When a descriptor exists, toJson has already
     * opened the object, so here the fields are only added into it.
     */
    private void writeJson(JsonDocument json, boolean compact)
    {
    	String name = typeName(compact);
    	int[] valueType = new int[1];
    	String value = valueString(compact, valueType);
    	if(descriptor == null && !CodecUtil.isEmpty(name))
    	{
    		json.beginObject();
    	}
    	if(CodecUtil.isEmpty(name))
    	{
    		if(descriptor == null)
    		{
    			json.addValue(value, valueType[0]);
    		}
    		else
    		{
    			// With a descriptor the bare value still needs a field, since it sits inside the
    			// descriptor's object.
    			json.addField("value", value, valueType[0]);
    		}
    	}
    	else
    	{
    		json.addField("type", name, 2);
    		json.addField("value", value, valueType[0]);
    	}
    	if(descriptor == null && !CodecUtil.isEmpty(name))
    	{
    		json.endObject();
    	}
    }


	/**
	 * Without a descriptor the output is writeJson's alone; with one it is {"descriptor":...,
	 * "type":..., "value":...}, the descriptor rendered recursively and inserted as raw JSON with
	 * kind 6.
	 */
	public String toJson(boolean compact)
    {
        final JsonDocument jsonDoc = new JsonDocument(null,new Object());
        if(this.descriptor == null)
        {
            writeJson(jsonDoc, compact);
        }
        if(descriptor != null)
        {
            jsonDoc.beginObject();
            jsonDoc.addKey("descriptor");
            jsonDoc.addValue(descriptor.toJson(compact), 6);
            writeJson(jsonDoc, compact);
            jsonDoc.endObject();
        }
        return jsonDoc.toJsonString();
    }


    /**
     * Parses the text into a JsonDocument whose root is addressed as /json, then fills this value
     * in place; fields and children already present are not cleared first.
     */
    public void fromJson(String jsonString)
    {
        JsonDocument jsonDoc = new JsonDocument(null, new Object());
        // The descriptor and each child are reread by passing getValue's text to fromJson again,
        // so getValue must return a complex element's JSON text.
        jsonDoc.setOption("ShowXTextForComplexElement=true");
        jsonDoc.setReadMode(true);
        jsonDoc.setText(jsonString);
        jsonDoc.parse();



        if (!hasJsonDescriptor(jsonDoc))
        {
            readJson(jsonDoc);
        }

        // readJson leaves the /json/descriptor path in place, so exactly one of these two branches
        // runs; the descriptor is rebuilt from its own JSON before this value's fields.
        if (hasJsonDescriptor(jsonDoc))
        {
            this.descriptor = new AmqpValue();
            descriptor.fromJson(readJsonPath(jsonDoc, "/json/descriptor"));
            readJson(jsonDoc);
        }
    }


    /**
     * Fills this value from the parsed document, taking the typed branch when a "type" field
     * exists and otherwise the bare-value branch that compact output produces.
     */
    private void readJson(JsonDocument jsonDoc)
    {
        if (jsonDoc.hasPath("/json/type"))
        {
            jsonDoc.selectPath("/json/type");
            String type = unescapeJson(jsonDoc.getValue());

            jsonDoc.selectPath("/json/value");
            if (type.equals("list") || type.equals("map") || type.equals("array"))
            {
                Vector array = jsonDoc.getChildren();
                for (int i = 0; i < array.size(); i++)
                {
                    AmqpValue child = new AmqpValue();
                    // JsonDocument paths index array elements from 1, so child i is read from
                    // /json/value/[i+1].
                    child.fromJson(readJsonPath(jsonDoc, "/json/value/["+(i + 1)+"]"));
                    setChild(child, i);
                }

                // The compact constructor is used only when both the child count and the encoded
                // length are under 255, measured in the compact form of the type.
                typeCode = type.equals("array") ? 0xe0 : 0xc0;
                boolean small = getChildCount() < 255 && getEncodedLength() < 255;
                if (type.equals("list"))
                    typeCode = small ? 0xc0 : 0xd0;
                if (type.equals("map"))
                    typeCode = small ? 0xc1 : 0xd1;
                if (type.equals("array"))
                    typeCode = small ? 0xe0 : 0xf0;
                return;
            }

            // unescapeJson strips the quotes around text values; number values arrive unquoted and
            // pass through unchanged.
            String value = unescapeJson(jsonDoc.getValue());
            if ("ubyte".equals(type))
            {
                typeCode = 0x50;
                // Only the low 8 bits are kept, so "300" gives 44 and "-1" gives 0xff.
                data = new byte[]
                    { (byte) (CodecUtil.parseInt(value) & 0xff)
                    };
            }
            else if ("byte".equals(type))
            {
                typeCode = 0x51;
                data = new byte[]
                    { (byte) (CodecUtil.parseInt(value) & 0xff)
                    };
            }
            else if ("ushort".equals(type))
            {
                typeCode = 0x60;
                // The low 16 bits are kept, so "-1" for a short gives the bytes FF FF.
                data = bytesOfLong(CodecUtil.parseInt(value) & 0xffff, 2);
            }
            else if ("short".equals(type))
            {
                typeCode = 0x61;
                data = bytesOfLong(CodecUtil.parseInt(value) & 0xffff, 2);
            }
            else if ("uint".equals(type))
            {
                // The numeric types go through the factories, so they come back in their smallest
                // form; copyFrom brings over both the code and the body.
                copyFrom(ofUint(Long.parseLong(value)));
            }
            else if ("int".equals(type))
            {
                // The long parse and int cast keep only the low 32 bits of an out-of-range number.
                copyFrom(ofInt((int) Long.parseLong(value)));
            }
            else if ("ulong".equals(type))
            {
                copyFrom(ofUlong(Long.parseLong(value)));
            }
            else if ("long".equals(type))
            {
                copyFrom(ofLong(Long.parseLong(value)));
            }
            else if ("timestamp".equals(type))
            {
                long tm = Long.parseLong(value);
                typeCode = 0x83;
                data = bytesOfLong(tm, 8);
            }
            else if ("binary".equals(type))
            {
                data = CodecUtil.fromHexString(value);
                typeCode = data.length < 255 ? 0xa0 : 0xb0;
            }
            else if ("symbol".equals(type))
            {
                data = CodecUtil.symbolToBytes(value);
                typeCode = data.length < 255 ? 0xa3 : 0xb3;
            }
            else if ("null".equals(type))
            {
                data = null;
                typeCode = 0x40;
            }
            else if ("boolean".equals(type))
            {
                data = null;
                typeCode = value.equals("true") ? 0x41 : 0x42;
            }
            else if ("string".equals(type))
            {
                data = CodecUtil.stringToBytes(value);
                typeCode = data.length < 255 ? 0xa1 : 0xb1;
            }
            else if ("float".equals(type))
            {
                data = floatBytes(Float.parseFloat(value));
                typeCode = 0x72;
            }
            else if ("double".equals(type))
            {
                data = doubleBytes(Double.parseDouble(value));
                typeCode = 0x82;
            }
            else if ("decimal".equals(type))
            {
                // The byte count picks the decimal width: 4 gives 0x74, 8 gives 0x84 and 16 gives
                // 0x94.
                data = CodecUtil.fromHexString(value);
                if (data.length == 4)
                {
                    typeCode = 0x74;
                }
                else if (data.length == 8)
                {
                    typeCode = 0x84;
                }
                else if (data.length == 16)
                {
                    typeCode = 0x94;
                }
            }
            else if ("char".equals(type))
            {
                // The char is stored as four UTF-32BE bytes, which is the width the 0x70 format
                // reads back; only the first char of the text is used.
                data = charBytes(value.charAt(0));
                typeCode = 0x73;
            }
            else if ("uuid".equals(type))
            {
                data = CodecUtil.fromHexString(value);
                typeCode = 0x98;
            }
            else
            {
                throw new CodecException(202, "Unsupported json type.");
            }
        }
        else
        {
            // Without a descriptor the bare value is the whole document at "/"; with one,
            // writeJson put it in a "value" field.
            if (jsonDoc.hasPath("/json/value"))
            {
                jsonDoc.selectPath("/json/value");
            }
            else
            {
                jsonDoc.selectPath("/");
            }

            int valueType = jsonDoc.getValueType();
            // Only null, boolean and string kinds are accepted here; a bare number throws, and
            // writeJson never writes numbers bare.
            if (valueType == 5)
            {
                typeCode = 0x40;
            }
            else if (valueType == 4)
            {
                String value = jsonDoc.getValue();
                typeCode = value.equals("true") ? 0x41 : 0x42;
            }
            else if (valueType == 2)
            {
                String value = unescapeJson(jsonDoc.getValue());

                data = CodecUtil.stringToBytes(value);
                typeCode = data.length < 255 ? 0xa1 : 0xb1;
            }
            else
            {
                throw new CodecException(202, "Unsupported json type.");
            }
        }
    }


    private boolean hasJsonDescriptor(JsonDocument jsonDoc)
    {
        return jsonDoc.hasPath("/json/descriptor");
    }

    private String readJsonPath(JsonDocument jsonDoc, String path)
    {
    	jsonDoc.selectPath(path);
    	return jsonDoc.getValue();
    }


    /**
     * Text without surrounding double quotes is returned as is; for quoted text the quotes are
     * stripped and JSON escapes are replaced, so "a\nb" becomes a, newline, b.
     */
    private String unescapeJson(String value)
    {
        int start = 0;
        int end = value.length();
        if (start >= end || value.charAt(start) != '"' || value.charAt(end - 1) != '"')
        {
            return value;
        }
        start++;
        end--;

        if (end - start < 1)
        {
            return "";
        }

        int pos = value.indexOf('\\', start);
        if (pos < 0)
        {
            return CodecUtil.substring(value, start, end);
        }

        StringBuffer buffer = new StringBuffer();
        while (pos >= 0)
        {
            if (start < pos)
            {
                buffer.append(CodecUtil.substring(value, start, pos));
            }

            // pos moves onto the escape letter and start just past it, where copying resumes
            // unless the case below moves it further.
            pos++;
            start = pos + 1;

            // A backslash right before the closing quote has no escape letter, so it is kept
            // literally.
            if (pos >= end)
            {
                buffer.append('\\');
                break;
            }

            char c = value.charAt(pos);
            switch (c)
            {
                case '\"':
                case '\\':
                case '/':
                    buffer.append(c);
                    break;

                case 'b':
                    buffer.append('\b');
                    break;

                case 'f':
                    buffer.append('\f');
                    break;

                case 'n':
                    buffer.append('\n');
                    break;

                case 'r':
                    buffer.append('\r');
                    break;

                case 't':
                    buffer.append('\t');
                    break;

                case 'u':
                    if (pos + 4 < end)
                    {
                        byte b[] = new byte[2];
                        b[0] = (byte) (Integer.parseInt(CodecUtil.substring(value, pos + 1, pos + 3), 16) & 0xff);
                        b[1] = (byte) (Integer.parseInt(CodecUtil.substring(value, pos + 3, pos + 5), 16) & 0xff);
                        buffer.append((char) ((b[0] & 0xff) << 8 | b[1] & 0xff));
                        start = start + 4;
                        break;
                    }
                default:
                    // An unknown escape such as \x is kept with its backslash.
                    buffer.append('\\');
                    buffer.append(c);
                    break;
            }

            pos = value.indexOf('\\', start);
        }

        if (start < end)
        {
            buffer.append(CodecUtil.substring(value, start, end));
        }

        return buffer.toString();
    }


    /**
     * Reads one complete value from the buffer's current position and leaves the position just
     * after it.
     */
    public void decode(EncodingBuffer buffer)
    {
        decodeHeader(buffer);
        decodeBody(buffer);
    }


    private void decodeHeader(EncodingBuffer buffer)
    {
        // A leading zero byte marks a descriptor, decoded recursively before this value's own
        // constructor byte is read.
        int codeByte = buffer.readByte() & 0xff;
        if (codeByte == 0)
        {
            descriptor = new AmqpValue();
            descriptor.decode(buffer);
            codeByte = buffer.readByte() & 0xff;
        }

        // A low nibble of 0xf marks a two-byte extended code, so 0x1f then 0x05 gives 0x1f05.
        typeCode = (codeByte & 0xf) == 0xf ? (codeByte << 8) + (buffer.readByte() & 0xff) : codeByte;
    }


    private void decodeBody(EncodingBuffer buffer)
    {
        // Format codes 0x40 to 0xb0 are scalars, 0xc0/0xd0 lists and maps, 0xe0/0xf0 arrays;
        // anything else throws.
        int code = getFormatCode();

        if (code >= 0x40 && code <= 0xb0)
        {
            decodeScalar(buffer);
        }
        else if (code == 0xc0 || code == 0xd0)
        {
            decodeList(buffer);
        }
        else if (code == 0xe0 || code == 0xf0)
        {
            decodeArray(buffer);
        }
        else
        {
            throw new CodecException(604, "Malformed data");
        }
    }


    /**
     * Maps arrive here too, since 0xc1 and 0xd1 share the list formats; their children come out as
     * flat key/value pairs.
     */
    private void decodeList(EncodingBuffer buffer)
    {
        int code = getFormatCode();

        int size = 0;
        int count = 0;
        children = new Vector();

        if (code == 0xc0)
        {
            size = buffer.readByte() & 0xff;
            count = buffer.readByte() & 0xff;
            // The size field counts the count field as well, so one byte (or four for 0xd0) is
            // taken off. For 0xc0 0x04 0x03, size becomes 3 and three one-byte elements must
            // follow.
            size--;
        }
        else if (code == 0xd0)
        {
            size = buffer.readInt();
            count = buffer.readInt();
            size -= 4;
        }
        else
        {
            throw new CodecException(604, "Malformed data.");
        }

        // every element takes at least one byte of the declared size
        if (size < 0 || count < 0 || count > size)
        {
            throw new CodecException(604, "Malformed data.");
        }
        int curPos = buffer.getPosition();

        for (int i = 0; i < count; i++)
        {
            AmqpValue value = new AmqpValue();
            value.decode(buffer);
            children.add(value);
        }

        // The elements must use exactly the declared size; more or fewer bytes mean the counts and
        // sizes disagree.
        if (buffer.getPosition() - curPos != size)
        {
            throw new CodecException(604, "Malformed data.");
        }
    }


    private void decodeScalar(EncodingBuffer buffer)
    {
        int code = getFormatCode();

        // The format code fixes the body width: 0x40 none, 0x50 one byte, 0x60 two, 0x70 four,
        // 0x80 eight and 0x90 sixteen, while 0xa0 and 0xb0 read a one- or four-byte length first.
        // So 0x41 reads nothing and uuid 0x98 reads sixteen bytes.
        switch (code)
        {
            case 64:
                data = null;
                break;

            case 128:
                data = buffer.readBytes(8);
                break;

            case 144:
                data = buffer.readBytes(16);
                break;

            case 80:
                data = buffer.readBytes(1);
                break;

            case 96:
                data = buffer.readBytes(2);
                break;

            case 112:
                data = buffer.readBytes(4);
                break;

            case 160:
                int length = buffer.readByte() & 0xff;
                data = buffer.readBytes(length);
                break;

            case 176:
                int wideLength = buffer.readInt();
                // Only the four-byte length can come out negative, since the one-byte length is
                // masked to 0..255.
                if (wideLength < 0)
                {
                    throw new CodecException(604, "Malformed data.");
                }
                data = buffer.readBytes(wideLength);
                break;

            default:
                throw new CodecException(604, "Malformed data.");
        }
    }


    private void decodeArray(EncodingBuffer buffer)
    {
        int code = getFormatCode();

        int size = 0;
        int count = 0;
        children = new Vector();

        if (code == 0xe0)
        {
            size = buffer.readByte() & 0xff;
            count = buffer.readByte() & 0xff;
            // Sizes are handled as in decodeList, the size covering the count field, the shared
            // constructor and all element bodies.
            size--;
        }
        else if (code == 0xf0)
        {
            size = buffer.readInt();
            count = buffer.readInt();
            size -= 4;
        }
        else
        {
            throw new CodecException(604, "Malformed data.");
        }

        if (size < 0 || count < 0 || count > size)
        {
            throw new CodecException(604, "Malformed data.");
        }

        int curPos = buffer.getPosition();

        // all elements share one constructor read ahead of them
        AmqpValue constructor = new AmqpValue();
        constructor.decodeHeader(buffer);

        for (int i = 0; i < count; i++)
        {
            AmqpValue value = new AmqpValue();
            value.setTypeCode(constructor.getTypeCode());
            // An element with no body has its own type code in its place, as encodeArray writes it.
            if (constructor.getFormatCode() == 0x40)
                value.setTypeCode(buffer.readByte() & 0xff);
            // Each element gets the same descriptor instance, not a copy of it.
            value.setDescriptor(constructor.getDescriptor());
            value.decodeBody(buffer);

            children.add(value);
        }

        if (buffer.getPosition() - curPos != size)
        {
            throw new CodecException(604, "Malformed data.");
        }
    }


    /**
     * Writes the descriptor marker and encoded descriptor, if any, then the code: one byte
     * normally, two through writeShort for extended codes.
     */
    private byte[] encodeHeader()
    {
        EncodingBuffer buffer = new EncodingBuffer();

        if (descriptor != null)
        {
            buffer.writeByte(0); 
            buffer.writeBytes(descriptor.encode());
        }

        if (typeCode > 0xff)
        {
            buffer.writeShort(typeCode);
        }
        else
        {
            buffer.writeByte(typeCode & 0xff);
        }

        return buffer.toByteArray();
    }


    /**
     * Body only, without constructor; encodeArray relies on that to write element bodies after a
     * single shared constructor.
     */
    protected byte[] encodeValue()
    {
        int code = getFormatCode();

        if (code >= 0x40 && code <= 0xb0)
        {
            return encodeScalar();
        }
        else if (code == 0xc0 || code == 0xd0)
        {
            return encodeList();
        }
        else if (code == 0xe0 || code == 0xf0)
        {
            return encodeArray();
        }
        else
        {
            throw new CodecException(604, "Malformed data");
        }
    }


    private byte[] encodeScalar()
    {
        int code = getFormatCode();

        // Bodiless codes return null, which encode skips and encodeArray replaces with the
        // element's code byte.
        if (code == 0x40)
        {
            return null;
        }
        else if (code > 0x40 && code <= 0x90)
        {
            // Fixed-width bodies are returned as stored, so data must already have the code's
            // width, which the factories and readJson give it.
            return data;
        }
        else if (code == 0xa0 || code == 0xb0)
        {
            EncodingBuffer buffer = new EncodingBuffer();
            // The length prefix counts body bytes: a two-byte 0xa1 body is written as 02 followed
            // by the two bytes.
            buffer.writeBytes(bytesOfLong(data.length, code == 0xa0 ? 1 : 4));
            buffer.writeBytes(data);
            return buffer.toByteArray();
        }
        else
        {
            throw new CodecException(604, "Malformed data");
        }
    }


    private byte[] encodeList()
    {
        if (isList())
        {
            EncodingBuffer buffer = new EncodingBuffer();
            EncodingBuffer elements = new EncodingBuffer();
            for (int i = 0; i < getChildCount(); i++)
            {
                AmqpValue child = (AmqpValue) children.get(i);
                // A null slot left by setChild padding is written as an encoded null (0x40).
                if (child == null)
                    elements.writeByte(0x40);
                else
                    elements.writeBytes(child.encode());
            }


            // Compact form needs the compact code, fewer than 255 element bytes and at most 255
            // children. The size field adds the count field's width, so three one-byte elements
            // give 0x04 0x03.
            if (getFormatCode() == 0xc0 && elements.size() < 255 && getChildCount() <= 255)
            {
                buffer.writeByte(elements.size() + 1);
                buffer.writeByte(getChildCount());
                buffer.writeBytes(elements.toByteArray());
            }
            else
            {
                buffer.writeInt(elements.size() + 4);
                buffer.writeInt(getChildCount());
                buffer.writeBytes(elements.toByteArray());
            }
            return buffer.toByteArray();
        }
        else
        {
            throw new CodecException(604, "Malformed data");
        }
    }


    private byte[] encodeArray()
    {
        if (isArray())
        {
            EncodingBuffer buffer = new EncodingBuffer();
            EncodingBuffer elements = new EncodingBuffer();

            // One constructor is written for the whole array: the first element's descriptor with
            // the highest type code among the elements, the widest form of their type. An empty
            // array has no element, so the null constructor stands in.
            AmqpValue constructor = new AmqpValue(0x40, null);
            for (int i = 0; i < getChildCount(); i++)
                constructor.setTypeCode(Math.max(constructor.getTypeCode(), getChild(i).getTypeCode()));
            // Since the max spans all codes, mixed element types get one code too; for uint 0
            // (0x43) and 300 (0x70) it is 0x70, and the 0x43 element is written as four zero bytes
            // through encodeValueAs.
            if (getChildCount() > 0)
                constructor.setDescriptor(getChild(0).getDescriptor());
            elements.writeBytes(constructor.encodeHeader());
            for (int i = 0; i < getChildCount(); i++)
            {
                AmqpValue child = getChild(i);
                byte body[] = child.getTypeCode() == constructor.getTypeCode() ? child.encodeValue() : child.encodeValueAs(constructor.getTypeCode());
                // A bodiless element, as when every element is 0x41, is written as its own code
                // byte, which decodeArray reads back when the constructor's format is 0x40.
                if (body == null)
                {
                    int code = child.getTypeCode();
                    if (code > 0xff)
                        body = bytesOfLong(code, 2);
                    else
                        body = new byte[]
                        { (byte) (code & 0xff)
                        };
                }
                elements.writeBytes(body);
            }

            // An empty array encodes as e0 02 00 40: size covers the count byte and the 0x40
            // constructor.
            if (getFormatCode() == 0xe0 && elements.size() < 255 && getChildCount() <= 255)
            {
                buffer.writeByte(elements.size() + 1);
                buffer.writeByte(getChildCount());
                buffer.writeBytes(elements.toByteArray());
            }
            else
            {
                buffer.writeInt(elements.size() + 4);
                buffer.writeInt(getChildCount());
                buffer.writeBytes(elements.toByteArray());
            }
            return buffer.toByteArray();
        }
        else
        {
            throw new CodecException(604, "Malformed data");
        }
    }


    /**
     * The value's body in the form code, a wider form of its own type, as an array's shared
     * constructor needs.
     */
    private byte[] encodeValueAs(int code)
    {
        // Integers are rewidened from their numeric value, so a one-byte 0x52 holding 7 becomes
        // four bytes under 0x70.
        if (code == 0x52 || code == 0x70)
            return bytesOfLong(asUint(), code == 0x52 ? 1 : 4);
        if (code == 0x53 || code == 0x80)
            return bytesOfLong(asUlong(), code == 0x53 ? 1 : 8);
        if (code == 0x71)
            return bytesOfLong(asInt(), 4);
        if (code == 0x81)
            return bytesOfLong(asLong(), 8);
        // Other types are encoded through a copy with the wider code, so a 0xa1 string under 0xb1
        // gets a four-byte length prefix instead of one byte.
        AmqpValue wide = copy();
        wide.setTypeCode(code);
        return wide.encodeValue();
    }


    private static byte[] bytesOfLong(long value, int size)
    {
        return CodecUtil.longToBytes(value, size);
    }


    /**
     * Four-byte IEEE 754 form, big-endian, the layout bytesToFloat reads back.
     */
    private static byte[] floatBytes(float value)
    {
        ByteBuffer temp = ByteBuffer.allocate(4);
        temp.order(ByteOrder.BIG_ENDIAN);
        temp.putFloat(value);
        return temp.array();
    }


    private static byte[] doubleBytes(double value)
    {
        ByteBuffer temp = ByteBuffer.allocate(8);
        temp.order(ByteOrder.BIG_ENDIAN);
        temp.putDouble(value);
        return temp.array();
    }


    private static float bytesToFloat(byte b[])
    {
        // A body of any other width throws CodecException 202 rather than reading partial bytes.
        if (b == null || b.length != 4)
            throw new CodecException(202, "The byte array cannot be converted to float.");
        ByteBuffer temp = ByteBuffer.wrap(b);
        temp.order(ByteOrder.BIG_ENDIAN);
        return temp.getFloat();
    }


    private static double bytesToDouble(byte b[])
    {
        if (b == null || b.length != 8)
            throw new CodecException(202, "The byte array cannot be converted to float.");
        ByteBuffer temp = ByteBuffer.wrap(b);
        temp.order(ByteOrder.BIG_ENDIAN);
        return temp.getDouble();
    }


    /**
     * UTF-32BE always gives four bytes per char, the width of the 0x73 body.
     */
    private static byte[] charBytes(char c)
    {
        try
        {
            return (c + "").getBytes("UTF-32BE");
        }
        catch (Exception e)
        {
            throw new CodecException(e);
        }
    }


    /**
     * Decodes four bytes and keeps the first Java char, so a code point above U+FFFF yields only
     * its high surrogate.
     */
    private static char bytesToChar(byte[] b)
    {
        try
        {
            return new String(b, "UTF-32BE").charAt(0);
        }
        catch (Exception e)
        {
            throw new CodecException(e);
        }
    }


    /**
     * Deep copy of descriptor and children through copyFrom, though each node's data array is
     * shared with this one.
     */
    public AmqpValue copy()
    {
        AmqpValue ret = new AmqpValue();
        ret.copyFrom(this);
        return ret;
    }


    /**
     * Returns copy(), so the declared CloneNotSupportedException is never thrown here.
     */
    @Override
    public Object clone()throws CloneNotSupportedException
    {
        return copy();
    }

}
