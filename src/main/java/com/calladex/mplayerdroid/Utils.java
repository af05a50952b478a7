/*
 * Splits a parameter string into an argument array at single spaces, logging every piece.
 */
package com.calladex.mplayerdroid;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static void main(String[] args) {
	}

	
	public static String[] parseParams(String params) {
		
		String[] finalParams = null;
		List<String> paramList = new ArrayList<String>();
		
		int indexOfSpace = 0;
		while(indexOfSpace >= 0) {
			
			indexOfSpace = params.indexOf(" ");
			// Only a space after position 0 splits, so a leading space ends the loop: "-vo gl  f"
			// gives "-vo", "gl" and " f".
			if(indexOfSpace > 0) {
				
				paramList.add(params.substring(0, indexOfSpace));
				params = params.substring(indexOfSpace+1);
				
			} else {
				
				paramList.add(params);
				break;
				
			}
			
		}
		
		
		int numOfParams = paramList.size();
		
		if(numOfParams >= 0) {
			
			finalParams = new String[numOfParams];
			
			for(int i = 0; i < numOfParams; i++) {
				finalParams[i] = paramList.get(i);
				Log.d("callaDex", "Param " + i + ": " + finalParams[i]);
			}
			
		}
		
		return finalParams;
	}
}
