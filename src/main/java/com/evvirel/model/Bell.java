/*
 * Plain data holder with public fields and no behavior; its faces list starts empty, not null.
 */
package com.evvirel.model;

import java.util.ArrayList;

public class Bell {

	public int bellId;
	public String t;
	public int turfid;
	public String turfcn;
	public int placeid;
	public String placecn;
	public String sn;
	public int enabled;

	public ArrayList<Face> faces = new ArrayList<Face>();

}
