/*
 * Holds the SDK version string as a shared constant.
 */
package com.lanbeno.is.nos.core;

/** 
 * NOS版本信息 
 *  
 */
public interface NosVersion {
	static final String VERSION="3.0.25";
}
