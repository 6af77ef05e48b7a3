/*
 * Loads bitmap font metrics from a JSON asset. The "texture" key names the texture and
 * "letterSpacing" gives an integer spacing; every other key is a character whose value holds at
 * least four integer coordinates. Each character becomes a CharData, found later by code point
 * through a linear search. Its coordinates, ratio and spacing are scaled by a size the caller
 * supplies.
 */
package com.ixvidex.engine2d;

import com.ixvidex.libs.BTLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    настроечный класс шрифта bitmap
 */
public class BT2DFontData {
    static final String TAG = "BT2DFontData";

    public class CharData{
        public int charCode;
        public int[] coords;

        public CharData( int nCode, int[] fPos ){
            charCode = nCode;
            coords = fPos;
        }

        /**
         * Divides coordinate qq by nSize-1, so with nSize 128 a value of 127 gives 1.0 and 63
         * gives about 0.496.
         */
        public float GetCoord( int qq, int nSize ){
            return (float)coords[qq] / (nSize-1);
        }

        /**
         * Treats coords 0..2 and 1..3 as inclusive spans: [0,0,15,31] gives 16 / 32 = 0.5.
         */
        public float GetRatio(){
            return (float)(coords[2]-coords[0]+1) / (coords[3]-coords[1]+1);
        }
    };

    protected String sTextureName = null;
    protected ArrayList<CharData> pChars = null;
    protected int nLetterSpacing = 0;

    public void Init(){
        sTextureName = null;
        nLetterSpacing = 0;
        if( pChars==null ){
            pChars = new ArrayList<CharData>();
        }else {
            pChars.clear();
        }
    }

    /**
     * A read failure is logged and leaves the text empty. JSON parsing then fails, and the method
     * returns with the state Init set.
     */
    public void LoadDataFromJson( String sFileName ) {
        Init();
        StringBuilder returnString = new StringBuilder();
        InputStreamReader streamReader = null;
        BufferedReader bufReader = null;

        try {
            InputStream stream = BT2DEngine.pActivity.getResources().getAssets().open(sFileName);
            streamReader = new InputStreamReader(stream);
            bufReader = new BufferedReader(streamReader);
            String line;
            while ((line = bufReader.readLine()) != null) {
                returnString.append(line);
            }
        } catch (Exception e) {
            BTLog.d("Error reading file - " + sFileName + ": "+ e.getMessage());
        } finally {
            try {
                if (streamReader != null) {
                    streamReader.close();
                }
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (Exception e) {
                BTLog.d("Error closing file after reading - " + sFileName + ": "+ e.getMessage());
            }
        }
        JSONObject jObject;
        try {
            jObject = new JSONObject( returnString.toString() );
        } catch (Exception e) {
            BTLog.e("Error parsing file - " + sFileName + ": "+ e.getMessage());
            return;
        }

        Iterator<String> iter = jObject.keys();
        while( iter.hasNext() ){
            int[] nPos = new int[4];
            String ch = iter.next();
            try {
                if( ch.equals("texture") ){
                    sTextureName = jObject.optString( ch );
                }else
                if( ch.equals("letterSpacing") ){
                    nLetterSpacing = jObject.optInt( ch );
                }else{
                    // optJSONArray returns null for a non-array value; the exception from
                    // arr.length() is caught below and the key is skipped. Arrays shorter than
                    // four are skipped, and entries past the fourth are ignored.
                    JSONArray arr = jObject.optJSONArray( ch );
                    if( arr.length()>=4 ){
                        for( int qq=0; qq<4; qq++){
                            nPos[qq] = arr.optInt(qq);
                        }
                        // Only the first code point of the key is kept, so a key "ab" is stored as
                        // 'a'.
                        CharData obj = new CharData( ch.codePointAt(0), nPos );
                        pChars.add( obj );
                    }
                }

            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Returns the first entry with the code, or null. pChars exists only after Init or
     * LoadDataFromJson has run.
     */
    public CharData GetDataByCode( int nCode ){
        for( int qq=0; qq<pChars.size(); qq++ ){
            if( pChars.get(qq).charCode==nCode ){
                return pChars.get(qq);
            }
        }
        return null;
    }

    public String GetTextureName(){
        return sTextureName;
    }

    /**
     * Spacing 2 with nSize 128 gives 0.015625.
     */
    public float GetSpacing( int nSize ){
        return (float)nLetterSpacing/nSize;
    }
}
