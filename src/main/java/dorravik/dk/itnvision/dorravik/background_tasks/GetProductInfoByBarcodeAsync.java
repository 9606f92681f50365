/*
 * Looks up product information for a scanned code and a cvr value through the server's
 * GetProductInfo endpoint and returns it as a BarcodeData object. A non-cancelable progress dialog
 * is shown while the request runs. onPostExecute dismisses it before handing the result, or null
 * on failure, to the ProductInfoDelegate.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dorravik.dk.itnvision.dorravik.Utils;
import dorravik.dk.itnvision.dorravik.model.BarcodeData;

public class GetProductInfoByBarcodeAsync extends AsyncTask<String, Void, BarcodeData> {
	public ProductInfoDelegate delegate = null;
	private Context context;
	private ProgressDialog pDialog;

	public static final  String CVR_PARAM = "cvr";
	public static final  String CODE_PARAM = "code";

	public GetProductInfoByBarcodeAsync(ProductInfoDelegate delegate, Context context){
		this.delegate = delegate;
		this.context = context;

		pDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute(){
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected void onPostExecute(BarcodeData result){
		pDialog.dismiss();
		delegate.productInfoResponse(result);
	}

	@Override
	protected BarcodeData doInBackground(String... arg){
		
		// Arguments are positional, cvr first and then the code; Uri.Builder URL-encodes the code,
		// so spaces or plus signs in it reach the server as part of the value.
		String cvr = arg[0];
		String code = arg[1];
		BarcodeData barcodeData = null;
		HttpURLConnection httpConn=null;
		String urlName= Utils.getMainURL(context) + "GetProductInfo?";
		
		try{
			Uri builtUri= Uri.parse(urlName).buildUpon()
					.appendQueryParameter(CVR_PARAM, cvr)
					.appendQueryParameter(CODE_PARAM, code)
					.build();
			URL url=new URL(builtUri.toString());
			httpConn=(HttpURLConnection)url.openConnection();
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.getInputStream();
			
			int resposeCode=httpConn.getResponseCode();
			
			if(resposeCode == HttpURLConnection.HTTP_OK){
				InputStream in=new BufferedInputStream(httpConn.getInputStream());

				BufferedReader reader= new BufferedReader(new InputStreamReader(in));
				// Date fields in BarcodeData are parsed with the pattern yyyy-MM-dd; a date in any
				// other shape makes fromJson throw, and the catch then returns null.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
				barcodeData = gson.fromJson(reader, BarcodeData.class);
			}
			
		}catch(Exception ex){
            // Malformed URLs, connection errors and parse errors all end here alike.
            return null;
		}finally{
			if(httpConn != null)
				httpConn.disconnect();
		}
		
		return barcodeData;
	}
	
	public interface ProductInfoDelegate{
		public void productInfoResponse(BarcodeData barcodeData);
	}
	
}
