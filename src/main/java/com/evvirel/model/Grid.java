/*
 * Holds one grid's state: Face and FaceAndImage maps keyed by Integer, a 2-D array of FaceAndImage
 * lists, Temp counterparts of each, and filter and flag ints. getRowMax reads facesCells, so that
 * array and its lists must be built before it is called.
 */
package com.evvirel.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Grid {
    public HashMap<Integer, Face> faces;
    public ArrayList<FaceAndImage>[][] facesCellsTemp;
    public ArrayList<FaceAndImage>[][] facesCells;
    public HashMap<Integer, FaceAndImage> facesImages;
    public HashMap<Integer, FaceAndImage> facesImagesTemp;
    public HashMap<Integer, Face> facesTemp;
    public Location loc = null;
    public String gridurl;
    public int onlyfriends = 0;
    public int findMale = 1;
    public int findFemale = 1;

    public int optOnlyfriends = 0;
    
    public int hasFriendsLocated = 0;
    
    public int followAll = 0;
    /**
     * Activated phone number of this grid; null or empty when none is activated.
     */
    public String msisdn;
    
    /**
     * Returns the largest size among facesCells[i][0], [1] and [2]; sizes 2, 5 and 3 give 5.
     * Entries past index 2 are ignored, and each of those three lists must be non-null.
     */
    public int getRowMax(int i){
    	int rowmax = facesCells[i][0].size();
		if (facesCells[i][1].size() > rowmax)
			rowmax = facesCells[i][1].size();
		if (facesCells[i][2].size() > rowmax)
			rowmax = facesCells[i][2].size();

		return rowmax;
    }
}
