package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class AmqpValueTest {

  private static AmqpValue decode(byte[] bytes) {
    EncodingBuffer buffer = new EncodingBuffer();
    buffer.writeBytes(bytes);
    AmqpValue value = new AmqpValue();
    value.decode(buffer);
    return value;
  }

  private static AmqpValue decodeHex(String hex) {
    return decode(HexFormat.of().parseHex(hex));
  }

  private static AmqpValue compound(int typeCode, AmqpValue... children) {
    AmqpValue value = new AmqpValue();
    value.setTypeCode(typeCode);
    for (int i = 0; i < children.length; i++) {
      value.setChild(children[i], i);
    }
    return value;
  }

  private static void assertCodecError(int code, Runnable action) {
    assertEquals(code, assertThrows(CodecException.class, action::run).getCode());
  }

  private static AmqpValue fromJson(String json) {
    AmqpValue value = new AmqpValue();
    value.fromJson(json);
    return value;
  }

  @Test
  void encodesAndDecodesDescribedCompoundValues() {
    AmqpValue map = compound(0xc1, AmqpValue.ofSymbol("k"), AmqpValue.ofLong(-300));
    AmqpValue array = compound(0xe0, AmqpValue.ofUint(1000), AmqpValue.ofUint(70000));
    AmqpValue list = compound(0xc0, AmqpValue.ofString("hé"), AmqpValue.ofBoolean(true), map, array,
        new AmqpValue(0x82, new byte[8]), new AmqpValue(0x98, new byte[16]));
    list.setDescriptor(AmqpValue.ofUlong(0x70));
    byte[] bytes = list.encode();
    assertEquals("005370c0", HexFormat.of().formatHex(bytes, 0, 4));

    AmqpValue back = decode(bytes);
    assertEquals(0x70, back.getDescriptorCode());
    assertEquals("hé", back.getChild(0).asString());
    assertTrue(back.getChild(1).asBoolean());
    assertTrue(back.getChild(2).isMap());
    assertEquals(-300, back.getChild(2).getChild(1).asLong());
    assertEquals(70000, back.getChild(3).getChild(1).asUint());
    assertEquals(0.0, back.getChild(4).asDouble());
    assertArrayEquals(bytes, back.encode());
  }

  @Test
  void convertsToJsonAndBack() {
    AmqpValue list = compound(0xc0, AmqpValue.ofString("a"), new AmqpValue(0x40, null),
        compound(0xc1, AmqpValue.ofSymbol("k"), AmqpValue.ofBinary(new byte[] {1, (byte) 0xab})));
    list.setDescriptor(AmqpValue.ofSymbol("d"));
    String typed = list.toJson(false);
    assertEquals("{\"descriptor\":{\"type\":\"symbol\",\"value\":\"d\"},\"type\":\"list\",\"value\":["
        + "{\"type\":\"string\",\"value\":\"a\"},{\"type\":\"null\",\"value\":null},{\"type\":\"map\",\"value\":["
        + "{\"type\":\"symbol\",\"value\":\"k\"},{\"type\":\"binary\",\"value\":\"01ab\"}]}]}", typed);
    assertEquals("{\"descriptor\":{\"type\":\"symbol\",\"value\":\"d\"},\"type\":\"list\",\"value\":[\"a\",null,"
        + "{\"type\":\"map\",\"value\":[{\"type\":\"symbol\",\"value\":\"k\"},{\"type\":\"binary\",\"value\":\"01ab\"}]}]}",
        list.toJson(true));

    for (String json : new String[] {typed, list.toJson(true)}) {
      AmqpValue back = fromJson(json);
      assertEquals("d", back.getDescriptor().asSymbol());
      assertArrayEquals(list.encode(), back.encode());
    }
    assertEquals("\"x\"", AmqpValue.ofString("x").toJson(true));
    assertTrue(fromJson("true").asBoolean());
    assertTrue(fromJson(" null ").isNull());
  }

  @Test
  void readsMapAsTableOfStrings() {
    AmqpValue map = compound(0xc1, AmqpValue.ofString("n"), AmqpValue.ofUint(4000000000L),
        AmqpValue.ofSymbol("s"), AmqpValue.ofSymbol("v"), AmqpValue.ofUbyte(1), AmqpValue.ofInt(2),
        AmqpValue.ofSymbol("z"), new AmqpValue(0x40, null), AmqpValue.ofSymbol("f"), new AmqpValue(0x72, new byte[4]));
    Hashtable table = AmqpValue.toHashtable(map);
    assertEquals("4000000000", table.get("n"));
    assertEquals("v", table.get("s"));
    assertEquals("(null)", table.get("z"));
    assertEquals("unsupported type(114)", table.get("f"));
    assertEquals(4, table.size());
    assertTrue(AmqpValue.toHashtable(AmqpValue.ofString("x")).isEmpty());

    AmqpValue symbols = compound(0xc1, AmqpValue.ofSymbol("a"), AmqpValue.ofSymbol("b"));
    assertEquals("b", symbols.asMap().get("a"));
    assertCodecError(604, () -> map.asMap());
    assertCodecError(604, () -> compound(0xc0, AmqpValue.ofSymbol("a")).asMap());
  }

  @Test
  void picksCompactOrWideFormsBySize() {
    assertEquals("a10178", HexFormat.of().formatHex(AmqpValue.ofString("x").encode()));
    AmqpValue wide = AmqpValue.ofString("y".repeat(300));
    assertEquals("b10000012c", HexFormat.of().formatHex(wide.encode(), 0, 5));
    assertEquals("y".repeat(300), decode(wide.encode()).asString());

    assertEquals("c003024040", HexFormat.of().formatHex(compound(0xc0, null, new AmqpValue(0x40, null)).encode()));
    AmqpValue big = compound(0xd0, wide);
    assertEquals("d0000001350000000" + "1b1", HexFormat.of().formatHex(big.encode(), 0, 10));
    assertEquals(300, decode(big.encode()).getChild(0).asString().length());
    // a wide code keeps the wide form for small content, as a decoder reads it
    AmqpValue smallWide = decode(compound(0xd0, AmqpValue.ofUbyte(5)).encode());
    assertEquals(5, smallWide.getChild(0).asUbyte());
  }

  @Test
  void jsonListsGetTheFormTheirEncodingNeeds() {
    AmqpValue many = new AmqpValue();
    for (int i = 0; i < 100; i++) {
      many.setChild(AmqpValue.ofString("s"), i);
    }
    many.setTypeCode(0xc0);
    AmqpValue back = fromJson(many.toJson(true));
    assertEquals(0xd0, back.getTypeCode());
    assertEquals(100, decode(back.encode()).getChildCount());

    AmqpValue empty = fromJson("{\"type\":\"list\",\"value\":[]}");
    assertEquals("c00100", HexFormat.of().formatHex(empty.encode()));
  }

  @Test
  void arrayElementsShareOneConstructor() {
    AmqpValue first = AmqpValue.ofUint(1000);
    first.setDescriptor(AmqpValue.ofUlong(9));
    AmqpValue array = compound(0xe0, first, AmqpValue.ofUint(2000));
    assertEquals("e00d020053097000", HexFormat.of().formatHex(array.encode(), 0, 8));
    AmqpValue back = decode(array.encode());
    assertEquals(2000, back.getChild(1).asUint());
    assertSame(back.getChild(0).getDescriptor(), back.getChild(1).getDescriptor());

    AmqpValue flags = decode(compound(0xe0, AmqpValue.ofBoolean(true), AmqpValue.ofBoolean(false)).encode());
    assertTrue(flags.getChild(0).asBoolean());
    assertFalse(flags.getChild(1).asBoolean());

    // compact and wide forms of one type share the widest
    AmqpValue uints = decode(compound(0xe0, AmqpValue.ofUint(5), AmqpValue.ofUint(1000), AmqpValue.ofUint(0)).encode());
    assertEquals(1000, uints.getChild(1).asUint());
    assertEquals(0, uints.getChild(2).asUint());
    assertEquals(-2, decode(compound(0xe0, AmqpValue.ofInt(-2), AmqpValue.ofInt(-200)).encode()).getChild(0).asInt());
    assertEquals("e0020040", HexFormat.of().formatHex(decodeHex("e0020070").encode()));
    assertEquals(0, decode(fromJson("{\"type\":\"array\",\"value\":[]}").encode()).getChildCount());
  }

  @Test
  void refusesMalformedData() {
    assertCodecError(604, () -> decodeHex("c004024040"));     // size 3, 2 bytes of elements
    assertCodecError(604, () -> decodeHex("c0020540"));       // count over size
    assertCodecError(604, () -> decodeHex("e006025001020304")); // array size 5, 3 bytes read
    assertCodecError(604, () -> decodeHex("b1ffffffff"));     // negative length
    assertCodecError(604, () -> decodeHex("a10561"));         // past the end
    assertCodecError(604, () -> decodeHex("20"));             // unknown format
    assertCodecError(604, () -> decodeHex(""));
  }

  @Test
  void refusesValuesOfAnotherType() {
    assertCodecError(604, () -> AmqpValue.ofString("1").asInt());
    assertCodecError(604, () -> AmqpValue.ofSymbol("s").asString());
    assertCodecError(604, () -> AmqpValue.ofUint(1).asUlong());
  }

  @Test
  void refusesUnsupportedJson() {
    assertCodecError(202, () -> fromJson("{\"type\":\"bogus\",\"value\":1}"));
    assertCodecError(202, () -> fromJson("5"));
    assertCodecError(202, () -> fromJson("[1]"));
    assertCodecError(604, () -> fromJson("{\"type\":\"uint\""));
    assertCodecError(604, () -> fromJson("{\"type\":\"uint\"}"));
  }

  @Test
  void unescapesJsonStrings() {
    String text = "q\"b\\s/t\tn\né\u0001";
    AmqpValue value = AmqpValue.ofString(text);
    assertEquals(text, fromJson(value.toJson(false)).asString());
    assertEquals(text, fromJson(value.toJson(true)).asString());
    assertEquals("a/b\u00e9\\x", fromJson("{\"type\":\"string\",\"value\":\"a\\/b\\u00e9\\x\"}").asString());
    assertEquals("", fromJson("\"\"").asString());
  }

  @Test
  void keepsSignedNumbersThroughJson() {
    AmqpValue list = compound(0xc0, new AmqpValue(0x51, new byte[] {-5}), new AmqpValue(0x61, new byte[] {-1, -2}),
        AmqpValue.ofInt(-127), new AmqpValue(0x72, new byte[] {0x3f, (byte) 0xc0, 0, 0}));
    AmqpValue back = fromJson(list.toJson(false));
    assertEquals(-5, back.getChild(0).asByte());
    assertEquals(-2, back.getChild(1).asShort());
    assertEquals(-127, back.getChild(2).asInt());
    assertEquals(1.5f, back.getChild(3).asFloat());
  }
}
