<%@ page contentType="text/html; charset=UTF-8" import="com.sylelin.dataset.*" %>
<%@ taglib uri="urn:sylelin:ming" prefix="ming" %>
<%
	// The engine reads WEB-INF/MREngine.prop, puts itself in the request for the tag,
	// and finds reports under /reports.
	ServletViewerEngine engine = new ServletViewerEngine();
	engine.init(pageContext, "reports");

	String[] names = {"Pen", "Ink", "Pad"};
	DataRecord2[] rows = new DataRecord2[names.length];
	for (int i = 0; i < names.length; i++) {
		rows[i] = new DataRecord2();
		rows[i].setInt("Id", i + 1);
		rows[i].setString("Product", names[i]);
		rows[i].setDouble("Price", 1.5 * (i + 1));
	}
	engine.addDataSet("Products", rows);
	engine.bind("Sample", null);
%>
<html>
<head><title>Report viewer example</title></head>
<body>
<h1>Products</h1>
<ming:viewer id="SampleViewer" width="100%" height="400px" postbackurl="export.jsp"
	viewertype="${empty param.viewertype ? 0 : param.viewertype}"/>
</body>
</html>
