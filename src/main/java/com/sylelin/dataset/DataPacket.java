package com.sylelin.dataset;

import java.io.IOException;
import java.util.Vector;

/**
 * A data packet: the FIELDS metadata and the ROW elements of one table, written out as the
 * DATAPACKET XML.
 */
public class DataPacket {

	private String metadata = "<FIELDS></FIELDS><PARAMS/>";
	private Vector rows = new Vector();

	public void addRow(String row) {
		rows.add(row);
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public int getRecordCount() {
		return rows.size();
	}

	// 追加另一数据包的记录
	public void appendPacket(DataPacket packet) {
		rows.addAll(packet.rows);
	}

	public String getXMLData() throws IOException {
		return getXMLData(-1);
	}

	/**
	 * @param maxRows number of rows to write, -1 for all
	 */
	public String getXMLData(int maxRows) throws IOException {
		StringBuffer packet = new StringBuffer("<?xml version=\"1.0\" standalone=\"yes\"?>  <DATAPACKET Version=\"2.0\">");
		packet.append("<METADATA>").append(metadata).append("</METADATA>");
		packet.append("<ROWDATA>");
		for (int i = 0; i < rows.size() && (maxRows < 0 || i < maxRows); i++) {
			packet.append((String) rows.get(i));
		}
		packet.append("</ROWDATA>");
		packet.append("</DATAPACKET>");
		return packet.toString();
	}

	public byte[] getBinaryData() throws IOException {
		return getXMLData().getBytes();
	}
}
