package com.selteto.common.util.log;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that serves SDKLog's exported log files (authority <package>.selteto.logprovider,
 * paths xml/selteto_log_filepaths). A class of its own so the app can also declare androidx's FileProvider.
 */
public class SDKLogFileProvider extends FileProvider {
}
