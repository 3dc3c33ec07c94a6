/*
 * Runs the ReportEngine2 report engine inside a servlet container. init binds the request,
 * response, context and session, then loads MREngine.prop from a disk path or from a context
 * resource, chosen by whether the application has a real path (the bound flag). It then stores the
 * engine as a request attribute under OBJECT_NAME so a page tag can find it. setRootPath loads a
 * second MREngine.prop under the report root in the same two ways. The static streamOut serves
 * separate requests: a reload script, a file or URL encoded as base64 in a textarea, or exported
 * bytes from ReportEngine2.streamOut. The parameter getters fall back to the HTTP request when the
 * superclass yields nothing.
 */
package com.sylelin.dataset;

import com.sylelin.codec.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/** <h3>在Servlet环境中运行的报表引擎。</h3>
* <P>ServletViewerEngine专用于Servlet运行环境，从ReportEngine2类继承。主要完成Servlet运行环境中的报表读取、查看器生成和导出输出等操作。 </P>
 */
public class ServletViewerEngine extends ReportEngine2 {

	/**
	 * Only init(Object, Object, Object) sets these four fields. setRootPath, bind, fetchStream and
	 * the parameter getters read them, so init must run first.
	 */
	private ServletContext servletContext;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private HttpSession session;

	/**
	* @exclude
	*/
	public ServletViewerEngine() throws Exception {
		super();
	}
	
	/** 初始化报表引擎。
	* @param pageContext javax.servlet.jsp.PageContext对象
	* @param rootPath 报表根路径，即存放报表文件*.mrf的目录
	*/
	public void init(Object pageContext, String rootPath) throws Exception {
		// init must run before setRootPath, which needs request and servletContext to work out the
		// report path and the real root path.
		init(pageContext);
		setRootPath(rootPath);
	}
	
	/** 初始化报表引擎。
	* @param pageContext javax.servlet.jsp.PageContext对象
	*/
	public void init(Object pageContext) throws Exception {
		PageContext pc = (PageContext)pageContext;
		init(pc.getRequest(), pc.getResponse(), pc.getServletContext());
	}
	
	/** 初始化报表引擎。
	* @param request javax.servlet.ServletRequest对象
	* @param response javax.servlet.ServletResponse对象
	* @param servletContext javax.servlet.ServletContext对象
	*/
	public void init(Object request, Object response, Object servletContext) throws Exception {
		this.request = (HttpServletRequest)request;
		this.response = (HttpServletResponse)response;
		this.servletContext = (ServletContext)servletContext;
		// Passing true creates a session when none exists, so session is set for the rest of init.
		this.session = ((HttpServletRequest)request).getSession(true);

		// 无法取得真实路径时（如未解压部署），改从资源流读取配置
		bound = this.servletContext.getRealPath("/")==null;
		// With a real path, a missing MREngine.prop is ignored and the engine keeps its current
		// settings.
		if(!bound) {
			try {
				initProp(new FileInputStream(this.servletContext.getRealPath("/WEB-INF/MREngine.prop")));
			} catch(FileNotFoundException e) {
			}
		}
		else {
			// Without a real path, the file is read as a context resource and is skipped when the
			// stream is null.
			InputStream is = this.servletContext.getResourceAsStream("/WEB-INF/MREngine.prop");
			if(is!=null)
				initProp(is);
		}			
		
		// lastTimestamp receives the client's remote address and sessionId the session id; both
		// fields come from the superclass.
		lastTimestamp = ((ServletRequest)this.request).getRemoteAddr();
		sessionId = session.getId();

		ReportLog.log("Get post-back info");
		
		String postBackStr = this.request.getParameter("MR_TEXTAREA_INTERNAL_POSTBACK");
		// Post-back text that is empty or only whitespace is ignored.
		if(postBackStr!=null && !"".equals(postBackStr.trim())) {
			ReportLog.log("Set post-back info: " + postBackStr);
			setPostBackStr(postBackStr);
		}
		
		// The Method lookups only probe. getMethod throws if the request class, or ServletRequest,
		// has no public setAttribute(String, Object), and the throw skips storing the engine, so
		// only the hint is logged.
		try {
			Class argCls = Class.forName("java.lang.String");
			Class objCls = Class.forName("java.lang.Object");
			Class[] argList = new Class[2];
			argList[0] = argCls;
			argList[1] = objCls;
		
			argCls = this.request.getClass();
			java.lang.reflect.Method mth = argCls.getMethod("setAttribute", argList);
			
			// The ServletRequest Class is loaded once and cached in the static field
			// servletRequestClass.
			argCls = servletRequestClass==null?(servletRequestClass=loadClass("javax.servlet.ServletRequest")):servletRequestClass;
			mth = argCls.getMethod("setAttribute", argList);
			this.request.setAttribute(OBJECT_NAME, this);
		} catch(Exception e) {
			ReportLog.log("Current Request Object has not setAttribute method, please using createViewer() instead of taglib!");
		}
	}
	
