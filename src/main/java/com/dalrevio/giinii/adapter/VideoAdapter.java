/*
 * Lists video entries as rows that show a checkbox, resolution, duration, size in megabytes and a
 * thumbnail loaded off the UI thread. When isLocal is true, getView starts an ExtractThumbnail
 * task that reads the file at the bean's name. Otherwise it starts a DownloadthumbnailTask that
 * fetches the thumbnail over HTTP from the camera and caches it in the bean's mTmb. Each started
 * task registers itself in a task list, so recycled rows and notifyDataSetChanged can cancel loads
 * still pending. Checked rows are tracked by position in both checkMap and ary.
 */
package com.dalrevio.giinii.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.util.BizUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * video列表适配器
 */
public class VideoAdapter extends BaseAdapter {
	private Context context;
	private List<VideoBean> list;
	/**
	 * Position to checked state. A position with no entry, as after clearCheck, is shown unchecked
	 * by getView.
	 */
	private Map<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
	/**
	 * Positions currently checked. getAry hands out this same set, so callers see later changes.
	 */
	private HashSet<Integer> ary = new HashSet<Integer>();
	private List<DownloadthumbnailTask> thumbnailTaskList = new LinkedList<DownloadthumbnailTask>();
	private List<GetLocalPicTask> localTaskList = new LinkedList<GetLocalPicTask>();
	private List<ExtractThumbnail> extractTaskList = new LinkedList<ExtractThumbnail>();
	/**
	 * Picks the thumbnail path for the whole adapter; getView and notifyDataSetChanged both branch
	 * on it, so it must not be null.
	 */
	private Boolean isLocal;// isLocal = true 表示走本地，isLocal = false 表示走远程SD卡

	public VideoAdapter(Context context, List<VideoBean> list,Boolean isLocal) {
		super();
		this.context = context;
		this.list = list;
		this.isLocal = isLocal;
		// Seeds every position as unchecked. Rows added to the list later have no entry and fall
		// back to unchecked.
		for (int i = 0; i < list.size(); i++) {
			checkMap .put(i, false);
		}
		
	}
	
	public void clearCheck() {
		checkMap .clear();
		ary.clear();
	}

