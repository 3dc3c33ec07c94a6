package com.sylelin.dataset;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/** Data the tests build: an H2 table, records and beans. */
public class TestData {

	public static Connection connection() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so
		// every call sees the same ITEMS table.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:report;DB_CLOSE_DELAY=-1");
		Statement st = con.createStatement();
		st.execute("CREATE TABLE IF NOT EXISTS ITEMS(ID INT, NAME VARCHAR(20), PRICE DECIMAL(8,2), MADE DATE, PIC VARBINARY(10))");
		// The table outlives each call, so the rows are cleared first to keep exactly two.
		st.execute("DELETE FROM ITEMS");
		// The name holds < and > to exercise escaping; row 2 has a NULL name.
		st.execute("INSERT INTO ITEMS VALUES(1, 'Pen <red>', 2.50, DATE '2024-03-01', X'010203')");
		st.execute("INSERT INTO ITEMS VALUES(2, NULL, 10.00, DATE '2024-03-02', X'FF')");
		return con;
	}

	public static ResultSet items(Connection con) throws Exception {
		return con.createStatement().executeQuery("SELECT * FROM ITEMS ORDER BY ID");
	}

	/**
	 * Two records with the same three fields, set under capitalised names.
	 */
	public static DataRecord2[] records() {
		DataRecord2 a = new DataRecord2();
		a.setString("Name", "Ann");
		a.setInt("Age", 30);
		a.setBytes("Photo", new byte[]{1, 2, 3});
		DataRecord2 b = new DataRecord2();
		b.setString("Name", "Bob");
		b.setInt("Age", 41);
		b.setBytes("Photo", new byte[]{4});
		return new DataRecord2[]{a, b};
	}

	public static class Line {
		private final String product;
		private final int qty;
		public Line(String product, int qty) { this.product = product; this.qty = qty; }
		public String getProduct() { return product; }
		public int getQty() { return qty; }
	}

	public static class Order {
		private final String customer;
		private final List lines = new ArrayList();
		public Order(String customer) { this.customer = customer; }
		public String getCustomer() { return customer; }
		/**
		 * A fixed date keeps the packets comparable from run to run.
		 */
		public Date getPlaced() { return java.sql.Date.valueOf("1970-01-01"); }
		public Collection getLines() { return lines; }
	}

	/**
	 * Two orders with 2 and 1 lines, 3 lines in all.
	 */
	public static List orders() {
		Order o1 = new Order("Ann");
		o1.getLines().add(new Line("Pen", 2));
		o1.getLines().add(new Line("Ink", 1));
		Order o2 = new Order("Bob");
		o2.getLines().add(new Line("Pad", 5));
		List list = new ArrayList();
		list.add(o1);
		list.add(o2);
		return list;
	}
}
