/*
 * Builds and caches GLES 2.0 shader programs for textured quads, keyed by an integer type
 * constant. GetProgram is the entry point: on a cache miss it calls CreateProgram, which compiles
 * a vertex and a fragment shader through loadShader, attaches both to a new program and links it,
 * checking for GL errors after each call. Both program types use the same vertex stage. They
 * differ only in the fragment stage, where the sprite-sheet variant shifts the texture coordinate
 * by the posX and posY uniforms. Every call issues GL commands, so a GL context must be current on
 * the calling thread.
 */
package com.ixvidex.engine2d;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.ixvidex.libs.BTLog;

import java.util.HashMap;

public class BT2DShaderStorage
{
	public static final String TAG = "BT2DShaderStorage";
	/**
	 * These are the only keys CreateProgram knows; any other value makes it return -1.
	 */
	public static final int TYPE_STANDART_WITH_TEXTURE=1;
	public static final int TYPE_SPRITE_SHEET=2;
	
	/**
	 * Passes the texture coordinate through unchanged and multiplies the position by the
	 * uMVPMatrix uniform that the caller sets before drawing.
	 */
	private static final String vertexShaderCode1 =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 vPosition;" +
        "attribute vec2 TexCoordIn;" +
        "varying vec2 TexCoordOut;" +
        "void main() { "  +
        "gl_Position = uMVPMatrix * vPosition; "
        + "TexCoordOut = TexCoordIn;" +
        "}";

    private static final String fragmentShaderCode1 =
        "precision mediump float;" +
        "uniform sampler2D Texture;" +
        "varying vec2 TexCoordOut;" +
        "void main() { " +
    	"gl_FragColor = texture2D(Texture, TexCoordOut);" +
        "}";
    
    private static final String vertexShaderCode2 =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 TexCoordIn;" +
            "varying vec2 TexCoordOut;" +
            "void main() { "  +
            "gl_Position = uMVPMatrix * vPosition; "
            + "TexCoordOut = TexCoordIn;" +
            "}";
    /**
     * Adds posX and posY to the interpolated coordinate. A quad whose coordinates span one frame,
     * say 0..0.25, plus posX 0.5 therefore samples 0.5..0.75 of the texture.
     */
    private static final String fragmentShaderCode2 =
            "precision mediump float;" +
            "uniform sampler2D Texture;" +
            "uniform float posX;" +
            "uniform float posY;" +
            "varying vec2 TexCoordOut;" +
            "void main() { " +
        	"gl_FragColor = texture2D(Texture, vec2(TexCoordOut.x + posX,TexCoordOut.y + posY));" +
            "}";

    /**
     * Compiled programs are cached per type constant, created on first request. The handles belong
     * to the GL context that was current when they were built, so a new context calls Clear.
     */
    private static HashMap<Integer, Integer> pPrograms=null;

    /**
     * Forgets the cached programs. A new GL context has none of the old ones.
     */
    public static void Clear()
    {
    	pPrograms=null;
    }

    @SuppressLint("UseSparseArrays")
	public static int GetProgram(int nType)
    {
    	// The map is created lazily, so after Clear the next request rebuilds every program in the
    	// current context.
    	if(pPrograms==null)
    		pPrograms=new HashMap<Integer, Integer>();
    	if(!pPrograms.containsKey(nType))
    	{
    		int nProgram=CreateProgram(nType);
    		// CreateProgram returns -1 for an unknown type. That result is not cached, so each
    		// later request for the same type tries again.
    		if(nProgram>=0)
    		{
    			pPrograms.put(nType, nProgram);
    			return nProgram;
    		}
    		return -1;
    	}
    	else
    		return pPrograms.get(nType);
    }
    
    public static int CreateProgram(int nType)
    {
    	int mProgram=-1;
    	// Each branch compiles its pair of shaders, creates the program, attaches both shaders and
    	// then links; attaching has to come before linking.
    	if(nType==TYPE_STANDART_WITH_TEXTURE)
    	{
	        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode1);
	        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode1);
	        mProgram = GLES20.glCreateProgram();
	        BT2DRenderer.checkGlError("GLES20.glCreateProgram");
	        GLES20.glAttachShader(mProgram, vertexShader);
	        BT2DRenderer.checkGlError("GLES20.glAttachShader");
	        GLES20.glAttachShader(mProgram, fragmentShader);
	        BT2DRenderer.checkGlError("GLES20.glAttachShader");
	        GLES20.glLinkProgram(mProgram);
	        BT2DRenderer.checkGlError("GLES20.glLinkProgram");
    	}
    	if(nType==TYPE_SPRITE_SHEET)
    	{
	        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode2);
	        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode2);
	        mProgram = GLES20.glCreateProgram();
	        BT2DRenderer.checkGlError("GLES20.glCreateProgram");
	        GLES20.glAttachShader(mProgram, vertexShader);
	        BT2DRenderer.checkGlError("GLES20.glAttachShader");
	        GLES20.glAttachShader(mProgram, fragmentShader);
	        BT2DRenderer.checkGlError("GLES20.glAttachShader");
	        GLES20.glLinkProgram(mProgram);
	        BT2DRenderer.checkGlError("GLES20.glLinkProgram");
    	}
        // Still -1 when nType matches neither constant.
        return mProgram;
    }

    /**
     * Helper function to compile a shader.
     *
     * @param shaderType The shader type.
     * @param shaderSource The shader source code.
     * @return An OpenGL handle to the shader.
     */
    public static int loadShader(int shaderType, String shaderSource) {
        // The compile status is read back after compiling. When compilation failed and the info
        // log has a length, the log is written out, the shader is deleted and -1 is returned in
        // place of the handle.
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader,shaderSource);
        BT2DRenderer.checkGlError("GLES20.glShaderSource");
        GLES20.glCompileShader(shader);
        BT2DRenderer.checkGlError("GLES20.glCompileShader");
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, compiled, 0);
            if(compiled[0]!=0) {
                String info = GLES20.glGetShaderInfoLog( shader );
	            BTLog.e(String.format("could not compile shader %d:\n%s\n",
	                        shaderType, info));
	            GLES20.glDeleteShader(shader);
	            shader = -1;
            }
        }
        return shader;
    }

}
