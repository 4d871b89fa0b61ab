/*
 * Holds six hardware and firmware strings with accessors, and declares four native methods that
 * each take a file path; two return an int and two a BinFileInfo. The int constants list the
 * result codes their comments describe.
 */
package com.tellato.entity;

public class BinFileInfo {
	/** 固件检查返回结果:校验成功 */
	public static final int SDI_CHKFW_SUCCESS = 0;
	/** 固件检查返回结果:文件不存在 */
	public static final int SDI_CHKFW_FILE_NOTEXIST = 1;
	/** 固件检查返回结果:文件无效 */
	public static final int SDI_CHKFW_FILE_INVALID = 2;
	/** 固件检查返回结果:固件版本非较新的 */
	public static final int SDI_CHKFW_OLDER_THAN_CURRENT = 3;
	/** 固件检查返回结果:与当前机型不匹配  */
	public static final int SDI_CHKFW_NOT_MATCHTYPE = 4;
	/** 固件检查返回结果:其他错误*/
	public static final int SDI_CHKFW_OTHER_ERROR = 5;
	/** 固件检查返回结果:与当前版本相同 */
	public static final int SDI_CHKFW_SAME_WITH_CURRENT = 6;
	
	static {
		// Runs once, when the class is initialized; if the library cannot be loaded,
		// initialization fails and no member of this class can be used.
		System.loadLibrary("sdi2jni");
	}
	
	public native int checkFirmWare(String filepath);
	
	public native int updateFirmWare(String filepath);
	
	public native BinFileInfo getFileInfoByFilePath(String filepath);
	
	public native BinFileInfo gainSysInfomation(String filepath);
	
	/**
	 * These fields are package-private, so code outside this package reaches them only through the
	 * accessors, whose names differ in case from the fields.
	 */
	String hwModel;
	String firmwareVersion;
	String cpu;
	String ddrSize;
	String spiSize;
	String nandSize;
    
    public String getHwmodel() {
		return hwModel;
	}

	public void setHwmodel(String hwmodel) {
		this.hwModel = hwmodel;
	}

	public String getFirmwareVer() {
		return firmwareVersion;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVersion = firmwareVer;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getDdrsize() {
		return ddrSize;
	}

	public void setDdrsize(String ddrsize) {
		this.ddrSize = ddrsize;
	}

	public String getSpisize() {
		return spiSize;
	}

	public void setSpisize(String spisize) {
		this.spiSize = spisize;
	}

	public String getNandsize() {
		return nandSize;
	}

	public void setNandsize(String nandsize) {
		this.nandSize = nandsize;
	}
}
