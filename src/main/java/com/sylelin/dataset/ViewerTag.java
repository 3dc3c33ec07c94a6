package com.sylelin.dataset;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** 报表查看器标记。输出报表查看器的HTML。
* <br>
* 基本使用方法: [ <ming:viewer reportcenter="/reportDir" id="reportObj" style="background:white;width:100%;height:500px;"/> ]
* <br>
* <br>
* 查看器的参数都可通过该标记的属性传入，如:<br>
* [ <ming:viewer reportcenter="/reportDir" id="reportObj" style="background:white;width:100%;height:500px;" viewertype="0" showprintsetup="1" canedit="true" afterprint="reportObj_afterPrint" /> ]
*/
public class ViewerTag extends BodyTagSupport {
    
	/**
	 * Cached per tag instance and reset in doEndTag. Every attribute setter writes straight into
	 * this engine, not into fields of the tag.
	 */
	private ReportEngine engine;
	
	static{
		// Runs once, when the class is first loaded, before any tag instance handles a request.
		// Because EngineInitializer swallows every failure, loading this class never fails because
		// of it.
		EngineInitializer.init();
	}
	
	/** 查看器类型。指定显示报表的类型。
	* <p><b>类型:</b> int</p>
	*/
    public void setViewertype(int newValue){ getEngine().setViewerType(newValue); }
	/** 显示打印设置框。
	* <p><b>类型:</b> java.lang.String</p>
	*/
    public void setShowprintsetup(String newValue){ getEngine().setShowPrintSetup(newValue); }
	/** 要隐藏的按钮。
	* <p><b>类型:</b> java.lang.String</p> 
	*/
    public void setInvisiblebuttons(String newValue){ getEngine().setInvisibleButtons(newValue); }
	/** 当读取报表时，是否显示进度对话框。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setShowProgressDialog(boolean)
	*/
	public void setShowprogressdialog(boolean newValue){ getEngine().setShowProgressDialog(newValue); }
	/** 是否使用多语言。
	* <p><b>类型:</b> boolean</p>
	*/
    public void setMultilanguage(boolean newValue){ getEngine().setMultiLanguage(newValue); }
	/** 阅读器下载路径。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setCabPath(String)
	*/
	public void setCabpath(String newValue){ getEngine().setCabPath(newValue); }
	/** 回送处理URL。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setPostBackURL(String)
	*/
	public void setPostbackurl(String newValue){ getEngine().setPostBackURL(newValue); }
	/** 回送目标窗口。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setPostBackTarget(String)
	*/
	public void setPostbacktarget(String newValue){ getEngine().setPostBackTarget(newValue); }
	/** 回送等待时间。
	* <p><b>类型:</b> int</p>
	* @see ReportEngine#setPostBackTimeout(int)
	*/
	public void setPostbacktimeout(int newValue){ getEngine().setPostBackTimeout(newValue); }
	/** 是否将文本参数包装。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setWrapParams(boolean)
	*/
	public void setWrapparams(boolean newValue){ getEngine().setWrapParams(newValue); }
	/** 是否可以对报表进行编辑。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setCanEdit(boolean)
	*/
	public void setCanedit(boolean newValue){ getEngine().setCanEdit(newValue); }
	/** 输出完毕后触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setAfterExport(String)
	*/
	public void setAfterexport(String newValue){ getEngine().setAfterExport(newValue); }
	/** 换页后触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setAfterPageChange(String)
	*/
	public void setAfterpagechange(String newValue){ getEngine().setAfterPageChange(newValue); }
	/** 回送完毕后触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setAfterPostBack(String)
	*/
	public void setAfterpostback(String newValue){ getEngine().setAfterPostBack(newValue); }
	/** 打印结束后触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setAfterPrint(String)
	*/
	public void setAfterprint(String newValue){ getEngine().setAfterPrint(newValue); }
	/** 缩放改变后触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setAfterZoomChange(String)
	*/
	public void setAfterzoomchange(String newValue){ getEngine().setAfterZoomChange(newValue); }
	/** 输出开始前触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setBeforeExport(String)
	*/
	public void setBeforeexport(String newValue){ getEngine().setBeforeExport(newValue); }
	/** 换页前触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setBeforePageChange(String)
	*/
	public void setBeforepagechange(String newValue){ getEngine().setBeforePageChange(newValue); }
	/** 回送前触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setBeforePostBack(String)
	*/
	public void setBeforepostback(String newValue){ getEngine().setBeforePostBack(newValue); }
	/** 打印开始前触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setBeforePrint(String)
	*/
	public void setBeforeprint(String newValue){ getEngine().setBeforePrint(newValue); }
	/** 缩放改变前触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setBeforeZoomChange(String)
	*/
	public void setBeforezoomchange(String newValue){ getEngine().setBeforeZoomChange(newValue); }
	/** 鼠标移动到热区时触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnMouseEnterObject(String)
	*/
	public void setOnmouseenterobject(String newValue){ getEngine().setOnMouseEnterObject(newValue); }
	/** 鼠标移动出热区时触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnMouseLeaveObject(String)
	*/
	public void setOnmouseleaveobject(String newValue){ getEngine().setOnMouseLeaveObject(newValue); }
	/** 鼠标点击热区时触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnObjectClick(String)
	*/
	public void setOnobjectclick(String newValue){ getEngine().setOnObjectClick(newValue); }
	/** 鼠标在控件中移动时触发的事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnMouseMove(String)
	*/
	public void setOnmousemove(String newValue){ getEngine().setOnMouseMove(newValue); }
	/** 当对象可编辑时触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnObjectCanEdit(String)
	*/
	public void setOnobjectcanedit(String newValue){ getEngine().setOnObjectCanEdit(newValue); }
	/** 当对象已被编辑时触发事件名称。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setOnObjectEdited(String)
	*/
	public void setOnobjectedited(String newValue){ getEngine().setOnObjectEdited(newValue); }
	/** 是否隐藏codebase。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setHideCodeBase(boolean)
	*/
	public void setHidecodebase(boolean newValue){ getEngine().setHideCodeBase(newValue); }
	/** 是否立即显示。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setShowNow(boolean)
	*/
	public void setShownow(boolean newValue){ getEngine().setShowNow(newValue); }
	/** 报表根路径。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setRootPath(String)
	*/
	public void setRootpath(String newValue){ getEngine().setRootPath(newValue); }
	/** 报表中心路径。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setReportCenter(String)
	*/
	public void setReportcenter(String newValue){ getEngine().setReportCenter(newValue); }
	/** 控件ID。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setId(String)
	*/
	public void setId(String newValue){ getEngine().setId(newValue); }
	/** 控件宽度。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setWidth(String)
	*/
	public void setWidth(String newValue){ getEngine().setWidth(newValue); }
	/** 控件高度。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setHeight(String)
	*/
	public void setHeight(String newValue){ getEngine().setHeight(newValue); }
	/** 是否为简化查看器。
	* <p><b>类型:</b> boolean</p>
	* @see ReportEngine#setSimple(boolean)
	*/
	public void setSimple(boolean newValue){ getEngine().setSimple(newValue); }
	/** 版本。
	* <p><b>类型:</b> java.lang.String</p>
	* @see ReportEngine#setVersion(String)
	*/
	public void setVersion(String newValue){ getEngine().setVersion(newValue); }

