/*
 * Measures link speed in the background: doInBackground first times a multipart upload of a small
 * local file, then reads a download stream for about two seconds, and stores both results as
 * SpeedInfo values in upSpeed and downSpeed. On first use the file is copied from a raw resource
 * into the app's files directory. Every failure is turned into an all-zero result through
 * calculate(1, 0). onPostExecute then runs on the UI thread, keeps the download result in spi and
 * sets isComplete.
 */
package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quanoza.speedtest.SpeedTestLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class LinkSpeedUpdater extends  AsyncTask<Void, Void, Void>{

  boolean isComplete = false;
  private static final int UPDATE_THRESHOLD=50;
  /**
   * Bytes per second divided by 128 gives kilobits per second (times 8 bits, over 1024); 16384 B/s
   * is 128 kbit/s, and KILOBIT_TO_MEGABIT turns that into 0.125 Mbit/s.
   */
  private static final double BYTE_TO_KILOBIT = 1d/128d;
  private static final double KILOBIT_TO_MEGABIT = 1d/1024d;
  private static final double EDGE_THRESHOLD = 176.0;
  private final int MSG_UPDATE_STATUS = 0;
  private final int MSG_UPDATE_CONNECTION_TIME = 1;
  private final int MSG_COMPLETE_STATUS = 2;
  private Context mContext;

    private SpeedTestLauncher.SpeedInfo spi;

    public SpeedTestLauncher.SpeedInfo downSpeed,upSpeed;

	private boolean testComplete;
  public LinkSpeedUpdater(Context c){
    this.mContext=c;
  }


  @Override
  protected void onPreExecute() {
  }

  @Override
  protected Void doInBackground(Void... params) {
    
	  InputStream inputStream =null;
	  
	  Log.e("I'm in LinkSpeedUpdater doInBackground", "ok");
			  
	  
	  // An upload failure is swallowed so that the download test still runs.
	  try{
	  Log.e("I'm in trying uploadSpeed", "ok");
	  uploadSpeed();
	  }catch(Throwable t){
		  
	  }

	try {

		Log.e("I'm in worker", "ok");
        final int EXPECTED_SIZE_IN_BYTES = 1048576;
        String downloadFileUrl = "http://speedtest.example/wp-content/uploads/2009/03/dummy.txt";

        long startCon = System.currentTimeMillis();
        URL url = new URL(downloadFileUrl);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setUseCaches(false);
        final long timetoConnect = System.currentTimeMillis() - startCon;
        inputStream = urlConnection.getInputStream();

        int byteCount = 0;
        int byteIn = 0;
        int currentByte=0;

        long start = System.currentTimeMillis();
        long upddelta = 0;
        long updstart = System.currentTimeMillis();
        downSpeed=null;
        
         testComplete=false;
        // Reads one byte at a time and keeps updating upddelta until it reaches 2000 ms; the first
        // byte read after that ends the sample.
        while (  (currentByte = inputStream.read() ) != -1 ) {
            byteCount++;
            byteIn++;
            if(upddelta < 2000){
                upddelta = System.currentTimeMillis() - updstart;
            }
            else{
                int percent= (int) ((byteCount/ (double)EXPECTED_SIZE_IN_BYTES) * 100.0);
                //calculate current speed
                downSpeed = calculate(upddelta, byteIn);
                testComplete = true;
                // only sample for about two seconds
                break;
            }

        }

        // Overwrites the in-loop result with the total count; byteIn is never reset, so both use
        // the same numbers. If the stream was empty, upddelta is still 0, calculate divides by
        // zero, and the Throwable catch stores a zero result.
        downSpeed = calculate(upddelta, byteCount);

    } catch (MalformedURLException e1) {
    	// calculate(1, 0) gives 0 for every speed field without dividing by zero.
    	downSpeed = calculate(1, 0);
    } catch (IOException e1) {
    	downSpeed = calculate(1,0);
    } catch (Throwable t) {
    	downSpeed = calculate(1, 0);
    } finally{
    	testComplete = true;
    	if(inputStream != null){
    		try{
    		inputStream.close();
    		}catch (IOException e) {

    		}
    	}

    }
	
    return null;
  }
  

    private SpeedTestLauncher.SpeedInfo calculate(final long dlTimeInMs, final long fileSize){
        final SpeedTestLauncher.SpeedInfo i = new SpeedTestLauncher.SpeedInfo();


        Log.e("bytes in is " + fileSize, "downloadTime is" + dlTimeInMs);
        // Bytes are scaled by 1000 before the integer division, so 1500 bytes in 1000 ms gives
        // 1500 bytes per second. A time of 0 throws ArithmeticException.
        i.downspeed = fileSize * 1000L / dlTimeInMs;
        i.kilobits =  ((double)i.downspeed * BYTE_TO_KILOBIT);
        i.megabits = (i.kilobits * KILOBIT_TO_MEGABIT);

       	
        return i;
    }
    
    /**
     * Every path in doInBackground assigns downSpeed, so spi is non-null here.
     */
    protected void onPostExecute(Void result) {
    
      spi=downSpeed;
      Log.e("The speed is", " " + spi.downspeed);
      Log.e("The speed is", " " + spi.downspeed);
      Log.e("The speed is", " " + spi.downspeed);
      Log.e("The speed is", " " + spi.downspeed);
      Log.e("The speed is", " " + spi.downspeed);
      
      isComplete = true;
  }
  
  public void uploadSpeed(){
	  
	  HttpClient httpclient = new DefaultHttpClient();
	  String url = "http://192.168.77.2/uploadTest.php";
	  
	  HttpPost httppost = new HttpPost(url);
	  
	  try {
		  
		  long time1 = System.currentTimeMillis();
		  
		  Log.e("time1 is", " " + time1);
		  
          MultipartEntity entity = new MultipartEntity();

          // openFileOutput in copyFromPackage writes into getFilesDir() under the same name, so
          // the copy lands at this path.
          File myFile = new File(mContext.getFilesDir().getPath() + "/dummy.txt");
          
          if(!myFile.exists()){
        	  copyFromPackage(R.raw.dummy, myFile.getName());
          }
          

          FileBody fileBody = new FileBody(myFile);
          
          Log.e("myFile.exists() is " + myFile.exists(), " size is " + myFile.length() + "Path is" + mContext.getFilesDir().getPath() + "/dummy.txt");

          entity.addPart("file", fileBody);

          httppost.setEntity(entity);

          Log.e("I did manage to get a http response ", "ok");
          
          HttpResponse response = httpclient.execute(httppost);
          
          Log.e("I did manage to get a http response ", "status ");
         
          final int status = response.getStatusLine().getStatusCode(); 
          
          Log.e("I did manage to get a http response ", "status is " + status);
          
          // Any status other than 200 is thrown so that the catch records a zero upload speed.
          if( status != HttpStatus.SC_OK)
          {
              throw new IOException();
          }
          
          // The upload time spans building the request through receiving the response status; for
          // a 1048576-byte file taking 4000 ms, calculate gives 262144 B/s.
          long updelta = System.currentTimeMillis() - time1;
          
          Log.e("updateDelta is " + updelta, "status is " + status);
          
          upSpeed = calculate(updelta, myFile.length());
          
      } catch (Throwable t) {
      	upSpeed = calculate(1, 0);
      	Log.e("I'm in upload speed throwable, class is", "" + t.getClass().toString());
      } finally {
      	// The connection manager is shut down on success and failure alike.
      	httpclient.getConnectionManager().shutdown();
      }
      
  }
  
  private void copyFromPackage(int ressourceId, String target) throws IOException
  {
      FileOutputStream lOutputStream = mContext.openFileOutput(target, Context.MODE_PRIVATE);
      InputStream lInputStream = mContext.getResources().openRawResource(ressourceId);
      int readByte;
      // Copies in 8048-byte chunks, writing only the count that each read returned.
      byte[] buff = new byte[8048];
      while ((readByte = lInputStream.read(buff)) != -1)
      {
          lOutputStream.write(buff, 0, readByte);
      }
      lOutputStream.flush();
      lOutputStream.close();
      lInputStream.close();
  }

}