	/** 设置报表根路径，即存放报表文件*.mrf的目录。
	* @param rootPath 报表根路径
	*/
	public void setRootPath(String rootPath) {
		super.setRootPath(rootPath);
		try {
			// The report path is the request URI up to the servlet path. For example, URI
			// "/app/rpt/view.jsp" with servlet path "/rpt/view.jsp" gives "/app". If the servlet
			// path is not in the URI, substring throws, the generic catch records it, and no
			// properties are loaded.
			if(request!=null)
				setReportPath(request.getRequestURI().substring(0,request.getRequestURI().indexOf(request.getServletPath())));
			if(!bound) {
				// realRootPath is derived from the real disk path of rootPath, and MREngine.prop
				// is appended to it directly.
				setRealRootPath(this.servletContext.getRealPath(this.rootPath));
				initProp(new FileInputStream(realRootPath + "MREngine.prop"));
			}
			else {
				// rootPath is used as a context-relative resource path. For example, "/reportDir/"
				// reads "/reportDir/MREngine.prop".
				initProp(this.servletContext.getResourceAsStream(this.rootPath + "MREngine.prop"));
			}
		} catch(FileNotFoundException e) {
			// A missing file is logged as info and any other failure is kept as the last error;
			// neither reaches the caller.
			ReportLog.info(Messages.PROPERTIES_LOAD_ERROR + e + Messages.PROPERTIES_LOAD_ERROR_SUFFIX);
		} catch(Exception e) {
			ReportLog.setLastError(Messages.PROPERTIES_LOAD_ERROR, e);
		}
	}

	/** 绑定文件。
	* @param fileName 文件名
	* @param digestFile 摘要文件名
	*/
	public byte[] bind(String fileName, String digestFile) {
		// Without a digest, the report is read from the context resource at rootPath plus the
		// name, with ".mrf" added when missing ("sales" becomes "sales.mrf"). Any exception falls
		// back to super.bind with the name as it stood then.
		if(digestFile == null) {
			try {
				Class argCls = servletContext.getClass();
				// Only checks that the context class has a public getResourceAsStream(String) and
				// throws into the fallback if it does not.
				java.lang.reflect.Method mth = argCls.getMethod("getResourceAsStream", "".getClass());
				if(!fileName.endsWith(".mrf")) fileName += ".mrf";
				ReportLog.info("Fetching stream: " + this.rootPath + fileName);
				InputStream is = servletContext.getResourceAsStream(this.rootPath + fileName);
				ReportLog.info("Stream Fetched: " + is);
				return bindFromStream(fileName, is);
			} catch(Exception e) {
				ReportLog.info("Fetch stream failed. Use virtual path: " + fileName);
				return super.bind(fileName, null);
			}
		}
		else {
			ReportLog.info("Binding: " + fileName + "-" + digestFile);
			return super.bind(fileName, digestFile);
		}
	}
	
	/** 创建查看器HTML代码
	*
	*/
	public String createViewer() {
		// A viewerType of 0 builds the viewer directly, and any other value builds it from a
		// snapshot.
		if(viewerType==0) {
			return createViewerHtml();
		}
		else {
			return createViewerHtmlFromSnapshot();
		}
	}
	
