package com.sylelin.dataset;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/**
 * Checks the XML packets built from records, result sets and bean graphs.
 */
public class PacketTest {

	/**
	 * Every packet starts with this exact prefix, the two spaces included.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" standalone=\"yes\"?>  <DATAPACKET Version=\"2.0\"><METADATA><FIELDS>";

	@Test
	public void recordsBecomePacketXml() throws Exception {
		DataRecord2[] recs = TestData.records();
		String xml = DataRecord2.dataRecordToXml(recs, 0);
		// Field names come out lower case as attributes F1, F2, F3, and ages set by setInt still
		// come out as strings. WIDTH is the longest value: 3 for "Ann", 2 for "30".
		assertEquals(HEAD + "<FIELD fieldname=\"name\" attrname=\"F1\" fieldtype=\"string\" WIDTH=\"3\"/>"
				+ "<FIELD fieldname=\"age\" attrname=\"F2\" fieldtype=\"string\" WIDTH=\"2\"/>"
				+ "<FIELD fieldname=\"photo\" attrname=\"F3\" fieldtype=\"bin.hex\" SUBTYPE=\"Binary\"/></FIELDS><PARAMS/></METADATA>"
				+ "<ROWDATA><ROW F1=\"Ann\" F2=\"30\" F3=\"AQID\"></ROW><ROW F1=\"Bob\" F2=\"41\" F3=\"BA==\"></ROW></ROWDATA></DATAPACKET>", xml);
		DataPacket packet = DataRecord2.dataRecordToDataPacket(recs, 0);
		assertEquals(2, packet.getRecordCount());
		assertEquals(xml, packet.getXMLData());

		// toXmlDataPacket uses the field names themselves as attributes instead of F1, F2.
		String tagged = DataRecord2.toXmlDataPacket(recs);
		assertTrue(tagged.startsWith(HEAD + "<FIELD attrname=\"name\" fieldtype=\"string\" WIDTH=\"3\" />"));
		assertTrue(tagged.contains("<ROWDATA><ROW name=\"Ann\" age=\"30\""));

		DataSet ds = new DataSet();
		ds.addRow(recs[0]);
		ds.addRows(java.util.Arrays.asList(recs));
		ds.addRows(recs);
		// 1 + 2 + 2 rows, since adding a record twice keeps both.
		assertEquals(5, ds.getRecordCount());
		ds.clear();
		ds.addRows(recs);
		assertEquals(xml, DataSet.toXml(ds, 0));
		// Unicode option 1 marks strings string.uni and doubles WIDTH, so 3 becomes 6.
		assertTrue(DataSet.toXml(ds, 1).contains("fieldtype=\"string.uni\" WIDTH=\"6\""));
	}

	@Test
	public void missingRecordsGiveThePlaceholderPacket() {
		// Null records still give a packet with a placeholder field foo. toXmlDataPacket gives ""
		// and the DataPacket form gives null.
		assertTrue(DataRecord2.dataRecordToXml(null, 0).contains("<FIELD attrname=\"foo\""));
		assertEquals("", DataRecord2.toXmlDataPacket(null));
		assertNull(DataRecord2.dataRecordToDataPacket(null, 0));
	}

	@Test
	public void resultSetBecomesPacketXml() throws Exception {
		Connection con = TestData.connection();
		String meta = "<FIELD fieldname=\"id\" attrname=\"F1\" fieldtype=\"i4\"/><FIELD fieldname=\"name\" attrname=\"F2\" fieldtype=\"string\" WIDTH=\"20\"/>"
				+ "<FIELD fieldname=\"price\" attrname=\"F3\" fieldtype=\"r8\"/><FIELD fieldname=\"made\" attrname=\"F4\" fieldtype=\"DateTime\"/>"
				+ "<FIELD fieldname=\"pic\" attrname=\"F5\" fieldtype=\"bin.hex\" SUBTYPE=\"Binary\"/></FIELDS><PARAMS/></METADATA>";
		// Markup in values becomes numeric entities, a NULL column is left out of its row,
		// decimals keep two places and dates get a time part.
		String rows = "<ROWDATA><ROW F1=\"1\" F2=\"Pen &#60;red&#62;\" F3=\"2.50\" F4=\"20240301T00:00:00.0\" F5=\"AQID\"></ROW>"
				+ "<ROW F1=\"2\" F3=\"10.00\" F4=\"20240302T00:00:00.0\" F5=\"/w==\"></ROW></ROWDATA></DATAPACKET>";
		// Here WIDTH is the column's declared size, 20.
		DataPacket packet = DataRecord2.resultSetToDataPacket(TestData.items(con), null, null, 0);
		assertEquals(HEAD + meta + rows, packet.getXMLData());
		assertEquals(HEAD + meta + rows, DataSet.toXml(TestData.items(con), null, null, 0));

		// resultSetToXml keeps the first row of a scrollable set and counts the rows
		ResultSet scrollable = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				.executeQuery("SELECT * FROM ITEMS ORDER BY ID");
		scrollable.next();
		Vector count = new Vector();
		String xml = DataRecord2.resultSetToXml(scrollable, null, null, 0, count);
		// WIDTH becomes 9, the length of the longest value "Pen <red>", rather than the declared
		// 20.
		assertEquals(HEAD + meta.replace("WIDTH=\"20\"", "WIDTH=\"9\"") + rows, xml);
		// The row count is put into the Vector passed in.
		assertEquals(Integer.valueOf(2), count.get(0));
		con.close();
	}

	@Test
	public void resultSetPacketFailsWithNullOnAClosedSet() throws Exception {
		Connection con = TestData.connection();
		ResultSet rs = TestData.items(con);
		rs.close();
		// A closed set gives null, not an exception.
		assertNull(DataRecord2.resultSetToDataPacket(rs, null, null, 0));
		assertTrue(DataRecord2.resultSetToXml(null, null, null, 0, new Vector()).contains("attrname=\"foo\""));
		con.close();
	}

	@Test
	public void beanGraphsBecomeOneTablePerCollection() throws Exception {
		HashMap tables = new HashMap();
		DataRecord2.collectionToXml(TestData.orders(), 0, "Orders", tables);
		// One table for the orders and one for their lines; the lines table holds 2 + 1 = 3 rows.
		assertEquals(2, tables.size());
		String orders = ((DataPacket) tables.get("Orders")).getXMLData();
		assertTrue(orders.contains("fieldname=\"Customer\""));
		assertTrue(orders.contains("=\"Bob\""));
		DataPacket lines = (DataPacket) tables.get("Lines");
		assertEquals(3, lines.getRecordCount());

		tables.clear();
		DataRecord2.collectionToXmlEx(TestData.orders(), 0, "Orders", tables);
		// The collection property stays out of the order row; only customer and the placed date
		// appear there.
		assertTrue(((DataPacket) tables.get("Orders")).getXMLData().contains("<ROW F1=\"Ann\" F2=\"19700101T00:00:00.0\"></ROW>"));
		assertEquals(3, ((DataPacket) tables.get("Lines")).getRecordCount());

		// level 1 names nested tables after the owning class
		tables.clear();
		DataRecord2.collectionToXmlEx(TestData.orders(), 0, "Orders", tables, 1);
		assertNotNull(tables.get("TestData$Order_Lines"));
	}
}
