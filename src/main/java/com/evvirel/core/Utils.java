package com.evvirel.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.evvirel.InternalWeb;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {
	/**
	 * Log Utils
	 */
	public static final String logName = "FACES-ANDROID";
	
	/**
	 * Flurry Key par Analytics
	 */
	public static final String flurryKey = "YOUR_FLURRY_API_KEY";
	
	
	/**
	 * Atributos sobre el mapa interno de google:
	 * 
	 * Para realizar un ZOOM dinamico con la googlemaps
	 * se necesitan dos variables estaticas.
	 */
	private static final double MinLatitude = -85.05112878;
	/**
	 * These are the latitude limits of the Web Mercator projection; the poles cannot be drawn.
	 */
	private static final double MaxLatitude = 85.05112878;
	public static double EarthRadius = 6378137.0; // Radius of the Earth, in meters.
	
	/**
	 * Metodo para obtener el zoom dinamico
	 * @param center
	 * @param radius
	 * @return zoom
	 */
	public static int getZoom(LatLng center, int radius) {
		
		// A radius of zero or less falls back to zoom 17.
		if (radius > 0) {
		
			double lat = center.latitude;
			double lng = center.longitude;
			
			//Puntos desplazados 0.1 grados en latitud y en longitud respecto al centro
			double coord[] = {lat, lng};
			double coordlat[] = {lat+0.1, lng};
			double coordlon[] = {lat, lng+0.1};
			
			float radiusInKm = radius / 1000f;
			float resdist[] = new float[50];
			
			//Metros por cada 0.001 grados de latitud y de longitud
			float aux[] = resdist;
			Location.distanceBetween(coord[0], coord[1], coordlat[0], coordlat[1], aux);
			// The distance covers 0.1 degrees, so dividing by 100 gives meters per 0.001 degrees;
			// dividing kilometres by it then gives offsets in degrees.
			double latCoordConv = aux[0] / 100;

			aux = resdist;
			Location.distanceBetween(coord[0], coord[1], coordlon[0], coordlon[1], aux);
			double lonCoordConv = aux[0] / 100;
			
			//ByDefault Divisiones
			int divs = 4;
			int angle = 360 / divs;
			
			//Dividimos en latitudes y longitudes (4 submatrices de 0 y 1)
			double[][] latlng = new double[divs][2];
			
			int i = 0;
			for (int x = 0; x < 360; x+=(360/divs)) {
				
				// With divs 4, x takes the values 0, 90, 180 and 270, so index 0 is north, 1 east,
				// 2 south, and 3 west of the centre.
				latlng[i][0] = coord[0] + radiusInKm / latCoordConv * Math.cos(x * Math.PI / 180);
				latlng[i][1] = coord[1] + radiusInKm / lonCoordConv * Math.sin(x * Math.PI / 180);
				
				i++;
			}
			
			/*
			 * Puntos del circulo a 0, 90, 180 y 270 grados: las latitudes se toman
			 * de los puntos 2 y 0 y las longitudes de los puntos 3 y 1.
			 */
			double nlat = latlng[2][0];
			double slat = latlng[0][0];
			double wlng = latlng[3][1];
			double elng = latlng[1][1];
			
			//Hecho esto aplicamos zoom dinamico real al mapa
			 
			 int dist = Math.min(250,250);
			 int zoomval = 0; //Zoom inicial por defecto
			 float latdist[] = new float[10];
			 // This is the east to west width of the circle, measured along the centre latitude.
			 Location.distanceBetween(coord[0], wlng, coord[0], elng, latdist); //Distancia en metros entre las longitudes oeste y este a la latitud del centro
			 double latdist_conv = latdist[0];
			 
			 // The nlat and slat bounds passed as clip limits keep the latitude inside the
			 // circle's own range.
			 double dynzoom = GroundResolution(coord[0],zoomval,nlat,slat)*dist; //Aplicamos calculo dinamico con la nueva latitud y el zoom por defecto
			 // Each step doubles MapSize, which halves the resolution, so the loop ends once 250
			 // pixels span no more than the circle's width. For example, at the equator, zoom 0
			 // gives about 156543 m per pixel.
			 while (dynzoom > latdist_conv) { //Mientras el ancho cubierto con el zoom actual supere la distancia, se aumenta el zoom
				 zoomval++;
				 dynzoom = GroundResolution(coord[0],zoomval,nlat,slat)*dist;
			 }
			 
			 return zoomval; 
		} else {
			return 17;
		}
	}
	
	/**
	 * Calculate the ground resolution (meters per pixel)
	 * @param latitude
	 * @param levelOfDetail
	 * @return meters per pixel
	 */
	public static double GroundResolution(double latitude, int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius / MapSize(levelOfDetail);
	}
	
	/**
	 * Calculate dynamic
	 * @param latitude
	 * @param levelOfDetail
	 * @param MinLatitude
	 * @param MaxLatitude
	 */
	public static double GroundResolution(double latitude, int levelOfDetail, double MinLatitude, double MaxLatitude) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius / MapSize(levelOfDetail);
	}
	
	/**
	 * Clip
	 * @param n
	 * @param minValue
	 * @param maxValue
	 * @return n limited to [minValue, maxValue]
	 */
	private static double Clip(double n, double minValue, double maxValue)
    {
        return Math.min(Math.max(n, minValue), maxValue);
    }
	
	/**
	 * Calculate the map size in pixels
	 * @param levelOfDetail
	 * @return map size
	 */
	public static int MapSize(int levelOfDetail) {
		// Each zoom level doubles the size: level 0 is 256 pixels and level 3 is 2048 pixels. A
		// large level overflows the int.
		return 256 << levelOfDetail;
	}
	
	public static String is2String(InputStream is) {
		// An empty string is returned for a null stream and on any read or close failure.
		String k = "";
		String line = "";
		BufferedReader reader = null;

		if (is != null) {
			StringBuilder sb = new StringBuilder();
			try {
				
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					// Every line, including the last, ends with a newline.
					sb.append(line).append("\n");
				}
			} catch (Exception e) {
				try {
					is.close();
				} catch (Exception closeError) {
					
				}
				return k;
			} catch (Error e) {
				try {
					is.close();
				} catch (Exception closeError) {
					return k;
				}
				throw e;
			}
			
			try {
				is.close();
				return sb.toString();
			} catch (Exception e) {
				return k;
			}
		}
		
		return k;
	}
	
	/**
	 * Resize bitmap
	 * @param ori
	 * @param newWidth
	 * @param newHeight
	 * @return resized bitmap, null if ori is null
	 */
	public static Bitmap resizeBitmap(Bitmap ori, int newWidth, int newHeight) {
		
		Bitmap dest = null;
		
		if (ori != null) {
			int width = ori.getWidth();
			int height = ori.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			
			dest = Bitmap.createBitmap(ori, 0, 0, width, height, matrix, true);
			// The source bitmap is recycled, so callers must not use ori after this call.
			ori.recycle();
			System.gc();
			
		}
		
		return dest;
	}
	
	public static void OpenExternalUrl(String url, Activity sender) {
		Bundle b = new Bundle();
		b.putString("url", url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, sender, InternalWeb.class);
		intent.putExtras(b);
		sender.startActivity(intent);
	}
}