	/**
	 * Reads a file or URL into bytes and returns them base64-encoded inside the
	 * MR_POSTBACK_INTERNAL_RESULT textarea. sourceType is matched without regard to case, and any
	 * other type gives "Bad path or URI.", as does a refused source. Exception text goes through
	 * replaceSymbol and is returned in place of the textarea.
	 */
	static private String buildPostbackTextArea(ServletRequest request, String sourceType, String source) {
		try {
			byte[] bytes = null;
			if("FILE".equals(sourceType.toUpperCase())) {
				//Only a file inside the web application's folder is read.
				String webRoot = request.getServletContext().getRealPath("/");
				// Canonical paths resolve ".." and links before the prefix check. Adding the
				// separator means webRoot "/srv/app" admits "/srv/app/a.png" but not
				// "/srv/app2/a.png".
				File file = new File(source).getCanonicalFile();
				// A null webRoot, where the application has no real path, refuses every file.
				if(webRoot!=null && file.getPath().startsWith(new File(webRoot).getCanonicalPath() + File.separator)) {
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					bytes = IoUtils.readAllBytes(bis);
					bis.close();
				}
			}
			else if("URL".equals(sourceType.toUpperCase())) {
				URL url = null;
				if(source.indexOf("://")!=-1) {
					//An absolute URL is taken only when it names this server, and then only its path.
					URL named = new URL(source);
					int port = named.getPort()==-1 ? named.getDefaultPort() : named.getPort();
					boolean own = named.getProtocol().equals(request.getScheme()) && named.getHost().equalsIgnoreCase(request.getServerName()) && port==request.getServerPort();
					// A foreign URL becomes "", which fails the "/" check below, leaves url null
					// and yields the bad-path message. getFile keeps any query string.
					source = own ? named.getFile() : "";
				}
				// Relative paths without a leading "/" are refused the same way.
				if(source.startsWith("/")) {
					//The path is fetched from the address and port the request came in on, so no other host is reached.
					url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), source);
				}
				if(url!=null)
					bytes = IoUtils.readAllBytes(url.openStream());
			}
			
