/*
 * Static heart-rate and energy formulas. Age gives max HR (220 minus age), and subtracting resting
 * HR gives the heart-rate reserve (HRR). Fixed fractions of HRR plus resting HR give the target
 * and upper-limit rates. getMETS turns a reserve fraction into METs, the kcal methods multiply
 * METs by time and weight, and scaleDown resizes a bitmap.
 */
package com.brirovan.newcuvt;

import android.graphics.Bitmap;

public class Formula {
	public static final int totalMinInOneDay = 24*60;
	public static final float restMets = (float)1;
	public static final float targetExercisePercent = (float)0.4;
	public static final float UpperLimitPercent = (float)0.85;
	public static final float sleepMets = (float)0.9;
	
	private static float METS_SLOPE = (float) 11;
	
	public static int getMaxHR(int age){
		return 220 - age;
	}
	public static float getHRR(int maxHR, float HRrest){
		return (maxHR - HRrest);
	}
	
	/* Target Exercise HR */
	public static float getTargetExerciseHR(float hrr,float HRrest){
		return hrr*targetExercisePercent + HRrest;
	}
	public static float getTargetExerciseHR(int age,float HRrest){
		// Example: age 40 and rest 60 give max 180 and HRR 120, so the target is 120 × 0.4 + 60 =
		// 108.
		return getTargetExerciseHR(getHRR(getMaxHR(age), HRrest), HRrest);
	}
	
	/* UpperLimit Exercise HR */
	public static float getUpperLimitExerciseHR(float hrr,float HRrest){
		return hrr*UpperLimitPercent + HRrest;
	}
	public static float getUpperLimitExerciseHR(int age,float HRrest){
		// Same example: 120 × 0.85 + 60 = 162.
		return getUpperLimitExerciseHR(getHRR(getMaxHR(age), HRrest), HRrest);
	}
	
	/* Expected Exercise HR */
	public static float getExpectedExerciseHR(float hrr,float HRrest){
		return UpperLimitPercent*hrr + HRrest;
	}
	public static float getExpectedExerciseHR(int age,float HRrest){
		return getExpectedExerciseHR(getHRR(getMaxHR(age), HRrest), HRrest);
	}
	
	public static float getHRRpercent(float currHR,float HRrest,float hrr){
		// Fraction of the reserve in use: rest 60, HRR 120 and current 120 give 0.5.
		return (currHR - HRrest)/hrr;
	}
	public static float getMETS(float HRreserve){
		
		// Takes a fraction like the one getHRRpercent returns; a negative input leaves the result
		// at 0.
		float mets = 0;
		if(HRreserve < 0){ // No HR Reading Yet
			
		}else if(HRreserve == 0)
			mets = 1;
		else if(HRreserve >= 0.1 && HRreserve < 0.4 ){
			// Example: 0.2 gives 1.023 + 0.2 + 0.0016 × 400 = 1.863.
			mets = (float)(1.023+(0.01)*(HRreserve*100)+(0.0016)*(Math.pow(HRreserve*100, 2)));
		}else{
			// Taken by every value not matched above; for example 0.5 gives 0.1333 × 50 − 1.333 ≈
			// 5.33.
			mets = (float)(0.1333*(HRreserve*100)-1.333);
		}
		return mets;
	}
	public static float getKCal(float mets,float hours,float weight){
		return mets*hours*weight;
	}
	public static float getKCalByMin(float mets,float mins,float weight){
		// Example: 5 METs, 30 min and 60 kg give 5 × 30 × 60 / 60 = 150.
		return mets*mins*weight/60;
	}
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
            boolean filter) {
        // The smaller ratio keeps the aspect ratio with both sides within maxImageSize: 400×200 at
        // 100 gives 0.25, so 100×50. Smaller images are enlarged the same way.
        float ratio = Math.min(
                (float) maxImageSize / realImage.getWidth(),
                (float) maxImageSize / realImage.getHeight());
        int width = Math.round((float) ratio * realImage.getWidth());
        int height = Math.round((float) ratio * realImage.getHeight());
 
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }
}
