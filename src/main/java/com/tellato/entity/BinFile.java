/*
 * Plain holder pairing an upgrade file's storage path with its version string.
 */
package com.tellato.entity;

public class BinFile {
	/** 当前升级文件的存储路径 */
	public String path;
	/** 当前升级文件的版本 */
	public String version;

}
