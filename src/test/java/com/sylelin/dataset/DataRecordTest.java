package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class DataRecordTest {

	@Test
	public void recordHoldsTypedValuesByNameAndIndex() throws Exception {
		DataRecord2 r = new DataRecord2();
		r.setString("Name", "Ann");
		r.setInt("Age", 30);
		r.setFloat("Rate", 1.5f);
		r.setDouble("Total", 2.25);
		r.setDate("Born", "2001-02-03", "yyyy-MM-dd");
		r.setArray("Tags", new String[]{"a", "b"});
		r.setBytes("Photo", new byte[]{7});
		DataRecord2 child = new DataRecord2();
		child.setString("Item", "x");
		r.setDataRecords("Children", new DataRecord2[]{child});

		assertEquals("Ann", r.getString("NAME"));
		assertEquals(30, r.getInt("age"));
		assertEquals(1.5f, r.getFloat("rate"), 0);
		assertEquals(2.25, r.getDouble("total"), 0);
		assertEquals("2001-02-03", r.getDateString("born", "yyyy-MM-dd"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2001-02-03"), r.getDate("born"));
		assertArrayEquals(new Object[]{"a", "b"}, r.getArray("tags"));
		assertArrayEquals(new Object[]{"Ann"}, r.getArray("name"));
		assertArrayEquals(new byte[]{7}, r.getBytes("photo"));
		assertEquals("x", r.getDataRecords("children")[0].getString("item"));
		assertEquals("age", r.keyOfIndex(1));
		assertEquals(1, r.indexOfKey("AGE"));
		assertEquals("Ann", r.getString(0));
		assertEquals("java.lang.String", r.getFieldType("age"));
		assertTrue(r.isNullAt(7));
		assertEquals(Integer.valueOf(30), r.getValue("age", Integer.class));
		assertEquals("", r.getString("missing"));
		assertEquals(-1, r.getInt("missing"));

		DataRecord2 copy = (DataRecord2) r.clone();
		assertEquals("Ann", copy.getString("name"));
		assertEquals("Ann", r.remove("name"));
		assertEquals(7, r.size());
		assertTrue(r.toString().startsWith("[age=30(java.lang.String),"));
		assertTrue(r.toXml(0).startsWith("<ROW age=\"30\" rate=\"1.5\" total=\"2.25\""));
		assertTrue(r.toXml(0).endsWith("<children><ROWchildren item=\"x\"></ROWchildren></children></ROW>"));
		r.clear();
		assertEquals(0, r.size());
	}

	@Test
	public void dateTextIsReadWithTheFirstPatternThatFits() throws Exception {
		DataRecord2 r = new DataRecord2();
		r.setString("d1", "2024-05-06 07:08:09");
		r.setString("d2", "2024/05/06");
		r.setString("d3", "not a date");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(f.parse("2024-05-06 07:08:09"), r.getDate("d1"));
		assertEquals(f.parse("2024-05-06 00:00:00"), r.getDate("d2"));
		assertNull(r.getDate("d3"));
	}

	@Test
	public void blobIsStoredAsItsBytes() throws Exception {
		DataRecord2 r = new DataRecord2();
		r.setBlob("pic", new javax.sql.rowset.serial.SerialBlob(new byte[]{5, 6}));
		assertArrayEquals(new byte[]{5, 6}, r.getBytes("pic"));
		assertEquals(java.sql.Types.BINARY, SqlTypes.getSqlType(Class.forName(r.getFieldType("pic"))));
	}

	@Test
	public void resolveResultSetMakesARecordPerRow() throws Exception {
		Connection con = TestData.connection();
		DataRecord2[] rows = DataRecord2.resolveResultSet(TestData.items(con));
		assertEquals(2, rows.length);
		assertEquals(1, rows[0].getInt("id"));
		assertEquals("Pen <red>", rows[0].getString("name"));
		assertNull(rows[1].getObject("name"));
		assertEquals(Double.valueOf(2.5), rows[0].getValue("price", java.sql.Types.DECIMAL));
		assertArrayEquals(new byte[]{1, 2, 3}, rows[0].getBytes("pic"));

		DataRecord2[] converted = DataRecord2.resolveResultSet(TestData.items(con), "UTF-8", "ISO-8859-1");
		assertEquals(new String("Pen <red>".getBytes("UTF-8"), "ISO-8859-1"), converted[0].getString("name"));

		ResultSet rs = TestData.items(con);
		assertEquals(1, DataRecord2.resolveRow(rs).getInt("id"));
		assertEquals(2, DataRecord2.resolveRow(rs).getInt("id"));
		assertEquals(0, DataRecord2.resolveRow(rs).size());
		con.close();
	}

	@Test
	public void resolveResultSetGivesNullOnAClosedResultSet() throws Exception {
		Connection con = TestData.connection();
		ResultSet rs = TestData.items(con);
		rs.close();
		assertNull(DataRecord2.resolveResultSet(rs));
		con.close();
	}

	@Test
	public void resolveCollectionTurnsGettersIntoFields() {
		DataRecord2[] rows = DataRecord2.resolveCollection(TestData.orders());
		assertEquals(2, rows.length);
		assertEquals("Ann", rows[0].getString("customer"));
		assertEquals(java.sql.Date.class, rows[0].getObject("placed").getClass());
		assertEquals(2, ((java.util.Collection) rows[0].getObject("lines")).size());
		assertNull(DataRecord2.resolveCollection(null));
	}

	@Test(timeout = 10000)
	public void helpersEscapeReplaceAndEncode() throws Exception {
		assertEquals("a-b-c", DataRecord2.stringReplace("a.b.c", ".", "-"));
		assertEquals("a &amp; b", DataRecord2.stringReplace("a & b", "&", "&amp;"));
		assertEquals("&#60;a&#62; &#38; &#34;&#92;", DataRecord2.replaceSymbol("<a> & \"\\"));
		assertEquals("x&#X4e2d;", DataRecord2.toUnicodeByteString("x\u4e2d"));
		assertEquals("x\\u4e2d", DataRecord2.toUnicodeByteString("x\u4e2d", 1));
		assertEquals("x&#20013;", DataRecord2.toUnicodeByteString("x\u4e2d", 2));
		assertEquals("x\u4e2d", DataRecord2.toUnicodeByteString("x\u4e2d", -1));
		assertEquals(" fieldtype=\"string.uni\"", DataRecord2.SQLToXMLTypeStr(java.sql.Types.VARCHAR, 2));
		assertEquals(" fieldtype=\"bin.hex\" SUBTYPE=\"Binary\"", DataRecord2.SQLToXMLTypeStr(java.sql.Types.BLOB, 0));
		assertEquals(" fieldtype=\"i4\"", DataRecord2.SQLToXMLTypeStr(java.sql.Types.BIGINT, 0));
		assertEquals("AQID", DataRecord2.base64Encode(new byte[]{1, 2, 3}));
		assertEquals("AQID", DataRecord2.base64Encode(new java.io.ByteArrayInputStream(new byte[]{1, 2, 3})));
		assertNull(DataRecord2.base64Encode((java.io.InputStream) null));
	}
}
