/*
 * Pairs an id with an ImageViewGesture view and its row, column and order values.
 */
package com.evvirel.model;

import com.evvirel.view.ImageViewGesture;

public class FaceAndImage {
	public int id;
	public ImageViewGesture iv;
	public int row;
	public int col;
	public int order;
}
