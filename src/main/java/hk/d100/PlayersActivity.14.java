package hk.d100;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.linphone.ui.MyHorizontalScrollView;

public class PlayersActivity extends FragmentActivity implements Callback 
{
	public static boolean leftMenuShowing = false;
	public static boolean rightMenuShowing = false;
	public static PlayersActivity instance;
	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	Gallery ampm;
	Gallery channelName;
	public Drawable spinningGraphic;
	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	public ScheduleChannelThree fragment7;
	public ScheduleChannelFour fragment8;
	public Handler h = new Handler();
	boolean isStartingUpFirstTime = true;
	int selectDay = 0;
	private ViewPager mScheduleChangerViewPager;
	public static int currentChannelBeingDisplayed = 0;
	public static boolean shouldScrollUptoCurrentItem;
	public static boolean hasExecutedForScrolling = false;
	public static boolean scheduleOrganiserIsRunning;
	
	class ScheduleOrganiser extends AsyncTask<Void, Void, Void>
	{
		boolean doScrollUptoCurrentItem = false;
		public void onPreExecute()
		{
			shouldScrollUptoCurrentItem = false;
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 1 ");
			
			if ((channelOneFragment!=null)&& (channelOneFragment.broadcorner!=null))
			{
				channelOneFragment.broadcorner.reload();
			}
			if ((channelTwoFragment!=null)&& (channelTwoFragment.broadcorner!=null))
			{
				channelTwoFragment.broadcorner.reload();
			}
			
			if ((channelFourFragment!=null)&& (channelFourFragment.broadcorner!=null))
			{
				channelFourFragment.broadcorner.reload();
			}
			if (isStartingUpFirstTime)
			{
				if ((instance.channelOneFragment!=null))
				{
					if (contentInvalid() && (instance.channelOneFragment.getView()!=null))
					{
						
						final Runnable r = new Runnable()
						{
							public void run() 
							{
								if (instance!=null)
								{
									if (instance.channelOneFragment!=null)
									{
										instance.channelOneFragment.showLoadingView();
									}
								
									if (instance.channelTwoFragment!=null)
									{
										instance.channelTwoFragment.showLoadingView();
									}
									
									if (instance.channelThreeFragment!=null)
									{
										instance.channelThreeFragment.showLoadingView();
									}
								
									if (instance.channelFourFragment!=null)
									{
										instance.channelFourFragment.showLoadingView();
									}
								}
							}
						};
						
						instance.channelOneFragment.getView().post(r);
					}
					else
					if (contentValid())
					{
						onPostExecute(null);
					}		
				}
			}
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 2 ");
			
			if (hasExecutedForScrolling)
			{
				hasExecutedForScrolling = false;
				shouldScrollUptoCurrentItem = true;
				
				doScrollUptoCurrentItem = true;
				
			{
				int left = instance.lsv.getChildAt(0).getMeasuredWidth();
				instance.lsv.smoothScrollTo(left,0);
				
				mScheduleChangerViewPager.setCurrentItem((currentChannelBeingDisplayed%4));
				channelName.setSelection((currentChannelBeingDisplayed%4));
				rightMenuShowing = true;
				leftMenuShowing = false;
				if ((instance!=null)&&(instance.ampm!=null))
				{
					final Runnable r = new Runnable()
					{
	
						public void run() 
						{
							if ((instance!=null)&&(instance.ampm!=null))
							{
								instance.ampm.setSelection(selectDay,true);
							}
							
							
							if (fragment5!=null)
							{
								if (fragment5.programListView!=null)
								{
									int position = getCurrentProgramPosition();
									if (position<0)
									{
										position = 0;
									}
									fragment5.programListView.setSelection(position);
									fragment5.hideAllDetails();
								}
							}
							
							
							if (fragment6!=null)
							{
								if (fragment6.programListView!=null)
								{
									int position = getCurrentProgramPosition();
									if (position<0)
									{
										position = 0;
									}
									fragment6.programListView.setSelection(position);
									fragment6.hideAllDetails();
								}
							}
							
							if (fragment7!=null)
							{
								if (fragment7.programListView!=null)
								{
									int position = getCurrentProgramPosition();
									if (position<0)
									{
										position = 0;
									}
									fragment7.programListView.setSelection(position);
									fragment7.hideAllDetails();
								}
							}
							
							if (fragment8!=null)
							{
								if (fragment8.programListView!=null)
								{
									int position = getCurrentProgramPosition();
									if (position<0)
									{
										position = 0;
									}
									fragment8.programListView.setSelection(position);
									fragment8.hideAllDetails();
								}
							}
						}
					};
					
					instance.ampm.post(r);
				}
			}
			
			}
			Log.e("PlayersActivityScheduleOnPre", "scheduleOrganiserIsRunning is "+scheduleOrganiserIsRunning+" 3 ");
		}
	}
	
	
	
