/*
 * Appends one semicolon-separated line per log call to remote-diagnostic.log in the directory
 * named by the global setting remote_log_directory. Each line holds the time the instance was
 * created (not the time of the call), the local token's id and the description.
 */
package com.valsato.rdc.control.client;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.beds.settings.global.GlobalSettingsProxy;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSessionLog {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSessionLog.class);
	private final Date startDate;

	public RemoteSessionLog() {
		this.startDate = new Date();
	}

	public void log(final String description) {
		final String dongleId = TokenPluginProxy.getInstance().getToken(TokenPluginProxy.TokenType.LOCAL).getId();
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final String strDate = sdfDate.format(this.startDate);
		final String logEntry = strDate + ";" + dongleId + ";" + description + System.lineSeparator();

		try {
			final GlobalSettingsProxy globalSettings = SettingsProxy.getInstance().getGlobalSettings();
			final File writeFile = new File(globalSettings.getProperty("remote_log_directory") + File.separator + "remote-diagnostic.log");
			writeLogEntry(writeFile, logEntry);
		} catch (final ConfigurationNotFoundException ex) {
			// A missing configuration is logged and the entry is dropped.
			LOGGER.error("Configuration file is missing", ex);
		}
	}

	private void writeLogEntry(final File writeFile, final String logEntry) {
		// Append mode keeps earlier entries. Any IOException, such as a missing directory, is
		// logged and the entry is lost.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(writeFile, true))) {
			if (!writeFile.exists()) {
				writeFile.createNewFile();
			}
			bw.append(logEntry);
		} catch (final IOException ex) {
			LOGGER.error("Failed to write remote session log entry", ex);
		}
	}
}
