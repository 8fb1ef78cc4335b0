/*
 * Holds a Face list, either new and empty or the caller's own list, which is shared rather than
 * copied.
 */
package com.evvirel.model;

import java.util.ArrayList;

public class Cell {

	public ArrayList<Face> faces;

	public Cell() {
		faces = new ArrayList<Face>();
	}

	public Cell(ArrayList<Face> faces) {
		this.faces = faces;
	}
}