			if(bytes!=null) {
				source = DataRecord2.base64Encode(bytes);
				return "<TEXTAREA id=\"MR_POSTBACK_INTERNAL_RESULT\" name=\"MR_POSTBACK_INTERNAL_RESULT\">" + source + "</TEXTAREA>";
			}
			else {
				return "Bad path or URI.";
			}
		} catch(Exception e) {
			return DataRecord2.replaceSymbol(e.toString());
		}
	}
	
	/** 根据request中的参数输出刷新脚本、图片数据或导出结果。
	* @param request javax.servlet.ServletRequest对象
	* @param response javax.servlet.ServletResponse对象
	* @param servletContext javax.servlet.ServletContext对象
	*/
	public static void streamOut(Object request, Object response, Object servletContext) throws IOException {
		// Only the exact value "true" triggers the reload script; nothing else is written for that
		// request.
		if("true".equals(((ServletRequest)request).getParameter("DO_REFRESH"))) {
			((HttpServletResponse)response).getOutputStream().print("<script language=javascript>parent.location.reload();</script>");
			return;
		}
		
		HttpServletRequest hRequest = (HttpServletRequest)request;
		HttpServletResponse hResponse = (HttpServletResponse)response;
		String cmd = hRequest.getParameter("CMD");
		// CMD is matched without regard to case. For GETPICTURE, both SourceType and Source must
		// be non-blank, or the response stays empty; either way the method returns here.
		if("GETPICTURE".equals(cmd==null?"":cmd.toUpperCase())) {
			String sourceType = hRequest.getParameter("SourceType");
			String source = hRequest.getParameter("Source");
			if(sourceType!=null && source!=null
				&& !"".equals(sourceType.trim()) && !"".equals(source.trim()))
					hResponse.getOutputStream().print(buildPostbackTextArea(hRequest, sourceType, source));
			return;
		}

		String url = hRequest.getParameter("EXPORT_URI");
		String indexString = hRequest.getParameter("INDEX_STR");
		String varString = hRequest.getParameter("VARIABLE_STR");
		String exportType = hRequest.getParameter("EXPORT_TYPE");
		String allPage = hRequest.getParameter("ALL_PAGES");
		String lastSavePath = hRequest.getParameter("EXPORT_FILE");

		// The raw parameters go to ReportEngine2.streamOut, which produces the export bytes.
		byte[] arr = ReportEngine2.streamOut(url, lastSavePath, exportType, indexString, varString, allPage);
		// A missing EXPORT_TYPE becomes "" and takes the attachment branch. For "pdf", "PDF" is
		// compared here and ".pdf" is passed as the new file extension.
		exportType = exportType==null?"":exportType.toUpperCase();
		if("HTM".equals(exportType)) {
			// HTM output is decoded with the platform default charset and printed as text instead
			// of sent as an attachment.
			hResponse.getOutputStream().print(new String(arr));
		}
		else {
			hResponse.setContentType("application/vnd.ms-dowmload"); 
			// The attachment name comes from the decoded EXPORT_FILE value.
			hResponse.setHeader("Content-Disposition", "attachment;filename=" + 
				FileUtil.ChangeFileExt(FileUtil.ExtractFileName(ReportEngine2.decodeString(lastSavePath)),"." + exportType.toLowerCase())); 
			hResponse.getOutputStream().write(arr);
		}
	}
	
	/** 从pageContext对象中取得request、response和servletContext后调用streamOut。
	* @param pageContext javax.servlet.jsp.PageContext对象
	*/
	public static void streamOut(Object pageContext) throws IOException {
		PageContext pc = (PageContext)pageContext;
		streamOut(pc.getRequest(), pc.getResponse(), pc.getServletContext());
	}

	/**
	 * Returns every byte of the context resource at fileName, used as given with no rootPath
	 * prefix, or null when the resource is absent. Failures are logged and rethrown.
	 */
	protected byte[] fetchStream(String fileName) throws Exception {
		try {
			Class argCls = servletContext.getClass();
			java.lang.reflect.Method mth = argCls.getMethod("getResourceAsStream", "".getClass());
			ReportLog.info("Fetching stream: " + fileName);
			InputStream is = servletContext.getResourceAsStream(fileName);
			ReportLog.info("Stream Fetched: " + is);
			
			if(is!=null)
				return IoUtils.readAllBytes(is);
			else
				return null;		
		} catch(Exception e) {
			ReportLog.logError(Messages.FETCH_STREAM_ERROR + e);
			throw e;
		}
	}

	/**
	* @exclude
	*/	
	public String getParameter(String name) {
		String value = super.getParameter(name);
		// Only an empty string from the superclass triggers the request fallback; the result is
		// never null.
		if("".equals(value))
			value = request.getParameter(name);
		value = value==null?"":value;
		return value;
	}
	
	/**
	* @exclude
	*/	
	public String[] getParameterArray(String name) {
		String[] value = super.getParameterArray(name);
		// A null or empty superclass array falls back to the request's values, and null becomes an
		// empty array.
		if(value==null || value.length==0)
			value = request.getParameterValues(name);
		value = value==null?new String[0]:value;
		return value;
	}
	
	/**
	* @exclude
	*/	
	public String[] getParameterNames() {
		String[] value = super.getParameterNames();
		// Names from the superclass win. Only when there are none are all request parameter names
		// copied, and the servlet API returns these as Strings, so the copy into String[] holds.
		if(value==null || value.length==0) {
			ArrayList array = new ArrayList();
			Enumeration enu = request.getParameterNames();
			while(enu.hasMoreElements()) {
				Object obj = enu.nextElement();
				array.add(obj);
			}
			value = (String[])array.toArray(new String[0]);
		}
		return value;
	}

	
	//====================================================================
	//辅助方法
	/**
	* @exclude
	*/	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			// The failure becomes an Error, which catch (Exception) blocks such as the one in init
			// do not catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	

	/**
	 * Filled lazily in init on first use.
	 */
	static Class servletRequestClass;
	 	
}