	View leftMenu;
	MyHorizontalScrollView lsv;
	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback 
	{
		int btnWidth;
		View btnSlide;
		
		public SizeCallbackForMenu(int btnWidth) 
		{
			this.btnWidth = btnWidth;
			
		}
		
		public void getViewSize(int idx, int w, int h, int[] dims)
		{
			dims[0] = w;
			dims[1] = h;
			
			if (instance!=null)
			{
				if (idx == 0) 
				{  
					dims[0] = instance.leftMenu.getMeasuredWidth();
				}
				else
				if (idx == 2)
				{
		            Display display = instance.getWindowManager().getDefaultDisplay(); 
		            
		            
			        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
			        PlayerPreferences.dpi = metrics.densityDpi;
			        dims[0] = (int)((display.getWidth() - (PlayerPreferences.convertDpToPixel(60))));
					
				}
			}
		}
		
		public void onGlobalLayout() 
		{
			System.out.println("btnWidth=" +btnWidth);
		}
	}
	
	public static class URLSpanNoUnderline extends URLSpan 
	{
	    public URLSpanNoUnderline(String p_Url) 
	    {
	        super(p_Url);
	    }
	    @Override public void updateDrawState(TextPaint p_DrawState) 
	    { 
	    	super.updateDrawState(p_DrawState); 
	    	p_DrawState.setUnderlineText(false); 
	    }
	}
	ArrayList<Toast> retrievingToast;
	public class VideoLinkFinder extends AsyncTask<Void, Void, Void>
	{
		String authSting;
		int channelNo;
		int region;
		String theLinkOfArchive;
		ImageView spinner;
		View v;
		public VideoLinkFinder(int i, int r)
		{
			channelNo = i;
			region = r;
			theLinkOfArchive = null;
			if (D100Service.isPaidChannel((i-1), r))
			{
				getUserNamePassword();
				authSting = getAuthString();
				
				VideoPlayer.theLink = D100Application.getServerToUseFivePointZero(false)+"/tv.php?channel=2&auth="+urlEncoded(authSting);
			}
		}
		
