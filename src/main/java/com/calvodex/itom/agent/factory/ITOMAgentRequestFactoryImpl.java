/*
 * Builds the ITOM agent request handlers and sets up the shared server log file. Each handler
 * getter returns a new instance of the matching ITOM class on every call, so handlers keep no
 * state between requests. The constructor calls initializeLogger, which creates the static
 * "Server" logger once. It attaches a rotating file handler whose CustomFormatter writes
 * pipe-delimited lines, and every later instance reuses that same logger through getLogger.
 */
package com.calvodex.itom.agent.factory;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.agent.constants.ITOMAgentConstants;
import com.calvodex.itom.agent.servletImpl.ITOMAgentChildDiscoveryImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentConfigurationServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentFileCollectorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentInventoryReceiverImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentMonConfigurationServletImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentMonitoringStatusCheckImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentRequestValidatorImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentStatusUpdateImpl;
import com.calvodex.itom.agent.servletImpl.ITOMAgentWMSResponseServletImpl;
import com.site24x7.plus.client.api.handler.AgentRequestValidator;
import com.site24x7.plus.client.api.handler.ServerAgentRequestInterface;
import com.site24x7.plus.client.api.impl.AgentRequestFactoryCommonImpl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ITOMAgentRequestFactoryImpl extends AgentRequestFactoryCommonImpl
{

	/**
	 * Shared by every factory instance and set by the first constructor call; until then getLogger
	 * returns null.
	 */
	public static Logger logger = null;
	/**
	 * Date and time patterns that CustomFormatter uses for the first two bracketed fields of each
	 * log line.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
	private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
	
	
	public ITOMAgentRequestFactoryImpl() {
		
		initializeLogger();
	}
	/**
	 * Returns the static logger, so all factory instances hand out the same Logger object.
	 */
	@Override
	public Logger getLogger() {
		
		return logger;
	}

	/**
	 * None of these getters cache anything; each call builds a fresh handler, and callers must not
	 * expect identity between two results.
	 */
	@Override
	public ServerAgentRequestInterface getRegisterAgentImpl() {
		return new ITOMAgentRegisterAgentImpl();
	}

	@Override
	public AgentRequestValidator getValidatorImpl() {
		return new ITOMAgentRequestValidatorImpl();
	}

	@Override
	public ServerAgentRequestInterface getFileCollectorImpl() {
		return new ITOMAgentFileCollectorImpl();
	}

	@Override
	public ServerAgentRequestInterface getStatusUpdateImpl() {
		return new ITOMAgentStatusUpdateImpl();
	}

	@Override
	public ServerAgentRequestInterface getConfigurationServletImpl() {
		return new ITOMAgentConfigurationServletImpl();
	}

	@Override
	public ServerAgentRequestInterface getChildDiscoveryServletImpl() {
		return new ITOMAgentChildDiscoveryImpl();
	}
	

	@Override
	public ServerAgentRequestInterface getInventoryReceiverImpl() {
		return new ITOMAgentInventoryReceiverImpl();
	}
	
	@Override
	public ServerAgentRequestInterface getStatusActionCheckImpl() {
		return new ITOMAgentMonitoringStatusCheckImpl();
	}
	
	@Override
	public ServerAgentRequestInterface getAgentConfigurationServletImpl() {
		return new ITOMAgentMonConfigurationServletImpl();
	}
	
	@Override
	public ServerAgentRequestInterface getWMSResponseServletImpl() {
		return new ITOMAgentWMSResponseServletImpl();
	}

	 private void initializeLogger() {
			
		 // Without this guard, every new factory would add another FileHandler to the same named
		 // logger, and each record would then be written once per handler.
		 if (logger == null) {
	            // Logger.getLogger returns the same instance for a given name, so the handler
	            // added below also serves any other code that logs through "Server".
	            logger = Logger.getLogger("Server");

	            // Set maximum size of file (10MB) and number of log files to keep
	            int maxFileSize = 10 * 1024 * 1024; // 10 MB
	            int maxNumberOfFiles = 10; // Keep up to 10 log files

	            try {
	                // Create a FileHandler to write logs to a file
	            	String fileName = FileConstants.LOGS_DIR + "opm" + File.separator + ITOMAgentConstants.LOG_WRAPPER_ITOM +"_%g.txt";
	                FileHandler fileHandler = new FileHandler(fileName,
	                		maxFileSize, maxNumberOfFiles,true);
	                // Records below INFO, such as FINE, are dropped by this handler even if the
	                // logger itself lets them through.
	                fileHandler.setLevel(Level.INFO);

	                // Set a custom formatter
	                fileHandler.setFormatter(new CustomFormatter());
	                // Add the file handler to the logger
	                logger.addHandler(fileHandler);
	            } catch (Exception e) {
	                // On failure the logger stays usable but has no file handler, so this message
	                // and later ones reach only the handlers it inherits from its parents.
	                logger.log(Level.SEVERE, "Error creating FileHandler", e);
	            }
	        }
		
		 }
	 
	// Custom Formatter to format log records with a pipe delimiter

	    private static class CustomFormatter extends SimpleFormatter {
	        /**
	         * Builds lines such as "[14:05:09:123]|[<date>]|[thread]|[Server]|[INFO]: text". Time
	         * and date come from the clock when the line is formatted, not from the record. The
	         * raw message is used, so {0}-style parameters are not filled in.
	         */
	        @Override
	        public String format(LogRecord record) {
	            StringBuilder builder = new StringBuilder();
	            builder.append("[").append(getFormattedTime()).append("]");
	            builder.append("|[").append(getFormattedDate()).append("]|");
	            builder.append("[").append(Thread.currentThread().getName()).append("]|");
	            builder.append("[").append(record.getLoggerName()).append("]|");
	            builder.append("[").append(record.getLevel()).append("]: ");
	            builder.append(record.getMessage());


	            // Add stack trace if available
	            if (record.getThrown() != null) {
	                StringWriter sw = new StringWriter();
	                PrintWriter pw = new PrintWriter(sw);
	                record.getThrown().printStackTrace(pw);
	                builder.append(" - ").append(sw.toString());
	            }

	            // The separator comes from the platform, so line endings differ between operating
	            // systems.
	            builder.append(System.getProperty("line.separator"));
	            return builder.toString();
	        }
	        private String getFormattedDate() {
	            return simpleDateFormat.format(new Date());
	        }
	        private String getFormattedTime() {
	            return simpleTimeFormat.format(new Date());
	        }
	    }
}
