/*
 * Holds one record as public, mutable fields, all set by a single constructor, with two string
 * constants giving on and off values.
 */
package net.dravivan.cloud.sdk.entity;

public class Achieve {
	
	public static final String FLAG_ON = "1";
	public static final String FLAG_OFF = "0";
	
	public int acv_id;
	public int acv_key;
	public String acv_name;
	public int acv_value;
	public int acv_limit;
	public String acv_img;
	public String upd_flag;
	public String disp_flag;
	
	/**
	 * Copies each argument into its field in order without checks, so flag values other than
	 * FLAG_ON or FLAG_OFF, or null, are stored as given.
	 */
	public Achieve(int id, int key, String name, int value, int limit, String img, String upd_flag, String disp_flag){
		this.acv_id = id;
		this.acv_key = key;
		this.acv_name = name;
		this.acv_value = value;
		this.acv_limit = limit;
		this.acv_img = img;	
		this.upd_flag = upd_flag;
		this.disp_flag = disp_flag;
	}
	
	
	
	
}