		public VideoLinkFinder(SearchResultPost link)
		{
			getUserNamePassword();
			authSting = getAuthString();
			
			theLinkOfArchive = D100Application.getServerToUseFivePointZero(true)+"/archive_watch_video.php?"+"auth="+urlEncoded(authSting)+"&tv="+urlEncoded(link.watch_link)+"&title="+urlEncoded(link.title);
			// the query carries the auth string, so only the part before it is logged
			Log.e("D100ArchiveVideoChecker", "The link i will access is "+theLinkOfArchive.split("\\?")[0]);
		}

		
		protected Void doInBackground(Void... params)
		{
			getTvLink();
			
			return null;
		}

		
		public void getTvLink() 
		{
			Log.e("D100ArchivesVideoChecker","gettvlink theLinkOfArchive is "+String.valueOf(theLinkOfArchive).split("\\?")[0]);
			String theLinkToUse = VideoPlayer.theLink;

			try 
			{
				if (!isEmptyOrNull(theLinkOfArchive))
				{
					
					Log.e("D100ArchivesVideoChecker","about to make client and post");
					
					HttpParams httpParameters = new BasicHttpParams();		
					int timeoutConnection = (Build.VERSION.SDK_INT > 10) ? 10000:30000;
					int timeoutSocket =  (Build.VERSION.SDK_INT > 10) ? 15000:40000;
					
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					
					HttpPost httpPost = new HttpPost(theLinkOfArchive);
					Log.e("D100ArchivesVideoChecker","I made HttpPost");
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
			        InputStream in = entity.getContent();
			        
			        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        Log.e("D100ArchivesVideoChecker","reading to start");
			        while ((line = reader.readLine()) != null) 
			        {
			            sb.append(line + "\n");
			        }
			        in.close();
			        Log.e("D100ArchivesVideoChecker","sb is "+sb);
					if ((sb==null)||(sb.length()<1))
					{
						theLinkToUse = "";
					}
					else
					{
						theLinkToUse = theLinkOfArchive;
					}
				}
				else
				{
					
					URL url = new URL(VideoPlayer.theLink);
					URLConnection con = url.openConnection();
					InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					encoding = encoding == null ? "UTF-8" : encoding;
					String message = IOUtils.toString(in, encoding);
					Log.e("D100ArchivesVideoChecker","The message is "+message);
					if ((message==null)||(message.trim().length()<1))
					{
						theLinkToUse = "";
					}
					else
					{
						
						theLinkToUse = D100Application.SERVER_TO_USE+"tv.php?channel="+channelNo+((D100Service.isPaidChannel((channelNo-1), region))?("&auth="+urlEncoded(authSting)):"");
					}
					
					Log.e("D100ArchivesVideoChecker", "theLinkOfArchive link is "+String.valueOf(theLinkToUse).split("\\?")[0]);
					
				}
				
				
			} 
			catch (Throwable e1)
			{
				theLinkToUse = "error";
				e1.printStackTrace();
			}
			
			VideoPlayer.theLink = theLinkToUse;
		}

		
		
		
		public void onPostExecute(Void result)
		{
			Log.e("LongToastRun", "videolinkfinder in onpostexecute calling doshowtoast");
			doStopShowingToast();
			if ((instance!=null)&&(instance.channelOneFragment!=null)&&(instance.channelOneFragment.video!=null))
			{
				instance.channelOneFragment.video.setEnabled((NonTvDevices.isCurrentDeviceNonTv()==true)?false:true);
			}
			
			if ((instance!=null)&&(instance.channelTwoFragment!=null)&&(instance.channelTwoFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelTwoFragment.video.setEnabled((NonTvDevices.isCurrentDeviceNonTv()==true)?false:true);
			}
			

			if ((instance!=null)&&(instance.channelThreeFragment!=null)&&(instance.channelThreeFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelThreeFragment.video.setEnabled((NonTvDevices.isCurrentDeviceNonTv()==true)?false:true);
			}
			
			if ((instance!=null)&&(instance.channelFourFragment!=null)&&(instance.channelFourFragment.video!=null))
			{
				Log.e("VVPlayer","re enabling channel 2 video button");
				instance.channelFourFragment.video.setEnabled((NonTvDevices.isCurrentDeviceNonTv()==true)?false:true);
			}
			
			if (VideoPlayer.theLink.startsWith("http://"))         
			{
				Log.e("theLinkOfArchive", "starting activity");
				Intent i = new Intent(PlayersActivity.this, VideoPlayer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				setLastPlayedChannel((channelNo-1));
				startActivity(i);
			} 
			else 
			{
				if (retrievingToast==null)
				{
					retrievingToast = new ArrayList<Toast>();
				}
				
				
				Toast t = Toast.makeText(PlayersActivity.this, getString(R.string.unable_to_fetch_video), Toast.LENGTH_SHORT);
				t.show();
				
			}
		}
		
		
		
		public void onPreExecute()
		
		{
			Log.e("LongToastRun", "videolinkfinder in onpreexecute PlayersActivity.instance is "+PlayersActivity.instance);
			if (PlayersActivity.instance!=null)
			{
				Toast t = new Toast(PlayersActivity.instance);
		       
		        LayoutInflater inflater = (LayoutInflater) PlayersActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = inflater.inflate(R.layout.video_link_fetcher_indefinite_toast_layout, null);
		        spinner = (ImageView)v.findViewById(R.id.spinner);
		        
		        spinner.setImageDrawable(spinningGraphic);
		        ((AnimationDrawable)spinningGraphic).start();
		        applyFontsToAll(v);
		        t.setDuration(Toast.LENGTH_LONG);
		        t.setView(v);
		        Log.e("LongToastRun", "callinf firelong toast toast is "+t);
		        
		        
		        fireLongToast(t);
		        
			}
		}
	}


	class ToastShow implements Runnable
	{
		Toast mToast;
		ToastShow(Toast t)
		{
			mToast = t;
		}
		public void run()
		{
			Log.e("LongToastRun", "in run of toastshow mToast is "+mToast);
			if (mToast!=null)
			{
				Log.e("LongToastRun", "showing toast");
				mToast.show();
			}
		}
	}
	
	
	
	
	class ToastHider implements Runnable
	{
		Toast mToast;
		ToastHider(Toast t)
		{
			mToast = t;
		}
		public void run()
		{
			Log.e("LongToastRun", "in run of toastshow mToast is "+mToast);
			if (mToast!=null)
			{
				Log.e("LongToastRun", "cancelling toast");
				mToast.cancel();
			}
		}
	}
	
	
	static class Unbinder extends Thread
	{
		View v;
		public Unbinder(View toUnbind)
		{
			v = toUnbind;
		}
		public void run()
		{
			unbindDrawables(v);
		}
	}
}