	// 引擎由ServletViewerEngine.init()放入request属性中
	private ReportEngine getEngine() {
		// The engine must already be in the request under OBJECT_NAME, put there by
		// ServletViewerEngine.init. Otherwise this stays null, and the first attribute setter or
		// doEndTag throws NullPointerException.
		if(engine==null)
			engine = (ReportEngine)pageContext.getRequest().getAttribute(ReportEngine.OBJECT_NAME);
		// Later calls reuse the cached engine without reading the attribute again, so a new
		// attribute value set during the same tag use is not seen.
		return engine;
	}

	/**
	 * Render the terminating tag.
	 */
	public int doEndTag() throws JspTagException {

		try {
			// Renders the engine after all tag attributes have been applied to it, so the viewer
			// reflects them.
			pageContext.getOut().print(getEngine().createViewer());
		} catch(Exception e) {
			// Only the exception text is kept; the original exception is not attached as a cause.
			throw new JspTagException("MRViewerTag:doEndTag caught: " + e);
		} finally {
			// Containers may pool and reuse tag instances. Clearing the cached engine stops a
			// reused tag from writing into the previous request's engine.
			engine=null;
			// Removed even when rendering fails. A second viewer tag in the same request needs
			// ServletViewerEngine.init to be called again first.
			pageContext.getRequest().removeAttribute(ReportEngine.OBJECT_NAME);
		}
		
		// The rest of the page continues to be processed after the viewer is written.
		return EVAL_PAGE;
	}
	
}
