/*
 * Writes log lines with a time prefix, filtered by the level from ServerConfig.getLogLevel. Each
 * line is appended to the file named by ServerConfig.getLogFile, or printed to the console when no
 * file is set or the file cannot be opened. Error paths go through logError, which also appends to
 * the static errorBuffer. setLastMessage and setLastError also store their text in lastMessage.
 * Both fields are static, so every caller in the process shares them.
 */
package com.sylelin.dataset;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportLog {

    /**
     * 最近一次log记录。
     */
    public static String lastMessage = "";

    /**
     * 最近的error缓冲。
     */
    public static StringBuffer errorBuffer = new StringBuffer();

    public ReportLog() {
    }

    /**
     * 格式化信息,加入时间前缀
     * @param strMsg String
     * @return String
     */
    private static String formatLine(String strMsg) {
        // 加入时间信息
        SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
        // The prefix is the current time in brackets followed by one space, so the message follows
        // directly.
        String line = format.format(new Date());
        line += strMsg;
        return line;
    }

    /**
     * 记录调试信息
     * @param value Object
     */
    public static void logObject(Object value, int loglevel) {
        // A null value is logged as the text "null" instead of throwing.
        if (value == null)
            logAtLevel("null", loglevel);
        else
            logAtLevel(value.toString(), loglevel);
    }

    public static void log(String strMsg) {
        // Level 1 is written whenever the configured level is 1 or more.
        logAtLevel(strMsg, 1);
    }

    /**
     * 记录信息
     * @param strMsg String
     */
    private static void writeLine(String strMsg) {

        //记录到文件
        if (!"".equals(ServerConfig.getLogFile())&&null!= ServerConfig.getLogFile()) {
            // "".equals(null) is false, so a null log file passes the first test and is caught by
            // the null check. The file is reopened in append mode for each line and closed right
            // after, so no handle stays open between calls.
            try {
                PrintStream logStream = new PrintStream(new FileOutputStream(
                        ServerConfig.getLogFile(), true), true);
                logStream.println(formatLine(strMsg));
                logStream.flush();
                logStream.close();
            } catch (FileNotFoundException ex) {
                // The file cannot be opened, so the line goes to the console instead.
                System.out.println(formatLine(strMsg));
            }
        }
        else {
            // 记录到控制台
            System.out.println(formatLine(strMsg));
        }
    }

    public static void logAtLevel(String strMsg,int loglevel) {
        // A message is written when its level is at most the configured level: with a configured
        // level of 50, level 1 is written and level 90 is dropped.
        if (ServerConfig.getLogLevel() >= loglevel) {
            writeLine(strMsg);
        }
    }

    /**
     * 记录异常信息
     * @param throwable
     */
    public static void logException(Throwable throwable){
        logException("",throwable);
    }


    /**
     * Returns the printed stack trace decoded with the platform default charset, or "" if anything
     * throws along the way.
     */
    public static String stackTraceOf(Throwable  throwable){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream printstream = new PrintStream(bos);
            throwable.printStackTrace(printstream);
            bos.close();
            byte[] trace = bos.toByteArray();
            return new String(trace);
        }
        catch (Throwable t){
            // Do nothing.
        }
        return "";
    }


    /**
     * 记录异常信息
     * @param strMsg String
     */
    public static void logException(String strMsg,Throwable e) {
        // 只记录到日志文件与错误捕获缓冲,不弹出对话框
        // 日志级别足够高时添加堆栈信息
        String errMsg = strMsg + e.toString();
        // The stack trace is added only at a configured level of 90 or more; otherwise just the
        // prefix and e.toString() are logged.
        if (ServerConfig.getLogLevel() >=90)
            errMsg+="\n" + stackTraceOf(e);
        logError(errMsg);
    }


    /**
     * Output needs only a level of 0 or more, so a negative level silences output, yet errorBuffer
     * still grows; nothing here ever clears it.
     */
    public static void logError(String strMsg){
        // 只记录到日志文件与错误捕获缓冲,不弹出对话框
        // 在前面添加输出标志,以便分析
        if (ServerConfig.getLogLevel() >=0)
            writeLine("[MREngine exception]"+strMsg);
        errorBuffer.append(strMsg + "\r\n");
    }

    /**
     * 记录异常信息
     * @param e Throwable
     */
    public static void reportException(Throwable e) {
        // The same as logException with an empty prefix.
        logException(e);

    }

    /**
     * 记录简要信息
     * @param strMsg String
     */
    public static void setLastMessage(String strMsg) {
        // 记录到最近错误中,但是注意,也记录到错误缓冲中.
        lastMessage = strMsg;
        // The message also counts as an error, so it lands in errorBuffer.
        logError(strMsg);
    }
    /**
     * 记录异常信息
     * @param strMsg String
     * @param e Throwable
     *
     */
    public static void setLastError(String strMsg, Throwable e) {
        // Only strMsg is kept in lastMessage; the exception text goes just to the log and the
        // buffer.
        lastMessage = strMsg;
        logException(strMsg,e);
    }

    /**
     * Behaves exactly like log.
     */
    public static void info(String strMsg) {
        // 按级别1记录
        logAtLevel(strMsg,1);
    }


    /**
     * The caller owns the returned stream. If it is the System.out fallback, closing it would
     * close the console stream.
     */
    public static PrintStream openLogStream(){
        try {
           return new PrintStream(new FileOutputStream(
                ServerConfig.getLogFile(), true), true);
        } catch(Exception ex){
            return System.out;
        }
    }
}
