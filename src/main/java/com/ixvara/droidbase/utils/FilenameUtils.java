package com.ixvara.droidbase.utils;

/**
 * File name helpers (getName, getBaseName, getExtension, removeExtension, getPath) of commons-io.
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