	/**
	 * Returns the live set, not a copy; clearCheck empties the same object.
	 */
	public HashSet<Integer> getAry() {
		return ary;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private boolean showCheckBox;

	/**
	 * Goes through the overridden notifyDataSetChanged, so toggling checkboxes also cancels
	 * pending thumbnail loads.
	 */
	public void setShowCheckBox(boolean b) {
		showCheckBox = b;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.adapter_video,
					null);
			holder = new ViewHolder();
			holder.item_time = (TextView) view.findViewById(R.id.item_time);
			holder.item_img = (ImageView) view.findViewById(R.id.item_img);
			holder.item_layout = (LinearLayout) view.findViewById(R.id.item_layout);
			holder.qinxi_tv = (TextView) view.findViewById(R.id.qinxi_tv);
			holder.play_time = (TextView) view.findViewById(R.id.play_time);
			holder.capacity = (TextView) view.findViewById(R.id.capacity);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			// Resets a recycled row to the placeholder so the previous row's thumbnail does not
			// linger while the new one loads.
			holder.item_img.setImageResource(R.drawable.tuceng1);
			if (isLocal) {
				// Cancelling with false does not interrupt a running doInBackground, but AsyncTask
				// then skips onPostExecute, so the stale task never paints this row.
				if (holder.mThumbnailTask != null) {
					holder.mThumbnailTask.cancel(false);
					extractTaskList.remove(holder.mThumbnailTask);
					holder.mThumbnailTask = null;
				}
			} else {
				if (holder.mThumbnailTask != null) {
					holder.mThumbnailTask.cancel(false);
					holder.mThumbnailTask = null;
				}
			}
		}
		if (showCheckBox) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setClickable(true);
		} else {
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.checkBox.setClickable(false);
		}
		// The listener is replaced before setChecked below. Otherwise the recycled view's old
		// listener, bound to its former position, would record this row's state under that
		// position.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ary.add(position);
					checkMap.put(position, true);
				} else {
					ary.remove(position);
					checkMap.put(position, false);
				}
			}
		});
		// setChecked fires the new listener, which writes the same state back for this position.
		if (checkMap.get(position) != null) {
			holder.checkBox.setChecked(checkMap.get(position));
		} else {
			holder.checkBox.setChecked(false);
		}
		VideoBean videoBean = list.get(position);
		String time = videoBean.getTime();
		holder.item_time.setText(time);
		// 解析fsize
		String qinxi = videoBean.getFsize();
		// Keeps the part after the first "x": "1920x1080" becomes "1080" and shows as "1080p".
		// Without an "x", indexOf is -1 and the whole string is kept.
		qinxi = qinxi.substring(qinxi.indexOf("x") + 1);
		holder.qinxi_tv.setText(qinxi + "p");
		// 时长
		holder.play_time.setText(videoBean.getFtime() + "s");
		// 视频大小
		Double size = Double.valueOf(videoBean.getSize());
		size = (size / 1024 / 1024);
		holder.capacity.setText(size.intValue() + "M");
		holder.videoBean = list.get(position);
		
		if(isLocal){
			// Local thumbnails are not cached on the bean and are extracted again each time the
			// row is bound. The serial executor decodes one file at a time.
			holder.mThumbnailTask = new ExtractThumbnail();
			holder.mThumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
			holder);
		}else{
			//获取截图
			if(holder.videoBean.mTmb == null){
				holder.mThumbnailTask = new DownloadthumbnailTask();
				holder.mThumbnailTask.execute(holder);
			}
			else{
				holder.item_img.setImageBitmap(holder.videoBean.mTmb);
			}
		}
	  	return view;
	}

	/**
	 * Returns a frame of the video at videoPath, or null when the retriever rejects the source or
	 * fails with a runtime error. Release errors are swallowed so they cannot replace the result.
	 */
	public Bitmap createBitmapFromVideoPath(String videoPath, int width, int height) {
		Bitmap bitmap = null;
		int kind = MediaStore.Images.Thumbnails.MINI_KIND;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				retriever.setDataSource(videoPath, new HashMap<String, String>());
			else
				retriever.setDataSource(videoPath);
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException ex) {
			// Assume this is a corrupt video file
		} catch (RuntimeException ex) {
			// Assume this is a corrupt video file.
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException | IOException ex) {
			}
		}

		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND && bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	class ViewHolder {
		TextView item_time;
		ImageView item_img;
		LinearLayout item_layout;
		TextView qinxi_tv;
		TextView play_time;
		TextView capacity;
		VideoBean videoBean;
		private CheckBox checkBox;
		/**
		 * The thumbnail task currently loading into this row. Tasks clear it on completion, and
		 * getView cancels it when the view is recycled.
		 */
		AsyncTask<ViewHolder, Integer, Bitmap> mThumbnailTask;
		/**
		 * Set to null by GetLocalPicTask when it completes.
		 */
		AsyncTask<ViewHolder, Integer, Bitmap> getLocalTask;
	}

	/**
	 * 异步解码本地文件并生成缩略图
	 */
	private class ExtractThumbnail extends AsyncTask<ViewHolder, Integer,  Bitmap> {
		ViewHolder mViewTag;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the task is listed before any
			// cancel loop can miss it.
			extractTaskList.add(this);
		    super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			 mViewTag = params[0];
			    BitmapFactory.Options opts= new BitmapFactory.Options();
			    // 只解码尺寸
			    opts.inJustDecodeBounds =true;
			    opts.inDither=false;
			    opts.inScaled =false;
			    //docode
			    Bitmap bitmap= BitmapFactory.decodeFile(mViewTag.videoBean.getName(), opts);
			    int bmpHeight=opts.outHeight;
			    int bmpWidth=opts.outWidth;
		        int maxWidth,maxHeight;
	            maxHeight = 64;
	            maxWidth = 64;
		        int   be=0;
		       opts.inJustDecodeBounds=false;
		       // 求最大的缩小倍数，使两边仍不小于目标尺寸
		       do {
		           be++;
		       } while (bmpHeight / be > maxHeight && bmpWidth / be > maxWidth);
		       be--;
		       
		       opts.inSampleSize = be;
		        //二次decode.
		       opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		       float scale = Math.max((float)maxWidth/bmpWidth , (float)maxHeight/bmpHeight );
		         //docode.
		      bitmap=BitmapFactory.decodeFile(mViewTag.videoBean.getName(), opts);
		      if (bitmap == null) {
		          // A video file is no image: its first frame is the thumbnail.
		          bitmap = createBitmapFromVideoPath(mViewTag.videoBean.getName(), maxWidth, maxHeight);
		      }
		      if ( bitmap == null) {
		           Uri   uri  = Uri.parse( "file://"+ mViewTag.videoBean.getName());
				    return null;
		      } else  {
		         //画图，缩放
		         Bitmap result=ThumbnailUtils.extractThumbnail(bitmap, maxWidth, maxHeight);
		         if( bitmap != null ) {
		             bitmap.recycle();
		         }
		          return result;
		      }
		}

		@Override
		protected void onPostExecute(Bitmap logoImage) {
			if(logoImage != null) {
				mViewTag.item_img.setImageBitmap(logoImage);
			}
			extractTaskList.remove(this);
			// Lets getView see that this row has no pending task.
			mViewTag.mThumbnailTask = null;
			
			super.onPostExecute(logoImage);
		}
	}


	
	public class DownloadthumbnailTask extends AsyncTask<ViewHolder, Integer, Bitmap> {
		HttpURLConnection conn = null;
		InputStream input = null;
		ViewHolder thumbview;
		
		@Override
		protected void onPreExecute() {
			thumbnailTaskList.add(this);
		    super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {	
			thumbview = params[0];
			Bitmap bmp = null;
			try {
				URL mURL;
				String url = params[0].videoBean.getName();
				// "/DCIM/a.mp4" is used as is. "/mnt/SD/DCIM/a.mp4" is cut after the first "SD/" to
				// "/DCIM/a.mp4".
				if(url.indexOf("SD/") < 0){
					mURL = new URL("http://" + BizUtil.getCameraIp(context) + "/thumb" + url);
				}else{// 路径中含有SD时，只取SD之后的部分
					mURL = new URL("http://" + BizUtil.getCameraIp(context) + "/thumb" + (params[0].videoBean.getName().substring(params[0].videoBean.getName().indexOf("SD/")+2)));
				}
				conn = (HttpURLConnection) mURL.openConnection();
				conn.setUseCaches(false);
				conn.setDoInput(true);//允许输入  
				// 设置主机端连接超时时间
				conn.setConnectTimeout(2000*3);
				// 设置从主机读取数据读取超时时间(毫秒)
				conn.setReadTimeout(2000*3);
				conn.connect();

				input = new BufferedInputStream(conn.getInputStream(), 10240);
				byte[] data_recv = new byte[1024];
				// The response is gathered in 1024-byte reads into an 81920-byte buffer. Only the
				// first send bytes are decoded.
				byte[] b = new byte[1024*80];
				int count, send = 0;
				while ((count = input.read(data_recv)) != -1) {
					System.arraycopy(data_recv, 0, b, send, count);
					send += count;
				}
				input.close();
				conn.disconnect();
				bmp = BitmapFactory.decodeByteArray(b, 0, send);
			} catch (Exception ex) {
				Log.d("Error: ", "get thumbnail exception!!!!!!!");
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap logoImage) {
			super.onPostExecute(logoImage);
			if (logoImage != null) {
				// A mutable copy is cached on the bean, so later getView calls show it without
				// another request.
				thumbview.videoBean.mTmb = logoImage.copy(logoImage.getConfig(), true);
				thumbview.item_img.setImageBitmap(thumbview.videoBean.mTmb);
			} else {
				Log.d("getThumbnail", "getThumbnail = NULL");
				// A failed download leaves mTmb null, so the next bind of this row tries again.
				thumbview.videoBean.mTmb = null;
			}
			thumbnailTaskList.remove(this);
			thumbview.mThumbnailTask = null;
		}
		
		@Override
		protected void onCancelled(Bitmap result) {
			Log.d("getThumbnail", "ONCANCEL");
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			onCancelled();
		}
	}
	
	public class GetLocalPicTask extends AsyncTask<ViewHolder, Integer, Bitmap> {
        MediaMetadataRetriever retriever;
        ViewHolder thumbview;
        
        @Override
		protected void onPreExecute() {
        	localTaskList.add(this);
        	super.onPreExecute();
		}      
        
        @Override
        protected Bitmap doInBackground(ViewHolder... params) {
			Bitmap bitmap = null;
        	thumbview = params[0];
        	retriever = new MediaMetadataRetriever();
            try {
            	// Reads the first frame of the local file at the bean's name. An
            	// IllegalArgumentException for a bad path leaves the result null.
            	retriever.setDataSource(thumbview.videoBean.getName());
                //获得第一帧图片
            	bitmap = retriever.getFrameAtTime();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result != null){
            	// As with downloads, a mutable copy is cached on the bean for reuse.
            	thumbview.videoBean.mTmb = result.copy(result.getConfig(), true);
            	thumbview.item_img.setImageBitmap(thumbview.videoBean.mTmb);
            }else{
            	thumbview.videoBean.mTmb = null;
            }
            localTaskList.remove(this);
            thumbview.getLocalTask = null;
        }
        @Override
         protected void onCancelled(Bitmap result) {	           
	        onCancelled();
 	    }
    }
	
	
	
	@Override
	public void notifyDataSetChanged() {
		// Only the task list for the current mode is cancelled and cleared. Each cancelled task
		// skips onPostExecute, so it will not paint a row after the rebind that super triggers.
		if(isLocal){
			for(ExtractThumbnail task : extractTaskList){
				task.cancel(false);
			}
			extractTaskList.clear();
		}else{
			for(DownloadthumbnailTask task : thumbnailTaskList){
				task.cancel(false);
			}
			thumbnailTaskList.clear();
		}
		super.notifyDataSetChanged();
	}
	
	 /** 
	    * 获取本地视频文件的缩略图 
	    */  
	public Bitmap getLocalVideoThumbnail(String filePath) {  
	    // Returns the first frame of the video at filePath, or null when the retriever rejects the
	    // path. The retriever is released in every case.
	    Bitmap bitmap = null;  
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();  
	    try {  
	    	retriever.setDataSource(filePath);  
	        bitmap = retriever.getFrameAtTime();   
	    } catch(IllegalArgumentException e) {      
	        e.printStackTrace();  
	    } finally {      
	        try {
	            retriever.release();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }  
	    return bitmap;  
    }
}
