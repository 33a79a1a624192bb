/*
 * Base class for multipart uploads. A subclass adds parts to multipartEntityBuilder and assigns
 * httpEntity before the request is sent. This class reports the entity's content type and writes
 * the entity into the body bytes. Response caching is turned off.
 */
package de.melsanix.android.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class MultiEntityRequest<T> extends BaseRequest<T>{

	protected HttpEntity httpEntity;
	protected MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
	public MultiEntityRequest(Context context, int method, String url,
    		Response.Listener<T> listener, Response.ErrorListener errorListener) {
    		super(context, method, url, listener, errorListener);

    		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    		
    		setShouldCache(false);
    }
	
	@Override
	public String getBodyContentType() {
		// The value carries the multipart boundary, so it must come from the same entity that
		// getBody writes.
		return httpEntity.getContentType().getValue();
	}
	
	 /**
	  * A write failure is logged and rethrown unchecked, so no partial body is sent.
	  */
	 @Override
	 public byte[] getBody() {

		 // The whole entity is buffered in memory, so every part is read in full before anything
		 // is sent.
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 try{
		 	httpEntity.writeTo(bos);
	    }catch(IOException e){
	    	VolleyLog.e("IOException writing to ByteArrayOutputStream");
	    	throw new IllegalStateException("Could not write multipart body", e);
	    }
	        
	    return bos.toByteArray();
	 }

	/**
	 * Reads the file one char at a time with the platform default charset. A missing or unreadable
	 * file prints a stack trace and returns null, and the finally block closes the reader whenever
	 * it was opened.
	 */
	private String file2String(File f)
	{
		String rtn = null;
		 
		BufferedReader br = null;
		try
		{
		    int c;
		    StringBuffer sb = new StringBuffer();
		    br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		    while ((c = br.read()) != -1)
		    {
		        sb.append((char)c);
		    }
		 
		    rtn = sb.toString();
		}
		catch (FileNotFoundException fnfe)
		{
		    fnfe.printStackTrace();
		}
		catch (IOException ioe)
		{
		    ioe.printStackTrace();
		}
		finally
		{
		    try
		    {
		        if (br != null)
		        {
		            br.close();
		        }
		    }
		    catch(IOException ioe)
		    {
		        ioe.printStackTrace();
		    }
		 }
		 return rtn;
	}

}
